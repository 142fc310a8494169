/*
 * Builds a procedural pose for a body that has lost parts to a cut. Each of biped, quad and folded
 * first calls reset, so the public fields hold only the latest call's result for the caller to
 * read afterwards. rx, ry, rz and w are indexed by HEAD..LEG_L, while pitch, roll, yaw, pivotY and
 * lift move the whole body. All three share a stagger built from jolt and smooth, then add motion
 * driven by time since the cut, fall time, walk phase, speed and age; state records which branch
 * last set it.
 */
package dev.brivilia.cut25;

public final class CutPose49
{

    /**
     * Indices into rx, ry, rz and w; the loops in biped rely on ARM_R..ARM_L and LEG_R..LEG_L
     * being adjacent.
     */
    public static final int HEAD = 0, BODY = 1, ARM_R = 2, ARM_L = 3, LEG_R = 4, LEG_L = 5;
    public static final int STYLE_CRAWL = 0, STYLE_HOP = 1;

    public static final int BIPED = 0, QUAD = 1, FOLDED = 2;

    // cut slots that sever an arm
    static final int S_ARM_R = 0;
    static final int S_ARM_L = 1;

    // bits of the lost-part mask
    static final int B_ARM_R = 1;
    static final int B_ARM_L = 2;
    /**
     * 60 covers bits 2 to 5 and 960 bits 6 to 9; any set bit in a group marks that whole leg side
     * as lost.
     */
    static final int B_LEGS_R = 60;
    static final int B_LEGS_L = 960;

    public final float[] rx = new float[6];
    public final float[] ry = new float[6];
    public final float[] rz = new float[6];
    /**
     * Blend weight per part; every builder keeps it between 0 and 1.
     */
    public final float[] w = new float[6];

    public float pitch;
    public float roll;
    public float yaw;
    public float pivotY;
    public float lift;

    public float shift;
    /**
     * Branch code: 1 strong stagger, 2 arm reaction, 3 falling, 4 down, 5 hop, 6 armless sway, 7
     * all limbs lost, 8 to 10 the quad branches; biped mostly raises it with Math.max.
     */
    public int state;

    public float legKick;

    public float headNod;

    public boolean parts;

    public float stagger;

    /**
     * Zeroes every output so no value from the previous call leaks into the next pose.
     */
    private void reset()
    {
        for (int i = 0; i < 6; i++)
        {
            rx[i] = 0F;
            ry[i] = 0F;
            rz[i] = 0F;
            w[i] = 0F;
        }
        pitch = 0F;
        roll = 0F;
        yaw = 0F;
        pivotY = 0F;
        lift = 0F;
        shift = 0F;
        state = 0;
        legKick = 0F;
        headNod = 0F;
        parts = false;
        stagger = 0F;
    }

    /**
     * Smoothstep: clamps (x - e0) / (e1 - e0) to 0..1 and eases it, so smooth(8, 22, 15) gives
     * 0.5; e0 and e1 must differ.
     */
    static float smooth(float e0, float e1, float x)
    {
        float t = Math.max(0F, Math.min(1F, (x - e0) / (e1 - e0)));
        return t * t * (3F - 2F * t);
    }


    // impulse that peaks at 1 when t == tau, then decays
    static float jolt(float t, float tau)
    {
        // For example jolt(6, 3) is 2 * e^-1, about 0.74; any non-positive t gives 0.
        if (t <= 0F) return 0F;
        float u = t / tau;
        return u * (float) Math.exp(1F - u);
    }


