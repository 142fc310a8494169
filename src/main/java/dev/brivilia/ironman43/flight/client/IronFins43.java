/*
 * Draws the fins for a player model and decides when weapons force them to retract. blocked()
 * finds the weapon entry points by reflection on its first call and caches them, and it records
 * why it last blocked. draw() is the per-frame entry point. It hands off to WingPbr43 when that
 * backend is ready. Otherwise it builds the meshes once, fills the five PIECES slots through
 * place(), and then emits its passes in a fixed order: shadows, plate, specular, film, lamps,
 * glow, heat with jets, and glints. Every pass reads the vertex and lighting arrays that place()
 * left in the pieces, so all five placements must finish first.
 */
package dev.brivilia.ironman43.flight.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Mark 43's fins: the weapon gate that retracts them, their forming reveal, lighting and thrust effects. */
public final class IronFins43 {
    /**
     * Holds only static members and is never instantiated.
     */
    private IronFins43() {}

    /** The fins' base texture sheet. */
    public static final ResourceLocation TEX =
            new ResourceLocation("brivilia", "textures/entity/ironman43f/wings.png");
    /** Emissive sheet for hull lamps and glowing quads. */
    public static final ResourceLocation GLOW =
            new ResourceLocation("brivilia", "textures/entity/ironman43f/wings_glow.png");
    /** Emissive sheet for heat after fast flight. */
    public static final ResourceLocation HEAT =
            new ResourceLocation("brivilia", "textures/entity/ironman43f/wings_heat.png");

    /**
     * Packed light with block and sky both at 15, as draw() unpacks it: 0xF000F0 >> 4 & 15 = 15
     * and 0xF000F0 >> 20 & 15 = 15.
     */
    static final int FULL_BRIGHT = 0xF000F0;

    /**
     * One quad list per wing, indexed 0 and 1. It stays null until mesh() runs, and each list is
     * placed twice, once per side, through a different frame.
     */
    static List<WingMesh43.Quad>[] wingMesh;
    /**
     * Placed without a frame. The only change is its z, which place() squeezes toward 2.45 by the
     * hub height.
     */
    static List<WingMesh43.Quad> mountMesh;
    /** Jet records: position, direction, width, length. */
    static List<float[]> slotJets, mouthJets;

    /** Why the fins last retracted: "array" or "missiles". */
    public static String lastBlockedBy = "none";

    /** True when a weapon module claims the back: the arc array is out or missiles sit on the launchers.
     *  The weapon classes are looked up by reflection once; missing ones never block. */
    public static boolean blocked(Player p) {
        // The flag is set before the lookups, so a failed lookup is never retried and leaves that
        // method null.
        if (!gatesLooked) {
            gatesLooked = true;
            // getDeclaredMethod matches exact parameter types, so the primitive int.class and
            // double.class must match the target's signature.
            arrayGate = gate("dev.brivilia.ironman43.weapons.IronManWeapons43", "arrayOut", Player.class);
            missilesOnBack = gate("dev.brivilia.ironman43.weapons.client.MissilesClient43",
                    "onBack", int.class, double.class);
            weaponsNow = gate("dev.brivilia.ironman43.weapons.client.WeaponsVis43", "now");
        }
        // With neither gate found, the method returns before counting an ask, so gateAsks counts
        // only calls that could block.
        if (arrayGate == null && missilesOnBack == null) return false;
        gateAsks++;
        // The array is checked before the missiles, so when both apply the reason is recorded as
        // "array".
        if (ask(arrayGate, p)) {
            arrayBlocks++;
            lastBlockedBy = "array";
        } else if (launchersUp(p)) {
            missileBlocks++;
            lastBlockedBy = "missiles";
        } else return false;
        gateBlocked++;
        return true;
    }

    private static boolean gatesLooked;
    private static Method arrayGate, missilesOnBack, weaponsNow;
    /**
     * Running counts of blocks per reason. Together they equal gateBlocked.
     */
    public static long arrayBlocks, missileBlocks;

    /**
     * Any failure, such as a missing class, a missing method or refused access, is caught and
     * gives null. A null gate makes ask() and launchersUp() report false.
     */
    static Method gate(String cls, String name, Class<?>... a) {
        try { Method m = Class.forName(cls).getDeclaredMethod(name, a); m.setAccessible(true); return m; }
        catch (Throwable t) { return null; }
    }

    /**
     * Invokes with a null receiver, so the target must be static. A non-Boolean result or any
     * thrown exception counts as not blocking.
     */
    static boolean ask(Method m, Player p) {
        if (m == null) return false;
        try { return Boolean.TRUE.equals(m.invoke(null, p)); } catch (Throwable t) { return false; }
    }

    /** True while the missile client reports missiles on this player's back at the current weapons time. */
    static boolean launchersUp(Player p) {
        // Both methods are needed, because the weapons time from weaponsNow is an argument to
        // missilesOnBack.
        if (missilesOnBack == null || weaponsNow == null) return false;
        // Any non-null result counts as missiles present. A return from weaponsNow that is not a
        // Double throws inside the try and yields false.
        try { return missilesOnBack.invoke(null, p.m_19879_(), (Double) weaponsNow.invoke(null)) != null; }
        catch (Throwable t) { return false; }
    }

    /**
     * Start of the hub rise: hubH in draw() goes from 0 at front F0 to 1 at F0 + 0.28 = -0.08.
     */
    public static final float F0     = -0.36F;
    /**
     * The mount's sigma is (front - HUB_D) / W, so the hub is hidden until front passes -0.30 and
     * is fully formed at front 0.20.
     */
    public static final float HUB_D  = -0.30F;
    /**
     * Front distance over which one quad goes from sigma 0 to 1. A wing quad at depth q.d = 0.6
     * with q.h = 0.5 reaches sigma 1 at front 1.1.
     */
    public static final float W      =  0.50F;
    public static final float LIT0   =  1.50F;
    public static final float F1     =  1.86F;

    public static final float SWING_RATE = 1F / 6F;
    public static final float FIRE_READY = 0.80F;
    public static final float SWEEP_RATE = 0.125F;
    public static final int FORM_T = 12;
    public static final int MELT_T = 8;

    public static final int BLOCK_HOLD = 16;

    static final float THRUST_LONG = 0.95F;
    static final float THRUST_SHORT = 0.85F;
    static final float LEN_LONG = 1.1F;
    static final float LEN_SHORT = 0.75F;

    static float formRate() { return 0.185F; }

    static float meltRate() { return 0.2775F; }

