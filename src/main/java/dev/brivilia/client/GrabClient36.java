/*
 * Finds the player holding an entity on the client and works out where that entity should be
 * drawn. groundFeet keeps a record per target in STARTS and eases the target from its position at
 * pickup to the anchor over 5 ticks. holdAge reads the same records, so it reports an age only
 * after groundFeet has run for that holder and target. renderFeet blends the ground position
 * toward a flight placement by the holder's flight weight.
 */
package dev.brivilia.client;

import dev.brivilia.combo24.Combo24Client;
import dev.brivilia.power.GrabRig36;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class GrabClient36 {

    /**
     * Pickup records keyed by target entity id, cleared whenever the client level object changes.
     */
    private static final Map<Integer, Start> STARTS = new HashMap<>();
    /** Reused placement buffer, so the render path allocates no placement per frame. */
    private static final GrabFly45.Placement PLACE = new GrabFly45.Placement();
    private static Object level;

    private GrabClient36() {}

    public static AbstractClientPlayer holder(LivingEntity entity) {
        Minecraft mc = Minecraft.m_91087_();
        // Returns null when the entity is in another level or is targeted by a combo. Otherwise it
        // returns the first living, suited player other than the entity whose grab id matches,
        // unless their throwTicks is between 1 and 10.
        if (mc.f_91073_ == null || entity.m_9236_() != mc.f_91073_ || Combo24Client.targetActive(entity)) return null;
        for (AbstractClientPlayer player : mc.f_91073_.m_6907_()) {
            if (player == entity || !player.m_6084_() || !ClientPowers.suited(player)) continue;
            ClientPowers.AbilityState a = ClientPowers.getAbilities(player);
            if (a.grabbedEntityId() == entity.m_19879_() && (a.throwTicks() == 0 || a.throwTicks() > 10)) return player;
        }
        return null;
    }

    public static float windup(AbstractClientPlayer holder, float partial) {
        ClientPowers.AbilityState a = ClientPowers.getAbilities(holder);
        if (a.grabbedEntityId() < 0 || a.throwTicks() <= 0) return 0f;
        // Counts ticks into the throw from the state's countdown plus the time since it arrived,
        // over 6 ticks. For example, throwTicks 16 just received with a partial of 0.5 gives about
        // 0.083, and throwTicks 10 gives 1.
        float elapsed = 16f - a.throwTicks() + (holder.m_9236_().m_46467_() - a.receivedAt()) + partial;
        return Mth.m_14036_(elapsed / 6f, 0f, 1f);
    }

    public static Vec3 renderFeet(AbstractClientPlayer holder, LivingEntity target, float partial) {
        Vec3 ground = groundFeet(holder, target, partial);
        float f = GrabFly45.flight(holder, partial);
        // The ground position is used when the holder is not flying or no placement can be made.
        if (f <= 0f || !GrabFly45.place(holder, target, partial, PLACE)) return ground;
        float h = target.m_20206_();
        // Rotates the target's mid-height point and drops it by half the height, so the turn
        // happens about the target's middle rather than its feet.
        Vector3f mid = PLACE.turn.transform(new Vector3f(0f, h * 0.5f, 0f));
        Vec3 flight = PLACE.origin.m_82520_(mid.x, mid.y - h * 0.5f, mid.z);
        return ground == null ? flight : ground.m_165921_(flight, f);
    }

    public static Vec3 groundFeet(AbstractClientPlayer holder, LivingEntity target, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        if (level != mc.f_91073_) { STARTS.clear(); level = mc.f_91073_; }
        Vec3 feet = holder.m_20318_(partial);
        Vec3 anchor = GrabRig36.anchor(holder.m_9236_(), holder, target, feet, holder.m_5675_(partial),
            holder.m_5686_(partial), windup(holder, partial));
        if (anchor == null) return null;
        long now = holder.m_9236_().m_46467_();
        double time = now + partial;
        // Past 64 records, entries not seen for more than 40 ticks are dropped.
        if (STARTS.size() > 64) STARTS.values().removeIf(s -> now - s.seen > 40L);
        Start start = STARTS.get(target.m_19879_());
        // A record restarts when it is missing, belongs to another holder, or has gone unseen for
        // more than 3 ticks, so a fresh grab replays the ease.
        if (start == null || start.holder != holder.m_19879_() || now - start.seen > 3L) {
            start = new Start(holder.m_19879_(), target.m_20318_(partial), time);
            STARTS.put(target.m_19879_(), start);
        }
        start.seen = now;
        // The ease runs over 5 ticks; for example, 2.5 ticks after pickup it is at smooth(0.5)
        // between the start position and the anchor.
        float t = (float) ((time - start.time) / 5.0);
        return t < 1f ? start.from.m_165921_(anchor, GrabRig36.smooth(t)) : anchor;
    }

    /** Ticks since the holder picked up the target; 99 when no pickup is tracked. */
    public static double holdAge(AbstractClientPlayer holder, int targetId, float partial) {
        Start s = STARTS.get(targetId);
        // A missing record, or one belonging to another holder, reads as 99.
        if (s == null || s.holder != holder.m_19879_()) return 99.0;
        return (double) holder.m_9236_().m_46467_() + partial - s.time;
    }

    /**
     * Holder id, target position at pickup and pickup time, plus the last tick the record was
     * used, which drives restarts and pruning.
     */
    private static final class Start {
        final int holder;
        final Vec3 from;
        final double time;
        long seen;

        Start(int holder, Vec3 from, double time) {
            this.holder = holder;
            this.from = from;
            this.time = time;
        }
    }
}