    /**
     * Layers the pose: stagger from the cut, then a reaction of the remaining hand after an arm
     * cut, then crawl, hop or armless sway chosen from the lost limbs, and last an override when
     * both legs and both arms are gone. Later steps overwrite or add to earlier ones, so their
     * order decides which motion wins.
     */
    public void biped(float t,
                      float down,
                      int mask,
                      int slot,
                      float beamX, float beamZ,
                      float walk, float speed,
                      float height, float legTop,
                      int style,
                      float age)
    {
        reset();

        boolean armR = (mask & B_ARM_R) != 0;
        boolean armL = (mask & B_ARM_L) != 0;
        boolean legR = (mask & B_LEGS_R) != 0;
        boolean legL = (mask & B_LEGS_L) != 0;
        // legs counts lost leg sides, 0 to 2.
        int legs = (legR ? 1 : 0) + (legL ? 1 : 0);

        final float yHip = legTop * height;

        boolean crawl = legs == 2 || (legs == 1 && style == STYLE_CRAWL);
        boolean hop = legs == 1 && style == STYLE_HOP;

        // Peaks at t = 3 and fades between t = 8 and 22, so it is exactly 0 from t = 22 on.
        float j = jolt(t, 3F) * (1F - smooth(8F, 22F, t));
        stagger = j;
        float away = 0.28F * j;
        pitch += beamZ * away;
        roll += beamX * away;

        boolean armCut = slot == S_ARM_R || slot == S_ARM_L;
        // Slot 0 and slots 2 to 5 twist one way; slot 1 and any slot below 0 or above 5 twist the
        // other.
        float twistSide = slot != S_ARM_R && (slot < 2 || slot > 5)
                ? -1F
                : 1F;
        yaw += twistSide * 0.22F * j;

        lift -= 0.05F * jolt(t, 2F);

        if (j > 0.05F) state = 1;

        // Runs only for an arm slot while at least one arm remains; g fades in over t 1.5 to 6 and
        // out over 28 to 38.
        if (armCut && (!armR || !armL))
        {
            float g = smooth(1.5F, 6F, t) * (1F - smooth(28F, 38F, t));
            if (g > 0F)
            {
                boolean stumpRight = (slot == S_ARM_R);
                // The opposite hand reaches across toward the stump, and the head turns toward
                // that same side.
                int hand = stumpRight ? ARM_L : ARM_R;
                float sx = stumpRight ? -4F : 4F;
                float px = stumpRight ? 5F : -5F;

                aim(hand, px, 2F, 0F, sx, 3.6F, -3.4F);
                float tremble = 0.05F * (float) Math.sin(t * 1.9F) + 0.03F * (float) Math.sin(t * 3.3F + 1F);
                rx[hand] += tremble;
                w[hand] = g;

                float up = 0.42F;
                float in = stumpRight ? 0.62F : -0.62F;
                rx[HEAD] = up;
                ry[HEAD] = in;
                rz[HEAD] = 0F;
                w[HEAD] = 0.85F * g;
                roll += (stumpRight ? 1F : -1F) * 0.07F * g;
                pitch += 0.08F * g;

                state = Math.max(state, 2);
            }
        }

        if (crawl)
        {
            float fallT = Math.max(0F, down);

            // Fall grows quadratically, fallT 7 giving 0.25 and 14 giving 1; a sine bounce then
            // peaks at 0.07 at fallT 18 and ends at 22.
            float f = fallT < 14F
                    ? (fallT / 14F) * (fallT / 14F)
                    : 1F;
            float bounce = (fallT >= 14F && fallT < 22F)
                    ? 0.07F * (float) Math.sin(((fallT - 14F) / 8F) * Math.PI)
                    : 0F;
            float prone = 1.36F * f - bounce;
            pitch += prone;
            pivotY = yHip;
            float sink = yHip - 0.13F;
            // Once fully down the body sinks by the hip height less 0.13, pivoting about the hip.
            lift -= sink * smooth(0F, 1F, f);
            state = fallT < 16F ? 3 : 4;

            float cycle = walk * 1.3F;
            // move saturates at speed 0.25; when still, idle keeps a small age-driven arm motion.
            float move = Math.min(1F, speed * 4F);
            float idle = 0.25F * (1F - move);
            float reach = (float) Math.sin(cycle);
            float brace = smooth(4F, 13F, fallT);
            float crawlW = smooth(12F, 20F, fallT);
            // Arms brace at -1.9 as brace ramps over fallT 4 to 13, then blend into the stroke as
            // crawlW ramps over 12 to 20; assigning w here replaces any hand weight set by the arm
            // reaction.
            for (int a = ARM_R; a <= ARM_L; a++)
            {
                float s = (a == ARM_R) ? 1F : -1F;
                float stroke = (move + idle) * 0.52F * reach * s + idle * 0.18F * (float) Math.sin(age * 0.11F + s);
                float braceX = -1.9F;
                float crawlX = -2.78F + stroke * 0.8F;
                rx[a] = braceX + (crawlX - braceX) * crawlW;
                ry[a] = s * 0.1F;
                rz[a] = s * (0.12F + 0.06F * reach * s);
                w[a] = brace;
            }
            rx[HEAD] = -1.05F * crawlW - 0.35F * brace * (1F - crawlW) + 0.06F * reach * move;
            ry[HEAD] = 0F;
            w[HEAD] = Math.max(w[HEAD], brace);
            roll += 0.07F * reach * (move + idle) * crawlW;
            lift += 0.025F * Math.abs(reach) * move * crawlW;

            for (int l = LEG_R; l <= LEG_L; l++)
            {
                boolean gone = (l == LEG_R) ? legR : legL;
                // Only a leg side not marked lost gets a pose.
                if (!gone)
                {
                    rx[l] = 0.12F + 0.22F * (float) Math.sin(cycle + 1.6F) * move;
                    ry[l] = 0F;
                    rz[l] = (l == LEG_R ? 0.06F : -0.06F);
                    w[l] = crawlW;
                }
            }
        }
        else if (hop)
        {

            // Exactly one side is lost here, so the hop uses the other: with legR lost, right is
            // false and LEG_L is posed.
            boolean right = !legR;
            int leg = right ? LEG_R : LEG_L;
            float move = Math.min(1F, speed * 1.6F);
            float hopPhase = walk * 0.5F;
            float h = Math.abs((float) Math.sin(hopPhase));
            lift += 0.16F * h * move;
            pitch += 0.14F * move + 0.05F * h * move;
            roll += (right ? 1F : -1F) * 0.05F;
            rx[leg] = (-0.25F * h * move);
            ry[leg] = 0F;
            rz[leg] = right ? -0.1F : 0.1F;
            w[leg] = 1F;

            for (int a = ARM_R; a <= ARM_L; a++)
            {
                float s = (a == ARM_R) ? 1F : -1F;
                rx[a] = -1.35F + 0.3F * (float) Math.sin(hopPhase * 2F + s);
                ry[a] = 0F;
                rz[a] = s * (0.35F + 0.15F * h);
                w[a] = Math.max(w[a], 0.6F * move);
            }
            state = Math.max(state, 5);
        }
        else if (armR && armL)
        {

            // Reached only when both arms are lost and neither crawl nor hop applies; the sway
            // scales with move, which saturates at speed 1 / 1.4.
            float cycle = walk * 0.6662F;
            float move = Math.min(1F, speed * 1.4F);
            roll += 0.10F * (float) Math.sin(cycle) * move + 0.03F * (float) Math.sin(age * 0.07F);
            pitch += 0.12F * move;
            yaw += 0.08F * (float) Math.sin(cycle) * move;
            rx[HEAD] = 0.3F + 0.10F * (float) Math.sin(cycle * 2F);
            rz[HEAD] = 0.25F * (float) Math.sin(cycle + 0.8F);
            ry[HEAD] = 0F;
            w[HEAD] = Math.max(w[HEAD], 0.7F);
            state = Math.max(state, 6);
        }

        // legs == 2 always took the crawl branch, so this adds to the crawl, replaces its head
        // rotation and forces state 7.
        if (legs == 2 && armR && armL)
        {
            roll += 0.16F * (float) Math.sin(age * 0.09F) + 0.06F * (float) Math.sin(age * 0.23F);
            rx[HEAD] = -0.9F + 0.35F * (float) Math.sin(age * 0.13F);
            ry[HEAD] = 0.4F * (float) Math.sin(age * 0.05F);
            w[HEAD] = 1F;
            state = 7;
        }

        // parts becomes true if any weight set above exceeds 0.001.
        for (int i = 0; i < 6; i++) parts |= w[i] > 0.001F;
    }

