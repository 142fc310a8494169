/*
 * Runs the server side of a laser cut ability. Players arm cut mode, and separately a vapor blast
 * mode, through sets keyed by UUID. Holding the key opens a short session in HELD that lapses
 * unless it is refreshed. intercept receives each beam contact and filters out ineligible and boss
 * targets. It then derives a swipe direction and a contact point, and sends mobs with a Limb38
 * plan through part resolution, while other targets take one lethal hit. Lethal kills are
 * broadcast through Cut25Net with a body-part hint and blood kind. A tick handler and lifecycle
 * events remove sessions that no longer qualify.
 */
package dev.brivilia.cut25;

import dev.brivilia.clone27.SupermanClone27;
import dev.brivilia.combo24.Combo24Server;
import dev.brivilia.network.AbilityStatePacket;
import dev.brivilia.power.AdvancedPowers;
import dev.brivilia.power.PowerEvents;
import dev.brivilia.power.SolarCombat;
import dev.brivilia.pvp26.Pvp26;
import dev.brivilia.uplift37.Uplift37Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.SnowGolem;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.minecraft.world.entity.animal.horse.ZombieHorse;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.CaveSpider;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Strider;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "brivilia")
public final class Cut25Server {

    /**
     * One live beam session per player UUID. Each entry keeps the player object and level it was
     * made for, so an entry left from an earlier player instance or another level fails the
     * identity checks in active and setHeld.
     */
    private static final Map<UUID, Held> HELD = new HashMap<>();
    /**
     * The armed-mode sets are separate from HELD and stay set until setMode or setBlastMode is
     * called with false, the player logs out, or the server stops.
     */
    private static final Set<UUID> CUT_MODE  = new HashSet<>();
    private static final Set<UUID> VAPOR_MODE = new HashSet<>();

