package dev.brivilia.lexmech40;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LX-08 geometry, built once at load as a list of parts (pivot + rest rotation)
 * each holding local cuboids, plus a shelf-packed texture atlas of TEX_W x TEX_H.
 * Boxes that carry the same share key reuse one atlas island.
 */
public final class LexMechGeo40 {

    public static final int TEX_W = 512, TEX_H = 256;
    public static final int PX = 4;

    // materials
    public static final int ARMOR = 0, ARMOR_DK = 1, FRAME = 2, JOINT = 3, CHROME = 4,
            RUBBER = 5, GLASS = 6, LENS = 7, VENT = 8, GUN = 9, HAZARD = 10,
            TUBES = 11, WARHEAD = 12;

    // face-decal bits
    public static final int D_CHEVRON = 1, D_LX08 = 2, D_LOGO = 4, D_STRIPE = 8, D_WARN = 16,
            D_NUM = 32, D_PANELS = 64, D_WORD = 128, D_GRILLE = 256, D_BORE = 512,
            D_SIDE_CHEVRON = 1024, D_STATUS = 2048;

    public static final class Part {
        /**
         * parent is the id of the parent part, or -1 for the root.
         */
        public final int id, parent;
        public final String name;
        /** Pivot offset relative to the parent pivot. */
        public final float px, py, pz;
        /** Rest rotation (radians). */
        public final float rx, ry, rz;
        public final List<Box> boxes = new ArrayList<>();

        Part(int id, String name, int parent, float px, float py, float pz, float rx, float ry, float rz) {
            this.id = id;
            this.name = name;
            this.parent = parent;
            this.px = px;
            this.py = py;
            this.pz = pz;
            this.rx = rx;
            this.ry = ry;
            this.rz = rz;
        }
    }

    public static final class Box {
        public final int part;
        /** Min-corner (x,y,z) and size (w,h,d) in model px. */
        public final float x, y, z, w, h, d;
        public final int mat;
        public int decal;
        public String share;
        /** Assigned atlas position (px). */
        public int u, v;
        public int index;
        /**
         * pack() sets this when an earlier box holds the same share key; such a box gets no island
         * of its own.
         */
        public boolean shared;

        Box(int part, float x, float y, float z, float w, float h, float d, int mat) {
            this.part = part;
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
            this.h = h;
            this.d = d;
            this.mat = mat;
        }

        /**
         * Flags are OR-ed in, so repeated calls add bits and never clear any.
         */
        public Box decal(int flags) {
            this.decal |= flags;
            return this;
        }

        /**
         * This replaces any earlier key. Boxes sharing a key must have equal w, h and d, or pack()
         * throws.
         */
        public Box share(String key) {
            this.share = key;
            return this;
        }

        /**
         * Width is the four side faces laid in a row plus a 1 px gutter. The torso shell (42 x 19
         * x 33) gives ceil(2 * 75) + 1 = 151, and the hip housing (4.5 x 10 x 12) gives ceil(33) +
         * 1 = 34.
         */
        int islandW() {
            return (int) Math.ceil(2 * (d + w)) + 1;
        }

        /**
         * Height is one depth band plus the box height plus a 1 px gutter: 33 + 19 + 1 = 53 for
         * the torso shell, ceil(22) + 1 = 23 for the hip housing.
         */
        int islandH() {
            return (int) Math.ceil(d + h) + 1;
        }
    }

    // ---- key heights ----
    public static final float PELVIS_Y = -32.5f, WAIST_UP = -10.5f, FOOT_PIVOT_Y = 17.8f;

    // ---- key lengths ----
    public static final float THIGH = 25, SHIN = 24, META = 15;
    /** HALF-span between the legs (±17 px => 34 px apart). */
    public static final float HIP_X = 17;

