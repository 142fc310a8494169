package dev.brivilia.lex40.geo;

import static dev.brivilia.lex40.geo.LexSoldierLayout40.*;

/**
 * LexCorp soldier pose solver: turns the soldier's state (weapon, aim, reload, draw, cuts, ground
 * and dying) into part rotations and bone matrices. Pure math, no game classes.
 *
 * <p><b>Model space</b>: units of 1/16 block, y pointing down, the soldier faces -z, the origin is
 * the model origin of the parts (PIVOT). Part and bone matrices are in <b>root space</b>: the model
 * before {@link #root} is applied, so a point's world-facing model position is root x point.
 *
 * <p><b>Matrices</b> are float[16], column-major, translation in [12..14], in model pixels. The
 * static helpers post-multiply like a pose stack: {@code translate(m, ...)} gives m x T.
 *
 * <p><b>Guns</b> use their own frame (LexGuns40, LexPistol41): z runs from the butt (0) to the
 * muzzle (negative), y points down toward the grip. A gun bone maps that frame into root space.
 */
public final class LexPose40 {
    /** Weapon states, indexed like LexSoldier40.weaponState(). */
    public static final String[] STATE_NAMES = {"rifle", "dropping", "drawing", "pistol", "dying"};
    /** Ground states, indexed like LexSoldier40.ground(). */
    public static final String[] GROUND_NAMES = {"standing", "falling", "lying", "rising", "sitting", "slumping"};
    /**
     * Stance yaw offsets in degrees, added to the body yaw while aiming. The rifle turns the body
     * right, left shoulder forward; the pistol (for the right hand, mirrored for the left) turns the
     * gun shoulder toward the target.
     */
    public static final float BLADE = 35F;
    public static final float PISTOL_BLADE = -25F;

    private static final float PI = (float) Math.PI;
    private static final float HALF_PI = PI / 2F;
    /** Hip pivot of the whole-body root rotations; the feet stand at y 24. */
    private static final float HIP_Y = 12F;
    /** Hip drop that puts the back, the front or the seat on the ground. */
    private static final float LIE_DROP = 8.7F, FACE_DROP = 8.65F, SIT_DROP = 10F, KNEEL_DROP = 6F;
    private static final float SIT_PITCH = -0.12F;
    /** Rifle butt anchor at the shoulder when aiming, and at the hip in the port-arms carry. */
    private static final float[] AIM_BUTT = {-1.9F, 0.3F, -3.0F};
    private static final float[] PORT_BUTT = {-3.2F, 9.5F, -3.8F};
    private static final float[] PORT_DIR = norm(0.52F, -0.80F, -0.30F);
    private static final float[] RELOAD_BUTT = {-3.5F, 4.0F, -3.0F};
    private static final float[] RELOAD_DIR = norm(0.7F, 0.3F, -0.65F);
    /** Where the off hand takes and stows rifle mags: the middle mag pouch on the vest front. */
    private static final float[] POUCH = {0.2F, 4.8F, -4.6F};
    /** The fallback pistol (draw source 2) sits in the back belt pouch on the hand's side. */
    private static final float[] BACKUP = {2.6F, 10.8F, 3.2F};
    /** Eye point in head space. */
    private static final float[] EYE = {0F, -4.5F, -4.2F};
    /** Elbow pole directions: the elbows point down, out and a little back. */
    private static final float[][] POLE = {norm(-0.55F, 0.8F, 0.25F), norm(0.35F, 0.9F, 0.25F)};
    private static final float[] HAND = {0F, FOREARM, 0F};
    /** How far a shoulder may shrug toward a hand target that lies out of the arm's reach. */
    private static final float SHRUG = 1.5F;
    private static final int[] ARM = {R_ARM, L_ARM}, FORE = {R_FORE, L_FORE}, LEG = {R_LEG, L_LEG},
            SHIN = {R_SHIN, L_SHIN};
    /** Limb mask bits: right arm, left arm, right leg, left leg. */
    private static final int[] ARM_BIT = {1, 2}, LEG_BIT = {4, 64};

    // ===== inputs, written by LexSoldier40.fillPose =====
    public float limbSwing, limbSwingAmount, age;
    /** Head yaw relative to the drawn body and head pitch, degrees. */
    public float headYaw, headPitch;
    /** Aim blend 0..1, recoil 0..1 and its side -1..1. */
    public float aim, recoil, recoilSide;
    public int weapon, mask, state;
    public float stateTime;
    /** Pistol hand (0 right, 1 left) and draw source (0 right holster, 1 left holster, 2 back pouch). */
    public int hand, source;
    public boolean drawn;
    /** Reload progress 0..1, or -1 when not reloading. */
    public float reload = -1F;
    public boolean slideLocked;
    public float cutTime = 1_000F;
    public int cutSlot = -1;
    public int ground;
    public float groundTime, scoot;
    /** Vanilla death time in ticks, 0 while alive. */
    public float dead;

