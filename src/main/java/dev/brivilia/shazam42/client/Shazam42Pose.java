/*
 * Computes, once per tick and partial-tick pair, per-bone rotation, limb-bend and body-height
 * targets for one player, then blends them over the incoming pose when the animation library asks
 * for each bone's transform. compute() clears the buffers and runs each power's section in a fixed
 * order. Each section writes through set(), bend() and drop(), whose weighted blending lets a
 * later full-weight section replace an earlier one. ult(), lift() and grab() hold the
 * phase-by-phase moves read from the player's Remote record. get3DTransform() merges the targets
 * with previous via own(), and routes body, leg and head transforms through the ShazamLegs42
 * instance whenever it is active.
 */
package dev.brivilia.shazam42.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.brivilia.client.GrabFly45;
import dev.brivilia.power.GrabFlyPose45;
import dev.brivilia.power.GrabRig36;
import dev.brivilia.punch24.ShazamLegs42;
import dev.brivilia.shazam42.Shazam42;
import dev.brivilia.shazam42.Shazam42Ult;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Shazam stance layer: builds per-bone rotation, bend and body-drop targets for
 * every Shazam power (strike, hands, punch, jab, blast, clap, grab, bolt, hood,
 * lift and the ultimate) and blends them over the stored pose each frame.
 */
public final class Shazam42Pose implements IAnimation {

    /**
     * KEY is where install() stores the layer in the player's associated data, so a second install
     * finds it again; PRIORITY is the order passed to addAnimLayer.
     */
    static final ResourceLocation KEY = new ResourceLocation("brivilia", "shazam42_pose");
    static final int PRIORITY = 1242;

    /**
     * Slots into rot and weight; the first four (RA 0, LA 1, RL 2, LL 3) are also the slots of
     * bend and bendWeight, so code elsewhere can pass releaseHand or 1 - hand straight to bend().
     */
    private static final int RA = 0, LA = 1, RL = 2, LL = 3, HEAD = 4, TORSO = 5, BODY = 6;

    /**
     * Bound by install(); isActive() reports false while it is null.
     */
    AbstractClientPlayer player;

    /**
     * Target rotation (x, y, z) per bone, accumulated this frame by set(); weight holds the
     * matching blend weight, capped at 1, and a weight of 0 makes own() leave that bone untouched.
     */
    private final float[][] rot = new float[7][3];
    private final float[] weight = new float[7];
    /**
     * Bend target and weight for the four limbs only, filled by bend() and read by own() for BEND
     * transforms; head, torso and body have no slot here.
     */
    private final float[] bend = new float[4];
    private final float[] bendWeight = new float[4];
    // grab-fly whole-body pose and its blend weight for this frame
    private GrabFlyPose45 flyPose;
    private float fly;
    /**
     * Reused each frame so that flyPose, which own() reads later, points at this layer's own copy
     * rather than at the object GrabFly45.pose returned.
     */
    private final GrabFlyPose45 flyCopy = new GrabFlyPose45();
    /**
     * Counts frames in which the grab-fly blend was applied.
     */
    public static long flightPoseFrames;
    /**
     * Vertical body offset target and its weight, filled by drop(); own() adds drop × dropWeight
     * to the body POSITION.
     */
    private float drop;
    private float dropWeight;

    /**
     * Set only by set(); bend() and drop() leave it alone, so a frame that only bends or drops
     * counts as having no pose, and own() then returns previous.
     */
    private boolean any;
    /**
     * Cache key for compute(); the initial MIN_VALUE and -1 cannot match a real call, so the first
     * compute always runs.
     */
    private int cacheTick = Integer.MIN_VALUE;
    private float cachePartial = -1f;

    /**
     * Attaches the layer once per player. If the associated data already holds a Shazam42Pose
     * under KEY, only its player is rebound. Otherwise a new layer is stored under KEY, added to
     * the player's animation layer at PRIORITY, and counted in installs.
     */
    public static void install(AbstractClientPlayer p) {
        PlayerAnimationAccess.PlayerAssociatedAnimationData data =
                PlayerAnimationAccess.getPlayerAssociatedData(p);
        if (data.get(KEY) instanceof Shazam42Pose own) {
            own.player = p;
            return;
        }
        Shazam42Pose pose = new Shazam42Pose();
        pose.player = p;
        data.set(KEY, pose);
        PlayerAnimationAccess.getPlayerAnimLayer(p).addAnimLayer(PRIORITY, pose);
        installs++;
    }

    @Override
    public boolean isActive() {
        // Active when a player is bound, m_213877_() is false, a Shazam42 state exists, and the
        // player is either transformed or has a strike time recorded (strikeAt not MIN_VALUE).
        AbstractClientPlayer p = player;
        if (p == null || p.m_213877_()) return false;
        Shazam42.St st = Shazam42.state(p);
        return st != null && (st.transformed || st.strikeAt != Long.MIN_VALUE);
    }

    @Override
    public void setupAnim(float partial) {
        // get3DTransform also calls compute() for every bone query; the cache inside compute()
        // makes those repeats return at once.
        if (isActive()) compute(partial);
    }

    /**
     * Runs before every fresh compute, because set(), bend() and drop() blend with whatever is
     * already stored and would otherwise carry the last frame's targets forward.
     */
    private void reset() {
        for (int i = 0; i < rot.length; i++) {
            rot[i][0] = 0;
            rot[i][1] = 0;
            rot[i][2] = 0;
            weight[i] = 0f;
        }
        for (int i = 0; i < bend.length; i++) {
            bend[i] = 0;
            bendWeight[i] = 0f;
        }
        drop = 0f;
        dropWeight = 0f;
        any = false;
        flyPose = null;
        fly = 0f;
    }

    /**
     * The first call on a bone this frame writes the target outright; each later call moves the
     * stored value by w over the new total weight. Example: x = 0 at w 0.5, then x = 1 at w 0.5,
     * gives total 1, k = 0.5 and x = 0.5. A further call at w 1 gives k = 1 and overwrites, so a
     * full-weight section later in compute() replaces earlier ones. Calls with w ≤ 0 change
     * nothing.
     */
    private void set(int bone, float x, float y, float z, float w) {
        if (w <= 0f) return;
        float old = weight[bone];
        float total = Math.min(1f, old + w);
        if (old <= 0f) {
            rot[bone][0] = x;
            rot[bone][1] = y;
            rot[bone][2] = z;
        } else {
            float k = w / Math.max(1e-4f, total);
            rot[bone][0] += (x - rot[bone][0]) * k;
            rot[bone][1] += (y - rot[bone][1]) * k;
            rot[bone][2] += (z - rot[bone][2]) * k;
        }
        weight[bone] = total;
        any = true;
    }

    /**
     * Same weighted blend as set(), applied to one limb's bend. For example, a strike bend of
     * -0.08 at w 1 followed by the hands bend of -0.05 at w 1 leaves -0.05.
     */
    private void bend(int i, float v, float w) {
        if (w <= 0f) return;
        float old = bendWeight[i];
        float total = Math.min(1f, old + w);
        bend[i] = old <= 0f ? v : bend[i] + (v - bend[i]) * (w / Math.max(1e-4f, total));
        bendWeight[i] = total;
    }

    private static float s(float v) {
        return Shazam42.smooth(v);
    }

    /**
     * Timing envelope: 0 before t = 0, a fade-in factor over `in` ticks (skipped when in ≤ 0), and
     * a hold factor that is exactly 1 up to `end` and fades over `out` ticks after it; the result
     * is their product. It is unrelated to the one-argument window(), which folds angles.
     */
    private static float window(float t, float in, float end, float out) {
        if (t < 0f) return 0f;
        float a = in <= 0f ? 1f : s(t / in);
        float b = t <= end ? 1f : 1f - s((t - end) / out);
        return a * b;
    }