    // =========================================================================
    //                                  PARTS
    // =========================================================================
    public static final List<Part> PARTS = new ArrayList<>();
    /**
     * These collections must stay declared above PELVIS. Static initializers run in text order,
     * and part() and box() would otherwise see them as null.
     */
    public static final List<Box> BOXES = new ArrayList<>();
    private static final Map<String, Integer> BY_NAME = new HashMap<>();

    private static int part(String name, int parent, float px, float py, float pz) {
        return part(name, parent, px, py, pz, 0, 0, 0);
    }

    private static int part(String name, int parent, float px, float py, float pz, float rx, float ry, float rz) {
        if (BY_NAME.containsKey(name)) throw new IllegalStateException("duplicate part " + name);
        // Ids are positions in PARTS, handed out in creation order. Every part here is created
        // after its parent, so a forward walk of PARTS meets parents first. A repeated name
        // throws.
        int id = PARTS.size();
        PARTS.add(new Part(id, name, parent, px, py, pz, rx, ry, rz));
        BY_NAME.put(name, id);
        return id;
    }

    private static Box box(int part, float x, float y, float z, float w, float h, float d, int mat) {
        Box b = new Box(part, x, y, z, w, h, d, mat);
        // index is the box's position in BOXES; pack() uses it as the last sort tie-break.
        b.index = BOXES.size();
        BOXES.add(b);
        PARTS.get(part).boxes.add(b);
        return b;
    }

    /**
     * An unknown name throws instead of returning a sentinel id.
     */
    public static int id(String name) {
        Integer i = BY_NAME.get(name);
        if (i == null) throw new IllegalArgumentException("no part " + name);
        return i;
    }

    // ---- PELVIS (root @ Y=-32.5) ----
    public static final int PELVIS = part("pelvis", -1, 0, PELVIS_Y, 0);
    /**
     * These blank finals are each assigned exactly once in the static block below, with every
     * parent created before its children.
     */
    public static final int WAIST, TORSO, CHIN, BROW, ANTENNA_A, ANTENNA_B, POD, POD_LID,
            ARM_R, SHROUD, BARREL, ARM_L, UPPER_L, FORE_L, CLAW;
    public static final int[] POD_TIPS = new int[8], FINGER = new int[3], FINGER_TIP = new int[3],
            LEG = new int[2], THIGH_P = new int[2], SHIN_P = new int[2], ANKLE_P = new int[2], FOOT_P = new int[2];
    /** Tendon parts: housing on the upper bone, rod on the lower one. */
    public static final int[] KNEE_HOUSING = new int[2], KNEE_ROD = new int[2],
            ANKLE_HOUSING = new int[2], ANKLE_ROD = new int[2];