    // ===== outputs =====
    /** ModelPart x, y, z and rotations (radians), in LexSoldierLayout40 part order. */
    public final float[][] pos = new float[PARTS][3];
    public final float[][] rot = new float[PARTS][3];
    public final float[] root = new float[16];
    public boolean rifleDrawn, pistolDrawn;
    /** Muzzle of the drawn gun, root space. */
    public final float[] muzzle = new float[3];
    public final float[] gun = new float[16], mag = new float[16], pistol = new float[16], pistolMag = new float[16];
    public final float[][] holster = new float[2][16], thigh = new float[2][16];
    /** A thigh rig is worn on each side, and each holster carries a pistol until it is drawn. */
    public final boolean[] holsterRig = new boolean[2], holsterGun = new boolean[2];
    /** 0 seated, 1 loose at its own bone, anything else hidden. */
    public int magState, pistolMagState;
    /** Pistol slide travel toward the butt, pixels. */
    public float slide;

    // ===== debug =====
    public int groundDrawn;
    /** Hip drop in pixels, body fall angle and signed root pitch (forward positive), radians. */
    public float drop, fallAngle, gPhi;
    public final float[] rightTarget = new float[3], rightReach = new float[3],
            leftTarget = new float[3], leftReach = new float[3];

    // ===== scratch =====
    private final float[] m0 = new float[16], m1 = new float[16], frame = new float[16];
    private final float[] ready = new float[16];
    private final float[] va = new float[3], vb = new float[3], vc = new float[3], vd = new float[3];
    private final float[][] target = new float[2][3];
    private final boolean[] reach = new boolean[2];

    public LexPose40() {
        identity(root);
    }

    /** Solves the whole pose from the inputs. */
    public void compute() {
        int w = weapon == LexGuns40.M4 ? LexGuns40.M4 : LexGuns40.AK;
        for (int i = 0; i < PARTS; i++) {
            pos[i][0] = PIVOT[i][0]; pos[i][1] = PIVOT[i][1]; pos[i][2] = PIVOT[i][2];
            rot[i][0] = rot[i][1] = rot[i][2] = 0F;
        }
        rifleDrawn = state == 0;
        pistolDrawn = false;
        identity(gun); identity(mag); identity(pistol); identity(pistolMag);
        magState = 0;
        pistolMagState = 0;
        slide = slideLocked ? LexPistol41.SLIDE_TRAVEL : 0F;
        reach[0] = reach[1] = false;
        // No aim while the rifle drops, while dying or once dead.
        float s = dead > 0F || state == 1 || state == 4 ? 0F : smooth(0F, 1F, aim);

        body();
        head();
        for (int side = 0; side < 2; side++) {
            holsterRig[side] = true;
            partMatrix(LEG[side], thigh[side]);
            LexPistol41.holsterMatrix(side, m0);
            mul(thigh[side], m0, holster[side]);
            holsterGun[side] = true;
        }
        switch (state) {
            case 0 -> rifle(w, s);
            case 2 -> drawPistol(s);
            case 3 -> pistolState(s);
            case 4 -> dyingPistol();
            default -> { }
        }
        arms();
        if (rifleDrawn) apply(gun, LexGuns40.MUZZLE[w], muzzle);
        else if (pistolDrawn) apply(pistol, LexPistol41.MUZZLE, muzzle);
    }

    // ===== body, ground states and dying =====