    /** Warm-up ramp across the last part of the forming front. */
    static float lit(float front) { return smooth(1.5F, 1.85F, front); }

    /**
     * Runs once. wingMesh is assigned last, so a non-null wingMesh, the value the guard tests,
     * means the mount and jet lists are set too.
     */
    static synchronized void mesh() {
        if (wingMesh != null) return;
        List<WingMesh43.Quad>[] m = new List[] { WingMesh43.wing(0), WingMesh43.wing(1) };
        mountMesh = WingMesh43.mount();
        slotJets  = WingMesh43.slotJets();
        mouthJets = WingMesh43.mouthJets();
        wingMesh = m;
        // Wing lists count twice because each wing is drawn on both sides. For example, 40 and 30
        // wing quads with 10 mount quads give 2 * 70 + 10 = 150.
        meshQuads = 2 * (m[0].size() + m[1].size()) + mountMesh.size();
    }

    /**
     * Nozzles 0 to 6 belong to wing 0, and 7 and up to wing 1.
     */
    static int    wingOf(int n)   { return n < 7 ? 0 : 1; }
    /**
     * Odd nozzles take side 0 and even ones side 1. For example, nozzle 8 is wing 1, side 1.
     */
    static int    sideOf(int n)   { return n % 2 == 1 ? 0 : 1; }