    static {
        // squared pelvis, ~24x18
        box(PELVIS, -12, -6, -9, 24, 11, 18, ARMOR_DK).decal(D_PANELS);
        // front plate
        box(PELVIS, -10, -4, -11, 20, 9, 2, ARMOR).decal(D_STRIPE);
        box(PELVIS, -9, -5, 9, 18, 9, 6, VENT).decal(D_GRILLE);
        // hip housings
        box(PELVIS, -16.5f, -5, -6, 4.5f, 10, 12, JOINT).share("hiphouse");
        box(PELVIS, 12, -5, -6, 4.5f, 10, 12, JOINT).share("hiphouse");
        // upper plate
        box(PELVIS, -9, -10, -9, 18, 4, 18, JOINT);
        // bottom rim
        box(PELVIS, -11, 5, -8, 22, 2, 16, ARMOR_DK);
        // hose stubs (mirrored pair, shared atlas island)
        box(PELVIS, -13, -2, 5, 1.6f, 1.6f, 8, RUBBER).share("hose8");
        box(PELVIS, 11.4f, -2, 5, 1.6f, 1.6f, 8, RUBBER).share("hose8");

        // ---- WAIST @ 10.5 px above pelvis origin ----
        WAIST = part("waist", PELVIS, 0, WAIST_UP, 0);
        box(WAIST, -10, -1.5f, -10, 20, 1.5f, 20, JOINT);

        // ---- TORSO @ waist origin ----
        TORSO = part("torso", WAIST, 0, 0, 0);
        box(TORSO, -21, -24, -17, 42, 19, 33, ARMOR).decal(D_LX08 | D_LOGO | D_PANELS);
        // lower and upper chest bands
        box(TORSO, -19, -5, -15, 38, 5, 29, ARMOR_DK).decal(D_PANELS);
        box(TORSO, -19, -28, -15, 38, 4, 29, ARMOR).decal(D_PANELS);
        box(TORSO, -15, -31, -12, 30, 3, 23, ARMOR).decal(D_WORD);     // deck crown
        // chest plate, glass strip and center lens
        box(TORSO, -18, -25, -19, 36, 13, 2, ARMOR).decal(D_PANELS);
        box(TORSO, -14, -21, -19.6f, 28, 5, 0.6f, GLASS);
        box(TORSO, -3.5f, -21.5f, -20.4f, 7, 6, 1, LENS);
        // side lenses
        box(TORSO, -12, -20.5f, -20.2f, 3, 3, 0.8f, LENS).share("lens3");
        box(TORSO, 9, -20.5f, -20.2f, 3, 3, 0.8f, LENS).share("lens3");
        // side cheek panels
        box(TORSO, 21, -22, -14, 3, 17, 24, ARMOR).decal(D_LX08 | D_SIDE_CHEVRON).share("cheek");
        box(TORSO, -24, -22, -14, 3, 17, 24, ARMOR).decal(D_LX08 | D_SIDE_CHEVRON).share("cheek");
        // lamps
        box(TORSO, 20.5f, -12, -15, 3, 3, 1, LENS).share("lamp");
        box(TORSO, -23.5f, -12, -15, 3, 3, 1, LENS).share("lamp");
        // rear vent pack
        box(TORSO, -14, -21, 16, 28, 17, 7, VENT).decal(D_GRILLE | D_WARN);
        // exhaust stacks
        box(TORSO, -12, -27, 17, 5, 8, 5, FRAME).share("stack");
        box(TORSO, 7, -27, 17, 5, 8, 5, FRAME).share("stack");
        box(TORSO, -17, -24.5f, 14.5f, 34, 3, 9, ARMOR_DK);
        // crest, dome and antenna bases
        box(TORSO, -6, -32, -4, 12, 1, 10, ARMOR_DK).decal(D_STATUS);
        box(TORSO, -3, -34, 4, 6, 3, 6, GLASS);
        box(TORSO, -14.5f, -30, 8.5f, 4, 2, 4, JOINT).share("antbase");
        box(TORSO, -9, -30, 10.5f, 4, 2, 4, JOINT).share("antbase");
        // waist strip
        box(TORSO, -15, 0, -12, 30, 3, 24, FRAME);
        // side mounts
        box(TORSO, -24.5f, -19, -7, 3.5f, 9, 10, JOINT).share("mount");
        box(TORSO, 21, -19, -7, 3.5f, 9, 10, JOINT).share("mount");
        // side radiators
        box(TORSO, 18.5f, -4.6f, -11, 3, 4.2f, 19, VENT).decal(D_GRILLE).share("radiator");
        box(TORSO, -21.5f, -4.6f, -11, 3, 4.2f, 19, VENT).decal(D_GRILLE).share("radiator");
        // side hoses
        box(TORSO, 19.5f, -21.5f, 3, 1.6f, 1.6f, 14, RUBBER).share("hose14");
        box(TORSO, -21.1f, -21.5f, 3, 1.6f, 1.6f, 14, RUBBER).share("hose14");
        // sensor mast, head and lens
        box(TORSO, 7.5f, -35.5f, -9, 2, 4, 2, FRAME);
        box(TORSO, 6, -38, -10.5f, 5, 2.6f, 4, ARMOR_DK).decal(D_STATUS);
        box(TORSO, 7, -37.6f, -10.9f, 3, 1.6f, 0.6f, LENS);

        // ---- CHIN plate @ -16, tilted ----
        CHIN = part("chin", TORSO, 0, 0, -16, -0.38f, 0, 0);
        box(CHIN, -17, -12, -4, 34, 12, 4, ARMOR).decal(D_CHEVRON | D_STRIPE);

        // ---- BROW plate, tilted ----
        BROW = part("brow", TORSO, 0, -31, -12, -0.86f, 0, 0);
        box(BROW, -18, 0, -3, 36, 9.2f, 3, ARMOR).decal(D_NUM);

        // ---- ANTENNAE @ sockets on the crest ----
        ANTENNA_A = part("antenna_a", TORSO, -12.5f, -30, 10.5f, -0.3f, 0, 0.1f);
        box(ANTENNA_A, -0.5f, -26, -0.5f, 1, 26, 1, FRAME);
        ANTENNA_B = part("antenna_b", TORSO, -7, -30, 12.5f, -0.36f, 0, 0.05f);
        box(ANTENNA_B, -0.4f, -18, -0.4f, 0.8f, 18, 0.8f, FRAME);

        // ---- POD on top of the torso ----
        POD = part("pod", TORSO, 11, -31, -1);
        box(POD, -4, 0, -4, 8, 3, 8, JOINT);                        // lower mount plate
        box(POD, -8, -11, -9, 16, 11, 18, ARMOR).decal(D_WARN | D_PANELS | D_SIDE_CHEVRON);
        box(POD, -7, -10, -9.6f, 14, 9, 0.6f, TUBES);               // tube face
        box(POD, 8, -9, -5, 1, 5, 10, FRAME);                       // side plate
        // 8 tube tips in two rows of four
        for (int i = 0; i < 8; i++) {
            // Columns sit at x = -5.25, -1.75, 1.75 and 5.25. i < 4 is the upper row at y = -7.5,
            // the rest are at y = -3.5. TUBES_AT repeats this formula and must change with it.
            float cx = -5.25f + 3.5f * (i % 4), cy = i < 4 ? -7.5f : -3.5f;
            POD_TIPS[i] = part("pod_tip" + i, POD, cx, cy, -9.6f);
            box(POD_TIPS[i], -0.8f, -0.8f, -1, 1.6f, 1.6f, 1, WARHEAD).share("tip");
        }
        // lid hinged at the top edge of the pod face
        POD_LID = part("pod_lid", POD, 0, -11, -10.2f);
        box(POD_LID, -8, 0, -1.4f, 16, 11, 1.4f, ARMOR).decal(D_STRIPE | D_WARN);

        // ---- ARM_R (gun arm) @ right shoulder ----
        ARM_R = part("arm_r", TORSO, -27, -15, -2);
        // shoulder joint + pauldron
        box(ARM_R, -5, -6, -6, 10, 12, 12, JOINT).share("shoulder");
        box(ARM_R, -8.5f, -8.5f, -7.5f, 9.5f, 7, 15, ARMOR).decal(D_SIDE_CHEVRON).share("pauldron");
        // upper arm
        box(ARM_R, -3.5f, 0, -4.5f, 7, 10, 9, FRAME);
        box(ARM_R, -7, 6.5f, -14, 14, 14, 20, GUN).decal(D_PANELS);
        box(ARM_R, -14, 7.5f, -11, 7, 12, 14, ARMOR_DK).decal(D_WARN);
        // hose
        box(ARM_R, -7.5f, 12, -1, 1, 5, 6, RUBBER);
        // gun body
        box(ARM_R, -6.5f, 7, -32, 13, 13, 18, ARMOR).decal(D_LX08 | D_STRIPE);
        box(ARM_R, -2, 4.5f, -30, 4, 2.5f, 13, FRAME);
        box(ARM_R, -1.5f, 4.8f, -30.6f, 3, 2, 0.6f, LENS);             // sight
        // barrel shroud cage
        SHROUD = part("shroud", ARM_R, 0, 13.5f, -32);
        float half = 5.5f, len = 27;
        // 4 corner rails
        for (int c = 0; c < 4; c++) {
            float sx = (c & 1) == 0 ? -half : half, sy = (c & 2) == 0 ? -half : half;
            box(SHROUD, sx - 1, sy - 1, -len, 2, 2, len, FRAME).share("rail");
        }
        // rings around the cage (4 rings x 4 sides)
        for (int r = 0; r < 4; r++) {
            // Ring start z for r = 0..3 is -1, -10, -19, -27. The last is clamped to -len;
            // otherwise it would reach 1 px past the rails' end at -27.
            float zr = -len * r / 3f, z0 = Math.max(-len, zr - 1);
            box(SHROUD, -half + 1, -half - 0.75f, z0, 2 * half - 2, 1.5f, 2, FRAME).share("ring");
            box(SHROUD, -half + 1, half - 0.75f, z0, 2 * half - 2, 1.5f, 2, FRAME).share("ring");
            box(SHROUD, -half - 0.75f, -half + 1, z0, 1.5f, 2 * half - 2, 2, FRAME).share("ringv");
            box(SHROUD, half - 0.75f, -half + 1, z0, 1.5f, 2 * half - 2, 2, FRAME).share("ringv");
        }
        // crossed diagonal braces in each of the 3 bays on every face
        float bay = len / 3f, span = 2 * half - 1.4f, diag = (float) Math.sqrt(bay * bay + span * span);
        // Each bay is 9 px long and a brace spans 9.6 px across the face. That gives diag =
        // sqrt(81 + 92.16) ≈ 13.16 and ang = atan2(9.6, 9) ≈ 0.82 rad, so a box of length diag
        // turned by ±ang covers exactly one bay along z and one span across.
        float ang = (float) Math.atan2(span, bay);
        int brace = 0;
        for (int b = 0; b < 3; b++) {
            // Bay centres are at z = -4.5, -13.5 and -22.5. Three bays times 4 faces times 2
            // directions give brace0..brace23; the running counter keeps the names unique for
            // part().
            float zc = -bay * (b + 0.5f);
            for (int face = 0; face < 4; face++) for (int s = -1; s <= 1; s += 2) {
                int p;
                if (face < 2) {          // top/bottom face: angled about y
                    float fy = face == 0 ? -half : half;
                    p = part("brace" + (brace++), SHROUD, 0, fy, zc, 0, s * ang, 0);
                } else {                 // side face: angled about x
                    float fx = face == 2 ? -half : half;
                    p = part("brace" + (brace++), SHROUD, fx, 0, zc, s * ang, 0, 0);
                }
                box(p, -0.55f, -0.55f, -diag * 0.5f, 1.1f, 1.1f, diag, FRAME).share("brace");
            }
        }
        // barrel, collar and muzzle
        BARREL = part("barrel", ARM_R, 0, 13.5f, -14);
        box(BARREL, -2.25f, -2.25f, -50, 4.5f, 4.5f, 52, GUN);
        box(BARREL, -3.4f, -3.4f, -24, 6.8f, 6.8f, 16, FRAME).decal(D_GRILLE);   // collar
        box(BARREL, -4, -4, -57, 8, 8, 8, GUN).decal(D_BORE | D_GRILLE);  // muzzle

        // ---- ARM_L (claw arm) @ left shoulder ----
        ARM_L = part("arm_l", TORSO, 27, -15, -2);
        box(ARM_L, -5, -6, -6, 10, 12, 12, JOINT).share("shoulder");
        box(ARM_L, -1, -8.5f, -7.5f, 9.5f, 7, 15, ARMOR).decal(D_SIDE_CHEVRON).share("pauldron");
        // upper arm, tilted forward
        UPPER_L = part("upper_l", ARM_L, 1, 4, 0, -0.22f, 0, -0.06f);
        box(UPPER_L, -4.5f, 0, -5, 9, 18, 10, ARMOR_DK).decal(D_PANELS);
        // piston rod on the back
        box(UPPER_L, -1, 2, 5, 2, 12, 2, CHROME);
        // elbow joint
        box(UPPER_L, -5, 15, -5.5f, 10, 7, 11, JOINT);
        // FORE_L @ elbow
        FORE_L = part("fore_l", UPPER_L, 0, 18, 0, -0.85f, 0, 0);
        box(FORE_L, -6.5f, 0, -7, 13, 22, 14, ARMOR).decal(D_LX08 | D_STRIPE);
        box(FORE_L, 6.5f, 2, -6, 2.5f, 16, 12, ARMOR_DK).decal(D_WARN);
        // hose along the forearm
        box(FORE_L, -8, 4, -2, 1.5f, 13, 1.5f, RUBBER);
        // CLAW @ wrist +22: palm + 3 fingers
        CLAW = part("claw", FORE_L, 0, 22, 0);
        box(CLAW, -5.5f, 0, -5.5f, 11, 6, 11, FRAME);
        // each finger: base segment + tip segment curled 1.4x as far, ending in a talon
        float[][] fingerAt = {{3.2f, 6, -3.6f}, {-3.2f, 6, -3.6f}, {0, 6, 3.8f}};
        float[] curl = {0.35f, 0.35f, -0.35f};
        for (int f = 0; f < 3; f++) {
            FINGER[f] = part("finger" + f, CLAW, fingerAt[f][0], fingerAt[f][1], fingerAt[f][2], curl[f], 0, 0);
            box(FINGER[f], -1.6f, 0, -1.6f, 3.2f, 9, 3.2f, FRAME).share("finger");
            // The tip curl is 1.4 times the base curl, so 0.35 becomes 0.49 rad. The third finger
            // sits on the +z side with negative curl, so it bends the opposite way.
            FINGER_TIP[f] = part("finger_tip" + f, FINGER[f], 0, 9, 0, curl[f] * 1.4f, 0, 0);
            box(FINGER_TIP[f], -1.3f, 0, -1.3f, 2.6f, 8, 2.6f, GUN).share("fingertip");
            // talon
            box(FINGER_TIP[f], -0.8f, 8, -0.8f, 1.6f, 2.5f, 1.6f, CHROME).share("talon");
        }

        // ---- LEGS @ hips ----
        for (int s = 0; s < 2; s++) {
            // s = 0 is the right side at negative x, matching ARM_R. Every per-side array uses
            // index 0 for right and 1 for left.
            float sign = s == 0 ? -1 : 1;
            String side = s == 0 ? "_r" : "_l";
            LEG[s] = part("leg" + side, PELVIS, sign * HIP_X, 0, 0);
            // hip joint + outer disc
            box(LEG[s], -4, -4.5f, -4.5f, 8, 9, 9, JOINT).share("hipjoint");
            box(LEG[s], mx(sign, -6.5f, 2.5f), -6, -6, 2.5f, 12, 12, JOINT).share("hipdisc");

            THIGH_P[s] = part("thigh" + side, LEG[s], 0, 0, 0, -0.45f, 0, 0);
            // thigh bone, front plate, outer side plate
            box(THIGH_P[s], -3.5f, -2, -4, 7, 28.5f, 8, FRAME).share("thighbone");
            box(THIGH_P[s], -7, 0, -8.5f, 14, 22, 3, ARMOR).decal(D_CHEVRON | D_LX08 | D_PANELS).share("thighplate");
            box(THIGH_P[s], mx(sign, -8, 2), 3, -6, 2, 17, 10, ARMOR_DK).decal(D_WARN).share("thighside");

            // The offsets 25 here, 24 at the ankle and 15 at the foot equal THIGH, SHIN and META
            // but are written as literals; editing those constants does not move these joints.
            SHIN_P[s] = part("shin" + side, THIGH_P[s], 0, 25, 0, 1.4f, 0, 0);
            // knee housing + kneecap
            box(SHIN_P[s], -4.5f, -4.5f, -4.5f, 9, 9, 9, JOINT).share("knee");
            box(SHIN_P[s], -5, -6, -6.5f, 10, 8, 3, ARMOR).decal(D_CHEVRON).share("kneecap");
            // shin bone + front plate
            box(SHIN_P[s], -3, 0, -3, 6, 24.5f, 6, ARMOR_DK).decal(D_PANELS).share("shinbone");
            box(SHIN_P[s], -4, 3, -5, 8, 16, 2, ARMOR_DK).decal(D_PANELS | D_STRIPE).share("shinplate");

            ANKLE_P[s] = part("ankle" + side, SHIN_P[s], 0, 24, 0, -1.3f, 0, 0);
            box(ANKLE_P[s], -4, -3.5f, -3.5f, 8, 7, 7, JOINT).share("anklejoint");
            // metatarsal + a guard on its +z side
            box(ANKLE_P[s], -2.75f, 0, -2.75f, 5.5f, 15, 5.5f, FRAME).share("meta");
            box(ANKLE_P[s], -3.5f, 2, 2.75f, 7, 9, 2, ARMOR_DK).share("metaguard");

            FOOT_P[s] = part("foot" + side, ANKLE_P[s], 0, 15, 0, 0.35f, 0, 0);
            // foot mount hub closing the meta <-> foot gap
            box(FOOT_P[s], -3.5f, -1, -3.5f, 7, 3, 7, JOINT).share("footmount");
            box(FOOT_P[s], -7, 1, -9.5f, 14, 3, 16, ARMOR).decal(D_STRIPE).share("footplate");
            // sole + toes + heel
            box(FOOT_P[s], -8, 4, -11, 16, 2.2f, 20, RUBBER).share("sole");
            box(FOOT_P[s], 1.5f, 2, -17.5f, 6.5f, 4.2f, 8, ARMOR_DK).share("toe");
            box(FOOT_P[s], -8, 2, -17.5f, 6.5f, 4.2f, 8, ARMOR_DK).share("toe");
            box(FOOT_P[s], -3, 2.2f, 8, 6, 4, 5.5f, ARMOR_DK).share("heel");

            // knee and ankle tendons: housing on the upper bone, rod on the lower,
            // anchored at KNEE_A/KNEE_B and ANKLE_A/ANKLE_B (x mirrored per side)
            KNEE_HOUSING[s] = part("knee_housing" + side, THIGH_P[s], sign * 5.8f, 7, -3);
            box(KNEE_HOUSING[s], -1.4f, 0, -1.4f, 2.8f, 13, 2.8f, FRAME).share("housing");
            KNEE_ROD[s] = part("knee_rod" + side, SHIN_P[s], sign * 5.8f, 9, -3.4f);
            box(KNEE_ROD[s], -0.8f, 0, -0.8f, 1.6f, 13, 1.6f, CHROME).share("rod");

            ANKLE_HOUSING[s] = part("ankle_housing" + side, SHIN_P[s], sign * 4.6f, 14, -3.2f);
            box(ANKLE_HOUSING[s], -1.2f, 0, -1.2f, 2.4f, 10, 2.4f, FRAME).share("housing2");
            ANKLE_ROD[s] = part("ankle_rod" + side, ANKLE_P[s], sign * 4.6f, 7, -2.6f);
            box(ANKLE_ROD[s], -0.7f, 0, -0.7f, 1.4f, 10, 1.4f, CHROME).share("rod2");
        }

        // pack() runs at the end of this static block, after every part and box exists and before
        // the later static fields are set. It reads only BOXES, so KNEE_A and the rest need not
        // exist yet. packedHeight is declared below with no initializer, so the value set here
        // survives; giving it "= 0" would reset it after packing.
        pack();
    }