    private void body() {
        float pitch = 0F, down = 0F, roll = 0F;
        float thighX = 0F, shinX = 0F;
        boolean walking = true;
        int g = ground;
        float t = groundTime;
        groundDrawn = g;
        switch (g) {
            case 1 -> { // falling back: accelerating to the ground at 15, a small bounce after
                float u = t < 15F ? (t / 15F) * (t / 15F) : 1F + 0.06F * (float) Math.sin((t - 15F) * 1.2F)
                        * (float) Math.exp(-(t - 15F) / 3F);
                pitch = -HALF_PI * u; down = LIE_DROP * Math.min(1F, u);
                float bump = (float) Math.sin(PI * Math.min(1F, u));
                thighX = -0.6F * bump; shinX = 1.0F * bump; walking = false;
            }
            case 2 -> { pitch = -HALF_PI; down = LIE_DROP; walking = false; }
            case 3 -> { // rising from the back to a seat
                float u = smooth(4F, 32F, t);
                pitch = lerp(-HALF_PI, SIT_PITCH, u); down = lerp(LIE_DROP, SIT_DROP, u);
                thighX = -(HALF_PI + pitch) - 0.25F * u; shinX = 0.5F * u; walking = false;
            }
            case 4 -> {
                pitch = SIT_PITCH; down = SIT_DROP;
                thighX = -(HALF_PI + pitch) - 0.25F; shinX = 0.5F; walking = false;
            }
            case 5 -> { // slumping from the seat onto the back, down at 10
                float u = t < 10F ? (t / 10F) * (t / 10F) : 1F;
                pitch = lerp(SIT_PITCH, -HALF_PI, u); down = lerp(SIT_DROP, LIE_DROP, u);
                thighX = -(HALF_PI + pitch) - 0.25F * (1F - u); shinX = 0.5F * (1F - u); walking = false;
            }
            default -> { }
        }
        if (state == 4) {
            float t4 = stateTime;
            if (g != 0) {
                // A grounded soldier simply sinks onto its back by the body fall at 28.
                float u = smooth(0F, 28F, t4);
                pitch = lerp(pitch, -HALF_PI, u); down = lerp(down, LIE_DROP, u);
                thighX = lerp(thighX, 0F, u); shinX = lerp(shinX, 0F, u);
            } else {
                // Stagger back, buckle to the knees at 20, fall on the face at 28.
                walking = false;
                if (t4 < 8F) { float u = smooth(0F, 8F, t4); pitch = -0.15F * u; }
                else if (t4 < 20F) {
                    float u = smooth(8F, 20F, t4);
                    pitch = lerp(-0.15F, 0.15F, u); down = KNEEL_DROP * u; thighX = -0.1F * u; shinX = 1.5F * u;
                } else {
                    float u = t4 < 28F ? ((t4 - 20F) / 8F) * ((t4 - 20F) / 8F) : 1F;
                    pitch = lerp(0.15F, HALF_PI, u); down = lerp(KNEEL_DROP, FACE_DROP, u);
                    thighX = lerp(-0.1F, 0F, u); shinX = lerp(1.5F, 0F, u);
                }
            }
        }
        // A fresh cut jolts the body away from the cut side for about 12 ticks.
        if (cutSlot >= 0 && cutTime < 12F) {
            float k = 1F - Math.max(0F, cutTime) / 12F; k *= k;
            int side = cutSlot == 1 || cutSlot >= 6 ? 1 : 0;
            roll = (side == 0 ? 0.2F : -0.2F) * k;
            pitch -= 0.12F * k;
        }
        if (walking) {
            float a = limbSwingAmount, ph = limbSwing * 0.6662F;
            for (int side = 0; side < 2; side++) {
                float c = (float) Math.cos(ph + (side == 0 ? 0F : PI));
                rot[LEG[side]][0] = 1.1F * c * a;
                rot[SHIN[side]][0] = Math.max(0F, -(float) Math.sin(ph + (side == 0 ? 0F : PI))) * 0.9F * a;
            }
        } else {
            for (int side = 0; side < 2; side++) {
                // Turning on the ground shuffles the legs.
                float shuffle = scoot * 0.3F * (float) Math.sin(age * 1.2F + side * PI);
                rot[LEG[side]][0] = thighX + shuffle * 0.4F;
                rot[LEG[side]][1] = shuffle;
                rot[LEG[side]][2] = side == 0 ? 0.12F : -0.12F;
                rot[SHIN[side]][0] = shinX;
            }
        }
        gPhi = pitch;
        fallAngle = Math.abs(pitch);
        drop = down;
        identity(root);
        if (down != 0F || pitch != 0F || roll != 0F) {
            translate(root, 0F, down + HIP_Y, 0F);
            rotateX(root, pitch);
            rotateZ(root, roll);
            translate(root, 0F, -HIP_Y, 0F);
        }
    }

    private void head() {
        float yaw = headYaw * PI / 180F, pitch = headPitch * PI / 180F;
        if (state == 4) pitch = lerp(pitch, 0.6F, smooth(0F, 10F, stateTime));
        if (dead > 0F) pitch = 0.4F;
        rot[HEAD][0] = pitch;
        rot[HEAD][1] = yaw;
    }

    // ===== weapons =====