    /**
     * Fills the target buffers for the current tick and partial. It returns early when neither has
     * changed, which matters because get3DTransform calls it on every bone query. While
     * Shazam42Impact.poseFrozen holds and a pose exists, the buffers from the last frame are kept.
     */
    private void compute(float partial) {
        AbstractClientPlayer p = player;
        int tick = p.f_19797_;
        if (tick == cacheTick && Math.abs(partial - cachePartial) < 1e-4f) return;
        // while the impact freeze holds, keep the previous pose
        if (any && Shazam42Impact.poseFrozen(p.m_19879_())) return;
        // The cache key is written only after the freeze check, so while frozen every query
        // repeats that check instead of being served from the cache.
        cacheTick = tick;
        cachePartial = partial;
        // Stored for grab(), whose parameters carry only t, age and pitch.
        partialNow = partial;
        reset();

        Shazam42.St st = Shazam42.state(p);
        if (st == null) return;

        // Ticks plus partial; drives the tremors, shakes and run cycle below.
        float age = tick + partial;
        String mode = "";
        // Look pitch interpolated by partial, passed through m_14036_ with ±80 degrees, then
        // converted to radians.
        float pitch = Mth.m_14036_(Mth.m_14179_(partial, p.f_19860_, p.m_146909_()), -80f, 80f) * 0.017453292f;
        // Head yaw minus body yaw, each interpolated by partial, taken through m_14177_ and
        // converted to radians; the next step hands it to m_14036_ with ±0.9.
        float headRel = Mth.m_14177_(Mth.m_14189_(partial, p.f_20886_, p.f_20885_)
                - Mth.m_14189_(partial, p.f_20884_, p.f_20883_)) * 0.017453292f;
        headRel = Mth.m_14036_(headRel, -0.9f, 0.9f);

        // --- strike: the brace holds until the strike's hit tick, then settles ---
        float strike = Shazam42.strikeTime(p, partial);
        int hitAt = Shazam42.hitTick(st.strikeDir);
        // late moves both the hold end and the branch cutoff by how far the hit tick lies past 12.
        // hitAt 12 gives late 0, a hold to 28 and a cutoff at 40; hitAt 18 gives late 6, a hold to
        // 34 and a cutoff at 46.
        float late = hitAt - 12f;
        if (strike >= 0 && strike < 40f + late) {
            // Fades in over 5 ticks and fades over 10 after the hold. The body pitch below takes
            // only 0.6 of this weight while m_20096_() is false.
            float w = window(strike, 5f, 28f + late, 10f);
            // hands end wide and level; a decaying shake starts on the hit
            float hit = strike >= hitAt ? 1f : 0f;
            // Zero before the hit tick. After it, the amplitude starts at 0.05, falls by a factor
            // e every 5 ticks and is multiplied by an m_14031_ term of age. It is added to the
            // head and right-arm pitch and subtracted from the left arm.
            float shake = hit * (float) Math.exp(-(strike - hitAt) / 5f) * 0.05f
                    * Mth.m_14031_(age * 2.7f);
            set(HEAD, -0.38f + shake, 0f, 0f, w);
            set(RA, -0.3f + shake, 0f, 1.78f, w);
            set(LA, -0.3f - shake, 0f, -1.78f, w);
            set(TORSO, -0.22f, 0f, 0f, w);
            set(BODY, 0.06f, 0f, 0f, w * (p.m_20096_() ? 1f : 0.6f));
            set(RL, 0f, 0f, 0.13f, w);
            set(LL, 0f, 0f, -0.13f, w);
            bend(RA, -0.08f, w);
            bend(LA, -0.08f, w);
            mode = "strike";
        }

        // --- ultimate ---
        Shazam42Client.Remote ur = Shazam42Client.remote(p.m_19879_());
        // Runs only while ulting with a nonzero phase in the Remote record. ut counts world ticks
        // since ultPhaseAt plus partial, so each phase has its own clock.
        if (st.ulting && ur != null && ur.ultPhase != 0) {
            float ut = (float) (p.m_9236_().m_46467_() - ur.ultPhaseAt) + partial;
            ult(p, ur, ut, age, pitch);
            mode = "ult" + ur.ultPhase;
        }

        // --- lift ---
        Shazam42Client.Remote rem = Shazam42Client.remote(p.m_19879_());
        // lift() runs while lifting with a nonzero liftPhase, with pt counting ticks since
        // liftPhaseAt plus partial.
        if (st.lifting && rem != null && rem.liftPhase != 0) {
            float pt = (float) (p.m_9236_().m_46467_() - rem.liftPhaseAt) + partial;
            lift(p, st, rem, pt, age);
            mode = "lift" + rem.liftPhase;
        } else if (!st.lifting && rem != null && rem.liftPhase == 5) {
            // release phase keeps playing briefly after lifting ends
            float pt = (float) (p.m_9236_().m_46467_() - rem.liftPhaseAt) + partial;
            // After lifting ends with the Remote still at phase 5, the release keeps playing for
            // 16 ticks; mode is left unchanged for it.
            if (pt < 16f) lift(p, st, rem, pt, age);
        }

        // --- hands mode while firing ---
        if (st.firing && st.transformed) {
            float w = 1f;
            // both arms aimed along the look pitch with a slight tremor
            float tr = 0.025f * Mth.m_14031_(age * 3.1f);
            // Arm pitch follows the look pitch at 0.9: pitch 0 gives -1.5708, the same value aim()
            // returns for a level target; pitch 0.5 gives -1.1208.
            float armX = -1.5707964f + pitch * 0.9f;
            set(RA, armX + tr, headRel - 0.12f, 0f, w);
            set(LA, armX - tr, headRel + 0.12f, 0f, w);
            bend(RA, -0.05f, w);
            bend(LA, -0.05f, w);
            set(TORSO, 0.08f, 0f, 0f, w * 0.8f);
            // With m_20096_() true the legs brace and bend. Otherwise only the body rotation is
            // pulled toward zero, at weight 0.85.
            if (p.m_20096_()) {
                set(RL, 0.12f, 0f, 0.16f, w);
                set(LL, -0.18f, 0f, -0.16f, w);
                bend(RL, 0.25f, w);
                bend(LL, 0.25f, w);
            } else {
                set(BODY, 0f, 0f, 0f, 0.85f);
            }
            mode = "hands";
        }

        // --- charging punch: one fist cocked back ---
        int kind = Shazam42.chargeKind(p);
        // leg choreography is driven by the punch charge and punch release
        long legCharge = kind == 1 && st.transformed && st.chargeAt != Long.MIN_VALUE
                ? st.chargeAt : Long.MIN_VALUE;
        // legCharge is passed only while a punch (kind 1) charges after transforming, and
        // legRelease only for a punch release (releaseKind 1); otherwise each is MIN_VALUE.
        long legRelease = st.transformed && st.releaseKind == 1
                && st.releaseAt != Long.MIN_VALUE ? st.releaseAt : Long.MIN_VALUE;
        // Runs on every compute, even without a punch, so the leg choreography keeps its own
        // timing; the legs.active() and legs.ground() reads below use the state this call leaves.
        legs.update((double) p.m_9236_().m_46467_() + partial, partial, tick, legCharge, legRelease,
                st.releasePower, p.m_20096_(), p.f_267362_.m_267711_(partial),
                p.f_267362_.m_267590_(partial));
        // 0 while the legs are idle, so the (1 - legGround) torso-yaw factors below then keep
        // their full strength.
        float legGround = legs.active() ? legs.ground() : 0f;
        if (kind == 1 && st.transformed) {
            float c = Shazam42.charge(p, partial);
            // Weight ramps with the ticks since chargeAt, its input reaching 1 after 4 ticks.
            float w = s(((float) (p.m_9236_().m_46467_() - st.chargeAt) + partial) / 4f);
            // k's input is already 0.35 with no charge, so the fist starts partly cocked; c = 1
            // gives input 1.
            float k = s(0.35f + c * 0.65f);
            set(RA, Mth.m_14179_(k, 0.1f, 0.7f), 0f, 0.22f, w);
            bend(RA, Mth.m_14179_(k, -1.0f, -1.75f), w);
            // off-hand up as a guard
            set(LA, Mth.m_14179_(k, -0.9f, -1.3f), 0.35f, -0.05f, w);
            bend(LA, -1.25f, w);
            set(TORSO, 0.12f + 0.1f * k, 0.32f * k * (1f - legGround), 0f, w);
            set(HEAD, pitch * 0.7f, -0.2f * k + headRel * 0.5f, 0f, w);
            mode = "punch-charge";
        }

        // --- punch: cocked fist snaps to a fully extended lunge ---
        float rel = Shazam42.releaseAge(p, 1, partial, 16f);
        // releaseAge is non-negative only while the given release type plays. The section comments
        // tie the codes to the moves: 1 punch, 2 blast, 3 jab, 4 clap, 5 bolt. kind == 0 excludes
        // both charge kinds handled above.
        if (rel >= 0 && kind == 0) {
            float snap = s(rel / 2.5f);
            // Full weight from the first tick, held to 7 and fading over 8. snap's input reaches 1
            // at 2.5 ticks, moving the fist from cocked (pitch 0.7, bend -1.7) toward the aimed,
            // straight arm.
            float w = window(rel, 0f, 7f, 8f);
            set(RA, Mth.m_14179_(snap, 0.7f, -1.5707964f + pitch * 0.8f - 0.05f),
                    Mth.m_14179_(snap, 0f, -0.22f + headRel * 0.5f), 0.05f, w);
            bend(RA, Mth.m_14179_(snap, -1.7f, 0f), w);
            set(LA, 0.45f, 0.1f, -0.15f, w);
            bend(LA, -1.45f, w);
            // torso rotates into the hit, less when the legs already carry it
            set(TORSO, 0.2f, Mth.m_14179_(snap, 0.32f, -0.42f)
                    * (1f - legGround * Math.max(legs.punchWeight(), legs.chargeWeight())), 0f, w);
            mode = "punch";
        }

        // --- jab: the releasing hand snaps out and back ---
        float jab = Shazam42.releaseAge(p, 3, partial, 8f);
        if (jab >= 0 && kind == 0) {
            // snap's input rises over the first 2 ticks; after that the return term grows over the
            // next 6, so the hand goes out and comes back within 8 ticks.
            float snap = jab < 2f ? s(jab / 2f) : 1f - s((jab - 2f) / 6f);
            // releaseHand 0 selects the right arm and side -1; any other value selects the left
            // arm and side 1.
            int arm = st.releaseHand == 0 ? RA : LA;
            float side = st.releaseHand == 0 ? -1f : 1f;
            set(arm, Mth.m_14179_(snap, -0.6f, -1.5707964f + pitch * 0.8f), 0.18f * side + headRel * 0.5f, 0f, 1f);
            // releaseHand is used directly as the bend slot; slot 0 belongs to RA and slot 1 to
            // LA.
            bend(st.releaseHand, Mth.m_14179_(snap, -1.6f, -0.1f), 1f);
            int other = arm == RA ? LA : RA;
            set(other, -0.75f, -0.3f * side, 0f, 0.9f);
            bend(other == RA ? 0 : 1, -1.6f, 0.9f);
            set(TORSO, 0.08f, 0.25f * side * snap, 0f, 0.8f);
            mode = "jab";
        }

        // --- charging blast: both fists drawn back, crouched ---
        if (kind == 2 && st.transformed) {
            float c = Shazam42.charge(p, partial);
            // Weight ramps over 5 ticks from chargeAt.
            float w = s(((float) (p.m_9236_().m_46467_() - st.chargeAt) + partial) / 5f);
            // k follows the charge through s(). The tremor below scales with c as well, so it
            // grows as the blast charges.
            float k = s(c);
            float tremor = 0.02f * c * Mth.m_14031_(age * 4.3f);
            set(RA, Mth.m_14179_(k, -1.2f, 0.1f) + tremor, Mth.m_14179_(k, -0.6f, -0.25f),
                    Mth.m_14179_(k, 0f, 0.32f), w);
            bend(RA, Mth.m_14179_(k, -0.55f, -1.45f), w);
            set(LA, Mth.m_14179_(k, -1.2f, -0.55f) - tremor, Mth.m_14179_(k, 0.6f, 1.05f),
                    Mth.m_14179_(k, 0f, 0.05f), w);
            bend(LA, Mth.m_14179_(k, -0.55f, -1.3f), w);
            set(TORSO, 0.14f + 0.06f * k, 0.5f * k, 0f, w);
            set(HEAD, pitch * 0.8f, -0.45f * k + headRel * 0.4f, 0f, w);
            if (p.m_20096_()) {
                set(RL, 0.25f, 0f, 0.24f, w);
                set(LL, -0.3f, 0f, -0.24f, w);
                bend(RL, 0.75f, w);
                bend(LL, 0.75f, w);
                drop(-0.16f, w);                  // crouch
            }
            mode = "blast-charge";
        }

        // --- blast: both fists thrown forward, recoil on a full-power release ---
        float br = Shazam42.releaseAge(p, 2, partial, 28f);
        if (br >= 0 && kind == 0) {
            float thrust = s(br / 2.5f);
            float hold = 12f;
            float w = window(br, 0f, hold, 16f);
            // Only a release at power 0.999 or more recoils. From br = 3 the recoil decays by e
            // every 3 ticks: at br = 6 it is about 0.368, which moves the arm pitch by 0.029, the
            // torso pitch back by 0.044 and the body pitch forward by 0.044.
            float recoil = br > 3f && st.releasePower >= 0.999f
                    ? (float) Math.exp(-(br - 3f) / 3f) : 0f;
            float armX = -1.5707964f + pitch * 0.9f;
            set(RA, Mth.m_14179_(thrust, 0.1f, armX - 0.08f * recoil),
                    Mth.m_14179_(thrust, -0.25f, -0.14f + headRel * 0.6f), 0f, w);
            set(LA, Mth.m_14179_(thrust, -0.55f, armX - 0.08f * recoil),
                    Mth.m_14179_(thrust, 1.05f, 0.14f + headRel * 0.6f), 0f, w);
            bend(RA, Mth.m_14179_(thrust, -1.45f, -0.05f), w);
            bend(LA, Mth.m_14179_(thrust, -1.3f, -0.05f), w);
            set(TORSO, 0.1f - 0.12f * recoil, Mth.m_14179_(thrust, 0.5f, 0f), 0f, w);
            set(BODY, 0.12f * recoil, 0f, 0f, w);
            if (p.m_20096_()) {
                set(RL, 0.3f, 0f, 0.2f, w);
                set(LL, -0.35f, 0f, -0.2f, w);
                bend(RL, 0.55f, w);
                bend(LL, 0.6f, w);
                drop(-0.12f, w);
            }
            mode = "blast";
        }

        // --- clap: arms spread wide, then the palms meet in front of the chest ---
        float clap = Shazam42.releaseAge(p, 4, partial, 24f);
        if (clap >= 0 && kind == 0) {
            // Fades in over 2 ticks, holds to 14 and fades over 8.
            float w = window(clap, 2f, 14f, 8f);
            // u's input runs from 0 at clap age 6 to 1 at age 8. Over those ticks the arms move
            // from the wide spread (roll ±1.25) toward the palms meeting (roll ±0.04).
            float u = s((clap - 6f) / 2f);
            set(RA, Mth.m_14179_(u, -1.25f, -1.5f), Mth.m_14179_(u, 0f, -0.08f), Mth.m_14179_(u, 1.25f, 0.04f), w);
            set(LA, Mth.m_14179_(u, -1.25f, -1.5f), Mth.m_14179_(u, 0f, 0.08f), Mth.m_14179_(u, -1.25f, -0.04f), w);
            bend(RA, -0.15f, w);
            bend(LA, -0.15f, w);
            set(TORSO, Mth.m_14179_(u, -0.2f, 0.25f), 0f, 0f, w);
            set(HEAD, Mth.m_14179_(u, -0.2f, 0.1f), 0f, 0f, w);
            if (p.m_20096_()) {
                set(RL, 0.25f, 0f, 0.14f, w);
                set(LL, -0.3f, 0f, -0.14f, w);
                bend(RL, 0.4f, w);
                bend(LL, 0.45f, w);
                drop(-0.08f, w);
            }
            mode = "clap";
        }

        // --- grab ---
        if (st.transformed && rem != null && rem.grabPhase != 0) {
            // Ticks since grabPhaseAt plus partial. The 18-tick limit on phase 3 lies just past
            // the 7-tick hold plus 10-tick fade that grab() gives the release.
            float gt = (float) (p.m_9236_().m_46467_() - rem.grabPhaseAt) + partial;
            // the release phase only plays for a limited time
            if (rem.grabPhase != 3 || gt < 18f) {
                grab(p, rem, gt, age, pitch);
                mode = "grab" + rem.grabPhase;
            }
        }
        // --- bolt: one hand snaps forward; skipped while something is held ---
        float shot = Shazam42.releaseAge(p, 5, partial, 12f);
        // Needs a playing bolt release, no charge, transformation, and a heldId below zero.
        if (shot >= 0 && kind == 0 && st.transformed && st.heldId < 0) {
            int hand = st.releaseHand == 0 ? RA : LA;
            int arm = hand == RA ? RA : LA;
            int other = hand == RA ? LA : RA;
            float side = hand == RA ? -1f : 1f;
            float w = window(shot, 0f, 7f, 5f);
            // thrust's input reaches 1 at 1.2 ticks; after that the arm eases back by up to 0.3
            // over the next 4 ticks.
            float thrust = shot < 1.2f ? s(shot / 1.2f) : 1f - 0.3f * s((shot - 1.2f) / 4f);
            // Starts at 1 when shot reaches 1 and decays by e every 2 ticks. At shot = 3 it is
            // about 0.37, shifting the arm pitch by 0.088 and the bend by 0.074.
            float recoil = shot >= 1f ? (float) Math.exp(-(shot - 1f) / 2f) : 0f;
            float aim = -1.5707964f + pitch * 0.9f;
            set(arm, aim - 0.24f * recoil, 0.12f * side + headRel * 0.7f, 0f, w);
            bend(hand, Mth.m_14179_(thrust, -1.25f, -0.03f) - 0.2f * recoil, w);
            set(other, aim + 0.6f, -0.28f * side + headRel * 0.4f, 0f, w * 0.9f);   // guard
            // hand is RA (0) or LA (1), so 1 - hand is the guard arm's bend slot.
            bend(1 - hand, -1.4f, w * 0.9f);
            set(TORSO, 0.05f - 0.05f * recoil, 0.2f * side * thrust, 0f, w * 0.85f);
            if (p.m_20096_()) {
                set(RL, 0.14f, 0f, 0.12f, w * 0.8f);
                set(LL, -0.2f, 0f, -0.12f, w * 0.8f);
                bend(RL, 0.18f, w * 0.8f);
                bend(LL, 0.2f, w * 0.8f);
            }
            mode = "bolt";
        }

        // --- hood: the right hand reaches up over the head ---
        if (st.transformed && st.hoodAt != Long.MIN_VALUE && kind == 0 && !st.firing
                && !st.lifting) {
            float ht = (float) (p.m_9236_().m_46467_() - st.hoodAt) + partial;
            // Plays for 14 ticks after hoodAt; the envelope's hold ends at 7 and its 6-tick fade
            // ends at 13.
            if (ht >= 0 && ht < 14f) {
                float w = window(ht, 3f, 7f, 6f);
                set(RA, -2.55f, -0.35f, 0.25f, w);
                bend(RA, -1.9f, w);
                set(HEAD, 0.12f, 0f, 0f, w * 0.6f);
                // The hood names the mode only when no earlier section did.
                mode = mode.isEmpty() ? "hood" : mode;
            }
        }
        // Statistics are taken only on frames where at least one set() call landed.
        if (any) {
            frames++;
            lastMode = mode;
            lastRightArmX = rot[RA][0];
            lastHeadX = rot[HEAD][0];
        }
    }