    /**
     * Turns part i so its axis points from (px, py, pz) toward (tx, ty, tz): x is minus the angle
     * between the unit direction and +y, and y the heading from atan2 of the x and z parts. A
     * near-zero distance returns early, leaving the rotation as it was, and a direction along the
     * y axis gives y = 0.
     */
    private void aim(int i, float px, float py, float pz, float tx, float ty, float tz)
    {
        float dx = tx - px, dy = ty - py, dz = tz - pz;
        float l = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (l < 1e-4F)
        {
            return;
        }
        dx /= l;
        dy /= l;
        dz /= l;
        float x = -(float) Math.acos(Math.max(-1F, Math.min(1F, dy)));
        float sx = (float) Math.sin(x);
        float y = Math.abs(sx) < 1e-4F ? 0F : (float) Math.atan2(dx / sx, dz / sx);
        rx[i] = x;
        ry[i] = y;
        rz[i] = 0F;
    }


    /**
     * Poses a many-legged body from lost-leg counts: all legs gone, one side lost past a
     * threshold, or a partial limp. It sets only whole-body fields, legKick and headNod, so part
     * weights and parts stay at their reset values.
     */
    public void quad(float t,
                     int lostR, int lostL,
                     int lostFront, int lostHind,
                     int legsTotal,
                     float beamX, float beamZ,
                     float walk, float speed,
                     float height, float age)
    {
        reset();

        float j = jolt(t, 3F) * (1F - smooth(8F, 22F, t));
        stagger = j;
        pitch += beamZ * 0.18F * j;
        roll += beamX * 0.18F * j;
        lift -= 0.04F * jolt(t, 2F);
        if (j > 0.05F) state = 1;

        int lost = lostR + lostL;
        float move = Math.min(1F, speed * 1.6F);
        float cycle = walk * 0.6662F;

        // With legsTotal 0 and nothing lost this branch is still taken.
        if (lost >= legsTotal)
        {

            roll += 0.12F * (float) Math.sin(age * 0.1F);
            headNod = 0.35F * (float) Math.sin(age * 0.17F);
            state = 10;
        }
        else if (lostR >= Math.max(2, legsTotal / 2 - 1) || lostL >= Math.max(2, legsTotal / 2 - 1))
        {

            // The threshold is max(2, legsTotal / 2 - 1), so 2 for four legs and 3 for eight; the
            // body rolls over during t 0 to 12 toward the side that lost more, a tie rolling
            // toward +1.
            float side = (lostR >= lostL) ? 1F : -1F;
            float f = Math.min(1F, t / 12F);
            roll += side * 1.35F * f * f;
            pivotY = 0F;
            lift -= height * 0.12F * f;
            legKick = 0.55F * (float) Math.sin(age * 0.45F) * (0.5F + 0.5F * (float) Math.sin(age * 0.05F));
            headNod = 0.4F * (float) Math.sin(age * 0.21F);
            state = 9;
        }
        else
        {

            if (lost > 0)
            {
                // Ties in either comparison pick -1; dip follows the walk cycle and is scaled by
                // move.
                float side = (lostR > lostL) ? 1F : -1F;
                float fr = (lostFront > lostHind) ? 1F : -1F;
                float dip = 0.5F + 0.5F * (float) Math.sin(cycle);
                roll += side * (0.09F + 0.07F * dip * move);
                pitch += fr * (0.07F + 0.05F * dip * move);
                lift -= 0.05F * dip * move;
                state = Math.max(state, 8);
            }
        }

    }