    private void rifle(int w, float s) {
        float yaw = headYaw * PI / 180F, pitch = clamp(headPitch * PI / 180F, -1.2F, 1.2F);
        float[] dir = va, butt = vb;
        // The aim points the barrel along the look; the carry holds it across the chest.
        float cp = (float) Math.cos(pitch);
        float[] look = vc;
        look[0] = -cp * (float) Math.sin(yaw); look[1] = (float) Math.sin(pitch); look[2] = -cp * (float) Math.cos(yaw);
        lerp3(PORT_DIR, look, s, dir); normalize(dir);
        lerp3(PORT_BUTT, AIM_BUTT, s, butt);
        butt[1] += (float) Math.sin(limbSwing * 1.3324F) * 0.3F * limbSwingAmount;
        float roll = 0F;
        float r = reload;
        if (r >= 0F) {
            float k = smooth(0F, 0.06F, r) * (1F - smooth(0.9F, 1F, r));
            lerp3(dir, RELOAD_DIR, k, dir); normalize(dir);
            lerp3(butt, RELOAD_BUTT, k, butt);
            roll = 0.55F * k;
        }
        // Recoil kicks the muzzle up and a little aside, and the butt back along the barrel.
        float rc = recoil;
        if (rc > 0F) {
            float side = 0.04F * recoilSide * rc, sx = -dir[2], sz = dir[0];
            dir[0] += sx * side; dir[2] += sz * side;
            dir[1] -= 0.12F * rc; normalize(dir);
            for (int i = 0; i < 3; i++) butt[i] -= dir[i] * 1.2F * rc;
        }
        gunFrame(dir, roll, frame);
        // The BUTT anchor sits at the butt point.
        apply3(frame, LexGuns40.BUTT[w], vd);
        for (int i = 0; i < 3; i++) frame[12 + i] = butt[i] - vd[i];
        System.arraycopy(frame, 0, gun, 0, 16);
        System.arraycopy(gun, 0, mag, 0, 16);

        // The aim draws the shoulders forward so the hands reach the grip and the handguard.
        pos[R_ARM][0] += 0.4F * s; pos[R_ARM][2] -= 1.0F * s;
        pos[L_ARM][0] -= 0.8F * s; pos[L_ARM][2] -= 2.8F * s;
        apply(gun, LexGuns40.GRIP[w], target[0]); reach[0] = true;
        apply(gun, LexGuns40.SUPPORT[w], target[1]); reach[1] = true;
        if (r >= 0F) reloadHand(w, r);
    }

    /** The off hand's reload: mag out at 0.11, a fresh one seated at 0.64, the bolt at 0.76. */
    private void reloadHand(int w, float r) {
        float[] grab = vc, bolt = vd, hand = target[1];
        apply(gun, LexGuns40.MAG_GRAB[w], grab);
        apply(gun, LexGuns40.BOLT[w], bolt);
        float[] support = va;
        System.arraycopy(hand, 0, support, 0, 3);
        if (r < 0.11F) lerp3(support, grab, smooth(0F, 0.1F, r), hand);
        else if (r < 0.30F) { lerp3(grab, POUCH, smooth(0.11F, 0.30F, r), hand); magState = 1; }
        else if (r < 0.40F) { System.arraycopy(POUCH, 0, hand, 0, 3); hand[1] += 0.6F * (float) Math.sin(PI * (r - 0.30F) / 0.10F); magState = 2; }
        else if (r < 0.64F) { lerp3(POUCH, grab, smooth(0.40F, 0.62F, r), hand); magState = 1; }
        else if (r < 0.76F) lerp3(grab, bolt, smooth(0.64F, 0.72F, r), hand);
        else if (r < 0.84F) {
            // The pull: the bolt goes back 1.5 pixels along the gun and springs home.
            float pull = 1.5F * (smooth(0.76F, 0.79F, r) - smooth(0.80F, 0.84F, r));
            System.arraycopy(bolt, 0, hand, 0, 3);
            for (int i = 0; i < 3; i++) hand[i] += gun[8 + i] * pull;
        } else lerp3(bolt, support, smooth(0.84F, 0.97F, r), hand);
        if (magState == 1) {
            // The loose mag keeps the gun's attitude, held at its grab point.
            System.arraycopy(gun, 0, mag, 0, 16);
            apply3(mag, LexGuns40.MAG_GRAB[w], vb);
            for (int i = 0; i < 3; i++) mag[12 + i] = hand[i] - vb[i];
        }
    }

    /** The pistol held in the ready carry or the one-handed aim, in {@link #ready}; returns its hand. */
    private float[] pistolReady(float s) {
        int h = hand & 1;
        float yaw = headYaw * PI / 180F, pitch = clamp(headPitch * PI / 180F, -1.2F, 1.2F);
        float sx = h == 0 ? -1F : 1F;
        // The aim pushes the gun shoulder toward the target.
        pos[ARM[h]][0] -= sx * 0.6F * s; pos[ARM[h]][1] -= 0.2F * s; pos[ARM[h]][2] -= 1.5F * s;
        float[] dir = va;
        float cp = (float) Math.cos(pitch);
        float[] look = vc;
        look[0] = -cp * (float) Math.sin(yaw); look[1] = (float) Math.sin(pitch); look[2] = -cp * (float) Math.cos(yaw);
        float[] low = vb;
        low[0] = -sx * 0.15F; low[1] = 0.75F; low[2] = -0.66F; normalize(low);
        lerp3(low, look, s, dir); normalize(dir);
        float rc = recoil;
        if (rc > 0F) { dir[1] -= 0.35F * rc; dir[0] += 0.06F * recoilSide * rc; normalize(dir); }
        gunFrame(dir, 0F, ready);
        // Aimed: the rear sight on the eye line at the arm's length. Low: the hand by the belt.
        float[] eye = vd;
        headPoint(EYE, eye);
        float[] c = m1;
        c[0] = LexPistol41.GRIP[0] - LexPistol41.REAR_SIGHT[0];
        c[1] = LexPistol41.GRIP[1] - LexPistol41.REAR_SIGHT[1];
        c[2] = LexPistol41.GRIP[2] - LexPistol41.REAR_SIGHT[2];
        apply3(ready, c, c);
        float[] shoulder = pos[ARM[h]];
        float wx = eye[0] + c[0] - shoulder[0], wy = eye[1] + c[1] - shoulder[1], wz = eye[2] + c[2] - shoulder[2];
        float b = dir[0] * wx + dir[1] * wy + dir[2] * wz, L = 8.7F;
        float disc = b * b - (wx * wx + wy * wy + wz * wz - L * L);
        float along = disc > 0F ? -b + (float) Math.sqrt(disc) : -b;
        float[] handAt = target[h];
        float ax = eye[0] + dir[0] * along + c[0], ay = eye[1] + dir[1] * along + c[1], az = eye[2] + dir[2] * along + c[2];
        float lx = sx * 3.3F, ly = 9.5F, lz = -4.5F;
        handAt[0] = lerp(lx, ax, s); handAt[1] = lerp(ly, ay, s); handAt[2] = lerp(lz, az, s);
        for (int i = 0; i < 3; i++) handAt[i] -= dir[i] * 0.6F * rc;
        placeAtGrip(ready, handAt);
        if (!slideLocked) slide = LexPistol41.SLIDE_TRAVEL * rc;
        return handAt;
    }