    /**
     * Same weighted blend as set(): the first call writes v, later calls move toward v by w over
     * the new total. own() adds drop × dropWeight to the body height, so -0.16 at weight 1 lowers
     * it by 0.16, and at weight 0.5 by 0.08.
     */
    private void drop(float v, float w) {
        if (w <= 0f) return;
        float old = dropWeight;
        float total = Math.min(1f, old + w);
        drop = old <= 0f ? v : drop + (v - drop) * (w / Math.max(1e-4f, total));
        dropWeight = total;
    }

    // Contact point on the ultimate's target; kind picks the height and reach.
    static Vec3 ultContact(LivingEntity t, float yaw, int kind, float partial) {
        // f is a horizontal direction built from yaw in degrees. Each contact point is set back
        // from the target's m_20318_(partial) position along f by a fraction of its m_20205_()
        // value.
        Vec3 f = new Vec3(-Mth.m_14031_(yaw * 0.017453292f), 0, Mth.m_14089_(yaw * 0.017453292f));
        double w = t.m_20205_(), h = t.m_20206_();
        Vec3 p = t.m_20318_(partial);
        return switch (kind) {
            // Kind 0 sits at 0.55 of m_20206_(), kind 3 at 0.78, and any other kind except 4 at
            // 0.85; ult() passes 1 for the side swings.
            case 0 -> p.m_82520_(0, h * 0.55, 0).m_82546_(f.m_82490_(w * 0.5));
            case 3 -> p.m_82520_(0, h * 0.78, 0).m_82546_(f.m_82490_(w * 0.4));
            // Takes Shazam42Ult.hammerAt and shifts it by the gap between m_20318_(partial) and
            // m_20182_(), the same positions the other kinds start from.
            case 4 -> Shazam42Ult.hammerAt(t, f).m_82549_(p.m_82546_(t.m_20182_()));
            default -> p.m_82520_(0, h * 0.85, 0).m_82546_(f.m_82490_(w * 0.5));
        };
    }