    /**
     * boss() returns true on the first of these tags that the entity type carries, so their order
     * does not affect the result.
     */
    private static final TagKey<EntityType<?>>[] BOSS_TAGS = new TagKey[]{
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "bosses")),
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("c", "bosses")),
            TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("minecraft", "bosses")),
            TagKey.m_203882_(Registries.f_256939_,
                    new ResourceLocation("brivilia", "laser_cut_immune"))
    };

    // ---- server-side counters and last-cut details for debugging ----
    public static int cutCount;
    public static int bodyCuts;
    public static int headCuts;
    public static int rejectedBoss;
    public static int pointBlankHits;
    public static int lastTargetId = -1;
    public static float lastFraction;
    public static int lastHint = -1;
    public static int lastBloodKind = -1;
    public static Vec3 lastHitLocal = Vec3.f_82478_;
    public static Vec3 lastSwipe = Vec3.f_82478_;

    /**
     * Indexed by part hint and sized for hints 0 to 9. lethal clamps its index into that range,
     * while planCut indexes directly with hit.hint().
     */
    public static final int[] cutsByHint = new int[10];

    public static int contacts;
    public static int lastContactId = -1;

    public static int limbCuts;
    public static int lethalCuts;
    public static int lastLimbMask;
    public static int lastLimbSlot = -1;
    public static int lastLimbTargetId = -1;
    public static int droppedHeldItems;
    public static int limbKills;
    public static int limbHurtRejected;
    public static int limbPassThrough;
    public static int limbMisses;
    public static int limbCooldownHits;
    public static int limbGraceHits;
    public static int lastPlanKind = -1;
    public static int lastPartKind = -1;

    private Cut25Server() {
    }

    private static boolean usable(ServerPlayer p) {
        // Requires p.m_6084_() to be true, p.m_5833_() false, the suit worn, and neither
        // Combo24Server nor Uplift37Server reporting an active ability.
        return p.m_6084_() && !p.m_5833_() && PowerEvents.hasSuit(p)
                && !Combo24Server.active(p) && !Uplift37Server.active(p);
    }

    // The cut session only runs while no other offensive ability is in use.
    private static boolean compatible(ServerPlayer p) {
        AbilityStatePacket s = PowerEvents.abilityState(p);
        // Every ability timer must be zero and no ultimate phase may be running. A negative
        // grabbedEntityId means nothing is grabbed.
        return s.ultimatePhase() == 0 && s.blastTicks() == 0 && s.coldTicks() == 0
                && s.superBreathTicks() == 0 && s.punchTicks() == 0 && s.clapTicks() == 0
                && s.throwTicks() == 0 && s.grabbedEntityId() < 0;
    }

    // Cut mode persists once enabled. Holding the key is what turns the laser on; releasing
    // the key turns it off but leaves cut mode armed.
    public static boolean selectedCut(ServerPlayer p) {
        return CUT_MODE.contains(p.m_20148_());
    }

    public static boolean selectedBlastVapor(ServerPlayer p) {
        return VAPOR_MODE.contains(p.m_20148_());
    }

    /** false -> normal energy blast. */
    public static void setBlastMode(ServerPlayer p, boolean vapor) {
        // Turning the mode off needs no checks, so it always succeeds. Turning it on is silently
        // ignored unless the player passes the same checks as usable, minus the Combo24 and
        // Uplift37 tests.
        if (!vapor) {
            VAPOR_MODE.remove(p.m_20148_());
            return;
        }
        if (!p.m_6084_() || p.m_5833_() || !PowerEvents.hasSuit(p)) return;

        VAPOR_MODE.add(p.m_20148_());
    }

    public static void setMode(ServerPlayer p, boolean cut) {
        if (!cut) {
            // Disarming also ends any live beam, so a session never outlives its mode.
            CUT_MODE.remove(p.m_20148_());
            stop(p);
            return;
        }
        if (!p.m_6084_() || p.m_5833_() || !PowerEvents.hasSuit(p)) return;

        CUT_MODE.add(p.m_20148_());
    }

    /** HOLD control only switches the armed laser beam; it never enables cut mode. */
    public static void setHeld(ServerPlayer p, boolean held) {
        // A press that arrives while cut mode is unarmed, unusable or blocked by another ability
        // also ends any running session, instead of leaving it until it times out.
        if (!held) { stop(p); return; }
        if (!selectedCut(p) || !usable(p) || !compatible(p)) { stop(p); return; }
        Held live = HELD.get(p.m_20148_());
        // An existing entry is reused only for the same player object in the same level.
        // Otherwise, for example with a new ServerPlayer instance for the same UUID, a fresh Held
        // replaces it. In both cases until moves 14 past the level's current m_46467_ value.
        if (live != null && live.player == p && live.level == p.m_9236_()) live.refresh();
        else HELD.put(p.m_20148_(), new Held(p));
        // Action 1 is sent on every accepted press, including presses that only refresh an
        // existing session.
        PowerEvents.handleAction(p, 1);
    }

    public static boolean active(ServerPlayer p) {
        Held h = HELD.get(p.m_20148_());
        // All conditions are checked again on each call. For example, a session refreshed when
        // m_46467_ reads 1000 has until 1014. It stays active through 1014, and at 1015 this
        // returns false, so the tick handler stops it.
        return selectedCut(p) && h != null && h.player == p && h.level == p.m_9236_()
                && p.m_9236_().m_46467_() <= h.until && usable(p) && compatible(p);
    }

    public static int sessionCount() {
        return HELD.size();
    }

    public static boolean blockLegacy(ServerPlayer p, int action) {
        // Action 2 is swallowed while a cut session is active.
        return action == 2 && active(p);
    }

    public static void stop(ServerPlayer p) {
        // Calling this without a session does nothing. Action 2 is sent only when the removed
        // entry belonged to this exact player object.
        Held h = HELD.remove(p.m_20148_());
        if (h != null && h.player == p) PowerEvents.handleAction(p, 2);
    }

    // Entities that are never cut: the clone, vanilla bosses and anything in the boss or
    // laser_cut_immune entity type tags.
    public static boolean boss(LivingEntity target) {
        // The hard-coded types are tested before any tag lookup.
        if (target instanceof SupermanClone27 || target instanceof EnderDragon
                || target instanceof WitherBoss || target instanceof Warden
                || target instanceof ElderGuardian) return true;
        EntityType<?> t = target.m_6095_();
        for (TagKey<EntityType<?>> tag : BOSS_TAGS) if (t.m_204039_(tag)) return true;
        return false;
    }

    public static int bloodKind(LivingEntity target) {
        // The order of the checks matters. MagmaCube is tested before the general Slime check, so
        // it gets 6 rather than 5, and any type not listed falls through to 1.
        if (target instanceof AbstractSkeleton || target instanceof SkeletonHorse) return 4;
        if (target instanceof Creeper) return 2;
        if (target instanceof EnderMan || target instanceof Endermite || target instanceof Shulker) return 3;
        if (target instanceof MagmaCube || target instanceof Blaze || target instanceof Strider) return 6;
        if (target instanceof Slime) return 5;
        if (target instanceof Zombie || target instanceof Zoglin || target instanceof ZombieHorse) return 7;
        if (target instanceof IronGolem) return 8;
        if (target instanceof SnowGolem) return 9;
        if (target instanceof Spider || target instanceof CaveSpider || target instanceof Silverfish) return 10;
        return 1;
    }

    // Body part from a height-normalized, yaw-relative local point:
    // 1 head, 2/3 right/left arm, 4/5 right/left leg, 6/7 upper/lower torso of upright shapes,
    // 8 body of other shapes. Uses proportions, not fixed offsets.
    public static int partHint(LivingEntity target, Vec3 hitLocal) {
        // Height and width are floored at 0.1, so the division by height and the width ratios stay
        // finite on zero-sized boxes.
        double h = Math.max(0.1, target.m_20206_());
        double w = Math.max(0.1, target.m_20205_());
        double yawRad = Math.toRadians(target.f_20883_);
        // (rx, rz) is the entity's right-hand direction, and front projects onto its forward
        // direction. At yaw 0, right is (-1, 0, 0) and forward is (0, 0, 1).
        double rx = -Math.cos(yawRad), rz = -Math.sin(yawRad);
        double side = hitLocal.f_82479_ * rx + hitLocal.f_82481_ * rz; // + = entity's right
        double front = (-hitLocal.f_82479_) * Math.sin(yawRad) + hitLocal.f_82481_ * Math.cos(yawRad);
        double y = hitLocal.f_82480_ / h;
        // Example: h 1.8 and w 0.6 make an upright shape, since 1.8 ≥ 0.96. A hit at local y 1.5
        // gives 0.83, which is the head. A hit at y 0.9 gives 0.5: it is an arm if |side| is above
        // 0.24, otherwise the lower torso, because 0.5 is below 0.58.
        boolean biped = h >= w * 1.6;
        if (biped) {
            if (y >= 0.75) return 1;
            if (y < 0.375) return side >= 0.0 ? 4 : 5;
            if (Math.abs(side) > w * 0.4) return side >= 0.0 ? 2 : 3;
            return y >= 0.58 ? 6 : 7;
        }
        // Non-upright example: h and w both 0.9. A point 0.35 forward (more than 0.27) at y 0.6
        // (ratio 0.67, above 0.45) counts as the head.
        if (front > w * 0.30 && y > 0.45) return 1;
        if (y < 0.35) return side >= 0.0 ? 4 : 5;
        return 8;
    }

    // ---- Contact point: clip the beam ray against the target box. When the eye starts inside
    // the (slightly inflated) box, the point on the ray nearest the box centre is clamped into
    // the box and the hit is flagged as point-blank. ----
    private static Vec3 contactPoint(ServerPlayer p, LivingEntity target, Vec3 hit, Vec3 look, boolean[] pointBlank) {
        AABB bb = target.m_20191_();
        Vec3 eye = p.m_146892_();
        // The eye counts as inside when the reported hit is within 0.01 of it (squared distance
        // below 1e-4), or when the eye lies in the box grown by 0.15 on each side.
        boolean inside = hit.m_82557_(eye) < 1.0e-4 || bb.m_82400_(0.15).m_82390_(eye);
        if (!inside) {
            // Clips the segment running 40 times look from the eye. If that segment misses the
            // box, the given hit is returned unchanged.
            return bb.m_82371_(eye, eye.m_82549_(look.m_82490_(40.0))).orElse(hit);
        }
        // pointBlank is a one-element array used as an out-parameter. It is only ever set to true
        // here, so the caller starts it at false.
        pointBlank[0] = true;
        pointBlankHits++;
        Vec3 center = bb.m_82399_();
        // t projects the box centre onto the look ray and is floored at 0, so the chosen point
        // never lies behind the eye. The clamp then pulls that point onto or into the box.
        double t = Math.max(0.0, center.m_82546_(eye).m_82526_(look));
        Vec3 onRay = eye.m_82549_(look.m_82490_(t));
        return new Vec3(
                clamp(onRay.f_82479_, bb.f_82288_, bb.f_82291_),
                clamp(onRay.f_82480_, bb.f_82289_, bb.f_82292_),
                clamp(onRay.f_82481_, bb.f_82290_, bb.f_82293_));
    }

    private static double clamp(double v, double min, double max) {
        return v < min ? min : (v > max ? max : v);
    }

    public static boolean intercept(ServerPlayer p, LivingEntity target, Vec3 hit) {
        // contacts counts every contact made during an active session, including ones rejected
        // just below. A false return means the contact was not consumed.
        if (!active(p)) return false;
        contacts++; lastContactId = target.m_19879_();
        if (!Pvp26.cutEligible(target, p) || !AdvancedPowers.canAffect(p, target)) return false;
        if (boss(target)) { rejectedBoss++; return false; }

        Held h = HELD.get(p.m_20148_());
        Vec3 look = p.m_20154_();
        // The swipe is the change in look since the last contact that got this far. previousLook
        // is updated even when the cut later misses or is refused.
        Vec3 delta = look.m_82546_(h.previousLook);
        h.previousLook = look;
        // When the look has not changed, the horizontal perpendicular (-z, 0, x) is used. A
        // straight-down look (0, -1, 0) makes that zero too, which leads to the fixed (1, 0, 0).
        Vec3 swipe = delta.m_82556_() < 1.0e-8 ? new Vec3(-look.f_82481_, 0.0, look.f_82479_) : delta;
        if (swipe.m_82556_() < 1.0e-8) swipe = new Vec3(1.0, 0.0, 0.0);
        swipe = swipe.m_82541_();

        boolean[] pointBlank = new boolean[1];
        Vec3 contact = contactPoint(p, target, hit, look, pointBlank);
        // hitLocal is the contact point relative to the target's m_20182_ position. partHint,
        // lethal and the broadcast all read it that way.
        Vec3 hitLocal = contact.m_82546_(target.m_20182_());
        int bloodKind = bloodKind(target);
        // Bit 4 marks a point-blank contact. The limb-plan lethal path also adds 0x10.
        int flags = pointBlank[0] ? 4 : 0;

        // Mobs with a limb plan go through per-part resolution.
        Limb38.Plan plan = target instanceof Mob ? Limb38.plan(target) : Limb38.NONE;
        lastPlanKind = plan.kind();
        if (!plan.none()) {
            return planCut(p, (Mob) target, plan, contact, look, swipe, bloodKind, flags);
        }

        // Without a limb plan the cut is a single lethal hit.
        return lethal(p, target, hitLocal, look, swipe,
                partHint(target, hitLocal), bloodKind, flags);
    }

    /** Part resolution plus the actual sever/damage for a resolved limbed {@code plan}. */
    private static boolean planCut(ServerPlayer p, Mob target, Limb38.Plan plan, Vec3 contact,
                                   Vec3 look, Vec3 swipe, int bloodKind, int flags) {
        // mask is read before resolving, and sever returns the updated mask, which is kept as
        // lastLimbMask.
        int mask = Limb38.mask(target);
        Limb38.Hit hit = Limb38.resolve(target, plan, mask, contact, look);
        if (hit.passed()) limbPassThrough++;
        lastPartKind = hit.kind();

        // The contact missed every part: the contact is not consumed.
        if (hit.kind() == 0) { limbMisses++; return false; }

        // A damageable part: a normal laser hit, then sever if the target survives.
        if (hit.kind() == 1) {
            // While the part is cooling down, no damage is dealt and the contact is not consumed,
            // so a later contact can still act.
            if (Limb38.cooling(target, target.m_9236_().m_46467_())) { limbCooldownHits++; return false; }
            boolean hurt = Pvp26.normalLaser(p, target, 0.5f, true);
            // A refused half-strength hit still returns true, so the contact is consumed. A hit
            // that kills returns before any sever.
            if (!hurt) { limbHurtRejected++; return true; } // blocked by a combat rule
            if (!target.m_6084_()) { limbKills++; return true; }
            int maskAfter = Limb38.sever(target, plan, hit.slot(), hit.local(), look, swipe,
                    bloodKind, flags, p);
            Limb38.noteCutBeam(target, p.m_146892_(), look);
            limbCuts++;
            cutsByHint[hit.hint()]++;
            lastLimbMask = maskAfter; lastLimbSlot = hit.slot(); lastLimbTargetId = target.m_19879_();
            lastHint = hit.hint(); lastBloodKind = bloodKind; lastHitLocal = hit.local(); lastSwipe = swipe;
            return true;
        }

        // Any other part is lethal unless the target is shielded.
        if (Limb38.shielded(target, hit, target.m_9236_().m_46467_())) { limbGraceHits++; return false; }
        if (Limb38.limbedShield(target, hit, p.m_146892_(), look, target.m_9236_().m_46467_())) {
            limbGraceHits++;
            return false;
        }
        boolean consumed = lethal(p, target, hit.local(), look, swipe, hit.hint(), bloodKind, flags
                | 0x10);
        // lethalCuts only counts consumed hits after which the target is no longer m_6084_.
        if (consumed && !target.m_6084_()) lethalCuts++;
        return consumed;
    }

    /** One full-strength laser hit; records and broadcasts the cut when it kills. */
    private static boolean lethal(ServerPlayer p, LivingEntity target, Vec3 hitLocal, Vec3 look,
                                  Vec3 swipe, int hint, int bloodKind, int broadcastFlags) {
        // progress is the hit's height as a fraction of the target's height. For example, y 0.9 on
        // a 1.8-tall target gives 0.5.
        float progress = (float) (hitLocal.f_82480_ / Math.max(0.1, target.m_20206_()));

        // Invulnerability frames are cleared for this hit and restored if it is refused.
        int invulnerableTime = target.f_19802_;
        // f_19802_ is zeroed so this hit is not blocked by it. On refusal the saved value is put
        // back. On acceptance whatever the hurt call left is kept.
        target.f_19802_ = 0;
        boolean hit = Pvp26.cutHurt(target, SolarCombat.laserDamageSource(p), Float.MAX_VALUE);
        if (!hit) { target.f_19802_ = invulnerableTime; return false; }
        // true is returned for any accepted hit, but counters and the broadcast only follow a
        // kill.
        if (!target.m_6084_()) {
            cutCount++;
            if (hint == 1) headCuts++; else bodyCuts++;
            cutsByHint[Math.max(0, Math.min(9, hint))]++;
            lastFraction = progress; lastHint = hint; lastBloodKind = bloodKind;
            lastHitLocal = hitLocal; lastSwipe = swipe; lastTargetId = target.m_19879_();
            Cut25Net.broadcast(target, hitLocal, look, swipe, hint, bloodKind, broadcastFlags);
        }
        return true;
    }

    /** Broadcasts a cut at the given contact point without dealing damage. */
    public static void broadcastCut(LivingEntity target, Vec3 contact, Vec3 incoming, Vec3 swipe,
                                    boolean clone) {
        // Unlike intercept, the hint always comes from partHint, no limb plan is consulted, and no
        // counters are touched. Flag 1 marks a clone source.
        Vec3 hitLocal = contact.m_82546_(target.m_20182_());
        Cut25Net.broadcast(target, hitLocal, incoming, swipe, partHint(target, hitLocal),
                bloodKind(target), clone ? 1 : 0);
    }

    // ---- lifecycle ----
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || HELD.isEmpty()) return;
        // Iterates over a copy because stop removes entries from HELD, which would break iteration
        // over the live map.
        for (Held h : new ArrayList<>(HELD.values())) if (!active(h.player)) stop(h.player);
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) {
            // Logout is the only per-player event that also disarms both modes. Dimension change
            // and death below only end the session, leaving the modes armed.
            stop(p); CUT_MODE.remove(p.m_20148_()); VAPOR_MODE.remove(p.m_20148_());
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) stop(p);
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer p) stop(p);
    }

    @SubscribeEvent
    public static void shutdown(ServerStoppedEvent event) {
        // The static collections would otherwise carry entries into the next server started in the
        // same process.
        HELD.clear(); CUT_MODE.clear(); VAPOR_MODE.clear();
    }

    private static final class Held {
        final ServerPlayer player;
        /**
         * level is kept only for identity comparison against the player's current level, so the
         * Object type is enough.
         */
        final Object level;
        long until;
        Vec3 previousLook;

        Held(ServerPlayer p) {
            player = p;
            level = p.m_9236_();
            previousLook = p.m_20154_();
            refresh();
        }

        void refresh() {
            until = player.m_9236_().m_46467_() + 14L;
        }
    }
}