    /** Nozzle position and unit direction in local space for nozzle n at the given swing and sweep. */
    static float[] nozzleLocal(int n, float fire, float sweep) {
        int w = wingOf(n);
        float[] f = WingMesh43.frame(w, sideOf(n), fire, sweep);
        // Uses the same backend choice as draw(): WingPbr43 nozzle data when that backend is
        // ready, otherwise WingMesh43's.
        float[] nz = WingPbr43.ready() ? WingPbr43.nozzle(w) : WingMesh43.nozzle(w);
        float[] p = new float[3], d = new float[3];
        // Entries 0 to 2 are a point moved by place(), and entries 3 to 5 are a direction rotated
        // by turn().
        WingMesh43.place(f, nz[0], nz[1], nz[2], p);
        WingMesh43.turn(f, nz[3], nz[4], nz[5], d);
        // turn() need not keep length, so the direction is rescaled to unit length before it is
        // returned.
        float l = Mth.m_14116_(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
        return new float[] { p[0], p[1], p[2], d[0] / l, d[1] / l, d[2] / l };
    }

    /** Forming stages by sigma: 0 hidden, 1 film only, 2 and 3 plate under thinning film, 4 fully formed. */
    static int stage(float sigma) {
        // Examples: sigma 0.2 gives stage 1, 0.5 gives stage 2, 0.8 gives stage 3, and exactly 1
        // gives stage 4.
        if (sigma <= 0F) return 0;
        if (sigma < 0.32F) return 1;
        if (sigma < 0.62F) return 2;
        return sigma < 1F ? 3 : 4;
    }

    /** Remaining film coverage over a formed quad. */
    static float filmShare(float sigma) {
        // Reaches 1 at sigma 0.32, where stage 2 begins, and 0 at sigma 1. For example, sigma 0.66
        // gives 1 - 0.34 / 0.68 = 0.5.
        return Mth.m_14036_(1F - (sigma - 0.32F) / 0.68F, 0F, 1F);
    }

    /** Film texture step: stage 1 always uses the first, later stages step by coverage. */
    static int filmStep(int stage, float share) {
        // The result is compared in draw() with the index of the NANO_FILM texture being drawn.
        return stage == 1 ? 0 : IronBooster43.filmStep(share);
    }

    /** Per-piece cache of transformed vertices, lighting and forming state; grown as needed. */
    static final class Piece {
        List<WingMesh43.Quad> q;
        /**
         * x, y, z, nx, ny, nz, dif and spec hold four entries per quad at index quad * 4 + corner.
         * maxSpec, st and sigma hold one entry per quad.
         */
        int n; float[] x, y, z, nx, ny, nz, dif, spec, maxSpec; int[] st; float[] sigma;
        boolean mount; int wing, side; float[] frame;
    }
    /**
     * The fill order in draw() puts wing w, side s at index w * 2 + s, and the mount at index 4.
     */
    static final Piece[] PIECES = new Piece[5];
    /**
     * Creates each slot on first use. The arrays inside are sized later by place().
     */
    static Piece piece(int i) { Piece p = PIECES[i]; if (p == null) PIECES[i] = p = new Piece(); return p; }

    /** Transforms a piece's quads into place, assigns forming stages and bakes per-vertex lighting. */
    static void place(Piece pc, List<WingMesh43.Quad> quads, boolean mount, int wing, int side, float fire, float sweep,
            float front, float hubH,
            Matrix4f m, Matrix3f nm, IronBooster43.Shade sh) {
        pc.q = quads; pc.mount = mount; pc.wing = wing; pc.side = side;
        int n = quads.size(); pc.n = n;
        // Arrays only grow. A shorter list reuses larger arrays, and pc.n bounds every read.
        if (pc.x == null || pc.x.length < n * 4) {
            int k = n * 4;
            pc.x = new float[k]; pc.y = new float[k]; pc.z = new float[k];
            pc.nx = new float[k]; pc.ny = new float[k]; pc.nz = new float[k];
            pc.dif = new float[k]; pc.spec = new float[k]; pc.maxSpec = new float[n]; pc.st = new int[n]; pc.sigma = new float[n];
        }
        // The mount has no frame. pc.frame stays null for it, so strands and jets read frames only
        // from pieces 0 to 3.
        float[] f = mount ? null : WingMesh43.frame(wing, side, fire, sweep); pc.frame = f;
        float[] t = new float[3], tn = new float[3];
        // Every mount quad shares one sigma. bz is the plane the mount collapses onto: at hubH 0
        // all mount z values equal 2.45, and at hubH 1 they are unchanged.
        float hubSigma = (front - HUB_D) / W, bz = 2.45F;
        for (int i = 0; i < n; i++) {
            WingMesh43.Quad q = quads.get(i);
            // Deeper quads form later, and higher q.h forms slightly earlier. For example, front
            // 1.0, q.d 0.6 and q.h 1 give 0.8 + 0.035 = 0.835, which is stage 3.
            pc.sigma[i] = mount ? hubSigma : (front - q.d) / W + (q.h - 0.5F) * 0.07F;
            pc.st[i] = stage(pc.sigma[i]);
            float ms = 0F;
            for (int k = 0; k < 4; k++) {
                int o = i * 4 + k;
                if (mount) {
                    // The mount's x and y are used as stored. Only z is squeezed toward bz.
                    t[0] = q.x[k]; t[1] = q.y[k]; t[2] = bz + (q.z[k] - bz) * hubH;
                    tn[0] = q.nx[k]; tn[1] = q.ny[k]; tn[2] = q.nz[k];
                } else {
                    WingMesh43.place(f, q.x[k], q.y[k], q.z[k], t);
                    WingMesh43.turn(f, q.nx[k], q.ny[k], q.nz[k], tn);
                }
                pc.x[o] = t[0]; pc.y[o] = t[1]; pc.z[o] = t[2];
                pc.nx[o] = tn[0]; pc.ny[o] = tn[1]; pc.nz[o] = tn[2];
                // studio() writes its results into LIT, which is read a few lines below before the
                // next vertex overwrites it.
                studio(m, nm, sh, q.kind, t[0], t[1], t[2], tn[0], tn[1], tn[2]);
                /* Occlusion darkens toward the root and on faces turned toward -z. */
                float ao = 1F;
                if (!mount) {
                    // Uses the untransformed y: 0.6 at q.y -0.8 or lower, rising smoothly to 1 at
                    // q.y 1.6 or higher.
                    ao = 0.6F + (1F - 0.6F) * smooth(-0.8F, 1.6F, q.y[k]);
                    float nl = Mth.m_14116_(tn[0] * tn[0] + tn[1] * tn[1] + tn[2] * tn[2]);
                    // A normal pointing straight along -z keeps 80% of the light. The length check
                    // skips normals too short to divide by.
                    if (nl > 1e-5F) ao *= 1F - 0.2F * Math.max(0F, -tn[2] / nl);
                }
                // Values can exceed 1 here. paint() limits diffuse to 1, and the specular excess
                // is drawn by a second gloss layer.
                pc.dif[o] = LIT[0] * ao; pc.spec[o] = LIT[1] * ao;
                // The per-quad maximum lets draw() decide whether a quad needs the overflow layer.
                ms = Math.max(ms, pc.spec[o]);
            }
            pc.maxSpec[i] = ms;
        }
    }
    /** Outputs of one studio() call: diffuse and specular, read by place() right after each call. */
    static final float[] LIT = new float[2];

    /**
     * Scratch vectors reused by every studio() call.
     */
    static final Vector3f VP = new Vector3f(), VN = new Vector3f();

    /** Studio lighting: wrapped key plus fill diffuse, Blinn specular and a sky/horizon environment term. */
    static final float[] KEY = norm3(-0.40F, 0.80F, 0.45F), FILL = norm3(0.75F, -0.10F, 0.65F);
    /**
     * Key and ambient sum to 1.0 at full key, and the fill adds up to 0.10 more.
     */
    static final float AMB = 0.36F, KEY_K = 0.64F, WRAP = 0.25F, FILL_K = 0.10F, GLOSS = 0.75F, SHEEN = 0.20F, ENV_K = 0.30F;
    /** Occlusion strengths toward the root and on back-facing faces. */
    static final float AO_ROOT = 0.60F, AO_BODY = 0.20F;

    /**
     * Normalises at class load for KEY and FILL.
     */
    static float[] norm3(float x, float y, float z) {
        float l = (float) Math.sqrt(x * x + y * y + z * z);
        return new float[] { x / l, y / l, z / l };
    }

    static void studio(Matrix4f m, Matrix3f nm, IronBooster43.Shade sh, int kind,
            float x, float y, float z, float nx0, float ny0, float nz0) {
        // The eye is taken as the origin of the space m maps into, so -VP, normalised, points from
        // the vertex toward the eye.
        m.transformPosition(x, y, z, VP);
        nm.transform(nx0, ny0, nz0, VN);
        float nl = VN.length();
        // A normal too short to normalise falls back to (0, 1, 0).
        float nx = nl > 1e-5F ? VN.x / nl : 0F, ny = nl > 1e-5F ? VN.y / nl : 1F, nz = nl > 1e-5F ? VN.z / nl : 0F;
        // The 1e-12 term keeps a vertex at the origin from dividing by zero.
        float il = (float) (1.0 / Math.sqrt(VP.x * VP.x + VP.y * VP.y + VP.z * VP.z + 1e-12));
        float ex = -VP.x * il, ey = -VP.y * il, ez = -VP.z * il;
        // Flips the normal to face the eye, so both sides of a thin panel get lit.
        if (nx * ex + ny * ey + nz * ez < 0F) { nx = -nx; ny = -ny; nz = -nz; }
        float k = nx * KEY[0] + ny * KEY[1] + nz * KEY[2], fl = nx * FILL[0] + ny * FILL[1] + nz * FILL[2];
        // Wrap lets the key reach a quarter past the terminator: k = -0.25 gives 0 and k = 1 gives
        // 1. A normal equal to KEY gives 0.36 + 0.64 = 1.0, with no fill because KEY and FILL
        // point slightly apart.
        float dif = AMB + KEY_K * Math.max(0F, (k + WRAP) / (1F + WRAP)) + FILL_K * Math.max(0F, fl);
        // Blinn half vector between the key and the eye, normalised by hl on the next line.
        float hx = KEY[0] + ex, hy = KEY[1] + ey, hz = KEY[2] + ez;
        float hl = (float) (1.0 / Math.sqrt(hx * hx + hy * hy + hz * hz + 1e-12));
        float nh = Math.max(0F, (nx * hx + ny * hy + nz * hz) * hl);
        // Three squarings give nh^8. The next line cubes and squares that to get nh^48. For nh =
        // 0.9, n8 is about 0.43 and n48 about 0.0064, so gloss is about 0.75 * 0.0064 + 0.2 * 0.43
        // = 0.091.
        float n8 = nh * nh; n8 *= n8; n8 *= n8;
        float n48 = n8 * n8 * n8; n48 *= n48;
        float gloss = GLOSS * n48 + SHEEN * n8;
        float dn = -(ex * nx + ey * ny + ez * nz);
        // Mirrors the eye-to-vertex ray about the normal. This reflected ray samples the
        // environment.
        float rx = -ex - 2F * dn * nx, ry = -ey - 2F * dn * ny, rz = -ez - 2F * dn * nz;
        // Height of the reflected ray along the Shade's (ux, uy, uz) axis.
        float hh = rx * sh.ux + ry * sh.uy + rz * sh.uz;
        // sky ramps over hh -0.05 to 0.30, and u centres a bright band at hh 0.02 with width 0.06.
        // graze is 1 minus the cosine to the eye, from 0 head-on to 1 at a grazing angle.
        float sky = smooth(-0.05F, 0.30F, hh), u = (hh - 0.02F) / 0.06F, graze = 1F + dn;
        // Environment strength is scaled by 0.45 head-on and by 1.0 at a grazing angle.
        float env = (0.55F * sky + 0.60F * (float) Math.exp(-u * u)) * (0.45F + 0.55F * graze * graze);
        // kind picks a material mix, and any kind other than 1, 2 or 3 takes the default branch.
        // Kind 1 gets the darkest diffuse and the strongest reflections.
        if (kind == 1) { LIT[0] = 0.28F + 0.35F * dif; LIT[1] = 1.2F * gloss + 1.4F * env; }
        else if (kind == 3) { LIT[0] = 0.34F + 0.50F * dif; LIT[1] = 0.55F * gloss + 0.40F * env; }
        else if (kind == 2) { LIT[0] = 0.35F + 0.50F * dif; LIT[1] = 0.55F * gloss + 0.25F * env; }
        else { LIT[0] = 0.42F + 0.58F * dif; LIT[1] = gloss + ENV_K * env; }
    }

    /**
     * Hermite smoothstep, 0 below e0 and 1 above e1. For example, smooth(1.5, 1.85, 1.675) = 0.5.
     */
    static float smooth(float e0, float e1, float x) {
        float t = Mth.m_14036_((x - e0) / (e1 - e0), 0F, 1F);
        return t * t * (3F - 2F * t);
    }

    static void draw(PoseStack pose, MultiBufferSource buffers, int light, int overlay,
            float front, float fire, float sweep, float glowK, float heat, double time) {
        // Just above F0, nothing at all is drawn and no counter moves.
        if (front <= -0.35990003F) return;
        /* The PBR backend draws its own mesh when available. */
        if (WingPbr43.ready()) { WingPbr43.draw(pose, buffers, light, overlay, front, fire, sweep, glowK, heat, time); return; }
        // Builds the meshes the first time the PBR backend is not ready.
        mesh();
        pose.m_85836_();
        // Mesh coordinates are scaled by 1/16 of the incoming pose. jets() divides widths by 16 to
        // match.
        pose.m_85841_(1F / 16F, 1F / 16F, 1F / 16F);
        Matrix4f m = pose.m_85850_().m_252922_();
        Matrix3f nm = pose.m_85850_().m_252943_();
        // Film, strands and glints are drawn only while this is true. For example, front 1.0 is
        // still forming.
        boolean forming = front < 1.859F;
        float hubH = smooth(F0, F0 + 0.28F, front);
        // Built once per frame and shared by place(), nano(), strands() and glints().
        IronBooster43.Shade sh = new IronBooster43.Shade(m, nm, light, time);

        // ── Place the four wing pieces, then the mount.
        int np = 0;
        // This order fixes the w * 2 + side indexing that the jet pass relies on. np ends at 5.
        for (int w = 0; w < 2; w++) for (int side = 0; side < 2; side++)
            place(piece(np++), wingMesh[w], false, w, side, fire, sweep, front, hubH, m, nm, sh);
        place(piece(np++), mountMesh, true, 0, 0, fire, sweep, front, hubH, m, nm, sh);

        // Quad count for the stats fields only. It does not affect drawing.
        int quads = 0;
        // ── Soft shadow discs under each wing.
        lastShadows = 0;
        // Shadows wait until the hub is 5% raised.
        if (hubH > 0.05F) {
            VertexConsumer vc = buffers.m_6299_(IronThrustFx43.Types.blend(IronBooster43.WHITE));
            // Strength is hubH times front / 0.40 held within 0 to 1. For example, front 0.2 with
            // hubH 1 gives 0.5.
            lastShadows = shadows(vc, m, fire, sweep, hubH * Mth.m_14036_(front / 0.40F, 0F, 1F));
            // Each disc emits 12 segments of four vertices.
            quads += lastShadows * 12;
        }
        // ── Base plate for quads from stage 2 on.
        VertexConsumer vc = buffers.m_6299_(RenderType.m_110458_(TEX));
        // Stage 1 is film only, so plate starts at stage 2.
        for (int i = 0; i < np; i++) { Piece pc = PIECES[i];
            for (int j = 0; j < pc.n; j++) {
                if (pc.st[j] >= 2) { paint(vc, m, nm, pc, j, light, overlay); quads++; }
            }
        }

        // ── Specular pass, scaled by block/sky light so it fades at night; a second layer carries overflow above 1.
        int block = light >> 4 & 15, sky = light >> 20 & 15;
        // day is 1 when no level is loaded. The night factor below never drops under 0.25.
        Minecraft mc = Minecraft.m_91087_();
        float day = mc.f_91073_ == null ? 1F : mc.f_91073_.m_104805_(1F);
        // Example: block 0, sky 15 and day 0.5 give max(0.25, 0.5) = 0.5.
        float night = Math.max(0.25F, Math.max(block / 15F, sky / 15F * day));
        vc = buffers.m_6299_(IronThrustLayer43.Types.glow(TEX));
        for (int i = 0; i < np; i++) { Piece pc = PIECES[i];
            for (int j = 0; j < pc.n; j++) {
                // Film-covered quads get no specular until hard() counts them as solid.
                if (!hard(pc, j)) continue;
                gloss(vc, m, nm, pc, j, night, 0F); quads++;
                // Example: maxSpec 1.6 at night 1 adds a second layer carrying the 0.6 above 1.
                if (pc.maxSpec[j] * night > 1F) { gloss(vc, m, nm, pc, j, night, 1F); quads++; }
            }
        }

        // ── Forming: chrome film grouped by texture step, then strands along the forming front.
        int filmN = 0, streakN = 0, strandN = 0, glintN = 0;
        if (forming) {
            // One pass per film texture. The buffer is requested at the first matching quad, so a
            // texture with no quads gets no buffer.
            for (int f = 0; f < IronBooster43.NANO_FILM.length; f++) {
                vc = null;
                for (int i = 0; i < np; i++) {
                    Piece pc = PIECES[i];
                    for (int j = 0; j < pc.n; j++) {
                        // Film exists only in stages 1 to 3.
                        int st = pc.st[j]; if (st < 1 || st > 3) continue;
                        float share = st == 1 ? 1F : filmShare(pc.sigma[j]);
                        if (filmStep(st, share) != f) continue;
                        float alpha = IronBooster43.filmAlpha(share);
                        if (alpha <= 0.01F) continue;
                        if (vc == null) vc = buffers.m_6299_(IronThrustLayer43.Types.chrome(IronBooster43.NANO_FILM[f]));
                        // Stage 1 film brightens toward its edge: sigma 0 gives 1, sigma 0.16
                        // gives 0.5, and it nears 0 at 0.32.
                        float edge = st == 1 ? 1F - pc.sigma[j] / 0.32F : 0F;
                        // Film floats 0.03 off stage 1 quads and 0.06 over the plate of later
                        // stages.
                        nano(vc, sh, pc, j, edge, alpha, st == 1 ? 0.03F : 0.06F);
                        quads++;
                        if (st == 1) filmN++; else streakN++;
                    }
                }
            }
            vc = buffers.m_6299_(IronThrustLayer43.Types.chrome(IronBooster43.WHITE));
            // Only pieces 0 to 3, because the mount has no frame.
            for (int i = 0; i < 4; i++) strandN += strands(vc, sh, PIECES[i], front);
            formingFrames++; filmFaces += filmN; streakFaces += streakN;
        }

        // ── Hull lamps (material 6), pulsing.
        vc = buffers.m_6299_(IronThrustLayer43.Types.glow(GLOW));
        int lights = 0; float pulse = 0.9F + 0.1F * IronThrustFx43.flicker(time * 0.6, 57);
        for (int i = 0; i < np; i++) { Piece pc = PIECES[i];
            for (int j = 0; j < pc.n; j++) {
                // Lamps are drawn only on solid quads, full bright.
                if (pc.q.get(j).mat != 6 || !hard(pc, j)) continue;
                flat(vc, m, nm, pc, j, pulse, FULL_BRIGHT, OverlayTexture.f_118083_); lights++;
            }
        }
        lastLights = lights; quads += lights;

        // ── Glow sheet on glowing quads.
        if (glowK > 0.01F) {
            // Same glow sheet as the lamps, but for glowing quads.
            vc = buffers.m_6299_(IronThrustLayer43.Types.glow(GLOW));
            float g = glowK * (0.82F + 0.18F * IronThrustFx43.flicker(time * 1.3, 61));
            for (int i = 0; i < np; i++) { Piece pc = PIECES[i];
                for (int j = 0; j < pc.n; j++) {
                    WingMesh43.Quad q = pc.q.get(j);
                    // Lamps are skipped here because the lamp pass already drew them.
                    if (!q.glow || q.mat == 6 || !hard(pc, j)) continue;
                    flat(vc, m, nm, pc, j, g, FULL_BRIGHT, OverlayTexture.f_118083_); quads++;
                }
            }
        }
        // ── Heat sheet and thrust jets; ThrustVfx43 draws them when it can, otherwise the fallback quads here.
        lastJets = 0; lastSlotJets = 0; lastMouthJets = 0;
        if (heat > 0.01F) {
            vc = buffers.m_6299_(IronThrustLayer43.Types.glow(HEAT));
            // Heat is held to 1 before the flicker scales it.
            float g = Mth.m_14036_(heat, 0F, 1F) * (0.85F + 0.15F * IronThrustFx43.flicker(time * 1.7, 67));
            for (int i = 0; i < np; i++) { Piece pc = PIECES[i];
                for (int j = 0; j < pc.n; j++) {
                    WingMesh43.Quad q = pc.q.get(j);
                    // Same filter as the glow pass, so heat lands on the same quads.
                    if (!q.glow || q.mat == 6 || !hard(pc, j)) continue;
                    flat(vc, m, nm, pc, j, g, FULL_BRIGHT, OverlayTexture.f_118083_); quads++;
                }
            }
            // Requested even when ThrustVfx43 draws the jets itself.
            vc = buffers.m_6299_(IronThrustFx43.Types.add(IronThrustFx43.T_FLAME));
            for (int side = 0; side < 2; side++) {
                // PIECES[0] and PIECES[1] are wing 0, sides 0 and 1, so jets come only from wing
                // 0.
                Piece pc = PIECES[side];
                // Jets start once the piece's last quad reaches stage 3.
                if (pc.st[pc.n - 1] >= 3) {
                    // A negative count means ThrustVfx43 could not draw. Both jet sets then use
                    // the fallback quads here.
                    int sn = ThrustVfx43.wingJets(m, pc.frame, side, slotJets, heat, time, 1F, 101);
                    if (sn >= 0) { lastSlotJets += sn; lastMouthJets += ThrustVfx43.wingJets(m, pc.frame, side, mouthJets, heat, time, 0.9F, 211); }
                    else { lastSlotJets += jets(vc, m, pc.frame, side, slotJets, heat, time, 1F, 101);
                           lastMouthJets += jets(vc, m, pc.frame, side, mouthJets, heat, time, 0.9F, 211); }
                }
            }
            // Counts two quads per jet whichever path drew them.
            lastJets = lastSlotJets + lastMouthJets; quads += lastJets * 2;
        }

        // ── Glints sparkling over forming quads.
        if (forming) {
            vc = buffers.m_6299_(IronThrustLayer43.Types.glow(IronBooster43.GLINT_T));
            // All five pieces, the mount included.
            for (int i = 0; i < np; i++) glintN += glints(vc, sh, PIECES[i], time);
            glints += glintN;
        }

        // Frames with fire between 0.05 and 0.95 count toward neither rest nor spread.
        if (fire < 0.05F) restFrames++; else if (fire > 0.95F) spreadFrames++;
        if (sweep > 0.95F) sweptFrames++; lastFire = fire; lastSweep = sweep; lastQuads = quads;
        // Locale.ROOT keeps a dot as the decimal mark.
        lastStage = String.format(Locale.ROOT,
                "%s %.2f swing %.2f sweep %.2f film %d streaks %d strands %d glints %d jets %d+%d lights %d shadows %d",
                forming ? "forming" : "formed", front, fire, sweep, filmN, streakN, strandN, glintN,
                lastSlotJets, lastMouthJets, lights, lastShadows);
        // Counts only non-PBR frames that get past the cutoff.
        frames++;
        // Paired with the pose call after mesh(). draw() has no return between them.
        pose.m_85849_();
    }

    /** Whether a quad counts as solid: fully formed, or formed with less than a quarter of its film left. */
    static boolean hard(Piece pc, int j) {
        int st = pc.st[j];
        // A stage 3 quad becomes solid above sigma 1 - 0.25 * 0.68 = 0.83. Stage 2 never
        // qualifies, since its share is still about 0.56 at sigma 0.62.
        return st == 4 || st >= 2 && filmShare(pc.sigma[j]) < 0.25F;
    }

    static void paint(VertexConsumer vc, Matrix4f m, Matrix3f nm, Piece pc, int j, int light, int overlay) {
        WingMesh43.Quad q = pc.q.get(j);
        // Diffuse is limited to 1 here. Light and overlay come from the caller.
        for (int k = 0; k < 4; k++) { int o = j * 4 + k; float d = Math.min(1F, pc.dif[o]);
            vc.m_252986_(m, pc.x[o], pc.y[o], pc.z[o]).m_85950_(d, d, d, 1F).m_7421_(q.u[k], q.v[k])
              .m_86008_(overlay).m_85969_(light).m_252939_(nm, pc.nx[o], pc.ny[o], pc.nz[o]).m_5752_(); }
    }

    /** Full-bright specular layer; over shifts the range so a second call draws the part above 1. */
    static void gloss(VertexConsumer vc, Matrix4f m, Matrix3f nm, Piece pc, int j, float night, float over) {
        WingMesh43.Quad q = pc.q.get(j);
        for (int k = 0; k < 4; k++) { int o = j * 4 + k;
            // Example: spec 1.6 at night 1 gives 1 with over 0 and 0.6 with over 1.
            float g = Mth.m_14036_(pc.spec[o] * night - over, 0F, 1F);
            vc.m_252986_(m, pc.x[o], pc.y[o], pc.z[o]).m_85950_(g, g, g, 1F).m_7421_(q.u[k], q.v[k])
              .m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT).m_252939_(nm, pc.nx[o], pc.ny[o], pc.nz[o]).m_5752_(); }
    }