    // Arm pitch and yaw that point the shoulder on side s (1 right, -1 left) at a world point.
    static float[] aim(AbstractClientPlayer p, float yaw, Vec3 at, int s, float partial) {
        Vec3 f = new Vec3(-Mth.m_14031_(yaw * 0.017453292f), 0, Mth.m_14089_(yaw * 0.017453292f));
        // r is f turned a quarter turn in the horizontal plane. lat and fw are the target offset
        // measured with m_82526_ against r and f, and up is its f_82480_ part.
        Vec3 r = new Vec3(-f.f_82481_, 0, f.f_82479_);
        // Height over 1.8, so a 1.8-tall player gives a scale of 1.
        double scale = p.m_20206_() / 1.8;
        // The shoulder sits 1.38 × scale up and 0.33 × scale to side s along r.
        Vec3 shoulder = p.m_20318_(partial).m_82520_(0, 1.38 * scale, 0).m_82549_(r.m_82490_(0.33 * s * scale));
        Vec3 v = at.m_82546_(shoulder);
        double lat = v.m_82526_(r);
        double fw = v.m_82526_(f);
        double up = v.f_82480_;
        // Elevation of the target above the shoulder's horizontal plane.
        double e = Math.atan2(up, Math.sqrt(lat * lat + fw * fw));
        // fw is held at 0.05 or more, so a target beside or behind the shoulder gives a yaw near
        // ±π/2 instead of wrapping past it.
        double phi = Math.atan2(lat, Math.max(0.05, fw));
        // A level target (e = 0) gives pitch -π/2 = -1.5708; a target 1 up and 1 ahead gives e =
        // π/4 and pitch about -2.356. The yaw goes through m_14008_ with bounds ±1.2.
        return new float[] { (float) -(Math.PI / 2 + e), (float) Mth.m_14008_(phi, -1.2, 1.2) };
    }

