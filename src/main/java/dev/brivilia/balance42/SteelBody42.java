package dev.brivilia.balance42;

import dev.brivilia.clone27.CombatProfile27;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Lets only big hits through to a powered body, scaled down to a configured share. */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class SteelBody42 {
    private SteelBody42() {}

    private static final class Hit {
        final DamageSource source; final boolean blast; final long tick; float taken = -1;
        Hit(DamageSource s, boolean b, long t) { source = s; blast = b; tick = t; }
    }

    /**
     * Weak keys let a pending hit drop out with its entity. There is at most one pending hit per
     * entity, and a newer takes() replaces the older one.
     */
    private static final Map<LivingEntity, Hit> PENDING = new WeakHashMap<>();

    /** Hit counters and last values. */
    public static int blowsThrough, blastsThrough, bounced, pinned, cloneThrough, cloneBounced;
    public static float lastRaw, lastTaken, lastCloneTaken;
    public static String lastKind = "";

    /** @return true if the hit goes through and is registered for scaling, false if it bounces. */
    public static boolean takes(ServerPlayer p, DamageSource src, float raw, boolean blast) {
        // Written as !(raw >= ...) so a NaN amount also bounces. Self-inflicted hits and hits from
        // a powered attacker bounce too.
        if (Balance42Config.realOp() || !(raw >= Balance42Config.bigHitFrom()) || src.m_7639_() == p || hero(src)) { bounced++; return false; }
        // Stamped with the game time so hit() discards the entry once that tick has passed.
        PENDING.put(p, new Hit(src, blast, p.m_9236_().m_46467_()));
        if (blast) blastsThrough++; else blowsThrough++;
        lastRaw = raw; lastKind = blast ? "blast" : "blow";
        return true; // scaled in hurt, pinned in pin
    }

    /** A stand-in takes a scaled share of a big hit. @return damage dealt */
    public static float cloneTakes(LivingEntity clone, DamageSource src, float raw, boolean blast) {
        if (Balance42Config.realOp() || !(raw >= Balance42Config.bigHitFrom()) || src.m_7639_() == clone || hero(src)) { cloneBounced++; return 0; }
        float t = taken(raw, blast);
        cloneThrough++; lastCloneTaken = t;
        return t;
    }

    /** Hits from a powered attacker bounce. */
    static boolean hero(DamageSource src) { return src.m_7639_() instanceof LivingEntity attacker && CombatProfile27.powered(attacker); }

    private static Hit hit(LivingEntity e, DamageSource src) {
        if (PENDING.isEmpty()) return null;
        Hit h = PENDING.get(e);
        if (h == null) return null;
        // An entry from an earlier tick is stale, so it is removed here rather than matched.
        if (h.tick != e.m_9236_().m_46467_()) { PENDING.remove(e); return null; }
        // Only the same source object given to takes() matches, not just an equal one.
        return h.source == src ? h : null;
    }

    static float taken(float amount, boolean blast) {
        float share = blast ? Balance42Config.bigBlastShare() : Balance42Config.bigBlowShare();
        float t = amount * share;
        // Example: share 0.05 on an amount of 10 gives 0.5, raised to 1 when 10 reaches
        // bigHitFrom. The per-hit cap below still wins over this floor.
        if (amount >= Balance42Config.bigHitFrom()) t = Math.max(1f, t);
        return Math.max(0f, Math.min(blast ? Balance42Config.maxBlastPerHit() : Balance42Config.maxTakenPerHit(), t));
    }

    /** Scales the amount of a pending hit to its share. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void hurt(LivingHurtEvent e) {
        Hit h = hit(e.getEntity(), e.getSource());
        if (h == null) return;
        // LOW priority runs this after normal-priority handlers, so the share applies to their
        // adjusted amount.
        h.taken = taken(e.getAmount(), h.blast);
        e.setAmount(h.taken);
    }

    /** Re-applies the scaled amount on the final damage event and clears the pending hit. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void pin(LivingDamageEvent e) {
        Hit h = hit(e.getEntity(), e.getSource());
        if (h == null) return;
        // Removed before the taken check so an unscaled hit does not linger for a later event.
        PENDING.remove(e.getEntity());
        if (h.taken < 0) return; // hurt never scaled it
        // Setting the stored amount again overrides any reduction applied between the hurt and
        // damage events.
        e.setAmount(h.taken);
        pinned++; lastTaken = h.taken;
    }
}