    private void drawPistol(float s) {
        int h = hand & 1;
        float t = stateTime;
        float[] handAt = pistolReady(s);
        sourceFrame(m0);
        float[] grip = vc;
        apply(m0, LexPistol41.GRIP, grip);
        if (!drawn) {
            // The hand goes for the holster; the pistol appears in it at 4.8.
            lerp3(restHand(h, vd), grip, smooth(0F, 4.5F, t), handAt);
            System.arraycopy(m0, 0, pistol, 0, 16);
        } else {
            if (source < 2) holsterGun[source] = false;
            float u = smooth(4.8F, 13F, t);
            blendFrames(m0, ready, u, pistol);
            lerp3(grip, handAt, u, handAt);
            placeAtGrip(pistol, handAt);
            pistolDrawn = true;
        }
        reach[h] = true;
        System.arraycopy(pistol, 0, pistolMag, 0, 16);
    }

    private void pistolState(float s) {
        int h = hand & 1;
        float[] handAt = pistolReady(s);
        if (source < 2 && drawn) holsterGun[source] = false;
        reach[h] = true;
        System.arraycopy(ready, 0, pistol, 0, 16);
        pistolDrawn = drawn;
        float r = reload;
        if (r >= 0F && drawn) pistolReload(h, r, handAt);
        System.arraycopy(pistol, 0, pistolMag, 0, 16);
        if (pistolMagState == 1) looseMag(r, handAt);
    }

    /**
     * One-handed pistol reload: mag out at 0.08, holstered at 0.3, a fresh mag in at 0.62, drawn at
     * 0.72, the slide racked on the belt at 0.86.
     */
    private void pistolReload(int h, float r, float[] handAt) {
        int hs = source < 2 ? source : h;
        float[] grip = vc, well = vd, rest = va;
        apply(holster[hs], LexPistol41.GRIP, grip);
        apply(holster[hs], LexPistol41.MAG_BASE, well);
        System.arraycopy(handAt, 0, rest, 0, 3);
        // An empty pistol keeps its slide back until the rack, which pulls it back and lets it go.
        slide = Math.max(slideLocked && r < 0.86F ? LexPistol41.SLIDE_TRAVEL : 0F,
                LexPistol41.SLIDE_TRAVEL * (smooth(0.83F, 0.86F, r) - smooth(0.86F, 0.89F, r)));
        if (r >= 0.08F) pistolMagState = r < 0.22F ? 1 : 2;
        if (r < 0.30F) {
            float u = smooth(0.10F, 0.30F, r);
            blendFrames(ready, holster[hs], u, pistol);
            lerp3(rest, grip, u, handAt);
            placeAtGrip(pistol, handAt);
        } else if (r < 0.72F) {
            pistolDrawn = false;
            holsterGun[hs] = true;
            if (r < 0.40F) lerp3(grip, POUCH, smooth(0.30F, 0.40F, r), handAt);
            else if (r < 0.62F) {
                lerp3(POUCH, well, smooth(0.40F, 0.58F, r), handAt);
                pistolMagState = 1;
            } else { lerp3(well, grip, smooth(0.62F, 0.70F, r), handAt); pistolMagState = 0; }
        } else {
            pistolMagState = 0;
            holsterGun[hs] = false;
            // Drawn at 0.72, brought to the belt edge to rack, then up again.
            float[] rack = m1;
            rack[0] = (h == 0 ? -1F : 1F) * 3.6F; rack[1] = 8.6F; rack[2] = -3.2F;
            if (r < 0.86F) {
                float u = smooth(0.72F, 0.82F, r);
                blendFrames(holster[hs], ready, u, pistol);
                lerp3(grip, rack, u, handAt);
            } else {
                System.arraycopy(ready, 0, pistol, 0, 16);
                lerp3(rack, rest, smooth(0.86F, 0.98F, r), handAt);
            }
            placeAtGrip(pistol, handAt);
        }
    }