    /** Constant-brightness quad. */
    static void flat(VertexConsumer vc, Matrix4f m, Matrix3f nm, Piece pc, int j, float b, int light, int overlay) {
        // Light and overlay are passed in. Every caller in draw() uses full bright.
        WingMesh43.Quad q = pc.q.get(j);
        for (int k = 0; k < 4; k++) { int o = j * 4 + k;
            vc.m_252986_(m, pc.x[o], pc.y[o], pc.z[o]).m_85950_(b, b, b, 1F).m_7421_(q.u[k], q.v[k])
              .m_86008_(overlay).m_85969_(light).m_252939_(nm, pc.nx[o], pc.ny[o], pc.nz[o]).m_5752_(); }
    }

    /** One 12-segment elliptical shadow disc per wing and side, dark at the centre and fading to the rim. */
    static int shadows(VertexConsumer vc, Matrix4f m, float fire, float sweep, float k) {
        int made = 0;
        float z = 2.51F;
        for (int w = 0; w < 2; w++) {
            // Wing 0 gets a larger, darker disc than wing 1.
            float along = w == 0 ? 2.6F : 2.0F;
            float across = w == 0 ? 1.5F : 1.2F;
            float a0 = (w == 0 ? 0.42F : 0.36F) * k;
            for (int side = 0; side < 2; side++) {
                float[] f = WingMesh43.frame(w, side, fire, sweep);
                // Frame entries 3 and 4 give the disc's long axis in x and y. Entries 9 and 10
                // give its centre.
                float ax = f[3], ay = f[4], al = Mth.m_14116_(ax * ax + ay * ay);
                // When that axis is nearly vertical, the disc points along -y and uses the across
                // radius for both radii.
                if (al < 0.2F) { ax = 0F; ay = -1F; along = across; }
                else { ax /= al; ay /= al; }
                /* Centre offset outboard along the wing axis. */
                float cx = f[9] + ax * along * 0.35F, cy = f[10] + ay * along * 0.35F;
                int seg = 12;
                for (int i = 0; i < seg; i++) {
                    double t0 = i * Math.PI * 2 / seg, t1 = (i + 1) * Math.PI * 2 / seg;
                    float c0 = (float) Math.cos(t0), s0 = (float) Math.sin(t0);
                    float c1 = (float) Math.cos(t1), s1 = (float) Math.sin(t1);
                    float x0 = cx + ax * c0 * along - ay * s0 * across, y0 = cy + ay * c0 * along + ax * s0 * across;
                    float x1 = cx + ax * c1 * along - ay * s1 * across, y1 = cy + ay * c1 * along + ax * s1 * across;
                    // Each segment repeats the centre, making a degenerate quad that draws a
                    // triangle from the dark centre to the clear rim.
                    sv(vc, m, cx, cy, z, a0); sv(vc, m, x0, y0, z, 0F); sv(vc, m, x1, y1, z, 0F);
                    sv(vc, m, cx, cy, z, a0);
                }
                // Counts discs, four per call when both wings and sides run.
                made++;
            }
        }
        return made;
    }