    /**
     * Works like the crawl in biped without arm or leg poses: after the shared stagger it returns
     * unless a leg side is lost, then pitches forward about the hip and sinks until 0.2 above it.
     */
    public void folded(float t,
                       float down,
                       int mask,
                       int slot,
                       float beamX, float beamZ,
                       float walk, float speed,
                       float height, float legTop,
                       float age)
    {
        reset();

        float j = jolt(t, 3F) * (1F - smooth(8F, 22F, t));
        stagger = j;
        pitch += beamZ * 0.25F * j;
        roll += beamX * 0.25F * j;
        lift -= 0.05F * jolt(t, 2F);
        if (j > 0.05F) state = 1;

        boolean legR = (mask & B_LEGS_R) != 0;
        boolean legL = (mask & B_LEGS_L) != 0;
        // An early return can leave state at 1 from the stagger, with parts false.
        if (!legR && !legL) return;

        float d = Math.max(0F, down);
        float f = d < 14F ? (d / 14F) * (d / 14F) : 1F;
        float yHip = legTop * height;

        pitch += 1.38F * f;
        pivotY = yHip;
        lift -= (yHip - 0.2F) * f;

        float move = Math.min(1F, speed * 4F);
        float cycle = walk * 1.3F;
        lift += 0.04F * Math.abs((float) Math.sin(cycle)) * move;
        roll += 0.08F * (float) Math.sin(cycle) * (move + 0.3F);

        rx[HEAD] = (-1.0F * smooth(10F, 18F, d)
                + 0.08F * (float) Math.sin(cycle * 2F) * move);
        w[HEAD] = smooth(6F, 14F, d);

        state = d < 16F ? 3 : 4;
        // Only the head is weighted here, so parts follows its weight alone.
        parts = w[HEAD] > 0.001F;

    }
}