    /** The pistol mag: in the hand while reloading in, sliding out and falling after the release. */
    private void looseMag(float r, float[] handAt) {
        if (r >= 0.30F) {
            int hs = source < 2 ? source : hand & 1;
            System.arraycopy(holster[hs], 0, pistolMag, 0, 16);
            apply3(pistolMag, LexPistol41.MAG_BASE, vb);
            for (int i = 0; i < 3; i++) pistolMag[12 + i] = handAt[i] - vb[i];
            return;
        }
        // Out along the grip from where it was released, then down under gravity (y is down in
        // root space).
        System.arraycopy(ready, 0, pistolMag, 0, 16);
        float dt = (r - 0.08F) * LexPistol41.RELOAD_TICKS;
        float[] axis = vb;
        apply3(pistolMag, LexPistol41.MAG_AXIS, axis);
        float out = Math.min(3F, dt * 3F);
        for (int i = 0; i < 3; i++) pistolMag[12 + i] += axis[i] * out;
        pistolMag[13] += 0.5F * 3.2F * dt * dt;
    }

    /** In the dying state a drawn pistol falls from the hand and lies on the ground. */
    private void dyingPistol() {
        if (!drawn) return;
        pistolDrawn = true;
        int h = hand & 1;
        if (source < 2) holsterGun[source] = false;
        restHand(h, vc);
        // World-fixed ground position: built unrooted, then taken into root space.
        float t = Math.min(stateTime, 6F) / 6F;
        identity(m0);
        translate(m0, vc[0], lerp(vc[1], 23.2F, t * t), vc[2] - 1F);
        rotateX(m0, lerp(1.2F, 0F, t));
        rotateZ(m0, HALF_PI * t);
        apply3(m0, LexPistol41.GRIP, vb);
        for (int i = 0; i < 3; i++) m0[12 + i] -= vb[i];
        invertRigid(root, m1);
        mul(m1, m0, pistol);
        System.arraycopy(pistol, 0, pistolMag, 0, 16);
    }

    /** The frame of the pistol at its draw source: a holster, or the back pouch for source 2. */
    private void sourceFrame(float[] out) {
        if (source < 2) { System.arraycopy(holster[source], 0, out, 0, 16); return; }
        identity(out);
        translate(out, (hand & 1) == 0 ? -BACKUP[0] : BACKUP[0], BACKUP[1], BACKUP[2]);
        rotateX(out, 1.8707964F);
    }

    // ===== arms =====

    private void arms() {
        float swing = limbSwing * 0.6662F, a = limbSwingAmount;
        for (int side = 0; side < 2; side++) {
            float[] t = target[side];
            float[] got = side == 0 ? rightReach : leftReach, want = side == 0 ? rightTarget : leftTarget;
            boolean present = (mask & ARM_BIT[side]) == 0;
            if (reach[side] && present) {
                solveArm(side, t);
                System.arraycopy(t, 0, want, 0, 3);
                partMatrix(FORE[side], m0);
                apply(m0, HAND, got);
                continue;
            }
            // A free arm hangs with the walk; a fresh cut flings it up for a moment.
            float sx = side == 0 ? 1F : -1F;
            rot[ARM[side]][0] = (float) Math.cos(swing + (side == 0 ? PI : 0F)) * 0.8F * a;
            rot[ARM[side]][2] = sx * (0.08F + 0.04F * (float) Math.cos(age * 0.09F));
            rot[FORE[side]][0] = -0.15F;
            if (state == 1 && present) {
                float k = 1F - smooth(0F, 10F, stateTime);
                rot[ARM[side]][0] -= 1.1F * k;
                rot[FORE[side]][0] -= 0.8F * k;
            }
            partMatrix(FORE[side], m0);
            apply(m0, HAND, got);
            System.arraycopy(got, 0, want, 0, 3);
        }
    }