    private void ult(AbstractClientPlayer p, Shazam42Client.Remote r, float t, float age, float pitch) {
        // t is whole ticks since the phase began plus partial, so its fractional part recovers
        // partial; for example, t = 7.3 gives 0.3.
        float partial = t - (float) Math.floor(t);
        Entity te = p.m_9236_().m_6815_(r.ultTarget);
        LivingEntity tg = te instanceof LivingEntity le ? le : null;
        float yaw = Shazam42Client.ultFaceYaw(p, r, partial);
        // Outside phases 7 and 8 only the body yaw is recorded. In those two phases the body is
        // turned the remaining way to the face yaw, and the recorded facing includes that
        // residual.
        if (r.ultPhase != 7 && r.ultPhase != 8) {
            lastUltFacing = Mth.m_14189_(partial, p.f_20884_, p.f_20883_);
        } else {
            // turn the body the rest of the way to the ultimate's facing
            float resid = Mth.m_14177_(yaw - Mth.m_14189_(partial, p.f_20884_, p.f_20883_));
            set(BODY, 0f, -resid * 0.017453292f, 0f, 1f);
            lastUltFacing = Mth.m_14189_(partial, p.f_20884_, p.f_20883_) + resid;
        }
        switch (r.ultPhase) {
            case 2:
                set(RA, 0.5f, 0.15f, 0.2f, 1f);
                bend(RA, -1.7f, 1f);
                set(LA, -0.8f, 0.35f, -0.1f, 1f);
                bend(LA, -1.0f, 1f);
                set(TORSO, 0.2f, 0.3f, 0f, 1f);
                break;
            case 3: {
                // Wind-up: k's input reaches 1 at 5 ticks, while the tremble grows over the first
                // 12 ticks.
                float k = s(t / 5f);
                float tremble = 0.035f * Mth.m_14031_(age * 5.1f) * Mth.m_14036_(t / 12f, 0f, 1f);
                set(RA, Mth.m_14179_(k, 0.2f, 0.85f) + tremble, Mth.m_14179_(k, 0f, 0.25f), 0.2f * k, 1f);
                bend(RA, Mth.m_14179_(k, -1.0f, -1.9f), 1f);
                set(LA, Mth.m_14179_(k, -0.6f, -1.25f), Mth.m_14179_(k, 0f, 0.45f), -0.1f, 1f);
                bend(LA, Mth.m_14179_(k, -0.6f, -1.1f), 1f);
                set(TORSO, 0.18f * k, 0.55f * k, 0f, 1f);
                set(BODY, 0f, 0.2f * k, 0f, 1f);
                set(HEAD, 0.07f - 0.17f * k, 0.2f * k, 0f, 1f);
                if (p.m_20096_()) {
                    set(RL, 0.35f * k, 0f, 0.18f, 1f);
                    set(LL, -0.45f * k, 0f, -0.15f, 1f);
                    bend(RL, 0.45f * k, 1f);
                    bend(LL, 0.55f * k, 1f);
                    drop(-0.12f * k, 1f);
                }
                break;
            }
            case 4: {
                float hitT = 2f;
                float stop = 5f;
                // time stands still at the hit for the stop duration
                float pt = t < hitT ? t : t < hitT + stop ? hitT : t - stop;
                // With hit-stop, t = 1 gives pt 1, t = 5 gives pt 2 (held), and t = 9 gives pt 4
                // with a follow input of (4 - 2) / 6 = 0.333.
                float sw = s(pt / hitT);
                float follow = s((pt - hitT) / 6f);
                // Without a living target the fist uses fixed aim values in place of aim().
                float[] a = tg == null ? new float[] { -1.5f, -0.25f }
                        : aim(p, yaw, ultContact(tg, yaw, 0, partial), 1, partial);
                set(RA, Mth.m_14179_(sw, 0.85f, a[0]) - 0.6f * follow, Mth.m_14179_(sw, 0.25f, a[1]),
                        Mth.m_14179_(sw, 0.2f, 0.05f), 1f);
                bend(RA, Mth.m_14179_(sw, -1.9f, -0.1f), 1f);
                set(LA, Mth.m_14179_(sw, -1.25f, 0.35f), Mth.m_14179_(sw, 0.45f, 0.1f), -0.1f, 1f);
                bend(LA, Mth.m_14179_(sw, -1.1f, -1.4f), 1f);
                set(TORSO, Mth.m_14179_(sw, 0.18f, -0.12f) - 0.1f * follow, Mth.m_14179_(sw, 0.55f, -0.45f), 0f, 1f);
                set(BODY, 0f, Mth.m_14179_(sw, 0.2f, -0.2f), 0f, 1f);
                set(HEAD, -0.3f * follow, Mth.m_14179_(sw, -0.5f, 0.25f), 0f, 1f);
                if (p.m_20096_()) {
                    set(RL, Mth.m_14179_(sw, 0.35f, 0.5f), 0f, 0.18f, 1f);
                    set(LL, Mth.m_14179_(sw, -0.45f, -0.5f), 0f, -0.15f, 1f);
                    bend(RL, Mth.m_14179_(sw, 0.45f, 0.3f), 1f);
                    bend(LL, Mth.m_14179_(sw, 0.55f, 0.4f), 1f);
                    drop(Mth.m_14179_(sw, -0.12f, -0.08f), 1f);
                }
                break;
            }
            case 5: {
                // The weight's input stays negative until t = 20, then reaches 1 at t = 23.
                float w = s((t - 20f) / 3f);
                set(RA, -1.15f, -0.35f, 0f, w);
                set(LA, -1.25f, 0.35f, 0f, w);
                bend(RA, -1.6f, w);
                bend(LA, -1.6f, w);
                set(TORSO, 0.15f, 0f, 0f, w);
                bend(RL, 0.4f, w);
                bend(LL, 0.25f, w);
                break;
            }
            case 6: {
                // Phase 6 is split into segments by Shazam42Ult; ts is the time since the current
                // segment's SEG_START entry.
                int k = Shazam42Ult.segment((int) t);
                float ts = t - Shazam42Ult.SEG_START[k];
                float windT = 6f;
                float contact = windT + 2f;
                float stop = Shazam42Ult.HIT_STOP[k];
                // Contact is at 8, after the 6-tick wind-up and a 2-tick swing; pt holds at 8 for
                // HIT_STOP[k] ticks. With a stop of 4, ts = 10 gives pt 8 and ts = 14 gives pt 10.
                float pt = ts < contact ? ts : ts < contact + stop ? contact : ts - stop;
                float wind = s(pt / windT);
                float sw = s((pt - windT) / (contact - windT));
                float follow = s((pt - contact) / 6f);
                if (k < 2) {
                    // first two segments: alternating side swings
                    int sd = k == 0 ? -1 : 1;
                    int arm = sd < 0 ? LA : RA;
                    int guard = sd < 0 ? RA : LA;
                    // ab and gb are the bend slots of the swinging and guarding arm: slot 1 is LA
                    // and slot 0 is RA.
                    int ab = sd < 0 ? 1 : 0;
                    int gb = sd < 0 ? 0 : 1;
                    float[] a = tg == null ? new float[] { -1.7f, -0.35f * sd }
                            : aim(p, yaw, ultContact(tg, yaw, 1, partial), sd, partial);
                    float x, y, z, b;
                    if (pt < windT) {
                        x = Mth.m_14179_(wind, -0.9f, -1.35f);
                        y = Mth.m_14179_(wind, 0f, 0.95f * sd);
                        z = Mth.m_14179_(wind, 0f, 0.45f * sd);
                        b = Mth.m_14179_(wind, -1.2f, -1.85f);
                    } else if (pt < contact) {
                        x = Mth.m_14179_(sw, -1.35f, a[0]);
                        y = Mth.m_14179_(sw, 0.95f * sd, a[1]);
                        z = Mth.m_14179_(sw, 0.45f * sd, 0f);
                        b = Mth.m_14179_(sw, -1.85f, -0.3f);
                    } else {
                        x = Mth.m_14179_(follow, a[0], a[0] + 0.15f);
                        y = Mth.m_14179_(follow, a[1], a[1] - 0.35f * sd);
                        z = 0f;
                        b = Mth.m_14179_(follow, -0.3f, -0.6f);
                    }
                    set(arm, x, y, z, 1f);
                    bend(ab, b, 1f);
                    // The guard arm stays put during the wind-up and pulls back with the swing.
                    float pull = pt < windT ? 0f : sw;
                    set(guard, Mth.m_14179_(pull, -1.0f, 0.35f), Mth.m_14179_(pull, 0.35f * sd, -0.1f * sd), 0f, 1f);
                    bend(gb, Mth.m_14179_(pull, -1.7f, -1.4f), 1f);
                    // Torso twist winds to 0.55 toward the swing side, reverses through contact
                    // and carries on to -0.65 in follow-through; body and head take 0.45 and -0.6
                    // of it.
                    float twist = pt < windT ? 0.55f * sd * wind
                            : pt < contact ? Mth.m_14179_(sw, 0.55f * sd, -0.55f * sd)
                            : Mth.m_14179_(follow, -0.55f * sd, -0.65f * sd);
                    set(TORSO, pt < windT ? 0.12f * wind : 0.2f, twist, 0f, 1f);
                    set(BODY, 0f, twist * 0.45f, 0f, 1f);
                    set(HEAD, pitch * 0.3f, -twist * 0.6f, 0f, 1f);
                    bend(RL, pt < windT ? 0.5f * wind : Mth.m_14179_(sw, 0.5f, 0.2f), 1f);
                    bend(LL, pt < windT ? 0.3f * wind : Mth.m_14179_(sw, 0.3f, 0.15f), 1f);
                    break;
                }
                // last segment: the right arm swings up from below
                float[] a = tg == null ? new float[] { -2.2f, -0.35f }
                        : aim(p, yaw, ultContact(tg, yaw, 3, partial), 1, partial);
                float x, y, b;
                if (pt < windT) {
                    x = Mth.m_14179_(wind, -0.6f, 0.55f);
                    y = Mth.m_14179_(wind, 0f, 0.15f);
                    b = Mth.m_14179_(wind, -1.2f, -1.7f);
                } else if (pt < contact) {
                    x = Mth.m_14179_(sw, 0.55f, a[0]);
                    y = Mth.m_14179_(sw, 0.15f, a[1]);
                    b = Mth.m_14179_(sw, -1.7f, -0.45f);
                } else {
                    x = Mth.m_14179_(follow, a[0], a[0] - 0.5f);
                    y = a[1];
                    b = Mth.m_14179_(follow, -0.45f, -0.25f);
                }
                set(RA, x, y, 0.1f, 1f);
                bend(RA, b, 1f);
                // The left arm pulls back only once the swing starts, as in the side swings.
                float pull = pt < windT ? 0f : sw;
                set(LA, Mth.m_14179_(pull, -0.9f, 0.3f), Mth.m_14179_(pull, 0.35f, 0.1f), -0.15f, 1f);
                bend(LA, Mth.m_14179_(pull, -1.6f, -1.3f), 1f);
                float lean = pt < windT ? 0.35f * wind
                        : pt < contact ? Mth.m_14179_(sw, 0.35f, -0.2f) : Mth.m_14179_(follow, -0.2f, -0.32f);
                float twist = pt < windT ? 0.4f * wind : Mth.m_14179_(sw, 0.4f, -0.3f);
                set(TORSO, lean, twist, 0f, 1f);
                set(BODY, pt < windT ? 0.12f * wind : Mth.m_14179_(sw, 0.12f, -0.12f), 0.15f * (1f - sw), 0f, 1f);
                set(HEAD, pt < windT ? 0.15f * wind : -0.35f * sw, -twist * 0.5f, 0f, 1f);
                set(RL, pt < windT ? -0.6f * wind : Mth.m_14179_(sw, -0.6f, 0.2f), 0f, 0.1f, 1f);
                set(LL, pt < windT ? -0.25f * wind : Mth.m_14179_(sw, -0.25f, 0.3f), 0f, -0.1f, 1f);
                bend(RL, pt < windT ? 1.0f * wind : Mth.m_14179_(sw, 1.0f, 0.1f), 1f);
                bend(LL, pt < windT ? 0.7f * wind : Mth.m_14179_(sw, 0.7f, 0.2f), 1f);
                break;
            }
            case 7: {
                // both arms raised overhead for the hammer
                float k = s(t / 4f);
                set(RA, Mth.m_14179_(k, -2.2f, -3.4f), 0f, -0.16f, 1f);
                set(LA, Mth.m_14179_(k, -2.2f, -3.4f), 0f, 0.16f, 1f);
                bend(RA, -0.7f, 1f);
                bend(LA, -0.7f, 1f);
                set(TORSO, -0.3f * k, 0f, 0f, 1f);
                set(HEAD, 0.3f, 0f, 0f, 1f);
                break;
            }
            case 8: {
                // sw's input is negative until pt = 3 and reaches 1 at the hit, pt = 6. pt holds
                // at 6 for 5 ticks, so t = 9 gives pt 6, and t = 13 gives pt 8 with a follow input
                // of 0.4.
                float sws = 3f;
                float hitT = 6f;
                float stop = 5f;
                float pt = t < hitT ? t : t < hitT + stop ? hitT : t - stop;
                float sw = s((pt - sws) / (hitT - sws));
                float follow = s((pt - hitT) / 5f);
                // Both arms aim at the same hammer point from their own shoulders (side 1 and -1);
                // only half of each aimed yaw is used.
                Vec3 top = tg == null ? null : ultContact(tg, yaw, 4, partial);
                float[] ar = top == null ? new float[] { -0.6f, 0f } : aim(p, yaw, top, 1, partial);
                float[] al = top == null ? new float[] { -0.6f, 0f } : aim(p, yaw, top, -1, partial);
                set(RA, Mth.m_14179_(sw, -3.4f, ar[0]) + 0.2f * follow, Mth.m_14179_(sw, 0f, ar[1] * 0.5f),
                        Mth.m_14179_(sw, -0.16f, -0.05f), 1f);
                set(LA, Mth.m_14179_(sw, -3.4f, al[0]) + 0.2f * follow, Mth.m_14179_(sw, 0f, al[1] * 0.5f),
                        Mth.m_14179_(sw, 0.16f, 0.05f), 1f);
                bend(RA, Mth.m_14179_(sw, -0.7f, -0.1f), 1f);
                bend(LA, Mth.m_14179_(sw, -0.7f, -0.1f), 1f);
                set(TORSO, Mth.m_14179_(sw, -0.3f, 0.35f) + 0.1f * follow, 0f, 0f, 1f);
                set(HEAD, Mth.m_14179_(sw, 0.3f, 0.35f), 0f, 0f, 1f);
                break;
            }
            case 9: {
                // Before t = 16 the approach pose applies, with a weight input that stays negative
                // until t = 4. From 16 the kneel holds full weight for 16 ticks (to t = 32) and
                // then fades over 8.
                float land = 16f;
                if (t < land) {
                    float w = s((t - 4f) / 3f);
                    set(RA, 0.5f, 0f, 0.3f, w);
                    set(LA, 0.5f, 0f, -0.3f, w);
                    bend(RL, 0.9f, w);
                    bend(LL, 0.6f, w);
                    break;
                }
                // kneeling landing, then fade out
                float lt = t - land;
                float w = lt < 16f ? 1f : 1f - s((lt - 16f) / 8f);
                set(BODY, 0.22f, 0f, 0f, w);
                set(TORSO, 0.45f, 0f, 0f, w);
                set(RL, 0.35f, 0f, 0.12f, w);
                bend(RL, 1.35f, w);
                set(LL, -1.05f, 0f, -0.15f, w);
                bend(LL, 1.25f, w);
                set(RA, -0.35f, 0f, 0.15f, w);
                bend(RA, -0.15f, w);
                set(LA, 0.75f, 0f, -0.65f, w);
                bend(LA, -0.3f, w);
                set(HEAD, -0.55f, 0f, 0f, w);
                drop(-0.42f, w);
                break;
            }
            default: {
                // Any other phase: a head and torso dip that fades as its input reaches 1 at 10
                // ticks.
                float w = 1f - s(t / 10f);
                set(HEAD, 0.6f, 0f, 0f, w);
                set(TORSO, 0.2f, 0f, 0f, w);
                break;
            }
        }
    }

