/*
 * Pauses updates of selected non-player entities and later undoes the pause. skip stores each
 * eligible, still-updating entity with its current f_19797_ and f_19802_ in a Lease, then calls
 * canUpdate(false). restore must follow: it re-enables every leased entity, rolls back a one-step
 * change in those two fields, stores the count in lastSkipped and empties the list.
 */
package dev.brivilia.power;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

public final class TimeGate24 {
    private final List<Lease> leases = new ArrayList<>();
    public int lastSkipped;

    private record Lease(Entity entity, int age, int immunity) { }

    public static boolean eligible(Entity entity) {
        return entity != null && !entity.m_213877_()
                && !(entity instanceof Player)
                && (entity instanceof LivingEntity || entity instanceof Projectile)
                && !entity.m_20159_()
                && !entity.m_146862_(mount -> mount instanceof Player);
    }

    public void skip(Entity entity) {
        // An entity that already cannot update is not leased, so restore never re-enables an
        // entity this class did not pause.
        if (!eligible(entity) || !entity.canUpdate()) {
            return;
        }
        leases.add(new Lease(entity, entity.f_19797_, entity.f_19802_));
        entity.canUpdate(false);
    }

    public void restore() {
        lastSkipped = leases.size();
        for (Lease lease : leases) {
            Entity entity = lease.entity;
            // This rolls back only an advance of exactly one. For example, a lease age of 40 read
            // back as 41 returns to 40, but 42 is left as it is.
            if (entity.f_19797_ == lease.age + 1) {
                entity.f_19797_ = lease.age;
            }
            if (lease.immunity > 0 && entity.f_19802_ == lease.immunity) {
                entity.f_19802_--;
            }
            entity.canUpdate(true);
        }
        leases.clear();
    }

    public int leasedCount() { return leases.size(); }
}