    /** Two-bone arm toward a root-space hand target; the elbow bends toward the pole. */
    private void solveArm(int side, float[] t) {
        float[] s = pos[ARM[side]];
        float vx = t[0] - s[0], vy = t[1] - s[1], vz = t[2] - s[2];
        float d = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        float l1 = UPPER_ARM, l2 = FOREARM;
        float[] u = va;
        if (d < 1e-4F) { u[0] = 0F; u[1] = 1F; u[2] = 0F; } else { u[0] = vx / d; u[1] = vy / d; u[2] = vz / d; }
        // A target out of reach draws the shoulder toward it a little.
        float shrug = Math.min(SHRUG, Math.max(0F, d - (l1 + l2 - 0.001F)));
        for (int i = 0; i < 3; i++) s[i] += u[i] * shrug;
        d = clamp(d - shrug, Math.abs(l1 - l2) + 0.01F, l1 + l2 - 0.001F);
        float[] p = POLE[side], x = vb;
        cross(u, p, x);
        if (!normalize(x)) { x[0] = 1F; x[1] = 0F; x[2] = 0F; }
        // The pole made square to the reach line, in the bend plane.
        float[] q = vc;
        cross(x, u, q);
        float ca = clamp((l1 * l1 + d * d - l2 * l2) / (2F * l1 * d), -1F, 1F);
        float sa = (float) Math.sqrt(1F - ca * ca);
        float[] e = vd;
        for (int i = 0; i < 3; i++) e[i] = u[i] * ca + q[i] * sa;
        // Upper arm frame: x the elbow hinge, y down the arm.
        float[] z = m1;
        cross(x, e, z);
        eulerZYX(x, e, z, rot[ARM[side]]);
        float fx = s[0] + u[0] * d - (s[0] + e[0] * l1), fy = s[1] + u[1] * d - (s[1] + e[1] * l1),
                fz = s[2] + u[2] * d - (s[2] + e[2] * l1);
        rot[FORE[side]][0] = (float) Math.atan2(fx * z[0] + fy * z[1] + fz * z[2], fx * e[0] + fy * e[1] + fz * e[2]);
        rot[FORE[side]][1] = rot[FORE[side]][2] = 0F;
    }

    /** Where a hanging hand rests, root space. */
    private float[] restHand(int side, float[] out) {
        out[0] = side == 0 ? -6.3F : 6.3F; out[1] = 2F + UPPER_ARM + FOREARM; out[2] = -0.6F;
        return out;
    }

    // ===== part matrices =====

    /** Part-to-root matrix of part 0..9. */
    public void partMatrix(int part, float[] out) {
        int parent = PARENT[part];
        if (parent < 0) { local(part, out); return; }
        float[] a = new float[16], b = new float[16];
        partMatrix(parent, a);
        local(part, b);
        mul(a, b, out);
    }

    private void local(int part, float[] out) {
        identity(out);
        translate(out, pos[part][0], pos[part][1], pos[part][2]);
        rotateZ(out, rot[part][2]);
        rotateY(out, rot[part][1]);
        rotateX(out, rot[part][0]);
    }

    /** A head-space point in root space. */
    private void headPoint(float[] p, float[] out) {
        local(HEAD, m0);
        apply(m0, p, out);
    }

    // ===== gun frames =====

    /** A gun frame whose -z runs along dir and whose y is as near down as it can be, turned by roll. */
    private static void gunFrame(float[] dir, float roll, float[] out) {
        float zx = -dir[0], zy = -dir[1], zz = -dir[2];
        float yx = -zy * zx, yy = 1F - zy * zy, yz = -zy * zz;
        float yl = (float) Math.sqrt(yx * yx + yy * yy + yz * yz);
        if (yl < 1e-4F) { yx = 0F; yy = 0F; yz = 1F; } else { yx /= yl; yy /= yl; yz /= yl; }
        float xx = yy * zz - yz * zy, xy = yz * zx - yx * zz, xz = yx * zy - yy * zx;
        identity(out);
        out[0] = xx; out[1] = xy; out[2] = xz;
        out[4] = yx; out[5] = yy; out[6] = yz;
        out[8] = zx; out[9] = zy; out[10] = zz;
        if (roll != 0F) rotateZ(out, roll);
    }

    /** Moves a gun frame so that its GRIP anchor sits at the hand. */
    private void placeAtGrip(float[] m, float[] handAt) {
        apply3(m, LexPistol41.GRIP, vb);
        for (int i = 0; i < 3; i++) m[12 + i] = handAt[i] - vb[i];
    }

    /** Blends two rigid frames: axes and origin lerped, then made square again. */
    private static void blendFrames(float[] a, float[] b, float t, float[] out) {
        float[] r = new float[16];
        for (int i = 0; i < 16; i++) r[i] = a[i] + (b[i] - a[i]) * t;
        float[] z = {r[8], r[9], r[10]}, y = {r[4], r[5], r[6]}, x = new float[3];
        if (!normalize(z)) { System.arraycopy(b, 0, out, 0, 16); return; }
        float dz = y[0] * z[0] + y[1] * z[1] + y[2] * z[2];
        for (int i = 0; i < 3; i++) y[i] -= z[i] * dz;
        if (!normalize(y)) { System.arraycopy(b, 0, out, 0, 16); return; }
        cross(y, z, x);
        out[0] = x[0]; out[1] = x[1]; out[2] = x[2]; out[3] = 0F;
        out[4] = y[0]; out[5] = y[1]; out[6] = y[2]; out[7] = 0F;
        out[8] = z[0]; out[9] = z[1]; out[10] = z[2]; out[11] = 0F;
        out[12] = r[12]; out[13] = r[13]; out[14] = r[14]; out[15] = 1F;
    }