    static void sv(VertexConsumer vc, Matrix4f m, float x, float y, float z, float a) {
        // Black with alpha a, a fixed +z normal and full bright, so only alpha shapes the shadow.
        vc.m_252986_(m, x, y, z).m_85950_(0F, 0F, 0F, a).m_7421_(0.5F, 0.5F).m_86008_(OverlayTexture.f_118083_)
          .m_85969_(FULL_BRIGHT).m_5601_(0F, 0F, 1F).m_5752_();
    }

    /** One film quad, lifted along its normals and shaded with the booster's chrome shade. */
    static void nano(VertexConsumer vc, IronBooster43.Shade sh, Piece pc, int j, float edge, float alpha, float lift) {
        WingMesh43.Quad q = pc.q.get(j);
        for (int k = 0; k < 4; k++) {
            int o = j * 4 + k;
            float x = pc.x[o] + pc.nx[o] * lift, y = pc.y[o] + pc.ny[o] * lift, z = pc.z[o] + pc.nz[o] * lift;
            // Mixes local x and z into one across coordinate. That coordinate drives both the
            // streak pattern and the u texture coordinate.
            float across = q.x[k] + 0.5F * q.z[k];
            sh.sk = IronBooster43.streak(across);
            sh.shade(x, y, z, pc.nx[o], pc.ny[o], pc.nz[o], edge);
            IronBooster43.cv(vc, sh.m, x, y, z, sh.rgb[0], sh.rgb[1], sh.rgb[2], alpha, across * 0.25F, q.y[k] * 0.25F);
        }
        // Restores 0.5 so later users of sh do not inherit the last streak value.
        sh.sk = 0.5F;
    }