    /**
     * Grab choreography per grabPhase: 1 reach and hold, 2 raise overhead, anything else release.
     * Phase 1 can hand the whole body over to the grab-fly pose.
     */
    private void grab(AbstractClientPlayer p, Shazam42Client.Remote r, float t, float age, float pitch) {
        // raise the holding arm to the grabbed target's collar height
        float elev = 0.6f;
        if (p.m_9236_().m_6815_(r.grabTarget) instanceof LivingEntity le) {
            // The arm is treated as 0.7 × scale long from a pivot 1.29 × scale up, and asin of the
            // needed rise gives the elevation. Scale 1 with collar + 0.22 = 1.64 gives need 0.5
            // and 30 degrees, inside the 10 to 62 degree bounds. The look pitch then adds -0.35 of
            // itself in degrees, within -15 to 20.
            double scale = Mth.m_14008_(p.m_20206_() / 1.8, 0.5, 2.0);
            double need = (GrabRig36.collar(le) + 0.22 - 1.29 * scale) / (0.7 * scale);
            double el = Mth.m_14008_(Math.asin(Mth.m_14008_(need, -1.0, 1.0)), Math.toRadians(10.0),
                    Math.toRadians(62.0));
            el += Math.toRadians(Mth.m_14036_(-pitch * 57.295776f * 0.35f, -15f, 20f));
            elev = (float) Mth.m_14008_(el, Math.toRadians(-10.0), Math.toRadians(75.0));
        }
        // Arm pitch for the hold: elevation 0.5236 gives -2.094.
        float hold = -(1.5707964f + elev);
        float tremble = 0.025f * Mth.m_14031_(age * 2.9f);
        boolean ground = p.m_20096_();
        switch (r.grabPhase) {
            case 1: {
                float w = s(t / 3f);
                set(RA, hold + tremble, 0.62f, 0f, w);
                bend(RA, -0.12f, w);
                set(LA, -0.55f, 0.15f, -0.12f, w);
                bend(LA, -1.35f, w);
                set(TORSO, -0.06f, -0.12f, 0f, w);
                if (ground) {
                    set(RL, 0.18f, 0f, 0.12f, w);
                    set(LL, -0.28f, 0f, -0.1f, w);
                    bend(RL, 0.2f, w);
                    bend(LL, 0.25f, w);
                }
                // while flying with the grabbed target, blend in the grab-fly pose
                GrabFlyPose45 fp = GrabFly45.pose(p, partialNow);
                // f is 0 when no fly pose is returned, so the blend below needs both a pose and a
                // positive flight value. Because set() adds weight, it pulls each bone from the
                // grab targets toward the flight pose by f over the new total.
                float f = fp == null ? 0f : GrabFly45.flight(p, partialNow);
                if (fp != null && f > 0f) {
                    // own() reads flyPose after this method returns, so it is pointed at the copy
                    // held in flyCopy.
                    flyCopy.copyFrom(fp);
                    fp = flyCopy;
                    set(BODY, fp.bodyPitch, 0f, fp.bodyRoll, f);
                    set(TORSO, 0f, 0f, 0f, f);
                    set(HEAD, fp.headPitch, fp.headYaw, 0f, f);
                    set(RA, fp.rArm[0], fp.rArm[1], fp.rArm[2], f);
                    bend(RA, fp.rArm[3], f);
                    set(LA, fp.lArm[0], fp.lArm[1], fp.lArm[2], f);
                    bend(LA, fp.lArm[3], f);
                    set(RL, fp.rLeg[0], fp.rLeg[1], fp.rLeg[2], f);
                    bend(RL, fp.rLeg[3], f);
                    set(LL, fp.lLeg[0], fp.lLeg[1], fp.lLeg[2], f);
                    bend(LL, fp.lLeg[3], f);
                    // flyPose and fly are what own() uses to override the body POSITION.
                    flyPose = fp;
                    fly = f;
                    flightPoseFrames++;
                }
                break;
            }
            case 2: {
                // Full weight from the start; k's input reaches 1 at 6 ticks.
                float k = s(t / 6f);
                set(RA, Mth.m_14179_(k, hold, -2.85f) + tremble, Mth.m_14179_(k, 0.62f, 0.35f),
                        Mth.m_14179_(k, 0f, 0.25f), 1f);
                bend(RA, Mth.m_14179_(k, -0.12f, -0.9f), 1f);
                set(LA, Mth.m_14179_(k, -0.55f, -1.2f), Mth.m_14179_(k, 0.15f, -0.45f), 0f, 1f);
                bend(LA, Mth.m_14179_(k, -1.35f, -0.4f), 1f);
                set(TORSO, Mth.m_14179_(k, -0.06f, -0.16f), Mth.m_14179_(k, -0.12f, 0.45f), 0f, 1f);
                if (ground) {
                    set(RL, Mth.m_14179_(k, 0.18f, 0.42f), 0f, 0.12f, 1f);
                    set(LL, Mth.m_14179_(k, -0.28f, -0.5f), 0f, -0.1f, 1f);
                    bend(RL, 0.25f + 0.2f * k, 1f);
                    bend(LL, 0.3f + 0.15f * k, 1f);
                    drop(-0.06f * k, 1f);
                }
                break;
            }
            default: {
                // Release: the arms swing down as sw's input reaches 1 at 3 ticks, under a 7-tick
                // hold and a 10-tick fade.
                float sw = s(t / 3f);
                float w = window(t, 0f, 7f, 10f);
                set(RA, Mth.m_14179_(sw, -2.85f, -1.0f), Mth.m_14179_(sw, 0.35f, -0.35f), 0.1f, w);
                bend(RA, Mth.m_14179_(sw, -0.9f, -0.08f), w);
                set(LA, Mth.m_14179_(sw, -1.2f, 0.35f), Mth.m_14179_(sw, -0.45f, 0.2f), 0f, w);
                bend(LA, -0.6f, w);
                set(TORSO, Mth.m_14179_(sw, -0.16f, 0.32f), Mth.m_14179_(sw, 0.45f, -0.5f), 0f, w);
                if (ground) {
                    set(RL, Mth.m_14179_(sw, 0.42f, 0.55f), 0f, 0.12f, w);
                    set(LL, Mth.m_14179_(sw, -0.5f, -0.6f), 0f, -0.1f, w);
                    bend(RL, 0.45f, w);
                    bend(LL, 0.5f, w);
                    drop(-0.08f, w);
                }
                break;
            }
        }
    }

