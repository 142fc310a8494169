/*
 * Builds a LexMechPose40 for one rendered frame. fill starts from the standing pose and layers on
 * aim, recoil, smash, wreck, tremble, dying, rig-driven body and foot values and the idle bob,
 * then calls solve. world maps a point on a posed part back to world space, using the same
 * interpolated position and yaw that fill used to bring the soles into model space. Both write
 * into the static TMP scratch array, so their calls must not overlap, and world expects a pose
 * already filled for the same frame.
 */
package dev.brivilia.lexmech40.client;

import dev.brivilia.lexmech40.LexMech40;
import dev.brivilia.lexmech40.LexMechParts41;
import dev.brivilia.lexmech40.LexMechPose40;
import dev.brivilia.lexmech40.LexMechRig40;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

// Fills the mech's pose every frame from the entity's state and its walking rig.
public final class LexMechAnim40 {
    private LexMechAnim40() {}

    /**
     * Scratch output for worldToModel and toModel; its three values are read straight after each
     * call and then overwritten by the next one.
     */
    private static final float[] TMP = new float[3];

    /**
     * Shared by fill and world, so foot placement and world positions use one rotation.
     */
    public static float yaw(LexMech40 mech, float pt) {
        return Mth.m_14189_(pt, mech.f_20884_, mech.f_20883_);
    }