    /** Up to two tapered chrome strands per wing piece, reaching ahead of the forming front. Returns strands drawn. */
    static int strands(VertexConsumer vc, IronBooster43.Shade sh, Piece pc, float front) {
        float sMax = Mth.m_14036_(front, 0F, 1F);
        // No strands before the front starts or once it nearly reaches the tip.
        if (sMax <= 0.02F || sMax >= 0.98F) return 0;
        // grow ramps in over sMax 0 to 0.12 and out over 0.85 to 1. At sMax 0.5 it is 1.
        float len0 = WingMesh43.LEN[pc.wing], s0 = sMax * len0, grow = smooth(0F, 0.12F, sMax) * (1F - smooth(0.85F, 1F, sMax));
        float[] f = pc.frame, p = new float[3], ax = new float[3], wx = new float[3], cz = new float[3];
        // Local y, x and z turned into place. These give the strand axis, the width direction and
        // the face normal.
        WingMesh43.turn(f, 0F, 1F, 0F, ax); WingMesh43.turn(f, 1F, 0F, 0F, wx); WingMesh43.turn(f, 0F, 0F, 1F, cz);
        int made = 0;
        for (int k = 0; k < 2; k++) {
            // The seed depends only on wing, side and k, so strands keep their shape from frame to
            // frame.
            float h = hash(pc.wing * 7 + pc.side * 3 + k, 77);
            // Never reaches past the wing's remaining length. For example, h 0.5 with grow 1 wants
            // 2.5.
            float len = Math.min((1.6F + 1.8F * h) * grow, (1F - sMax) * len0);
            if (len < 0.4F) continue;
            // One strand on each face, pushed out along plus or minus local z.
            float zSide = k == 0 ? 1F : -1F;
            float half = pc.wing == 0 ? WingMesh43.panelW(sMax) * 0.5F : 0.6F;
            float across = (h - 0.5F) * half * 0.8F;
            float lift = pc.wing == 0 ? 0.30F : 0.26F;
            WingMesh43.place(f, across, s0, zSide * lift, p);
            float nx = cz[0] * zSide, ny = cz[1] * zSide, nz = cz[2] * zSide;
            float w0 = 0.15F * (0.85F + 0.3F * h);
            float px = 0F, py = 0F, pz = 0F, pw = 0F, pr = 0F, pg = 0F, pb = 0F, pa = 0F;
            // Five points make four segments. Each segment joins the previous point's stored width
            // and colour to the current one.
            for (int i = 0; i <= 4; i++) {
                float t = i / 4F;
                float x = p[0] + ax[0] * len * t, y = p[1] + ax[1] * len * t, z = p[2] + ax[2] * len * t;
                // Width tapers to 0 at the tip, and alpha fades from 1 to 0.25.
                float wd = w0 * (float) Math.pow(1F - t, 0.80);
                sh.shade(x, y, z, nx, ny, nz, 0.6F);
                float a = 1F - 0.75F * t * t;
                if (i > 0) {
                    IronBooster43.cv(vc, sh.m, px - wx[0] * pw, py - wx[1] * pw, pz - wx[2] * pw, pr, pg, pb, pa);
                    IronBooster43.cv(vc, sh.m, px + wx[0] * pw, py + wx[1] * pw, pz + wx[2] * pw, pr, pg, pb, pa);
                    IronBooster43.cv(vc, sh.m, x + wx[0] * wd, y + wx[1] * wd, z + wx[2] * wd, sh.rgb[0], sh.rgb[1], sh.rgb[2], a);
                    IronBooster43.cv(vc, sh.m, x - wx[0] * wd, y - wx[1] * wd, z - wx[2] * wd, sh.rgb[0], sh.rgb[1], sh.rgb[2], a);
                }
                px = x; py = y; pz = z; pw = wd; pr = sh.rgb[0]; pg = sh.rgb[1]; pb = sh.rgb[2]; pa = a;
            }
            // Running maximum of strand length in mesh units. draw() never resets it.
            maxStrandPx = Math.max(maxStrandPx, len);
            made++;
        }
        return made;
    }