    /**
     * Lift choreography per liftPhase: 1 approach, 2 to 4 grip and hold, 5 release; any other
     * phase adds nothing.
     */
    private void lift(AbstractClientPlayer p, Shazam42.St st, Shazam42Client.Remote r, float pt, float age) {
        // Targets with liftSize above 1.5 are hugged at chest level. Smaller ones use the narrower
        // -1.3/0.68 hug and are raised overhead in phases 3 and 4.
        boolean big = r.liftSize > 1.5f;
        float hugX = big ? -1.85f : -1.3f;
        float hugY = big ? 0.42f : 0.68f;
        switch (r.liftPhase) {
            case 1: {
                float w = s(pt / 3f);
                // While m_20096_() is false the arms go straight up in place of the run cycle.
                if (!p.m_20096_()) {
                    // airborne: arms straight up
                    set(RA, -2.95f, 0.1f, -0.1f, w);
                    set(LA, -2.95f, -0.1f, 0.1f, w);
                    bend(RA, -0.15f, w);
                    bend(LA, -0.15f, w);
                    set(RL, 0.08f, 0f, 0.03f, w);
                    set(LL, 0.18f, 0f, -0.03f, w);
                    bend(RL, 0.12f, w);
                    bend(LL, 0.35f, w);
                    break;
                }
                // on the ground: running cycle
                float ph = age * 1.05f;
                // The arms and legs take opposite signs of sn, so the limbs on each side swing
                // against each other as age advances.
                float sn = Mth.m_14031_(ph);
                set(RA, -sn * 1.25f - 0.2f, 0f, 0.12f, w);
                set(LA, sn * 1.25f - 0.2f, 0f, -0.12f, w);
                bend(RA, -1.5f, w);
                bend(LA, -1.5f, w);
                set(RL, sn * 1.15f, 0f, 0f, w);
                set(LL, -sn * 1.15f, 0f, 0f, w);
                // Each knee bends 0.5, plus up to 0.6 more during its half of the cycle: sn = -1
                // bends the right knee 1.1 and the left 0.5.
                bend(RL, 0.5f + 0.6f * Math.max(0f, -sn), w);
                bend(LL, 0.5f + 0.6f * Math.max(0f, sn), w);
                set(TORSO, 0.42f, 0f, 0f, w);
                set(HEAD, -0.25f, 0f, 0f, w);
                break;
            }
            case 2:
            case 3:
            case 4: {
                // Phase 2 ramps the weight over 4 ticks and closes the arms over 6; phases 3 and 4
                // start closed at full weight.
                float w = r.liftPhase == 2 ? s(pt / 4f) : 1f;
                float close = r.liftPhase == 2 ? s(pt / 6f) : 1f;
                if (big) {
                    set(RA, Mth.m_14179_(close, -1.6f, hugX), Mth.m_14179_(close, -0.1f, -hugY), 0f, w);
                    set(LA, Mth.m_14179_(close, -1.6f, hugX), Mth.m_14179_(close, 0.1f, hugY), 0f, w);
                    bend(RA, Mth.m_14179_(close, -0.3f, -0.7f), w);
                    bend(LA, Mth.m_14179_(close, -0.3f, -0.7f), w);
                    // Body lean moves from 0.04 toward 0.14 over phase 3 and on toward 0.18 in
                    // phase 4; phase 2 holds 0.04.
                    float lean = r.liftPhase == 3 ? Mth.m_14179_(s(pt / 8f), 0.04f, 0.14f)
                            : r.liftPhase == 4 ? Mth.m_14179_(s(pt / 5f), 0.14f, 0.18f) : 0.04f;
                    set(BODY, lean, 0f, 0f, w);
                    set(TORSO, -0.08f, 0f, 0f, w);
                    set(RL, 0.2f, 0f, 0.06f, w);
                    set(LL, 0.05f, 0f, -0.06f, w);
                    bend(RL, 0.45f, w);
                    bend(LL, 0.6f, w);
                    // In phase 4 the head tips back at full weight. The torso pitch also blends
                    // toward -0.2 by hw on top of the -0.08 already set.
                    if (r.liftPhase == 4) {
                        float hw = s(pt / 5f);
                        set(HEAD, Mth.m_14179_(hw, 0.15f, -0.85f), Mth.m_14179_(hw, 0.32f, 0f), 0f, 1f);
                        set(TORSO, -0.2f, 0f, 0f, hw);
                        break;
                    }
                    set(HEAD, 0.15f, 0.32f, 0f, w);
                    break;
                }
                // smaller targets are arched up over the head
                float arch = r.liftPhase == 2 ? 0f : r.liftPhase == 3 ? s(pt / 12.8f) : 1f;
                // ax and ay move from the hug values to the overhead -2.2 and 0.48 as arch goes
                // from 0 to 1. arch is 0 in phase 2, ramps over 12.8 ticks in phase 3 and is 1 in
                // phase 4.
                float ax = Mth.m_14179_(arch, hugX, -2.2f);
                float ay = Mth.m_14179_(arch, hugY, 0.48f);
                set(RA, Mth.m_14179_(close, -1.6f, ax), Mth.m_14179_(close, -0.1f, -ay), 0f, w);
                set(LA, Mth.m_14179_(close, -1.6f, ax), Mth.m_14179_(close, 0.1f, ay), 0f, w);
                bend(RA, Mth.m_14179_(close, -0.3f, -1.0f), w);
                bend(LA, Mth.m_14179_(close, -0.3f, -1.0f), w);
                set(TORSO, -0.62f * arch, 0f, 0f, w);
                set(BODY, 0.12f * arch, 0f, 0f, w);
                set(RL, -0.3f * arch, 0f, 0.09f, w);
                set(LL, -0.14f * arch, 0f, -0.09f, w);
                bend(RL, 0.1f + 0.6f * arch, w);
                bend(LL, 0.1f + 0.5f * arch, w);
                drop(-0.12f * arch, w);
                if (r.liftPhase == 4) {
                    set(HEAD, Mth.m_14179_(s(pt / 5f), -0.5f, -0.9f), 0f, 0f, 1f);
                    break;
                }
                if (r.liftPhase == 3) {
                    set(HEAD, Mth.m_14179_(arch, 0.15f, -0.5f), Mth.m_14179_(arch, 0.32f, 0f), 0f, w);
                    break;
                }
                set(HEAD, 0.15f, 0.32f, 0f, w);
                break;
            }
            case 5: {
                // release: arms open and the pose fades out
                float w = 1f - s((pt - 4f) / 10f);
                // The arms open over 4 ticks, while the weight's input stays negative until 4 and
                // reaches 1 at 14.
                float open = s(pt / 4f);
                float headFrom = big ? -0.85f : -0.9f;
                // Smaller targets unwind the arch over 8 ticks. The arm start values switch to the
                // overhead pair they held at arch = 1.
                if (!big) {
                    float arch = 1f - s(pt / 8f);
                    set(TORSO, -0.62f * arch, 0f, 0f, w);
                    set(BODY, 0.12f * arch, 0f, 0f, w);
                    set(RL, -0.3f * arch, 0f, 0.09f, w);
                    set(LL, -0.14f * arch, 0f, -0.09f, w);
                    bend(RL, 0.1f + 0.6f * arch, w);
                    bend(LL, 0.1f + 0.5f * arch, w);
                    drop(-0.12f * arch, w);
                    hugX = -2.2f;
                    hugY = 0.48f;
                }
                set(RA, Mth.m_14179_(open, hugX, -0.5f), Mth.m_14179_(open, -hugY, 0f),
                        Mth.m_14179_(open, 0f, 0.55f), w);
                set(LA, Mth.m_14179_(open, hugX, -0.5f), Mth.m_14179_(open, hugY, 0f),
                        Mth.m_14179_(open, 0f, -0.55f), w);
                bend(RA, -0.3f, w);
                bend(LA, -0.3f, w);
                set(HEAD, Mth.m_14179_(open, headFrom, -0.2f), 0f, 0f, w);
                break;
            }
            default:
                break;
        }
    }