    /** Euler angles for ModelPart (z, then y, then x) of the frame with axes x, y, z. */
    private static void eulerZYX(float[] x, float[] y, float[] z, float[] out) {
        float sy = clamp(-x[2], -1F, 1F);
        out[1] = (float) Math.asin(sy);
        if (Math.abs(sy) < 0.9999F) {
            out[0] = (float) Math.atan2(y[2], z[2]);
            out[2] = (float) Math.atan2(x[1], x[0]);
        } else {
            out[0] = (float) Math.atan2(sy * y[0], y[1]);
            out[2] = 0F;
        }
    }

    // ===== matrix helpers =====

    public static float smooth(float e0, float e1, float x) {
        float t = clamp((x - e0) / (e1 - e0), 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    public static void identity(float[] m) {
        for (int i = 0; i < 16; i++) m[i] = i % 5 == 0 ? 1F : 0F;
    }

    /** m = m x T(x, y, z). */
    public static void translate(float[] m, float x, float y, float z) {
        for (int i = 0; i < 4; i++) m[12 + i] += m[i] * x + m[4 + i] * y + m[8 + i] * z;
    }

    /** m = m x Rx(rad). */
    public static void rotateX(float[] m, float rad) {
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad);
        for (int i = 0; i < 4; i++) {
            float a = m[4 + i], b = m[8 + i];
            m[4 + i] = a * c + b * s;
            m[8 + i] = b * c - a * s;
        }
    }

    private static void rotateY(float[] m, float rad) {
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad);
        for (int i = 0; i < 4; i++) {
            float a = m[i], b = m[8 + i];
            m[i] = a * c - b * s;
            m[8 + i] = a * s + b * c;
        }
    }

    private static void rotateZ(float[] m, float rad) {
        float c = (float) Math.cos(rad), s = (float) Math.sin(rad);
        for (int i = 0; i < 4; i++) {
            float a = m[i], b = m[4 + i];
            m[i] = a * c + b * s;
            m[4 + i] = b * c - a * s;
        }
    }

    /** out = m x (p, 1). */
    public static void apply(float[] m, float[] p, float[] out) {
        float x = p[0], y = p[1], z = p[2];
        out[0] = m[0] * x + m[4] * y + m[8] * z + m[12];
        out[1] = m[1] * x + m[5] * y + m[9] * z + m[13];
        out[2] = m[2] * x + m[6] * y + m[10] * z + m[14];
    }

    /** out = m x (p, 0): the direction only. */
    private static void apply3(float[] m, float[] p, float[] out) {
        float x = p[0], y = p[1], z = p[2];
        out[0] = m[0] * x + m[4] * y + m[8] * z;
        out[1] = m[1] * x + m[5] * y + m[9] * z;
        out[2] = m[2] * x + m[6] * y + m[10] * z;
    }

    /** out = a x b; out may be a or b. */
    public static void mul(float[] a, float[] b, float[] out) {
        float[] r = new float[16];
        for (int c = 0; c < 4; c++)
            for (int row = 0; row < 4; row++)
                r[c * 4 + row] = a[row] * b[c * 4] + a[4 + row] * b[c * 4 + 1] + a[8 + row] * b[c * 4 + 2]
                        + a[12 + row] * b[c * 4 + 3];
        System.arraycopy(r, 0, out, 0, 16);
    }

    /** Inverse of a rotation plus translation; out may be m. */
    public static void invertRigid(float[] m, float[] out) {
        float[] r = new float[16];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++) r[j * 4 + i] = m[i * 4 + j];
        for (int i = 0; i < 3; i++)
            r[12 + i] = -(r[i] * m[12] + r[4 + i] * m[13] + r[8 + i] * m[14]);
        r[15] = 1F;
        System.arraycopy(r, 0, out, 0, 16);
    }

    // ===== small vector math =====

    private static float clamp(float v, float lo, float hi) { return v < lo ? lo : v > hi ? hi : v; }

    private static float lerp(float a, float b, float t) { return a + (b - a) * t; }

    private static void lerp3(float[] a, float[] b, float t, float[] out) {
        for (int i = 0; i < 3; i++) out[i] = a[i] + (b[i] - a[i]) * t;
    }

    private static void cross(float[] a, float[] b, float[] out) {
        float x = a[1] * b[2] - a[2] * b[1], y = a[2] * b[0] - a[0] * b[2], z = a[0] * b[1] - a[1] * b[0];
        out[0] = x; out[1] = y; out[2] = z;
    }

    private static boolean normalize(float[] v) {
        float l = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (l < 1e-6F) return false;
        v[0] /= l; v[1] /= l; v[2] /= l;
        return true;
    }

    private static float[] norm(float x, float y, float z) {
        float[] v = {x, y, z};
        normalize(v);
        return v;
    }
}