    /** Fallback flame jets: a camera-facing ribbon per jet record, widest a third of the way out. Returns jets drawn. */
    static int jets(VertexConsumer vc, Matrix4f m, float[] f, int side, List<float[]> jets, float heat, double time,
            float k, int seed) {
        float[] p = new float[3], d = new float[3];
        Vector3f a = new Vector3f(), b = new Vector3f(), c = new Vector3f();
        // Heat is held to 0 to 1.1. For example, heat 1 gives (0.35 + 1.05) * k = 1.4k.
        float scale = (0.35F + 1.05F * Mth.m_14036_(heat, 0F, 1.1F)) * k;
        int made = 0;
        for (int j = 0; j < jets.size(); j++) {
            float[] r = jets.get(j);
            float h = hash(side * 977 + j, seed);
            float fl = 0.72F + 0.28F * IronThrustFx43.flicker(time * 2.3 + j * 0.31, seed + j);
            // Length comes from record entry 7. Width comes from entry 6 below.
            float len = r[7] * scale * fl * (0.9F + 0.2F * h);
            if (len < 0.25F) continue;
            WingMesh43.place(f, r[0], r[1], r[2], p);
            WingMesh43.turn(f, r[3], r[4], r[5], d);
            float dl = Mth.m_14116_(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
            float dx = d[0] / dl, dy = d[1] / dl, dz = d[2] / dl;
            // Three points in m's space: the base a, a point c 35% along, and the tip b.
            m.transformPosition(p[0], p[1], p[2], a);
            m.transformPosition(p[0] + dx * len * 0.35F, p[1] + dy * len * 0.35F, p[2] + dz * len * 0.35F, c);
            m.transformPosition(p[0] + dx * len, p[1] + dy * len, p[2] + dz * len, b);
            float ax = b.x - a.x, ay = b.y - a.y, az = b.z - a.z;
            /* Width direction: perpendicular to both the jet axis and the view ray to its base. */
            float cx = ay * a.z - az * a.y, cy = az * a.x - ax * a.z, cz = ax * a.y - ay * a.x;
            float cl = Mth.m_14116_(cx * cx + cy * cy + cz * cz);
            // Skips a jet whose axis lines up with the view ray, where no width direction exists.
            if (cl < 1e-7F) continue;
            // Width is added after m, so entry 6 is divided by 16 to match the 1/16 scale set in
            // draw().
            float wd = r[6] / 16F * (0.9F + 0.2F * h);
            cx /= cl; cy /= cl; cz /= cl;
            // Scrolls the texture over time, offset per jet by its hash.
            float v0 = (float) ((time * 0.45 + h) % 1.0);
            float br = Mth.m_14036_(heat, 0F, 1F) * (0.85F + 0.15F * fl);
            // Width grows to 1.35 times at c and narrows to 0.45 times at the tip, which makes the
            // widest point a third of the way out.
            float w0 = wd, w1 = wd * 1.35F, w2 = wd * 0.45F;
            // Two quads, base to c and c to tip. Colour goes from near white to orange to almost
            // black at the tip.
            jv(vc, a.x - cx * w0, a.y - cy * w0, a.z - cz * w0, br, 0.96F * br, 0.82F * br, 0F, v0);
            jv(vc, a.x + cx * w0, a.y + cy * w0, a.z + cz * w0, br, 0.96F * br, 0.82F * br, 1F, v0);
            jv(vc, c.x + cx * w1, c.y + cy * w1, c.z + cz * w1, br, 0.66F * br, 0.28F * br, 1F, v0 + 0.35F);
            jv(vc, c.x - cx * w1, c.y - cy * w1, c.z - cz * w1, br, 0.66F * br, 0.28F * br, 0F, v0 + 0.35F);
            jv(vc, c.x - cx * w1, c.y - cy * w1, c.z - cz * w1, br, 0.66F * br, 0.28F * br, 0F, v0 + 0.35F);
            jv(vc, c.x + cx * w1, c.y + cy * w1, c.z + cz * w1, br, 0.66F * br, 0.28F * br, 1F, v0 + 0.35F);
            jv(vc, b.x + cx * w2, b.y + cy * w2, b.z + cz * w2, 0.12F * br, 0.04F * br, 0.01F * br, 1F, v0 + 1F);
            jv(vc, b.x - cx * w2, b.y - cy * w2, b.z - cz * w2, 0.12F * br, 0.04F * br, 0.01F * br, 0F, v0 + 1F);
            made++;
        }
        return made;
    }

    static void jv(VertexConsumer vc, float x, float y, float z, float r, float g, float b, float u, float v) {
        // Coordinates arrive already transformed, so no matrix is applied.
        vc.m_5483_(x, y, z).m_85950_(r, g, b, 1F).m_7421_(u, v).m_86008_(OverlayTexture.f_118083_).m_85969_(FULL_BRIGHT)
          .m_5601_(0F, 0F, 1F).m_5752_();
    }

    /** Twinkling glints on forming quads, up to three per quad by area, thinning with the film. Returns glints drawn. */
    static int glints(VertexConsumer vc, IronBooster43.Shade sh, Piece pc, double time) {
        int made = 0;
        // Identity matrix, because each glint position is transformed through sh.m before star()
        // is called.
        Matrix4f id = new Matrix4f();
        Vector3f v = new Vector3f();
        // Pieces are spaced 4096 seeds apart, and the mount adds 10240 so its glints differ from
        // piece 0's.
        int base = (pc.wing * 2 + pc.side) * 4096 + (pc.mount ? 10240 : 0);
        for (int j = 0; j < pc.n; j++) {
            int st = pc.st[j];
            if (st < 1 || st > 3) continue;
            float share = st == 1 ? 1F : filmShare(pc.sigma[j]);
            WingMesh43.Quad q = pc.q.get(j);
            float w = 0.5F * q.area;
            int seed = base + j;
            // Tries up to three glints while k is below half the area. For example, area 3 gives w
            // 1.5, trying k 0 (always kept) and k 1 (kept when its hash is 0.5 or less).
            for (int k = 0; k < 3 && k < w; k++) {
                if (hash(seed, k * 131 + 71) > w - k) continue;
                float h2 = hash(seed, k * 37 + 72);
                // Stages 2 and 3 keep about a quarter of the tries, then fewer as the film share
                // drops.
                if (st > 1 && (hash(seed, k * 53 + 73) > 0.25F || hash(seed, k * 59 + 76) > share)) continue;
                float tw = IronBooster43.blink(time, hash(seed, k * 61 + 77), h2);
                if (tw <= 0.02F) continue;
                float a = 0.1F + 0.8F * hash(seed, k * 7 + 74), c = 0.1F + 0.8F * hash(seed, k * 11 + 75);
                int o = j * 4;
                // Bilinear point inside the quad, lifted 0.15 along the first corner's normal.
                float x = lerp4(pc.x[o], pc.x[o + 1], pc.x[o + 2], pc.x[o + 3], a, c) + pc.nx[o] * 0.15F;
                float y = lerp4(pc.y[o], pc.y[o + 1], pc.y[o + 2], pc.y[o + 3], a, c) + pc.ny[o] * 0.15F;
                float z = lerp4(pc.z[o], pc.z[o + 1], pc.z[o + 2], pc.z[o + 3], a, c) + pc.nz[o] * 0.15F;
                sh.m.transformPosition(x, y, z, v);
                float hs = 0.0375F * (0.85F + 0.3F * h2);
                float[] g = IronBooster43.GLINT;
                IronBooster43.star(vc, id, v.x, v.y, v.z, hs, hs, g[0] * tw, g[1] * tw, g[2] * tw);
                made++;
            }
        }
        return made;
    }
    static float lerp4(float v0, float v1, float v2, float v3, float a, float c) {
        // a runs from corner 0 to 1 and from 3 to 2, and c blends between those two edges.
        float top = v0 + (v1 - v0) * a, bot = v3 + (v2 - v3) * a;
        return top + (bot - top) * c;
    }

    /** Integer hash of two ints to [0,1). */
    static float hash(int a, int b) {
        // Multiply and xor-shift mixing. Integer overflow wraps, which the mixing relies on.
        int h = a * 374761393 + b * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        h ^= h >>> 16;
        // Keeps the low 24 bits over 2^24, so the largest result is 16777215 / 16777216, just
        // below 1.
        return (h & 0xFFFFFF) / 16777216F;
    }

    // ── Stats ──────────────────────────────────────────────────────────────────────────────────────────────────────
    public static long frames, formingFrames, restFrames, spreadFrames, sweptFrames;
    /**
     * Quads emitted by the last non-PBR frame.
     */
    public static int  lastQuads;
    /** Running totals of film faces, streak faces and glints drawn while forming. */
    public static long filmFaces, streakFaces, glints;
    public static String lastStage = "none";
    public static float  lastFire, lastSweep;
    /**
     * Longest strand drawn so far, in mesh units.
     */
    public static float  maxStrandPx;
    /**
     * gateAsks counts calls where some gate method was found. gateBlocked counts those that
     * returned true.
     */
    public static long gateAsks, gateBlocked;
    /**
     * Quads in one full non-PBR draw of all pieces, set by mesh().
     */
    public static int  meshQuads;
    /**
     * Values from the last non-PBR frame. They are zeroed when heat or shadows are off.
     */
    public static int  lastJets, lastSlotJets, lastMouthJets, lastShadows, lastLights;
}