    // ---- pose anchors ----

    /** Mirror a side box's x range across the centerline for the left side. */
    private static float mx(float sign, float x0, float w) {
        // With a positive sign, this reflects [x0, x0 + w] across x = 0. The hip disc (-6.5, 2.5)
        // spans -6.5..-4 on the right leg and 4..6.5 on the left.
        return sign < 0 ? x0 : -(x0 + w);
    }

    /** Tendon anchors (knee on thigh/shin, ankle on shin/ankle). */
    public static final float[] KNEE_A = {5.8f, 7, -3};
    public static final float[] KNEE_B = {5.8f, 9, -3.4f};
    public static final float[] ANKLE_A = {4.6f, 14, -3.2f};
    public static final float[] ANKLE_B = {4.6f, 7, -2.6f};
    /** Tube tip offsets from the pod pivot. */
    public static final float[][] TUBES_AT = new float[8][];
    static {
        for (int i = 0; i < 8; i++) {
            TUBES_AT[i] = new float[]{-5.25f + 3.5f * (i % 4), i < 4 ? -7.5f : -3.5f, -9.6f};
        }
    }
    /** Muzzle offset from the barrel pivot. */
    public static final float[] MUZZLE = {0, 0, -57};
    /** Claw tip offset from the claw pivot. */
    public static final float[] CLAW_TIP = {0, 21, 0};
    public static final float[] EYE = {0, -18.5f, -20};