    // Debug counters: layers installed and frames computed.
    public static int installs, frames;

    // What the layer last commanded, for inspection.
    public static String lastMode = "";
    /**
     * lastRightArmX and lastHeadX copy rot values at the end of a compute that set something;
     * lastUltFacing is written by ult().
     */
    public static float lastRightArmX, lastHeadX, lastUltFacing;

    // Final head rotation last applied to the local player.
    public static float qaHeadX, qaHeadY;

    // Leg choreography; it drives the legs and adds its own body offsets.
    final ShazamLegs42 legs = new ShazamLegs42();
    /**
     * Rotation the legs added to the body on the last body ROTATION query; head queries add 0.85
     * of it.
     */
    private float legBodyDX, legBodyDY;       // body rotation added by the legs this frame
    /**
     * Reused on every call, so every result handed out is copied into a fresh Vec3f.
     */
    private final float[] scratch = new float[3];
    /**
     * Partial of the current compute.
     */
    private float partialNow;

    @Override
    public Vec3f get3DTransform(String bone, TransformType type, float partial, Vec3f previous) {
        // Called for each bone and transform type. compute() runs here too, and its cache keeps
        // repeats cheap within a frame.
        if (!isActive()) return previous;
        compute(partial);
        boolean legs = this.legs.active();
        // With no pose set and idle legs, the incoming transform passes through untouched.
        if (!any && !legs) return previous;

        // The layer's own blend comes first; the legs then work on its result.
        Vec3f out = own(bone, type, previous);
        if (!legs) {
            // Without leg choreography only the head rotation is recorded for inspection.
            if (type == TransformType.ROTATION && "head".equals(bone)) qaHead(out);
            return out;
        }
        float[] v = scratch;
        v[0] = out.getX(); v[1] = out.getY(); v[2] = out.getZ();
        if ("body".equals(bone) && (type == TransformType.ROTATION || type == TransformType.POSITION)) {
            // legs.body overwrites v in place with the leg-adjusted values; the flag selects
            // position rather than rotation.
            this.legs.body(type == TransformType.POSITION, v);
            if (type == TransformType.ROTATION) {
                // A head query later in the frame uses this difference; a head query that runs
                // before any body query uses the last stored value.
                legBodyDX = v[0] - out.getX(); legBodyDY = v[1] - out.getY();
            }
            return new Vec3f(v[0], v[1], v[2]);
        }
        if (("rightLeg".equals(bone) || "leftLeg".equals(bone))
                && (type == TransformType.ROTATION || type == TransformType.BEND)) {
            // legs.leg reports whether it supplied a value; if it did not, the own() result passes
            // through. Slot 0 is the right leg and 1 the left.
            return this.legs.leg("rightLeg".equals(bone) ? 0 : 1,
                    type == TransformType.BEND, v) ? new Vec3f(v[0], v[1], v[2]) : out;
        }
        if ("head".equals(bone) && type == TransformType.ROTATION) {
            // the head follows most of the body rotation the legs added
            Vec3f head = new Vec3f(out.getX() + 0.85f * legBodyDX,
                    out.getY() + 0.85f * legBodyDY, out.getZ());
            qaHead(head);
            return head;
        }
        return out;
    }

    private void qaHead(Vec3f head) {
        // Only the layer whose player matches Minecraft.m_91087_().f_91074_ writes qaHeadX and
        // qaHeadY.
        if (player == Minecraft.m_91087_().f_91074_) {
            qaHeadX = head.getX();
            qaHeadY = head.getY();
        }
    }

    /**
     * Blends this frame's targets into previous for one bone and transform type. It returns
     * previous unchanged when no set() landed, for names it does not map, and for bones whose
     * weight is 0.
     */
    private Vec3f own(String bone, TransformType type, Vec3f previous) {
        if (!any) return previous;
        if (type == TransformType.POSITION) {
            // grab-fly pose takes over the body height and centres it
            if ("body".equals(bone) && flyPose != null && fly > 0f) {
                float f = fly;
                // The fly pose wins over drop. Example: fly 0.5, previous (0.2, 0, 0.4) and bodyY
                // 1.0 give (0.1, 0.5, 0.2).
                return new Vec3f(previous.getX() * (1f - f),
                        previous.getY() + (flyPose.bodyY - previous.getY()) * f,
                        previous.getZ() * (1f - f));
            }
            // Adds the weighted drop to the body height only; x and z pass through.
            if ("body".equals(bone) && dropWeight > 0f) {
                return new Vec3f(previous.getX(), previous.getY() + drop * dropWeight,
                        previous.getZ());
            }
            return previous;
        }
        if (type == TransformType.BEND) {
            // Only the four limbs have bend slots; any other name maps to -1 and returns previous,
            // unless it is the body.
            int i = switch (bone) {
                case "rightArm" -> RA;
                case "leftArm" -> LA;
                case "rightLeg" -> RL;
                case "leftLeg" -> LL;
                default -> -1;
            };
            // the torso pitch is applied as a body bend
            if ("body".equals(bone)) {
                // Uses the TORSO weight. x moves toward 0 and y toward the torso pitch, given to
                // m_14036_ with ±1.3; at weight 1 a torso pitch of 0.45 yields (0, 0.45).
                float w = weight[TORSO];
                if (w <= 0f) return previous;
                float x = previous.getX() + (0f - previous.getX()) * w;
                float y = previous.getY() + (Mth.m_14036_(rot[TORSO][0], -1.3f, 1.3f)
                        - previous.getY()) * w;
                return new Vec3f(x, y, previous.getZ());
            }
            // A limb not bent this frame keeps previous.
            if (i < 0 || bendWeight[i] <= 0f) return previous;
            // arm and leg bends are clamped to their own ranges
            return bendOf(previous, i < 2
                    ? Mth.m_14036_(bend[i], -2.3f, 0f)
                    : Mth.m_14036_(bend[i], 0f, 1.4f), bendWeight[i], i < 2);
        }
        if (type != TransformType.ROTATION) return previous;

        // Maps bone names to rot slots; unmapped names return previous.
        int bone2 = switch (bone) {
            case "rightArm" -> RA;
            case "leftArm" -> LA;
            case "rightLeg" -> RL;
            case "leftLeg" -> LL;
            case "head" -> HEAD;
            case "torso" -> TORSO;
            case "body" -> BODY;
            default -> -1;
        };
        Vec3f base;
        if (bone2 < 0) return previous;
        float w = weight[bone2];
        if (w <= 0f) return previous;
        float[] v = rot[bone2];
        if (bone2 == TORSO) {
            // torso pitch is carried by the body bend, so only yaw and roll apply here
            base = new Vec3f(previous.getX(),
                    previous.getY() + (v[1] - previous.getY()) * w,
                    previous.getZ() + (v[2] - previous.getZ()) * w);
        } else if (bone2 == RA || bone2 == LA) {
            // arm pitch blends between wrapped angles
            base = new Vec3f(armPitch(previous.getX(), v[0], w),
                    previous.getY() + (v[1] - previous.getY()) * w,
                    previous.getZ() + (v[2] - previous.getZ()) * w);
        } else {
            // Plain linear blend: previous 0, target 0.5 and weight 0.6 give 0.3.
            base = new Vec3f(previous.getX() + (v[0] - previous.getX()) * w,
                    previous.getY() + (v[1] - previous.getY()) * w,
                    previous.getZ() + (v[2] - previous.getZ()) * w);
        }
        return base;
    }

    // Blends the bend toward the target; a bend in the wrong direction for the limb is dropped.
    private static Vec3f bendOf(Vec3f previous, float target, float w, boolean arm) {
        // x moves toward 0 and y toward the target by the same w; z passes through.
        float axis = previous.getX() + (0f - previous.getX()) * w;
        float angle = previous.getY() + (target - previous.getY()) * w;
        float c = Mth.m_14089_(axis);
        // An arm keeps the blended angle only when angle × m_14089_(axis) is not positive, and a
        // leg only when it is not negative; otherwise the angle becomes 0.
        if (arm ? angle * c > 0f : angle * c < 0f) angle = 0f;
        return new Vec3f(axis, angle, previous.getZ());
    }

    // Wraps an angle into [-π, π), then folds values from 2.78 upward to the negative side.
    private static float window(float radians) {
        float r = Mth.m_14177_(radians * 57.295776f) * 0.017453292f;
        // Values at 2.78 or above are shifted down by 2π, so 2.883 becomes about -3.400, the
        // hammer's overhead pitch. A blend toward -3.4 therefore keeps both ends on the negative
        // side.
        return r >= 2.78f ? r - 6.2831855f : r;
    }

    // Linear blend between the two wrapped arm pitches.
    private static float armPitch(float from, float to, float t) {
        // Both ends are folded first, then blended linearly: folded ends -1.0 and -3.4 at t = 0.25
        // give -1.6.
        float a = window(from);
        float b = window(to);
        return a + (b - a) * t;
    }
}