    public static void fill(LexMechPose40 p, LexMech40 mech, float pt) {
        // Fields that are set only under conditions below (aim, topple, slump, tremble, foot
        // angles) keep whatever this call leaves in them.
        p.standing();

        float time = mech.f_19797_ + pt;
        p.time = time;

        float yaw = yaw(mech, pt);
        float head = Mth.m_14189_(pt, mech.f_20886_, mech.f_20885_);
        // Torso yaw is the head-minus-body yaw difference, converted from degrees to radians (180
        // degrees gives pi).
        p.torsoYaw = Mth.m_14177_(head - yaw) * (float) (Math.PI / 180.0);
        p.aimPitch = Mth.m_14179_(pt, mech.f_19860_, mech.m_146909_()) * (float) (Math.PI / 180.0);

        // Aim yaw, distance and eye height are written only when the target id resolves to an
        // entity.
        Entity target = mech.m_9236_().m_6815_(mech.targetId());
        if (target != null) {
            Vec3 t = target.m_20318_(pt);
            // Aims at the target's mid-height: half its height is added to its position's y.
            p.aimYaw = mech.cannonToeIn(t.m_82520_(0, target.m_20206_() * 0.5, 0));
            p.aimDist = mech.lookDistance(
                    Mth.m_14139_(pt, mech.f_19854_, mech.m_20185_()),
                    Mth.m_14139_(pt, mech.f_19855_, mech.m_20186_()),
                    Mth.m_14139_(pt, mech.f_19856_, mech.m_20189_()),
                    t, target.m_20206_());
            p.aimEye = mech.m_20192_();
        }

        // Recoil rises over the first tick after a shot, then decays; gone after six ticks.
        float sinceShot = time - mech.recoilAt;
        // Worked values: 0.5 ticks after a shot gives exp(-0.3)*0.5, about 0.37; 1 tick gives
        // exp(-0.6), about 0.55; after that only the decay applies. A negative gap, with recoilAt
        // ahead of time, gives 0.
        p.recoil = (sinceShot >= 0 && sinceShot < 6) ? (float) Math.exp(-sinceShot * 0.6f) * (sinceShot < 1 ? sinceShot : 1f) : 0;
        p.podOpen = LexMechFx40.podOpen(mech, pt);
        p.tips = mech.tips();

        int smashStart = mech.smashStart();
        // Smash progress runs over 26 ticks, so 13 ticks after smashStart gives 0.5. A smashStart
        // of -1000 or below means no smash, as does progress outside [0, 1).
        float sm = (mech.f_19797_ - smashStart + pt) / 26f;
        p.smash = (smashStart <= -1000 || sm < 0 || sm >= 1) ? 0 : sm;

        // Broken parts; a fallen mech topples, and slumps once both legs are lost.
        int wreck = mech.broken() | LexMechFx40.localBroken(mech);
        p.wreck = wreck;
        boolean down = LexMechParts41.fallen(wreck);
        // Topple and slump ages are measured against this value rather than the entity tick count
        // behind time, and both are clamped at zero.
        int now = (int) mech.m_9236_().m_46467_();
        if (down) {
            p.toppleT = Math.max(0, now - mech.fallAt() + pt);
            p.fallSide = mech.fallSide();
            if (LexMechParts41.legsLost(wreck) == 2) p.slumpT = Math.max(0, now - mech.slumpAt() + pt);
        }
        // Tremble starts once dwell progress passes 0.78 and reaches 0.03 at 1.0; at 0.89 it is
        // 0.03*0.11/0.22 = 0.015.
        for (int b = 0; b < 4; b++) {
            float prog = mech.dwellProgress(b);
            if (prog > 0.78f) p.tremble[b] = 0.03f * (prog - 0.78f) / 0.22f;
        }

        // Runs after tips was copied from the mech, clearing the bits of tubes reported as popped.
        p.tips &= ~LexMechFx40.poppedTubes(mech, pt);

        // A fallen mech uses the fallen dying variant; the time passed includes the partial tick.
        if (mech.clientDeathTime > 0) {
            if (down) p.dyingFallen(mech.clientDeathTime + pt);
            else p.dying(mech.clientDeathTime + pt);
        }

        // Body motion and feet come from the walking rig once it is ready.
        LexMechRig40 rig = mech.rig;
        // Interpolated entity position, reused for every sole conversion below.
        double ex = Mth.m_14139_(pt, mech.f_19854_, mech.m_20185_());
        double ey = Mth.m_14139_(pt, mech.f_19855_, mech.m_20186_());
        double ez = Mth.m_14139_(pt, mech.f_19856_, mech.m_20189_());

        // Without a ready rig, the pelvis, arm, foot, lurch and stomp fields are left as the
        // earlier steps set them.
        if (rig != null && rig.ready()) {
            double riderY = rig.bodyY(pt);
            // The gap between entity y and the rig's body y is scaled by 16, so a gap of 0.25 adds
            // 4 to the bob.
            p.pelvisY = rig.bob(pt) + (float) ((ey - riderY) * 16.0);
            p.pelvisRoll = rig.sway(pt);
            p.pelvisPitch = rig.pitch(pt);
            p.antennaSway = rig.antenna(pt);

            // Horizontal distance moved since the previous position; arm swing reaches full
            // amplitude once this is 1/12, about 0.083, per tick.
            float runSpeed = (float) Math.sqrt((mech.m_20185_() - mech.f_19854_) * (mech.m_20185_() - mech.f_19854_)
                    + (mech.m_20189_() - mech.f_19856_) * (mech.m_20189_() - mech.f_19856_));
            p.armSwing = down ? 0 : Mth.m_14031_(time * 0.21f) * Math.min(1f, runSpeed * 12f);

            for (int s = 0; s < 2; s++) {
                // Sole positions from world space into model space.
                LexMechPose40.worldToModel(rig.soleX(s, pt), rig.soleY(s, pt), rig.soleZ(s, pt), ex, ey, ez, yaw, 1.0, TMP);
                p.footX[s] = TMP[0];
                p.footY[s] = TMP[1] - 6.200001f;
                p.footZ[s] = TMP[2];
                double ph = rig.phase(s, pt);
                // A negative phase leaves that side's foot pitch and lean untouched. At phase
                // 0.25, foot pitch is 0.22 and lean is 0.42+0.32*sin(pi/4), about 0.65.
                if (ph >= 0) {
                    // Foot and metatarsal angles follow the step phase.
                    p.footPitch[s] = 0.22f * (float) Math.sin(2 * Math.PI * ph);
                    p.metaLean[s] = 0.42f + 0.32f * (float) Math.sin(Math.PI * ph);
                }
                // A fallen mech keeps a lean of at least 0.9, whatever the phase.
                if (down) p.metaLean[s] = Math.max(p.metaLean[s], 0.9f);
            }

            p.propInput = down;
            p.lurch = down ? rig.lurch(pt) : 0;
            p.stompFoot = rig.stompFoot();
            p.stompCrouch = rig.stompCrouch(pt);
        }

        // The bob is added on top of the rig's pelvis height, so it also applies when the rig is
        // not ready.
        if (!down) {
            // Idle bob and a slight lean when alert, while standing.
            p.pelvisY += 0.25f * Mth.m_14031_(time * 0.09f);
            p.torsoLean = mech.alert() ? 0.03f : 0;
        }

        // Runs last so that it sees every field set above.
        p.solve(true);
    }

    // World-space position of a point on a model part.
    public static Vec3 world(LexMechPose40 p, LexMech40 mech, float pt, int part, float lx, float ly, float lz) {
        p.toModel(part, lx, ly, lz, TMP);
        double[] out = new double[3];
        LexMechPose40.modelToWorld(TMP[0], TMP[1], TMP[2],
                Mth.m_14139_(pt, mech.f_19854_, mech.m_20185_()),
                Mth.m_14139_(pt, mech.f_19855_, mech.m_20186_()),
                Mth.m_14139_(pt, mech.f_19856_, mech.m_20189_()),
                yaw(mech, pt), 1.0, out);
        return new Vec3(out[0], out[1], out[2]);
    }
}