    /** Atlas rows used by the packer. */
    public static int packedHeight;

    private static void pack() {
        // 1) assign share owners; enforce matching sizes
        Map<String, Box> owners = new HashMap<>();
        List<Box> islands = new ArrayList<>();
        // The first box in BOXES order with a key becomes its owner, and only the owner is packed.
        // Later boxes with that key are flagged shared and skipped. Only w, h and d are compared,
        // with exact float equality; material and decal are not checked.
        for (Box b : BOXES) {
            if (b.share != null) {
                Box o = owners.get(b.share);
                if (o != null) {
                    if (o.w != b.w || o.h != b.h || o.d != b.d) {
                        throw new IllegalStateException("shared UV with different size: " + b.share);
                    }
                    b.shared = true;
                    continue;
                }
                owners.put(b.share, b);
            }
            islands.add(b);
        }
        // 2) shelf pack: sort by island height desc, then width desc, then index
        List<Box> order = new ArrayList<>(islands);
        // Tallest islands come first, so the first island on each shelf sets that shelf's height.
        // The index tie-break keeps the layout identical from run to run.
        order.sort((a, c) -> {
            int dh = Integer.compare(c.islandH(), a.islandH());
            if (dh != 0) return dh;
            int dw = Integer.compare(c.islandW(), a.islandW());
            return dw != 0 ? dw : Integer.compare(a.index, c.index);
        });
        int x = 0, y = 0, shelf = 0;
        for (Box b : order) {
            int w = b.islandW(), h = b.islandH();
            if (w > TEX_W) throw new IllegalStateException("island too wide: " + w);
            // An island that does not fit the rest of the row starts a new shelf below the tallest
            // island of the current one. Widths over TEX_W were rejected just above, so a fresh
            // row always fits.
            if (x + w > TEX_W) {
                x = 0;
                y += shelf;
                shelf = 0;
            }
            b.u = x;
            b.v = y;
            x += w;
            shelf = Math.max(shelf, h);
        }
        // Only the final height is checked; with no islands, packedHeight is 0. Shared boxes get
        // their u, v after this check.
        packedHeight = y + shelf;
        if (packedHeight > TEX_H) throw new IllegalStateException("atlas overflow: " + packedHeight + " > " + TEX_H);
        // 3) shared boxes take their owner's island
        for (Box b : BOXES) {
            if (b.shared) {
                Box o = owners.get(b.share);
                b.u = o.u;
                b.v = o.v;
            }
        }
    }

    private LexMechGeo40() {
    }
}
