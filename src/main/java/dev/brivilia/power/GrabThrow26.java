/*
 * Tracks living entities that a suited player grabs and throws, on the server side. faceHeld
 * registers a Held record per target UUID, and launchNoDamage replaces it with a Thrown record.
 * Each record saves the target's gravity flag, AI flag, mob target and rotations, and restore puts
 * them back. The end-of-tick handler re-poses held targets and drops them once the caster's
 * PowerState no longer matches. It also checks thrown targets for a block collision, which deals
 * damage and calls impact to knock loose falling blocks and place timed crack overlays. Every path
 * that removes a record restores it first, and a target is moved between HELD and THROWN only
 * after its old record is restored.
 */
package dev.brivilia.power;

import dev.brivilia.pvp26.Pvp26;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Grab, flight and impact transitions. */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class GrabThrow26 {

    /**
     * Keyed by target UUID; each value owns the snapshot that restore writes back when the entry
     * is dropped.
     */
    private static final Map<UUID, Held> HELD = new HashMap<>();
    private static final Map<UUID, Thrown> THROWN = new HashMap<>();
    /**
     * Kept oldest first, so the 256-entry cap in impact evicts from index 0.
     */
    private static final List<Crack> CRACKS = new ArrayList<>();
    /**
     * Both members are resolved once at class load; if either is absent the class fails to
     * initialise instead of failing on first use.
     */
    private static final Field STATES = statesField();
    private static final Method HELD_TARGET = heldMethod();
    /**
     * Crack ids count up from 10,000,000 and wrap back to it after passing 2,000,000,000.
     */
    private static int nextCrack = 10_000_000;

    public static int holds, launches, impacts, debris, cracksStarted, cracksCleared;

    private GrabThrow26() {}

    private static Field statesField() {
        try {
            var field = PowerEvents.class.getDeclaredField("STATES");
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static Method heldMethod() {
        try {
            var method = AdvancedPowers.class.getDeclaredMethod(
                    "heldTarget", ServerPlayer.class, PowerState.class);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static PowerState state(ServerPlayer player) {
        try {
            // Reads the private static map on PowerEvents by reflection; a player with no entry
            // gets null, which tick treats as an ended grab.
            return ((Map<UUID, PowerState>) STATES.get(null)).get(player.m_20148_());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * When the target is null or fails a check (canAffect, grab expiry, the m_20280_ value above
     * 100.0, m_142582_), the target is still returned but no Held record is made or posed, and an
     * existing record is left for tick to drop.
     */
    public static LivingEntity faceHeld(ServerPlayer player, PowerState state) {
        FreeMovement27.renewGrab(player, state);
        LivingEntity target;
        try {
            target = (LivingEntity) HELD_TARGET.invoke(null, player, state);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        if (target == null || !AdvancedPowers.canAffect(player, target)
                || player.f_19797_ >= state.grabExpires
                || player.m_20280_(target) > 100.0
                || !player.m_142582_(target)) {
            return target;
        }
        // A record under the same UUID but for another entity object or caster is restored before
        // a new one is made, so the new snapshot captures the unposed state.
        var held = HELD.get(target.m_20148_());
        if (held != null && (held.target != target || held.caster != player)) {
            held.restore();
            HELD.remove(target.m_20148_());
            held = null;
        }
        if (held == null) {
            // A target still in flight is restored first for the same reason: the Held snapshot
            // must not save flight or pose values.
            var old = THROWN.remove(target.m_20148_());
            if (old != null) old.restore();
            held = new Held(player, target);
            HELD.put(target.m_20148_(), held);
            holds++;
        }
        // Posing runs on every call, not just when the record is created.
        held.face();
        return target;
    }

    /** Marks the target as thrown without dealing damage now; damage is applied on impact. */
    public static boolean launchNoDamage(
            LivingEntity target, DamageSource source, float amount) {
        // Any existing record is restored before the new Thrown is built, so its snapshot holds
        // the original state; when the source's m_7639_ is not an affectable ServerPlayer the
        // target is only released. The method always returns false.
        var held = HELD.remove(target.m_20148_());
        if (held != null) held.restore();
        var old = THROWN.remove(target.m_20148_());
        if (old != null) old.restore();
        if (source.m_7639_() instanceof ServerPlayer caster
                && AdvancedPowers.canAffect(caster, target)) {
            THROWN.put(target.m_20148_(), new Thrown(caster, target));
            launches++;
        }
        return false;
    }

    public static int heldCount() { return HELD.size(); }
    public static int thrownCount() { return THROWN.size(); }
    public static int crackCount() { return CRACKS.size(); }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.ServerTickEvent event) {
        // Handles only the END phase, at LOWEST priority.
        if (event.phase != TickEvent.Phase.END) return;
        var heldIt = HELD.values().iterator();
        while (heldIt.hasNext()) {
            var held = heldIt.next();
            var state = state(held.caster);
            // These failures drop the record but leave the caster's state alone, because the grab
            // has already ended or was replaced.
            if (!held.valid() || state == null || state.grabbed == null
                    || !state.grabbed.equals(held.target.m_20148_())
                    || held.caster.f_19797_ >= state.grabExpires
                    || !PowerEvents.hasSuit(held.caster)) {
                held.restore(); heldIt.remove(); continue;
            }
            // When GrabHold33 cannot place the target, the grab and throw fields in the caster's
            // state are cleared as well, ending the grab for the caster.
            if (!held.position()) {
                state.grabbed = null;
                state.grabbedId = -1;
                state.throwUntil = 0;
                state.throwAt = 0;
                held.restore();
                heldIt.remove();
            }
        }

        var thrownIt = THROWN.values().iterator();
        while (thrownIt.hasNext()) {
            var thrown = thrownIt.next();
            // A flight lasts at most 200 ticks of level time; at age 201 the target is released
            // without damage.
            if (!thrown.valid() || thrown.level.m_46467_() - thrown.start > 200) {
                thrown.restore(); thrownIt.remove(); continue;
            }
            var hit = thrown.collision();
            // The record is restored before damage. Damage is 8.5 for a paired caster and target
            // and 8.0 otherwise, and both damage and impact need canAffect to still hold.
            if (hit != null) {
                thrown.restore();
                thrownIt.remove();
                if (AdvancedPowers.canAffect(thrown.caster, thrown.target)) {
                    Pvp26.discreteHurt(thrown.target,
                            thrown.caster.m_269291_().m_269075_(thrown.caster),
                            Pvp26.paired(thrown.caster, thrown.target) ? 8.5F : 8.0F);
                    impact(thrown.caster, hit);
                    impacts++;
                }
                continue;
            }
            // Saved only after the collision check, so next tick's ray runs from this tick's
            // position.
            thrown.previous = thrown.target.m_20182_();
            thrown.previousVelocity = thrown.target.m_20184_();
        }

        var cracksIt = CRACKS.iterator();
        while (cracksIt.hasNext()) {
            var crack = cracksIt.next();
            // Each crack expires once level time reaches its expire value, 22 ticks after it was
            // placed.
            if (crack.level.m_46467_() >= crack.expire) {
                crack.clear();
                cracksIt.remove();
            }
        }
    }

    /**
     * At HIGHEST priority, cancels every fall event for the tracked thrown entity, so the throw's
     * only damage comes from the impact. A positive distance or a downward velocity below -0.05
     * sets landed, which enables the floor probe in collision.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void fall(LivingFallEvent event) {
        var thrown = THROWN.get(event.getEntity().m_20148_());
        // The identity check ignores a different entity object that shares the UUID.
        if (thrown != null && thrown.target == event.getEntity()) {
            if (event.getDistance() > 0 || thrown.previousVelocity.f_82480_ < -0.05) {
                thrown.landed = true;
            }
            event.setCanceled(true);
        }
    }

    /**
     * Restores every record and clears every crack overlay before emptying the collections.
     */
    @SubscribeEvent
    public static void stop(ServerStoppedEvent event) {
        HELD.values().forEach(Saved::restore);
        THROWN.values().forEach(Saved::restore);
        CRACKS.forEach(Crack::clear);
        HELD.clear();
        THROWN.clear();
        CRACKS.clear();
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only records whose saved level is the unloading ServerLevel are restored and removed.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        var helds = HELD.values().iterator();
        while (helds.hasNext()) {
            var held = helds.next();
            if (held.level == level) { held.restore(); helds.remove(); }
        }
        var thrown = THROWN.values().iterator();
        while (thrown.hasNext()) {
            var value = thrown.next();
            if (value.level == level) { value.restore(); thrown.remove(); }
        }
        var cracks = CRACKS.iterator();
        while (cracks.hasNext()) {
            var crack = cracks.next();
            if (crack.level == level) { crack.clear(); cracks.remove(); }
        }
    }

    /**
     * Maps the offsets (u, v) onto the plane of the hit face: a Y-axis face spreads over x and z,
     * an X-axis face over y and z, and any other over x and y. For example, a top face with u=1,
     * v=-2 gives origin offset by (1, 0, -2).
     */
    private static BlockPos plane(BlockPos origin, Direction face, int u, int v) {
        return face.m_122434_() == Direction.Axis.Y ? origin.m_7918_(u, 0, v)
                : face.m_122434_() == Direction.Axis.X ? origin.m_7918_(0, u, v)
                : origin.m_7918_(u, v, 0);
    }

    /**
     * All checks must pass, ending with the Forge break event, which must return a value of at
     * least 0; the m_150110_().f_35938_ flag of the player must also be set.
     */
    private static boolean breakable(
            ServerPlayer player, ServerLevel level, BlockPos pos,
            BlockState state) {
        return player.m_150110_().f_35938_ && level.m_46805_(pos)
                && level.m_6857_().m_61937_(pos)
                && level.m_7966_(player, pos)
                && !state.m_60795_() && !state.m_155947_()
                && state.m_60819_().m_76178_()
                && state.m_60800_(level, pos) >= 0.0F // Do not change bedrock/barriers.
                && state.m_60838_(level, pos)
                && ForgeHooks.onBlockBreakEvent(level, player.f_8941_.m_9290_(),
                player, pos) >= 0;
    }

    /**
     * Knocks blocks loose in a disc around the hit block and places cracks in a ring outside it,
     * both on the plane of the struck face.
     */
    private static void impact(ServerPlayer player, BlockHitResult hit) {
        var level = player.m_284548_();
        var center = hit.m_82425_();
        var face = hit.m_82434_();
        var point = hit.m_82450_();
        level.m_8767_(ParticleTypes.f_123797_, point.f_82479_, point.f_82480_,
                point.f_82481_, 28, 1.0, 0.5, 1.0, 0.15);
        level.m_6263_(null, point.f_82479_, point.f_82480_, point.f_82481_,
                SoundEvents.f_11913_, SoundSource.PLAYERS, 1.0F, 0.8F);

        for (int u = -2; u <= 2; u++) {
            for (int v = -2; v <= 2; v++) {
                // Keeps offsets with u*u+v*v at most 5, which is 21 of the 25 cells; the four
                // corners, at 8, are skipped.
                if (u * u + v * v > 5) continue;
                var pos = plane(center, face, u, v);
                var state = level.m_8055_(pos);
                if (!breakable(player, level, pos, state)) continue;
                var fallingBlock = FallingBlockEntity.m_201971_(level, pos, state);
                // If the level's lookup by the new entity's UUID does not return that entity, the
                // position is refilled with the saved state when it reads as air.
                if (level.m_8791_(fallingBlock.m_20148_()) != fallingBlock) {
                    // Put the block back if the falling entity was not added.
                    if (level.m_8055_(pos).m_60795_()) level.m_46597_(pos, state);
                    continue;
                }
                fallingBlock.f_31943_ = false;
                var radial = new Vec3(pos.m_123341_() - center.m_123341_(),
                        pos.m_123342_() - center.m_123342_(),
                        pos.m_123343_() - center.m_123343_());
                var normal = new Vec3(face.m_122429_(), face.m_122430_(),
                        face.m_122431_());
                // Velocity is 0.18 times the offset from the centre, plus 0.35 along the face
                // normal, plus 0.45 up; a block two cells east on a top face gets (0.36, 0.80, 0).
                fallingBlock.m_20256_(radial.m_82490_(0.18)
                        .m_82549_(normal.m_82490_(0.35)).m_82520_(0.0, 0.45, 0.0));
                fallingBlock.f_19864_ = true;
                debris++;
            }
        }

        // Temporary crack overlays in a ring around the impact; cleared when they expire.
        for (int u = -3; u <= 3; u++) for (int v = -3; v <= 3; v++) {
            // Offsets with a squared distance of 6 to 11 form the ring: (2,2) at 8 and (3,1) at 10
            // are kept, while (2,1) at 5 and (3,2) at 13 are skipped.
            int distSq = u * u + v * v;
            if (distSq < 6 || distSq > 11) continue;
            var pos = plane(center, face, u, v);
            if (!level.m_46805_(pos) || level.m_8055_(pos).m_60795_()
                    || !level.m_7966_(player, pos)) continue;
            while (CRACKS.size() >= 256) CRACKS.remove(0).clear();
            int id = nextCrack++;
            if (nextCrack > 2_000_000_000) nextCrack = 10_000_000;
            // Each overlay is sent with stage 9; Crack.clear sends the same id and position with
            // -1.
            level.m_6801_(id, pos, 9);
            CRACKS.add(new Crack(level, id, pos, level.m_46467_() + 22));
            cracksStarted++;
        }
    }

    /**
     * Snapshot taken at construction; level is the caster's level at that moment, and valid
     * compares both entities against it.
     */
    private static class Saved {
        final ServerPlayer caster;
        final LivingEntity target;
        final ServerLevel level;
        final boolean gravity, noAI;
        final LivingEntity mobTarget;
        final float body, bodyOld, head, headOld, yaw, yawOld, pitch, pitchOld;

        Saved(ServerPlayer player, LivingEntity target) {
            this.caster = player;
            this.target = target;
            this.level = player.m_284548_();
            this.gravity = target.m_20068_();
            this.noAI = target instanceof Mob mob && mob.m_21525_();
            this.mobTarget = target instanceof Mob mob ? mob.m_5448_() : null;
            this.body = target.f_20883_;
            this.bodyOld = target.f_20884_;
            this.head = target.f_20885_;
            this.headOld = target.f_20886_;
            this.yaw = target.m_146908_();
            this.yawOld = target.f_19859_;
            this.pitch = target.m_146909_();
            this.pitchOld = target.f_19860_;
        }

        /**
         * True only while both entities pass m_6084_, fail m_213877_, and are still in the
         * snapshot's level.
         */
        boolean valid() {
            return target.m_6084_() && !target.m_213877_()
                    && caster.m_6084_() && !caster.m_213877_()
                    && target.m_9236_() == level
                    && caster.m_9236_() == level;
        }

        void restore() {
            target.m_20242_(gravity);
            if (target instanceof Mob mob) {
                mob.m_21557_(noAI);
                // The saved mob target is given back only if it still passes m_6084_; otherwise
                // the mob gets no target.
                mob.m_6710_(mobTarget != null && mobTarget.m_6084_()
                        ? mobTarget : null);
            }
            target.f_20883_ = body;
            target.f_20884_ = bodyOld;
            target.f_20885_ = head;
            target.f_20886_ = headOld;
            target.m_146922_(yaw);
            target.f_19859_ = yawOld;
            target.m_146926_(pitch);
            target.f_19860_ = pitchOld;
        }

        /**
         * Used while held; restore puts back the saved AI flag and target.
         */
        void pauseAI() {
            if (target instanceof Mob mob) {
                mob.m_21557_(true);
                mob.m_6710_(null);
            }
        }
    }

    private static final class Held extends Saved {
        Held(ServerPlayer player, LivingEntity target) { super(player, target); }

        /**
         * Turns the target to face the caster: caster yaw 30 gives 210, and caster pitch 40 gives
         * target pitch -10. Motion and f_19789_ are zeroed, and f_19864_ is set.
         */
        void face() {
            pauseAI();
            target.m_20242_(true); // Held in place without gravity.
            float facing = caster.m_146908_() + 180.0F;
            target.m_146922_(facing);
            target.f_19859_ = facing;
            target.f_20885_ = target.f_20886_ = target.f_20884_ = target.f_20883_ = facing;
            target.m_146926_(-caster.m_146909_() * 0.25F);
            target.f_19860_ = target.m_146909_();
            target.m_20256_(Vec3.f_82478_);
            target.f_19789_ = 0.0F;
            target.f_19864_ = true;
        }

        boolean position() {
            face();
            // A false result ends the grab in tick.
            return GrabHold33.position(caster, target);
        }
    }

    private static final class Thrown extends Saved {
        /**
         * Field initialisers run after the Saved constructor, so level is already set here.
         */
        final long start = level.m_46467_();
        Vec3 previous;
        Vec3 previousVelocity;
        boolean landed;

        Thrown(ServerPlayer player, LivingEntity target) {
            super(player, target);
            this.previous = target.m_20182_();
            // Seeds the first sweep extension and the fall check with the caster's m_20154_ times
            // 4 plus 0.8 up, before any tick has run.
            this.previousVelocity = player.m_20154_().m_82490_(4.0)
                    .m_82520_(0.0, 0.8, 0.0);
            // Sets the gravity flag back to the saved value, undoing the true set by Held.face.
            target.m_20242_(gravity);
        }

        BlockHitResult collision() {
            // ThrowMotion29 moves the target first, then the ray covers last tick's position to
            // the new one; nothing is checked before age 1.
            ThrowMotion29.advanceDormant(target, start);
            long age = level.m_46467_() - start;
            if (age < 1) return null;
            var now = target.m_20182_();
            // Rays run at half the target's height.
            var from = previous.m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
            var to = now.m_82520_(0.0, target.m_20206_() * 0.5, 0.0);
            // Add forward body radius so a fast grazing flight cannot pass
            // through a one-block facade between two coarse movement ticks.
            if (previousVelocity.m_82556_() > 0.04) {
                // The extension is the target's m_20205_ times 0.55 plus 0.15; a value of 0.6
                // gives 0.48 blocks.
                to = to.m_82549_(previousVelocity.m_82541_()
                        .m_82490_(target.m_20205_() * 0.55 + 0.15));
            }
            var hit = level.m_45547_(new ClipContext(from, to,
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, target));
            if (hit.m_6662_() == HitResult.Type.BLOCK) return hit;

            // After a horizontal collision, probe a short way forward along the
            // last velocity to find the wall that was hit.
            if (target.f_19862_ && previousVelocity.m_82556_() > 0.15) {
                var toward = now.m_82520_(0.0, 0.2, 0.0).m_82549_(
                        previousVelocity.m_82541_().m_82490_(target.m_20205_() * 0.7 + 0.35));
                hit = level.m_45547_(new ClipContext(now.m_82520_(0.0, 0.2, 0.0),
                        toward, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, target));
                if (hit.m_6662_() == HitResult.Type.BLOCK) return hit;
            }

            // After landing, probe down from just above the feet for the floor.
            if (age >= 1 && (landed || previousVelocity.f_82480_ < -0.05
                    && (target.m_20096_() || target.f_19863_))) {
                // The probe runs from 0.15 above the feet to 0.5 below them.
                var foot = now.m_82520_(0.0, 0.15, 0.0);
                hit = level.m_45547_(new ClipContext(foot,
                        foot.m_82520_(0.0, -0.65, 0.0), ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, target));
                if (hit.m_6662_() == HitResult.Type.BLOCK) return hit;
            }
            return null;
        }
    }

    private record Crack(ServerLevel level, int id, BlockPos position, long expire) {
        /**
         * Each clear also counts toward cracksCleared, whether it comes from expiry, eviction,
         * unload or stop.
         */
        void clear() { level.m_6801_(id, position, -1); cracksCleared++; }
    }
}
