/*
 * Tracks the open/closed state and wrist roll/flex of each entity's two hands, and turns them into
 * per-piece transforms for a rigged hand mesh. Callers post requests through want() during a
 * frame. channels() then moves each hand's current values toward those targets at fixed rates, at
 * most once per frame, and hands whose requests have expired fall back to autoFist. record()
 * stores a world-space palm position and normal, which repulsor() hands out while it is fresh and
 * otherwise replaces with estimate(). rig() parses a mesh segment's "rig/" groups into hinge
 * lists, cached in one static field, and pose() chains those hinges into matrices. All per-entity
 * state sits in one static map that is pruned of idle entries.
 */
package dev.brivilia.ironman43.client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class Mk85Hands43 {
    private Mk85Hands43() {}

    /**
     * Seconds for a full open-to-closed sweep: advance uses step = dt / 0.10, so a 16 ms frame
     * moves open by 0.16.
     */
    public static final float TRANSITION = 0.10f;

    public static final float HOLD = 0.12f;

    /**
     * Wrist turn rate in degrees per second; with dt capped at 0.05 s, roll or flex moves at most
     * 45 degrees per advance.
     */
    public static final float WRIST_SPEED = 900f;

    /**
     * While any of these three is not NaN, channels returns them for every entity and skips all
     * tracked state; NaN switches each one off.
     */
    public static float qaOpen = Float.NaN;

    public static float qaRoll = Float.NaN;

    public static float qaFlex = Float.NaN;

	/**
	 * Passing NaN wrist angles makes roll and flex 0 and the wrist strength 0, so this never
	 * displaces a stronger wrist request made in the same frame.
	 */
	public static void want(AbstractClientPlayer p, boolean rightHand, float open01) {
        want(p, rightHand, open01, Float.NaN, Float.NaN);
    }

    /**
     * A NaN open01 means "no opinion": it never overrides a numeric request, and if nothing
     * numeric arrives, advance lets autoFist decide.
     */
    public static void want(AbstractClientPlayer p, boolean rightHand, float open01,
                            float wristRollDeg, float wristFlexDeg) {
        if (p == null) return;
        // x != x is true only for NaN; other values are clamped to 0..1, and roll and flex to ±180
        // and ±90 degrees.
        float v = open01 != open01 ? Float.NaN : Math.max(0f, Math.min(1f, open01));
        float r = wristRollDeg != wristRollDeg ? 0f : Math.max(-180f, Math.min(180f, wristRollDeg));
        float f = wristFlexDeg != wristFlexDeg ? 0f : Math.max(-90f, Math.min(90f, wristFlexDeg));
        State st = STATES.computeIfAbsent(p.m_19879_(), k -> new State());
        Hand h = rightHand ? st.right : st.left;
        float strength = Math.abs(r) + Math.abs(f);
        // advance clears fresh, so the first request after an advance replaces every field, and
        // later ones in the same frame are merged.
        if (!h.fresh) {
            h.reqOpen = v;
            h.reqRoll = r;
            h.reqFlex = f;
            h.reqWrist = strength;
            h.fresh = true;
        } else {
            // Within one frame the most closed hand and the strongest wrist request win.
            if (h.reqOpen != h.reqOpen) h.reqOpen = v;
            else if (v == v) h.reqOpen = Math.min(h.reqOpen, v);
            // The comparison is strict, so on equal strength the earlier request keeps its angles.
            if (strength > h.reqWrist) {
                h.reqRoll = r;
                h.reqFlex = f;
                h.reqWrist = strength;
            }
        }
        // advance and prune read this timestamp to decide whether the request still applies and
        // whether the entity is idle.
        h.reqAt = System.nanoTime();
        wants++;
    }

	/**
	 * channels reports closedness in c[0], so this returns the smoothed openness, e.g. a stored
	 * open of 0.25 gives 1 − (1 − 0.15625) = 0.15625.
	 */
	public static float open(LivingEntity e, boolean rightHand) {
        float[] c = new float[3];
        channels(e, rightHand, c);
        return 1f - c[0];
    }

    /**
     * out holds position xyz then normal xyz; true only when record() ran for this hand within 250
     * ms, otherwise out holds estimate() and the result is false.
     */
    public static boolean repulsor(LivingEntity e, boolean rightHand, double[] out) {
        if (e == null || out == null || out.length < 6) return false;
        State st = STATES.get(e.m_19879_());
        if (st != null) {
            Hand h = rightHand ? st.right : st.left;
            if (System.nanoTime() - h.repAt <= 250_000_000L) {
                System.arraycopy(h.rep, 0, out, 0, 6);
                return true;
            }
        }
        estimate(e, rightHand, out);
        return false;
    }

    // Approximates the palm position and normal from the body yaw when no rendered pose was recorded.
    private static void estimate(LivingEntity e, boolean rightHand, double[] out) {
        float partial = Minecraft.m_91087_().m_91296_();
        double s = rightHand ? 1.0 : -1.0;
        // Player models are drawn at 0.9375 scale, so the palm offset is shrunk to match.
        double k = e instanceof AbstractClientPlayer ? 0.9375 : 1.0;

        // Only mx depends on the side, so the left and right palms mirror across the body's local
        // x axis, and the normal points outward along that axis.
        double mx = s * -4.79 / 16.0, my = -0.8928749999999999, mz = 0.003125;
        double x = -mx * k, y = -my * k, z = mz * k;
        double nx = -s;

        // Interpolates body yaw between its previous and current values for the partial tick, then
        // rotates the local offset and normal about the vertical axis.
        double a = Math.toRadians(180.0 - Mth.m_14189_(partial, e.f_20884_, e.f_20883_));
        double c = Math.cos(a), sn = Math.sin(a);
        Vec3 p = e.m_20318_(partial);
        out[0] = p.f_82479_ + x * c + z * sn;
        out[1] = p.f_82480_ + y;
        out[2] = p.f_82481_ - x * sn + z * c;
        out[3] = nx * c;
        out[4] = 0;
        out[5] = -nx * sn;
    }

	/**
	 * Fills out with closedness (1 = fist), roll and flex, in that order.
	 */
	static void channels(LivingEntity e, boolean rightHand, float[] out) {
        if (qaOpen == qaOpen || qaRoll == qaRoll || qaFlex == qaFlex) {
            out[0] = (qaOpen == qaOpen) ? 1f - Math.max(0f, Math.min(1f, qaOpen)) : (autoFist(e, rightHand) ? 1f : 0f);
            out[1] = (qaRoll == qaRoll) ? qaRoll : 0f;
            out[2] = (qaFlex == qaFlex) ? qaFlex : 0f;
            return;
        }
        State st = e == null ? null : STATES.get(e.m_19879_());
        if (st == null) {
            // A non-player with no state gets none created: its hand snaps to the autoFist result
            // with no transition.
            if (!(e instanceof AbstractClientPlayer)) {
                out[0] = autoFist(e, rightHand) ? 1f : 0f;
                out[1] = 0f;
                out[2] = 0f;
                if (rightHand) lastOtherOpenRight = 1f - out[0];
                return;
            }
            st = new State();
            STATES.put(e.m_19879_(), st);
        }
        long now = System.nanoTime();
        // On the first call dt is 0, so the hands are not advanced until a later frame.
        if (st.at == 0) st.at = now;
        long dtNs = now - st.at;
        // Calls less than 1 ms apart reuse the stored values, so both hands advance once per frame
        // however many times this is called. frameNs is capped at 250 ms and dt at 0.05 s, so
        // after a pause open moves at most 0.5.
        if (dtNs > 1_000_000L) {
            st.frameNs = Math.min(250_000_000L, dtNs);
            float dt = Math.min(0.05f, dtNs / 1_000_000_000f);
            advance(e, st.right, true, now, dt, st.frameNs);
            advance(e, st.left, false, now, dt, st.frameNs);
            st.at = now;
        }
        st.seen = now;
        prune(now);
        Hand h = rightHand ? st.right : st.left;
        // Smoothstep is applied only to the output; the stored open stays linear so approach keeps
        // a constant rate.
        float o = smooth(h.open);
        out[0] = 1f - o;
        out[1] = h.roll;
        out[2] = h.flex;
        // For entities other than mc.f_91074_, only the right hand's openness is mirrored into
        // lastOtherOpenRight; for f_91074_ itself, the right hand's three values and the left
        // hand's openness are kept.
        if (e != Minecraft.m_91087_().f_91074_) {
            if (rightHand) lastOtherOpenRight = o;
        } else if (rightHand) {
            lastOpenRight = o;
            lastRollRight = h.roll;
            lastFlexRight = h.flex;
        } else {
            lastOpenLeft = o;
        }
    }

    /**
     * Example: at 16 ms frames, 2.5 × 16 ms = 40 ms is below HOLD_NS, so a request lasts about 120
     * ms; at 100 ms frames it lasts 250 ms.
     */
    private static void advance(LivingEntity e, Hand h, boolean right, long now,
                                float dt, long frameNs) {
        // A request stays valid for the hold time or a few frames, whichever is longer.
        boolean valid = h.fresh
                || now - h.reqAt <= Math.max(HOLD_NS, (long) (2.5 * frameNs));
        // Clearing fresh makes the next frame's first want() overwrite instead of merge, while the
        // values stay usable until the hold expires.
        h.fresh = false;
        if (valid) {
            // A request with NaN openness still supplies wrist angles, but openness comes from
            // autoFist: 0 when it holds something, else 1.
            h.tOpen = h.reqOpen == h.reqOpen ? h.reqOpen : (autoFist(e, right) ? 0f : 1f);
            h.tRoll = h.reqRoll;
            h.tFlex = h.reqFlex;
        } else {
            h.tOpen = autoFist(e, right) ? 0f : 1f;
            h.tRoll = 0f;
            h.tFlex = 0f;
        }
        float step = dt / TRANSITION;
        h.open = approach(h.open, h.tOpen, step);
        h.roll = approach(h.roll, h.tRoll, WRIST_SPEED * dt);
        h.flex = approach(h.flex, h.tFlex, WRIST_SPEED * dt);
    }

    /**
     * Moves v toward t by at most step and never past it; a step of 0 leaves v unchanged.
     */
    private static float approach(float v, float t, float step) {
        return v < t ? Math.min(t, v + step) : Math.max(t, v - step);
    }

	/**
	 * Maps the arm side to main or off hand through m_5737_, then reports a fist when that hand's
	 * stack is not m_41619_, or when f_20911_ is set with f_20912_ equal to that hand. Any
	 * exception reads as an open hand.
	 */
	static boolean autoFist(LivingEntity e, boolean rightHand) {
        if (e == null) return false;
        try {
            HumanoidArm arm = rightHand ? HumanoidArm.RIGHT : HumanoidArm.LEFT;
            InteractionHand hand = e.m_5737_() == arm ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
            if (!e.m_21120_(hand).m_41619_()) return true;
            return e.f_20911_ && e.f_20912_ == hand;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Smoothstep 3t² − 2t³: 0→0, 0.25→0.15625, 0.5→0.5, 1→1.
     */
    private static float smooth(float t) {
        return t * t * (3f - 2f * t);
    }

    /**
     * Runs at most once every 2 s, and drops a state only when it has been neither seen nor
     * requested for 10 s.
     */
    private static void prune(long now) {
        if (now - lastPrune < 2_000_000_000L) return;
        lastPrune = now;
        Iterator<State> it = STATES.values().iterator();
        while (it.hasNext()) {
            State st = it.next();
            if (now - st.seen > 10_000_000_000L
                    && now - Math.max(st.right.reqAt, st.left.reqAt) > 10_000_000_000L) {
                it.remove();
            }
        }
    }

	/**
	 * view holds the palm position and normal in camera space. Both are turned back by the camera
	 * pitch and then yaw, and the position is offset by the camera position to give world
	 * coordinates for repulsor().
	 */
	static void record(LivingEntity e, boolean rightHand, float[] view, boolean firstPerson) {
        if (e == null) return;
        Minecraft mc = Minecraft.m_91087_();
        Camera cam = mc.f_91063_.m_109153_();
        if (cam == null) return;
        State st = STATES.computeIfAbsent(e.m_19879_(), k -> new State());
        st.seen = System.nanoTime();
        Hand h = rightHand ? st.right : st.left;
        double x = view[0], y = view[1], z = view[2];
        if (firstPerson) {
            // The first-person hand is drawn with a fixed FOV; rescale to the world FOV.
            double fovWorld = ((Number) mc.f_91066_.m_231837_().m_231551_()).intValue(), fovHand = 70.0;
            // Example: at a world FOV of 90, k = tan 45° / tan 35° ≈ 1 / 0.700 ≈ 1.43, so x and y
            // are spread by that factor.
            double k = Math.tan(Math.toRadians(fovWorld) / 2) / Math.tan(Math.toRadians(fovHand) / 2);
            x *= k;
            y *= k;
        }
        double xr = Math.toRadians(cam.m_90589_());
        double yr = Math.toRadians(cam.m_90590_() + 180.0f);
        double[] p = unrotate(x, y, z, xr, yr);
        double[] n = unrotate(view[3], view[4], view[5], xr, yr);
        Vec3 c = cam.m_90583_();
        h.rep[0] = c.f_82479_ + p[0];
        h.rep[1] = c.f_82480_ + p[1];
        h.rep[2] = c.f_82481_ + p[2];
        h.rep[3] = n[0];
        h.rep[4] = n[1];
        h.rep[5] = n[2];
        h.repAt = System.nanoTime();
        repulsorRecords++;
    }

    /**
     * Undoes pitch about the x axis first, then yaw about the y axis, the reverse of the camera's
     * yaw-then-pitch order.
     */
    private static double[] unrotate(double x, double y, double z, double xr, double yr) {
        double c = Math.cos(-xr), s = Math.sin(-xr);
        double y1 = y * c - z * s, z1 = y * s + z * c;
        double cy = Math.cos(-yr), sy = Math.sin(-yr);
        double x2 = x * cy + z1 * sy, z2 = -x * sy + z1 * cy;
        return new double[]{x2, y1, z2};
    }

    /**
     * Parsed hinge rig for one mesh segment. pieceOf maps each vertex to its piece index, or -1;
     * mats holds one row-major 3x4 matrix (12 floats) per piece, written by pose(). A Rig with
     * null pieceOf marks a segment that has no rig.
     */
    static final class Rig {
        final Mk85Mesh43.Seg seg;

        final int[] pieceOf;

        // Per piece, 8 floats per hinge: type, pivot xyz, axis xyz, angle.
        final float[][] hinges;

        final float[] mats;

        final String[] names;

        final int palm;

        final float cuffY;

        Rig(Mk85Mesh43.Seg seg, int[] pieceOf, float[][] hinges, String[] names, int palm) {
            this.seg = seg;
            this.pieceOf = pieceOf;
            this.hinges = hinges;
            this.names = names;
            this.palm = palm;
            this.mats = new float[hinges.length * 12];
            // cuffY is the pivot y of the last roll ('R') hinge on the palm piece, or
            // Float.MAX_VALUE when there is no palm or no such hinge.
            float cy = Float.MAX_VALUE;
            if (palm >= 0)
                for (float[] h : new float[][]{hinges[palm]})
                    for (int i = 0; i < h.length; i += 8)
                        if (h[i] == 3) cy = h[i + 2];
            this.cuffY = cy;
        }
    }

    /**
     * Accepts only segments whose part is 2. The last result is cached by segment identity,
     * including empty or failed parses, which come back as null without reparsing.
     */
    static Rig rig(Mk85Mesh43.Seg s) {
        if (s == null || s.part != 2) return null;
        Rig r = rig;
        if (r != null && r.seg == s) return r.pieceOf == null ? null : r;
        try {
            int n = 0;
            for (String name : s.groupNames) if (name.startsWith("rig/")) n++;
            if (n == 0) {
                rig = new Rig(s, null, new float[0][], new String[0], -1);
                return null;
            }
            int[] pieceOf = new int[s.vertexCount];
            Arrays.fill(pieceOf, -1);
            float[][] hinges = new float[n][];
            String[] names = new String[n];
            int k = 0, verts = 0, palm = -1;
            for (int g = 0; g < s.groupNames.length; g++) {
                String name = s.groupNames[g];
                if (!name.startsWith("rig/")) continue;
                // Group names take the form "rig/<name>;<type><sep><v0>,<v1>,...". substring(2)
                // drops the type letter and one separator, and up to seven values fill pivot xyz,
                // axis xyz and angle.
                String[] parts = name.split(";");
                names[k] = parts[0].substring(4);
                if ("palm".equals(names[k])) palm = k;
                float[] h = new float[(parts.length - 1) * 8];
                for (int i = 1; i < parts.length; i++) {
                    String p = parts[i];
                    String[] v = p.substring(2).split(",");
                    int o = (i - 1) * 8;
                    char ty = p.charAt(0);
                    // r = curl rotation, t = curl translation, F = wrist flex, R = wrist roll
                    h[o] = ty == 'r' ? 0 : ty == 't' ? 1 : ty == 'F' ? 2 : ty == 'R' ? 3 : -1;
                    for (int c = 0; c < v.length && c < 7; c++) h[o + 1 + c] = Float.parseFloat(v[c]);
                    // Only rotation hinges get a unit axis; a translation hinge's xyz is an offset
                    // and keeps its length.
                    if (h[o] == 0 || h[o] == 2 || h[o] == 3) {
                        float l = (float) Math.sqrt(h[o + 4] * h[o + 4] + h[o + 5] * h[o + 5] + h[o + 6] * h[o + 6]);
                        if (l > 1e-6f) {
                            h[o + 4] /= l;
                            h[o + 5] /= l;
                            h[o + 6] /= l;
                        }
                    }
                }
                hinges[k] = h;
                int st = s.groupStart[g], ct = s.groupCount[g];
                // Quads store 4 vertex indices each. A vertex shared by several groups belongs to
                // the last one, while verts counts each vertex only once.
                for (int q = st; q < st + ct; q++)
                    for (int c = 0; c < 4; c++) {
                        int id = s.q[q * 4 + c];
                        if (pieceOf[id] < 0) verts++;
                        pieceOf[id] = k;
                    }
                k++;
            }
            r = new Rig(s, pieceOf, hinges, names, palm);
            rig = r;
            rigPieces = n;
            rigVertices = verts;
            rigLoads++;
            return r;
        } catch (Throwable t) {
            lastRigError = String.valueOf(t);
            rig = new Rig(s, null, new float[0][], new String[0], -1);
            return null;
        }
    }

	// Builds a 3x4 affine matrix per piece by chaining its hinges in order.
	static boolean pose(Rig r, float curl, float roll, float flex) {
        // Returns false and leaves mats untouched when there is no rig or the pose is neutral
        // (curl ≤ 0 with zero roll and flex).
        if (r == null || r.pieceOf == null) return false;
        if (curl <= 0f && roll == 0f && flex == 0f) return false;
        float[] m = r.mats;
        for (int p = 0; p < r.hinges.length; p++) {
            // Each piece starts from the identity, and every hinge matrix B is left-multiplied (A
            // = B·A). A point therefore passes through the hinges in listed order, with each pivot
            // given in unposed mesh coordinates.
            float a00 = 1, a01 = 0, a02 = 0, a03 = 0, a10 = 0, a11 = 1, a12 = 0, a13 = 0, a20 = 0, a21 = 0, a22 = 1, a23 = 0;
            float[] h = r.hinges[p];
            for (int i = 0; i < h.length; i += 8) {
                float type = h[i];
                float b00, b01, b02, b03, b10, b11, b12, b13, b20, b21, b22, b23;
                if (type == 1) {
                    b00 = 1;
                    b01 = 0;
                    b02 = 0;
                    b03 = h[i + 1] * curl;
                    b10 = 0;
                    b11 = 1;
                    b12 = 0;
                    b13 = h[i + 2] * curl;
                    b20 = 0;
                    b21 = 0;
                    b22 = 1;
                    b23 = h[i + 3] * curl;
                } else {
                    // Curl hinges scale their stored angle by curl, flex hinges turn by −flex, and
                    // roll hinges by roll.
                    float deg = type == 0 ? h[i + 7] * curl : (type == 2 ? -flex : (type == 3 ? roll : 0));
                    // A zero angle would give the identity, so the hinge is skipped.
                    if (deg == 0) continue;
                    float px = h[i + 1], py = h[i + 2], pz = h[i + 3], ax = h[i + 4], ay = h[i + 5], az = h[i + 6];
                    float ang = (float) Math.toRadians(deg);
                    float c = (float) Math.cos(ang), s = (float) Math.sin(ang), t = 1 - c;
                    // Rodrigues rotation about the hinge axis
                    b00 = c + ax * ax * t;
                    b01 = ax * ay * t - az * s;
                    b02 = ax * az * t + ay * s;
                    b10 = ay * ax * t + az * s;
                    b11 = c + ay * ay * t;
                    b12 = ay * az * t - ax * s;
                    b20 = az * ax * t - ay * s;
                    b21 = az * ay * t + ax * s;
                    b22 = c + az * az * t;

                    // translation that keeps the pivot fixed
                    b03 = px - (b00 * px + b01 * py + b02 * pz);
                    b13 = py - (b10 * px + b11 * py + b12 * pz);
                    b23 = pz - (b20 * px + b21 * py + b22 * pz);
                }
                float n00 = b00 * a00 + b01 * a10 + b02 * a20, n01 = b00 * a01 + b01 * a11 + b02 * a21, n02 = b00 * a02 + b01 * a12 + b02 * a22,
                        n03 = b00 * a03 + b01 * a13 + b02 * a23 + b03;
                float n10 = b10 * a00 + b11 * a10 + b12 * a20, n11 = b10 * a01 + b11 * a11 + b12 * a21, n12 = b10 * a02 + b11 * a12 + b12 * a22,
                        n13 = b10 * a03 + b11 * a13 + b12 * a23 + b13;
                float n20 = b20 * a00 + b21 * a10 + b22 * a20, n21 = b20 * a01 + b21 * a11 + b22 * a21, n22 = b20 * a02 + b21 * a12 + b22 * a22,
                        n23 = b20 * a03 + b21 * a13 + b22 * a23 + b23;
                a00 = n00;
                a01 = n01;
                a02 = n02;
                a03 = n03;
                a10 = n10;
                a11 = n11;
                a12 = n12;
                a13 = n13;
                a20 = n20;
                a21 = n21;
                a22 = n22;
                a23 = n23;
            }
            int o12 = p * 12;
            m[o12] = a00;
            m[o12 + 1] = a01;
            m[o12 + 2] = a02;
            m[o12 + 3] = a03;
            m[o12 + 4] = a10;
            m[o12 + 5] = a11;
            m[o12 + 6] = a12;
            m[o12 + 7] = a13;
            m[o12 + 8] = a20;
            m[o12 + 9] = a21;
            m[o12 + 10] = a22;
            m[o12 + 11] = a23;
        }
        posedFrames++;
        return true;
    }

    /**
     * req* hold the merged requests, t* the targets chosen by advance, and open/roll/flex the
     * current values that approach those targets.
     */
    private static final class Hand {
        float reqOpen = 1f, reqRoll, reqFlex, reqWrist = -1f;
        boolean fresh;
        /**
         * Half of Long.MIN_VALUE keeps now − reqAt from overflowing while still reading as long
         * expired; repAt uses the same value.
         */
        long reqAt = Long.MIN_VALUE / 2;

        float tOpen = 1f, tRoll, tFlex;
        float open = 1f, roll, flex;

        final double[] rep = new double[6];

        long repAt = Long.MIN_VALUE / 2;

    }

    private static final class State {
        final Hand right = new Hand(), left = new Hand();

        /**
         * at is the time of the last advance; seen is the last time channels or record touched
         * this entity, and prune reads it.
         */
        long at, seen;

        /**
         * Starts at 16 ms so the hold window is sensible before the first frame is measured.
         */
        long frameNs = 16_000_000L;
    }

    private static final Map<Integer, State> STATES = new HashMap<>();

    private static long lastPrune;

	/**
	 * About 120 ms in nanoseconds: the shortest time a request stays valid.
	 */
	private static final long HOLD_NS = 119999997L;

	public static long wants = 0, posedFrames = 0, rigLoads = 0;

	public static long repulsorRecords = 0;

    public static int rigPieces = 0, rigVertices = 0;

    public static float lastOpenRight = 1f, lastOpenLeft = 1f, lastRollRight = 0, lastFlexRight = 0, lastOtherOpenRight = 1f;

    public static String lastRigError = "";

    /**
     * Holds only one parsed rig, so asking for a different segment replaces it.
     */
    private static volatile Rig rig;
}
