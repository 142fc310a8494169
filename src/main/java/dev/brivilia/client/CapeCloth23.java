/*
 * Simulates a cape as Verlet cloth on a 25-by-13 vertex grid in a body-local frame, and adds
 * helpers for body floors, ground, leg capsules and filtering velocity samples. State.step takes a
 * Drive of wind, gravity, inertia and collision inputs plus a rebase rotation. It carries part of
 * that rotation into the cloth, pulls vertices toward a CapeShape6 target and integrates wind
 * forces over several substeps. It then runs link, floor, ground and leg constraints before
 * capping segment angles, strain and speed. The class initializer builds static tables (rest pose,
 * links, row and column factors, suit profiles) that every State shares, along with the public
 * diagnostic counters. mesh interpolates between the previous and the current frame for drawing,
 * overlay adds a ripple used only for drawing, and Velocity rejects sudden jumps in raw velocity
 * until they are confirmed.
 */
package dev.brivilia.client;

import java.util.ArrayList;
import java.util.List;

public final class CapeCloth23 {
   /**
    * Grid size in segments: 24 row gaps and 12 column gaps give 25 rows of 13 vertices, stored
    * row-major as x, y, z triples, so one row spans 39 floats. The literals 13, 39 and 975 used
    * throughout follow from these sizes.
    */
   static final int ROWS = 24;
   static final int COLS = 12;
   /**
    * Vertex count, 25 × 13; the position arrays hold three times this, 975 floats.
    */
   static final int COUNT = 325;
   /**
    * Rest length of the cape along y: row r sits at y = r / 24 × LENGTH, so at the centre column
    * adjacent rows are about 0.057 apart.
    */
   static final float LENGTH = 1.3685F;
   /**
    * Float offset where row 1 begins (13 vertices × 3). Every offset below it belongs to the
    * pinned top row, which pin() resets to REST and the solvers skip.
    */
   private static final int PINNED = 39;
   /**
    * Rest z of every vertex, and also the z of the pivot in rotateRows, so rotations turn the
    * cloth about the top-centre rest vertex at (0, 0, REST_Z).
    */
   private static final float REST_Z = 0.036F;
   public static final float GRAVITY = 0.045F;
   public static final float WIND_CAP = 2.6F;
   static final float MASS = 1.6F;
   static final float CN = 0.3F;
   static final float CT = 0.03F;
   static final float CL = 0.06F;
   static final float KN_LOW = 3.0F;
   static final float KN_LOW_IN0 = 0.25F;
   static final float KN_LOW_IN1 = 0.55F;
   static final float KN_LOW_FADE0 = 0.8F;
   static final float KN_LOW_FADE1 = 2.0F;
   static final float KN_LOW_ACROSS0 = 0.15F;
   static final float KN_LOW_ACROSS1 = 0.45F;
   static final float KN_STEP_MAX = 0.8F;
   static final float AERO_CAP = 0.9F;
   static final float FLOW_CARRY = 0.6F;
   static final float INERTIA = 0.2F;
   static final float INERTIA_CAP = 0.3F;
   static final float BUCKLE = 0.9F;
   public static final float ACCEL_CAP = 0.75F;
   static final float TURB_BASE = 0.0008F;
   static final float TURB_SPEED = 0.016F;
   static final float TURB_MID = 3.0F;
   static final float OVERLAY_FLOOR = 0.005F;
   static final float OVERLAY_EDGE_FLOOR = 0.004F;
   static final float SECOND_HARMONIC = 0.25F;
   static final float EDGE_FLAP = 0.014F;
   static final float EDGE_LATERAL = 0.12F;
   static final float EDGE_MID = 1.0F;
   static final float RETAIN_REST = 0.925F;
   static final float RETAIN_FAST = 0.95F;
   static final float VISCOSITY = 0.3F;
   static final float FRAME_KEEP_REST = 0.7F;
   static final float FRAME_KEEP_FAST = 0.6F;
   /**
    * Upper bound in radians on how much of the rebase rotation is carried into the cloth per step.
    * blendRotation caps the kept angle here, and step counts each time the wanted angle exceeded
    * it in keepCaps.
    */
   static final float KEEP_MAX = (float)Math.toRadians(15.0);
   static final float SPEED_CAP_BASE = 0.18F;
   static final float SPEED_CAP_FAST = 0.52F;
   static final float SHEAR = 0.75F;
   static final float BEND_ROW = 0.45F;
   static final float BEND_COL = 0.3F;
   /**
    * Each pair is blended linearly by speed s from the REST value to the FAST value. The joint cap
    * bounds the bend between consecutive segments, the axis cap bounds a segment's deviation from
    * its row axis, and the seam extra widens the axis cap on rows with little bend.
    */
   static final float CAP_JOINT_REST = (float)Math.toRadians(26.0);
   static final float CAP_JOINT_FAST = (float)Math.toRadians(17.0);
   static final float CAP_AXIS_REST = (float)Math.toRadians(72.0);
   static final float CAP_AXIS_FAST = (float)Math.toRadians(48.0);
   static final float CAP_SEAM_EXTRA = (float)Math.toRadians(25.0);
   static final float WIND_MIN_Y = 0.15F;
   public static final float OVER_HEAD_Y = -0.03F;
   static final float LEG_RADIUS = 0.14F;
   static final float GROUND_GAP = 0.012F;
   static final float GROUND_FRICTION = 0.4F;
   static final float HIP_Y0 = 0.74F;
   static final float HIP_Y1 = 0.92F;
   static final float HIP_DROP = 1.2F;
   static final float WAIST_Y = 0.355F;
   static final float WAIST_Z = -0.11F;
   static final float WAIST_MAX = 1.2F;
   static final float SUIT_GAP = 0.045F;
   static final float LEG_RADIUS_LANDING = 0.2F;
   static final float ARM_RADIUS = 0.2F;
   static final int ARM_ROW = 2;
   static final float SKIN_BACK = 0.015F;
   static final float SUIT_INFLATE = 0.02F;
   static final float SUIT_CLEAR = 0.00625F;
   static final float SUIT_DILATE = 0.06F;
   static final float SUIT_X0 = 0.29F;
   static final float SUIT_X1 = 0.33F;
   static final float LEGS_X0 = 0.27F;
   static final float LEGS_X1 = 0.3F;
   /**
    * Relief profile for the suit torso. The class initializer reads it at index (int)(t × 8) for
    * torso units t from 0 to 12, clamped to the last entry, and divides each value by 16.
    */
   static final float[] SUIT_RELIEF = new float[]{
      0.0F,
      0.14F,
      0.24F,
      0.24F,
      0.17F,
      0.05F,
      0.05F,
      0.06F,
      0.06F,
      0.06F,
      0.06F,
      0.06F,
      0.07F,
      0.07F,
      0.08F,
      0.09F,
      0.11F,
      0.12F,
      0.13F,
      0.13F,
      0.14F,
      0.14F,
      0.12F,
      0.12F,
      0.12F,
      0.12F,
      0.11F,
      0.11F,
      0.1F,
      0.09F,
      0.08F,
      0.08F,
      0.08F,
      0.08F,
      0.08F,
      0.08F,
      0.09F,
      0.09F,
      0.09F,
      0.09F,
      0.09F,
      0.09F,
      0.08F,
      0.08F,
      0.08F,
      0.07F,
      0.06F,
      0.06F,
      0.05F,
      0.05F,
      0.04F,
      0.04F,
      0.04F,
      0.03F,
      0.03F,
      0.03F,
      0.02F,
      0.02F,
      0.02F,
      0.01F,
      0.0F,
      0.0F,
      0.29F,
      0.29F,
      0.29F,
      0.29F,
      0.29F,
      0.29F,
      0.29F,
      0.29F,
      0.29F,
      0.05F,
      0.05F,
      0.05F,
      0.06F,
      0.07F,
      0.08F,
      0.08F,
      0.09F,
      0.1F,
      0.1F,
      0.1F,
      0.1F,
      0.1F,
      0.09F,
      0.09F,
      0.08F,
      0.07F,
      0.07F,
      0.06F,
      0.05F,
      0.04F,
      0.03F,
      0.03F,
      0.01F,
      0.0F,
      0.0F
   };
   static final float LEG_RELIEF = 0.21F;
   static final float LEG_RELIEF_THIGH = 0.09F;
   static final float LEG_BOOT_T = 6.25F;
   static final float SUIT_Y0 = -0.06F;
   static final float SUIT_STEP = 0.005F;
   /**
    * Number of y samples in the suit profiles, spaced 0.005 apart from -0.06, so they cover y from
    * -0.06 to 1.45.
    */
   static final int SUIT_N = 303;
   /**
    * Minimum z of the suit surface at each sample after dilation. A value of -1 marks a sample
    * where that part has no profile. The max with the base floor in floors discards it, but near a
    * profile's end suitFloor's interpolation blends toward it.
    */
   private static final float[] SUIT_TORSO = new float[303];
   private static final float[] SUIT_LEGS = new float[303];
   static final float ARCH_MIN = 0.02F;
   static final float ARCH_MAX = 0.6F;
   static final float BOUNCE = 0.6F;
   static final float BOUNCE_V = 0.2F;
   static final int BOUNCE_TRIGGER = 3;
   static final int BOUNCE_ROW = 12;
   static final float BOUNCE_NEAR = 0.3F;
   static final float HEAD_Z = 0.17F;
   static final float HEAD_HALF = 0.35F;
   static final float HEAD_Z_MAX = 0.42F;
   static final float LEG_OUTER0 = 0.26F;
   static final float LEG_OUTER1 = 0.36F;
   static final float RELAX_DEPTH = 0.35F;
   static final float BACK_T = 0.55F;
   static final int ITER_TOTAL = 24;
   /**
    * Rest pose of all 325 vertices, the flat grid built in the initializer; pin() copies its first
    * 39 floats into both live buffers.
    */
   private static final float[] REST = new float[975];
   /**
    * Rest length of the segment from each vertex to the one above it (REST_V) and to the one on
    * its left (REST_H). Entries for row 0 and column 0 stay 0, and limitStrain never reads them.
    */
   private static final float[] REST_V = new float[325];
   private static final float[] REST_H = new float[325];
   /**
    * Number of links generated before links between two pinned vertices are dropped. It is read
    * only by linkCount and as the per-iteration work count added to linkSolves.
    */
   private static final int TOTAL_LINKS;
   /**
    * Link endpoints as float offsets into a position array (vertex × 3); LL holds the matching
    * rest lengths.
    */
   private static final int[] LA;
   private static final int[] LB;
   private static final float[] LL;
   /**
    * Weight of the correction at each end: stiffness times 0 for a pinned end, 1 for a free end
    * whose partner is pinned, and 0.5 when both ends are free. A link's two weights therefore sum
    * to its stiffness.
    */
   private static final float[] LWA;
   private static final float[] LWB;
   /**
    * Per-row factors indexed by row 0..24 with t = row / 24: hem weight t², billow and relax
    * ramps, the x limit used by floors, and the bend share used by rowAxes.
    */
   private static final float[] ROW_T = new float[25];
   private static final float[] ROW_HEM = new float[25];
   private static final float[] ROW_BILLOW = new float[25];
   private static final float[] ROW_RELAX = new float[25];
   private static final float[] ROW_XMAX = new float[25];
   private static final float[] ROW_BEND = new float[25];
   /**
    * Per-column factors indexed by column 0..12. side runs from -1 at column 0 to 1 at column 12.
    * COL_SIGN holds its sign, and COL_EDGE is a ramp on |side| between 0.55 and 1.
    */
   private static final float[] COL_SIDE = new float[13];
   private static final float[] COL_SIGN = new float[13];
   private static final float[] COL_EDGE = new float[13];
   /**
    * Sine and cosine of side × 0.9 and side × -1.6. The wave terms in step and overlay combine
    * them with per-row sin a and cos a to form sin(a + 0.9·side) and sin(a − 1.6·side) without a
    * trig call per vertex.
    */
   private static final float[] C1S = new float[13];
   private static final float[] C1C = new float[13];
   private static final float[] C2S = new float[13];
   private static final float[] C2C = new float[13];
   /**
    * Sine and cosine of 1.3 rad, used to shift the phase of the edge flap by +1.3 or -1.3
    * depending on the column's side.
    */
   private static final float EDGE_SIN;
   private static final float EDGE_COS;
   /**
    * Diagnostic counters shared by every State. step adds iterations × TOTAL_LINKS to linkSolves
    * per substep; resets, nanResets and the cap counters count the matching events.
    */
   public static long linkSolves;
   public static long resets;
   public static long nanResets;
   public static long capHits;
   public static long capJointHits;
   public static long capAxisHits;
   public static long capUpHits;
   public static long keepCaps;

   private CapeCloth23() {
   }

   /**
    * Float offset of a vertex's x component; for example row 1, column 2 gives (13 + 2) × 3 = 45.
    */
   private static int index(int row, int col) {
      return (row * 13 + col) * 3;
   }

   /**
    * Half-width of the cape at height t. It is 0.37 at the top and rises by a cubic ease over t in
    * [0, 0.36] to 0.5222 at t = 0.36. After that only the 0.02·t term adds, reaching 0.535 at the
    * hem.
    */
   private static float width(float t) {
      float f = Math.min(1.0F, t / 0.36F);
      return 0.37F + 0.145F * f * f * (3.0F - 2.0F * f) + 0.02F * t;
   }

   private static float clamp(float value, float min, float max) {
      return Math.max(min, Math.min(max, value));
   }

   /**
    * Returns false at the first NaN or infinity; an empty array counts as finite.
    */
   private static boolean finite(float[] values) {
      for (float value : values) {
         if (!Float.isFinite(value)) {
            return false;
         }
      }

      return true;
   }

   /**
    * Accepts only a non-null array of exactly nine finite entries; step resets on anything else.
    */
   private static boolean matrixFinite(float[] matrix) {
      return matrix != null && matrix.length == 9 && finite(matrix);
   }

   /**
    * Appends a link record {offset A, offset B, rest length measured in REST, stiffness}, so REST
    * must already be filled. The offsets are stored as floats, which hold integers up to 972
    * exactly.
    */
   private static void add(List<float[]> out, int rowA, int colA, int rowB, int colB, float stiffness) {
      int i = index(rowA, colA);
      int j = index(rowB, colB);
      float dx = REST[j] - REST[i];
      float dy = REST[j + 1] - REST[i + 1];
      float dz = REST[j + 2] - REST[i + 2];
      out.add(new float[]{i, j, (float)Math.sqrt(dx * dx + dy * dy + dz * dz), stiffness});
   }

   /**
    * Reports the link count before pinned-to-pinned links were removed. For this grid that is 1762
    * (312 vertical, 300 horizontal, 576 shear, 299 row-bend and 275 column-bend), of which 23 lie
    * entirely in row 0.
    */
   public static int linkCount() {
      return TOTAL_LINKS;
   }

   /**
    * Extra normal damping for moderate wind. It is zero when windLen is at most 0.25 or at least
    * 2.0; that early return also keeps windLen away from zero in the division below. Otherwise it
    * is 3 times a speed window that ramps in over 0.25..0.55 and out over 0.8..2.0. That is
    * multiplied by a ramp over 0.15..0.45 on the sideways-plus-forward share of the wind, where
    * negative z is ignored. A NaN result becomes 0.
    */
   static float lowSpeedDamping(float windX, float windZ, float windLen) {
      if (windLen <= 0.25F || windLen >= 2.0F) {
         return 0.0F;
      } else {
         float speed = CapeShape6.smoothstep(0.25F, 0.55F, windLen) * (1.0F - CapeShape6.smoothstep(0.8F, 2.0F, windLen));
         float forwardZ = Math.max(0.0F, windZ);
         float across = (float)Math.sqrt(windX * windX + forwardZ * forwardZ) / windLen;
         float kn = 3.0F * speed * CapeShape6.smoothstep(0.15F, 0.45F, across);
         return Float.isFinite(kn) ? kn : 0.0F;
      }
   }

   /**
    * Turbulence envelope over speed s: s² plus a bump of 3 × (s − s²) weighted by a window over
    * 0.2..0.9. At s = 0 and at s = 1 the bump term vanishes, giving 0 and 1.
    */
   static float turbShape(float s) {
      float mid = CapeShape6.smoothstep(0.2F, 0.3F, s) * (1.0F - CapeShape6.smoothstep(0.7F, 0.9F, s));
      return s * s + Math.max(0.0F, s - s * s) * mid * 3.0F;
   }

   /**
    * Edge flap envelope: s scaled by 1 plus a band weight over 0.2..0.6. It is 0 at rest and
    * equals s wherever the band weight is 0.
    */
   static float edgeShape(float s) {
      float band = CapeShape6.smoothstep(0.2F, 0.3F, s) * (1.0F - CapeShape6.smoothstep(0.45F, 0.6F, s));
      return s * (1.0F + 1.0F * band);
   }

   /**
    * Share of the rebase rotation kept in the cloth: 0.7 at s = 0, falling linearly to 0.6 at s =
    * 1. A non-finite s is treated as 0.
    */
   public static float frameKeep(float s) {
      s = Float.isFinite(s) ? clamp(s, 0.0F, 1.0F) : 0.0F;
      return 0.7F + -0.099999964F * s;
   }

   /**
    * Two-argument form with the cap fixed at KEEP_MAX.
    */
   public static float blendRotation(float[] matrix, float keep, float[] out) {
      return blendRotation(matrix, keep, KEEP_MAX, out);
   }

   // Converts the rotation to a quaternion, scales its angle by keep (capped at maxAngle) and writes it back as a matrix.
   static float blendRotation(float[] matrix, float keep, float maxAngle, float[] out) {
      // A non-finite keep keeps the whole rotation. The matrix is read column-major (matrix[1] is
      // row 1, column 0). All nine entries are read before out is written, so out may be the same
      // array as matrix.
      keep = Float.isFinite(keep) ? clamp(keep, 0.0F, 1.0F) : 1.0F;
      if (matrix != null && matrix.length >= 9 && finite(matrix) && maxAngle >= 0.0F) {
         double r00 = matrix[0];
         double r10 = matrix[1];
         double r20 = matrix[2];
         double r01 = matrix[3];
         double r11 = matrix[4];
         double r21 = matrix[5];
         double r02 = matrix[6];
         double r12 = matrix[7];
         double r22 = matrix[8];
         // Converts the matrix to a quaternion, dividing by the largest of the trace and the
         // diagonal terms. The 1e-12 floor keeps the square root real when rounding makes its
         // argument slightly negative.
         double trace = r00 + r11 + r22;
         double qw;
         double qx;
         double qy;
         double qz;
         if (trace > 0.0) {
            double f = Math.sqrt(trace + 1.0) * 2.0;
            qw = 0.25 * f;
            qx = (r21 - r12) / f;
            qy = (r02 - r20) / f;
            qz = (r10 - r01) / f;
         } else if (r00 > r11 && r00 > r22) {
            double f = Math.sqrt(Math.max(1.0E-12, 1.0 + r00 - r11 - r22)) * 2.0;
            qw = (r21 - r12) / f;
            qx = 0.25 * f;
            qy = (r01 + r10) / f;
            qz = (r02 + r20) / f;
         } else if (r11 > r22) {
            double f = Math.sqrt(Math.max(1.0E-12, 1.0 + r11 - r00 - r22)) * 2.0;
            qw = (r02 - r20) / f;
            qx = (r01 + r10) / f;
            qy = 0.25 * f;
            qz = (r12 + r21) / f;
         } else {
            double f = Math.sqrt(Math.max(1.0E-12, 1.0 + r22 - r00 - r11)) * 2.0;
            qw = (r10 - r01) / f;
            qx = (r02 + r20) / f;
            qy = (r12 + r21) / f;
            qz = 0.25 * f;
         }

         // Forcing w ≥ 0 picks the shorter of the two equivalent quaternions, so the angle below
         // lies in [0, π].
         if (qw < 0.0) {
            qw = -qw;
            qx = -qx;
            qy = -qy;
            qz = -qz;
         }

         double vecLen = Math.sqrt(qx * qx + qy * qy + qz * qz);
         // A near-zero vector part means there is no usable rotation axis; the result is then the
         // identity and 0 is returned.
         if (vecLen > 1.0E-9 && Double.isFinite(vecLen + qw)) {
            double angle = 2.0 * Math.atan2(vecLen, qw);
            double want = keep * angle;
            // Example: a 40° rotation with keep 0.7 wants 28°. It is rebuilt at 15° about the same
            // axis, and 28° in radians is returned so callers can tell the cap was hit.
            double kept = Math.min(want, maxAngle);
            double half = 0.5 * kept;
            double sn = Math.sin(half) / vecLen;
            double w = Math.cos(half);
            double x = qx * sn;
            double y = qy * sn;
            double z = qz * sn;
            // Rebuilds the matrix from the unit quaternion (w, x, y, z) in the same column-major
            // layout.
            out[0] = (float)(1.0 - 2.0 * (y * y + z * z));
            out[1] = (float)(2.0 * (x * y + w * z));
            out[2] = (float)(2.0 * (x * z - w * y));
            out[3] = (float)(2.0 * (x * y - w * z));
            out[4] = (float)(1.0 - 2.0 * (x * x + z * z));
            out[5] = (float)(2.0 * (y * z + w * x));
            out[6] = (float)(2.0 * (x * z + w * y));
            out[7] = (float)(2.0 * (y * z - w * x));
            out[8] = (float)(1.0 - 2.0 * (x * x + y * y));
            return (float)want;
         } else {
            identity(out);
            return 0.0F;
         }
      } else {
         identity(out);
         return 0.0F;
      }
   }

   private static void identity(float[] out) {
      out[0] = 1.0F;
      out[1] = 0.0F;
      out[2] = 0.0F;
      out[3] = 0.0F;
      out[4] = 1.0F;
      out[5] = 0.0F;
      out[6] = 0.0F;
      out[7] = 0.0F;
      out[8] = 1.0F;
   }

   /**
    * Rotates every non-pinned vertex about (0, 0, REST_Z) by a column-major matrix and leaves row
    * 0 untouched. step applies it to current and previous alike, so velocities turn with the
    * positions.
    */
   static void rotateRows(float[] positions, float[] matrix) {
      for (int k = PINNED; k < 975; k += 3) {
         float x = positions[k];
         float y = positions[k + 1];
         float z = positions[k + 2] - REST_Z;
         positions[k] = matrix[0] * x + matrix[3] * y + matrix[6] * z;
         positions[k + 1] = matrix[1] * x + matrix[4] * y + matrix[7] * z;
         positions[k + 2] = matrix[2] * x + matrix[5] * y + matrix[8] * z + REST_Z;
      }
   }

   /**
    * Lowest y among rows 1..24: offsets start at 40, the y of row 1 column 0, and step by 3.
    */
   public static float minY(float[] positions) {
      float min = Float.MAX_VALUE;

      for (int k = 40; k < 975; k += 3) {
         min = Math.min(min, positions[k]);
      }

      return min;
   }

   static {
      // Samples the torso and leg suit profiles at y = -0.06 + i × 0.005, before dilation.
      float[] torso = new float[303];
      float[] legs = new float[303];

      for (int i = 0; i < 303; i++) {
         float y = -0.06F + i * 0.005F;
         // Maps y onto torso units: t = 0 at y = -0.04 and t = 12 at y = 0.75. Outside that span
         // the sample is -1.
         float t = (16.0F * y + 0.64F) * 12.0F / 12.64F;
         torso[i] = t >= 0.0F && t <= 12.0F
            ? 0.035F + SUIT_RELIEF[Math.min(SUIT_RELIEF.length - 1, (int)(t * 8.0F))] / 16.0F
            : -1.0F;
         // Leg units run from -0.32 at y = 0.71 to 12.32 at y = 1.5. Where legT is below 6.25,
         // roughly y below 1.12, the thigh relief 0.09 is used; above it, 0.21.
         float leg = 16.0F * (y + 0.02F) - 12.0F;
         float legT = (leg + 0.32F) * 12.0F / 12.64F;
         legs[i] = leg >= -0.32F && leg <= 12.32F ? 0.041249998F + (legT < 6.25F ? 0.09F : 0.21F) / 16.0F : -1.0F;
      }

      // Dilate the suit profiles along y so the floor covers neighbouring relief.
      int reach = Math.round(12.0F);

      for (int i = 0; i < 303; i++) {
         float torsoMax = -1.0F;
         float legsMax = -1.0F;

         for (int j = Math.max(0, i - reach); j <= Math.min(302, i + reach); j++) {
            torsoMax = Math.max(torsoMax, torso[j]);
            legsMax = Math.max(legsMax, legs[j]);
         }

         // Each sample takes the maximum over ±12 neighbouring samples (±0.06 in y) and adds
         // 0.00625 of clearance. A window with no profile at all stays -1.
         SUIT_TORSO[i] = torsoMax < 0.0F ? -1.0F : torsoMax + 0.00625F;
         SUIT_LEGS[i] = legsMax < 0.0F ? -1.0F : legsMax + 0.00625F;
      }

      // Per-row factors and the flat rest grid: x spans ±width(t), y = t × LENGTH and z = REST_Z.
      for (int r = 0; r <= 24; r++) {
         float t = r / 24.0F;
         ROW_T[r] = t;
         ROW_HEM[r] = t * t;
         ROW_BILLOW[r] = CapeShape6.smoothstep(0.15F, 0.6F, t);
         ROW_RELAX[r] = CapeShape6.smoothstep(0.55F, 1.0F, t);
         ROW_XMAX[r] = width(t) + 0.62F;
         // tMid is the midpoint of the segment from row r − 1 to row r, so ROW_BEND describes that
         // segment. Its input is clamped to 0 for tMid up to 0.05 and to 1 from tMid 0.63 on.
         float tMid = (r - 0.5F) / 24.0F;
         ROW_BEND[r] = CapeShape6.smooth(clamp((tMid - 0.05F) / 0.58F, 0.0F, 1.0F));

         for (int c = 0; c <= 12; c++) {
            int k = index(r, c);
            REST[k] = (c * 2.0F / 12.0F - 1.0F) * width(t);
            REST[k + 1] = t * LENGTH;
            REST[k + 2] = REST_Z;
         }
      }

      // Rest segment lengths. The vertical length uses only x and y, since z is equal. The
      // horizontal length is |dx|, which is width(t) / 6 in every row, for example 0.0617 in row
      // 0.
      for (int r = 0; r <= 24; r++) {
         for (int c = 0; c <= 12; c++) {
            int vertex = r * 13 + c;
            int k = index(r, c);
            if (r > 0) {
               int up = index(r - 1, c);
               float dx = REST[k] - REST[up];
               float dy = REST[k + 1] - REST[up + 1];
               REST_V[vertex] = (float)Math.sqrt(dx * dx + dy * dy);
            }

            if (c > 0) {
               int left = index(r, c - 1);
               REST_H[vertex] = Math.abs(REST[k] - REST[left]);
            }
         }
      }

      // side = c / 6 − 1 gives -1, -0.833, ..., 0, ..., 1 across the 13 columns.
      for (int c = 0; c <= 12; c++) {
         float side = c * 2.0F / 12.0F - 1.0F;
         COL_SIDE[c] = side;
         COL_SIGN[c] = side < 0.0F ? -1.0F : (side > 0.0F ? 1.0F : 0.0F);
         COL_EDGE[c] = CapeShape6.smoothstep(0.55F, 1.0F, Math.abs(side));
         C1S[c] = (float)Math.sin(side * 0.9);
         C1C[c] = (float)Math.cos(side * 0.9);
         C2S[c] = (float)Math.sin(side * -1.6);
         C2C[c] = (float)Math.cos(side * -1.6);
      }

      // Structural, shear and bend links; links between two pinned vertices are dropped.
      List<float[]> links = new ArrayList<>();

      // For each vertex: structural links down and right (stiffness 1), both shear diagonals of
      // the cell (0.75), and bend links skipping one vertex down (0.45) and right (0.3).
      for (int r = 0; r <= 24; r++) {
         for (int c = 0; c <= 12; c++) {
            if (r < 24) {
               add(links, r, c, r + 1, c, 1.0F);
            }

            if (c < 12) {
               add(links, r, c, r, c + 1, 1.0F);
            }

            if (r < 24 && c < 12) {
               add(links, r, c, r + 1, c + 1, 0.75F);
               add(links, r, c + 1, r + 1, c, 0.75F);
            }

            if (r + 2 <= 24) {
               add(links, r, c, r + 2, c, 0.45F);
            }

            if (c + 2 <= 12) {
               add(links, r, c, r, c + 2, 0.3F);
            }
         }
      }

      TOTAL_LINKS = links.size();
      // Offsets below 39 are in row 0. A link with both ends there would get zero weight at both
      // ends, so it is removed; TOTAL_LINKS was taken before this.
      links.removeIf(link -> link[0] < 39.0F && link[1] < 39.0F);
      int n = links.size();
      LA = new int[n];
      LB = new int[n];
      LL = new float[n];
      LWA = new float[n];
      LWB = new float[n];

      for (int i = 0; i < n; i++) {
         float[] link = links.get(i);
         int a = (int)link[0];
         int b = (int)link[1];
         boolean pinnedA = a < 39;
         boolean pinnedB = b < 39;
         LA[i] = a;
         LB[i] = b;
         LL[i] = link[2];
         // Example: a stiffness-1 link from row 0 to row 1 gets weights 0 and 1, so the free
         // vertex takes the whole correction. Between two free vertices each end takes half.
         LWA[i] = link[3] * (pinnedA ? 0.0F : (pinnedB ? 1.0F : 0.5F));
         LWB[i] = link[3] * (pinnedB ? 0.0F : (pinnedA ? 1.0F : 0.5F));
      }

      EDGE_SIN = (float)Math.sin(1.3);
      EDGE_COS = (float)Math.cos(1.3);
   }

   /**
    * Per-step inputs to State.step. Wind, gravity and inertia are given in the cloth's local
    * frame, where the rest cape extends along +y and default gravity also points along +y. legs
    * holds up to four capsules of six floats each (two end points). headZ, headX and headHalf
    * shape the head bump used by floors.
    */
   public static final class Drive {
      public float windX;
      public float windY;
      public float windZ = 0.0F;
      public float gravX;
      public float gravY = 0.045F;
      public float gravZ;
      public float accX;
      public float accY;
      public float accZ;
      public float s;
      public float gust = 1.0F;
      public float flutter = 1.0F;
      public float phase;
      public float phaseRate;
      public float edgePhase;
      public float edgeRate;
      public float time;
      public boolean flying;
      public boolean settle;
      public int substeps;
      public int iterations;
      public final float[] legs = new float[24];
      public int legCount;
      public boolean ground;
      public float groundNX;
      public float groundNY;
      public float groundNZ;
      public float groundD;
      public float hipDrop;
      public float waistBend;
      public float kick;
      public float shapeKeep = 1.0F;
      public float legRadius;
      public boolean bounce;
      public float headZ = 0.17F;
      public float headX;
      public float headHalf = 0.35F;

      /**
       * Restores the three head fields to their initial values.
       */
      public void defaultHead() {
         this.headZ = 0.17F;
         this.headX = 0.0F;
         this.headHalf = 0.35F;
      }

      /**
       * Sums only the listed wind, gravity, inertia, speed and phase fields. Any NaN or infinity
       * fails, and so do finite values large enough to overflow the sum. step checks the ground,
       * hip, waist, leg and head values separately.
       */
      boolean finite() {
         float sum = this.windX
            + this.windY
            + this.windZ
            + this.gravX
            + this.gravY
            + this.gravZ
            + this.accX
            + this.accY
            + this.accZ
            + this.s
            + this.gust
            + this.flutter
            + this.phase
            + this.phaseRate
            + this.edgePhase
            + this.edgeRate
            + this.time;
         return Float.isFinite(sum);
      }
   }

   /**
    * Simulation state for one cape. reset, or the first step, builds it from a target shape. Each
    * step then advances current and previous and keeps renderOld for interpolation, with all
    * buffers allocated once and reused.
    */
   public static final class State {
      /**
       * Verlet pair: a vertex's velocity per substep is current − previous, so writing previous is
       * how the code adds or removes velocity.
       */
      private final float[] current = new float[975];
      private final float[] previous = new float[975];
      /**
       * Positions at the start of the last simulated step, after rebasing, or the snapped pose
       * after a reset. This is the from-end for mesh interpolation and for the speed in measure.
       */
      private final float[] renderOld = new float[975];
      private final float[] nrm = new float[975];
      /**
       * Smoothed per-substep velocities (vel) and their damped, unsmoothed source (velRaw), both
       * rebuilt by velocities() every substep.
       */
      private final float[] vel = new float[975];
      private final float[] velRaw = new float[975];
      private final float[] rb = new float[9];
      /**
       * Unit axis per row, plus the cosine and sine of its angle cap, for rows 1..24. rowAxes sets
       * them each step; applyCaps and measure read them.
       */
      private final float[] rowAxis = new float[75];
      private final float[] rowCos = new float[25];
      private final float[] rowSin = new float[25];
      private final CapeShape6.Mesh target = new CapeShape6.Mesh();
      private final CapeShape6.Mesh display = new CapeShape6.Mesh();
      private final float[] rowS1 = new float[25];
      private final float[] rowC1 = new float[25];
      private final float[] rowS2 = new float[25];
      private final float[] rowC2 = new float[25];
      private final float[] rowSE = new float[25];
      private final float[] rowCE = new float[25];
      /**
       * Bounding box (min xyz, then max xyz) for each valid leg capsule, expanded by legRadius, in
       * the same slot order as the compacted d.legs.
       */
      private final float[] legBox = new float[24];
      private float legRadius = 0.14F;
      /**
       * Each vertex's displacement along the ground normal before this substep's constraints.
       * impacts fills it and bounce reads it.
       */
      private final float[] impact = new float[325];
      /**
       * Set once a bounce has fired. Only a simulated step with d.bounce false clears it, so each
       * armed bounce fires at most once.
       */
      private boolean bounceDone;
      private boolean ready;
      public int lastGroundHits;
      public int lastBounces;
      private float axisX;
      private float axisY = 1.0F;
      private float axisZ;
      /**
       * Scratch direction shared by applyCaps and clampDir; clampDir rotates it in place.
       */
      private float dX;
      private float dY;
      private float dZ;
      public int lastSubsteps;
      public int lastIterations;
      public float lastMaxSpeed;
      public float lastTipX;
      public float lastTipY;
      public float lastTipZ;
      public float lastTipSpread;
      public int lastLegPushes;
      public float lastMaxAngleDeg;
      public float lastMinY;
      public int lastCapHits;
      public float lastKnLow;
      public float lastKeptDeg;

      public boolean ready() {
         return this.ready;
      }

      /**
       * Snaps all three buffers to the target shape, which zeroes velocity. time is scaled by
       * 0.14, as in step.
       */
      public void reset(float fx, float fy, float fz, float tension, float time) {
         CapeShape6.make(this.target, fx, fy, fz, tension, time * 0.14F, false);
         System.arraycopy(this.target.positions, 0, this.current, 0, this.current.length);
         System.arraycopy(this.current, 0, this.previous, 0, this.current.length);
         System.arraycopy(this.current, 0, this.renderOld, 0, this.current.length);
         this.ready = true;
         CapeCloth23.resets++;
      }

      /**
       * Copies current into previous, zeroing every vertex's velocity without moving it.
       */
      public void settle() {
         System.arraycopy(this.current, 0, this.previous, 0, this.current.length);
      }

      /**
       * Advances one frame. rebase is a column-major rotation, part of which is applied to the
       * cloth before simulating, and reset forces a snap to the target. An invalid drive or rebase
       * instead resets to a default flow at time 0.
       */
      public void step(CapeCloth23.Drive d, float[] rebase, boolean reset) {
         if (d != null && d.finite() && CapeCloth23.matrixFinite(rebase)) {
            float s = CapeCloth23.clamp(d.s, 0.0F, 1.0F);
            float gust = CapeCloth23.clamp(d.gust, 0.5F, 2.0F);
            float flutter = CapeCloth23.clamp(d.flutter, 0.0F, 2.0F);
            float gravLen = (float)Math.sqrt(d.gravX * d.gravX + d.gravY * d.gravY + d.gravZ * d.gravZ);
            // Upright unless gravity points more than 120° away from +y (normalised gravY ≤ -0.5).
            // Zero gravity counts as upright.
            boolean upright = !(gravLen > 1.0E-6F) || d.gravY / gravLen > -0.5F;
            float windX = d.windX;
            float windY = d.windY;
            float windZ = d.windZ;
            float windLen = (float)Math.sqrt(windX * windX + windY * windY + windZ * windZ);
            // Caps the wind length at 2.6; for example (3, 0, 4), of length 5, scales by 0.52 to
            // (1.56, 0, 2.08).
            if (windLen > 2.6F) {
               float f = 2.6F / windLen;
               windX *= f;
               windY *= f;
               windZ *= f;
               windLen = 2.6F;
            }

            // Keep a minimum upward component in the wind while upright.
            if (upright && windLen > 1.0E-6F && windY < 0.15F * windLen) {
               // While upright, the wind keeps at least 15% of its length in +y, and the
               // horizontal part is rescaled so the total length is unchanged. For example windLen
               // 2 with windY 0 becomes y 0.3 and horizontal 1.977. Wind with no horizontal part
               // is sent along +z.
               float y = 0.15F * windLen;
               float hor = (float)Math.sqrt(windX * windX + windZ * windZ);
               float want = (float)Math.sqrt(Math.max(0.0F, windLen * windLen - y * y));
               if (hor > 1.0E-6F) {
                  windX *= want / hor;
                  windZ *= want / hor;
               } else {
                  windX = 0.0F;
                  windZ = want;
               }

               windY = y;
            }

            // The drag factor grows with windLen, so the wind's push on the stream direction is
            // quadratic in speed; at windLen 2 the wind vector is scaled by 0.24.
            float drag = 0.12F * windLen;
            float dirX = d.gravX + windX * drag;
            float dirY = d.gravY + windY * drag;
            float dirZ = d.gravZ + windZ * drag;
            // On foot and at low speed, the target follows the raw gravity-plus-wind direction.
            // When flying or above s 0.3 it follows the clamped, normalised stream axis.
            boolean unclamped = d.flying || s > 0.3F;
            // streamAxis runs in both branches because rowAxes needs the axis for the angle caps.
            this.streamAxis(dirX, dirY, dirZ, upright);
            float tx = unclamped ? this.axisX : dirX;
            float ty = unclamped ? this.axisY : dirY;
            float tz = unclamped ? this.axisZ : dirZ;
            this.rowAxes(s);
            // Already simulating with no forced reset: carry part of the rebase rotation, then
            // simulate. Otherwise the else branch snaps to the target.
            if (this.ready && !reset) {
               // rb receives the kept rotation. The returned angle is the uncapped wish; it is
               // recorded in degrees after capping and counted in keepCaps when above KEEP_MAX.
               float wantKeep = CapeCloth23.blendRotation(rebase, CapeCloth23.frameKeep(s), this.rb);
               this.lastKeptDeg = (float)Math.toDegrees(Math.min(wantKeep, CapeCloth23.KEEP_MAX));
               if (wantKeep > CapeCloth23.KEEP_MAX) {
                  CapeCloth23.keepCaps++;
               }

               CapeCloth23.rotateRows(this.current, this.rb);
               // Rotating previous together with current keeps each vertex's velocity, turned into
               // the new frame.
               CapeCloth23.rotateRows(this.previous, this.rb);
               if (d.settle) {
                  this.settle();
               }

               // renderOld is taken after the rotation, so mesh interpolation blends only the
               // simulated motion.
               System.arraycopy(this.current, 0, this.renderOld, 0, this.current.length);
               CapeShape6.make(this.target, tx, ty, tz, s, d.time * 0.14F, unclamped);
               // An explicit substep count is capped at 8. Otherwise the count grows with speed: 2
               // at s = 0, 4 at s = 0.5 and 6 at s = 1.
               int substeps = d.substeps > 0 ? Math.min(8, d.substeps) : 2 + Math.round(4.0F * s);
               // Iterations default to ceil(24 / substeps) with a minimum of 4: 12 for 2 substeps,
               // 6 for 4 and 4 for 6. That keeps about ITER_TOTAL solves per frame.
               int iters = d.iterations > 0 ? d.iterations : Math.max(4, (24 + substeps - 1) / substeps);
               float h = 1.0F / substeps;
               float h2 = h * h;
               float invH = substeps;
               // Raised to the power h so that damping per frame does not depend on the substep
               // count. The product over a frame's substeps is 0.925 at rest and 0.95 at s = 1.
               float damp = (float)Math.pow(0.925F + 0.024999976F * s, h);
               if (d.kick > 0.0F && Float.isFinite(d.kick)) {
                  // The kick is capped at 1 and applied once per frame, scaled by h.
                  this.kick(Math.min(d.kick, 1.0F) * h);
               }

               // Share of the neighbour blend per substep. The unblended share, 0.7^h, compounds
               // to 0.7 over a frame whatever the substep count.
               float visc = 1.0F - (float)Math.pow(0.699999988079071, h);
               // Strength of the pull toward the target; it falls with speed and carries the same
               // h² as the acceleration term. A shapeKeep below 1 weakens it further.
               float shapeScale = (1.0F - 0.75F * s) * 4.0F * h2;
               if (d.shapeKeep < 1.0F && Float.isFinite(d.shapeKeep)) {
                  shapeScale *= CapeCloth23.clamp(d.shapeKeep, 0.0F, 1.0F);
               }

               float billow = d.flying ? 0.03F + 0.1F * s : 0.0F;
               // 1 / MASS.
               float invMass = 0.625F;
               float turbA = flutter * gust * (0.0008F + 0.016F * CapeCloth23.turbShape(s)) * invMass;
               // Wind carries part of the cloth's weight. Gravity keeps its full strength in still
               // air and loses up to 60% as windLen ramps over 0.15..1.2.
               float carry = 1.0F - 0.6F * CapeShape6.smoothstep(0.15F, 1.2F, windLen);
               float gx = d.gravX * carry;
               float gy = d.gravY * carry;
               float gz = d.gravZ * carry;
               // While upright, gravity never pulls toward -y.
               if (upright && gy < 0.0F) {
                  gy = 0.0F;
               }

               float knLow = CapeCloth23.lowSpeedDamping(windX, windZ, windLen);
               this.lastKnLow = knLow;
               float ix = d.accX;
               float iy = d.accY;
               float iz = d.accZ;
               // Inertial acceleration is capped at length 0.3 (INERTIA_CAP).
               float accLen = (float)Math.sqrt(ix * ix + iy * iy + iz * iz);
               if (accLen > 0.3F) {
                  float f = 0.3F / accLen;
                  ix *= f;
                  iy *= f;
                  iz *= f;
               }

               float edgeA = flutter * gust * 0.014F * CapeCloth23.edgeShape(s) * invMass;
               float k1 = 4.0F + 3.0F * s;
               float k2 = 7.0F + 3.0F * s;
               // Largest displacement per substep, enforced by limitVelocity. Over a frame it
               // ranges from 0.18 at rest to 0.70 at s = 1, split across the substeps.
               float maxStep = (0.18F + 0.52F * s) * h;
               // Vertical segments may stretch to 1.06 to 1.08 times their rest length;
               // limitStrain gives horizontal ones a fixed 1.08.
               float strainV = 1.06F + 0.02F * s;
               // Joint cap between consecutive segments: 26° at rest, narrowing to 17° at s = 1.
               float joint = CapeCloth23.CAP_JOINT_REST + (CapeCloth23.CAP_JOINT_FAST - CapeCloth23.CAP_JOINT_REST) * s;
               float cosJ = (float)Math.cos(joint);
               float sinJ = (float)Math.sin(joint);
               // The side relaxation of the back floor applies only in flight, scaled by s.
               float relax = d.flying ? s : 0.0F;
               boolean headOk = Float.isFinite(d.headZ + d.headX + d.headHalf);
               float headZ = headOk ? CapeCloth23.clamp(d.headZ, 0.17F, 0.42F) : 0.17F;
               float headX = headOk ? CapeCloth23.clamp(d.headX, -0.2F, 0.2F) : 0.0F;
               float headHalf = headOk ? CapeCloth23.clamp(d.headHalf, 0.3F, 0.5F) : 0.35F;
               // legRadius must be set before prepareLegs, which expands each capsule's box by it.
               // Invalid values fall back to 0.14.
               this.legRadius = d.legRadius > 0.0F && Float.isFinite(d.legRadius)
                  ? CapeCloth23.clamp(d.legRadius, 0.1F, 0.25F)
                  : 0.14F;
               int legs = this.prepareLegs(d);
               this.lastLegPushes = 0;
               this.lastCapHits = 0;
               float gnx = d.groundNX;
               float gny = d.groundNY;
               float gnz = d.groundNZ;
               float gd = d.groundD;
               float gn = gnx * gnx + gny * gny + gnz * gnz;
               // Ground is used only when enabled and finite, with a normal whose squared length
               // is within 2% of 1.
               boolean ground = d.ground && Float.isFinite(gn + gd) && gn > 0.98F && gn < 1.02F;
               this.lastGroundHits = 0;
               float hipDrop = Float.isFinite(d.hipDrop) ? CapeCloth23.clamp(d.hipDrop, 0.0F, 1.0F) : 0.0F;
               float waist = Float.isFinite(d.waistBend) ? CapeCloth23.clamp(d.waistBend, -0.6F, 1.2F) : 0.0F;
               this.lastBounces = 0;
               // Bounces need ground. A step without d.bounce re-arms bounceDone.
               boolean bounce = ground && d.bounce;
               if (!d.bounce) {
                  this.bounceDone = false;
               }

               for (int sub = 0; sub < substeps; sub++) {
                  // Phases advance to the end of each substep, so over a frame they move by
                  // phaseRate and edgeRate.
                  float ph = d.phase + d.phaseRate * (sub + 1) * h;
                  float eph = d.edgePhase + d.edgeRate * (sub + 1) * h;

                  for (int r = 1; r <= 24; r++) {
                     float t = CapeCloth23.ROW_T[r];
                     double a1 = ph - k1 * t;
                     double a2 = 1.73 * ph - k2 * t;
                     double ae = eph - 6.0 * t;
                     // Sines and cosines of the travelling-wave phases, computed once per row so
                     // the column loop only multiplies.
                     this.rowS1[r] = (float)Math.sin(a1);
                     this.rowC1[r] = (float)Math.cos(a1);
                     this.rowS2[r] = (float)Math.sin(a2);
                     this.rowC2[r] = (float)Math.cos(a2);
                     this.rowSE[r] = (float)Math.sin(ae);
                     this.rowCE[r] = (float)Math.cos(ae);
                  }

                  // Normals and smoothed velocities come from the positions before this substep's
                  // integration, because the loop below overwrites current.
                  CapeShape6.normals(this.current, this.nrm);
                  this.velocities(damp, visc);
                  float[] cur = this.current;
                  float[] prev = this.previous;
                  float[] tgt = this.target.positions;
                  float[] n = this.nrm;
                  float[] v = this.vel;

                  for (int r = 1; r <= 24; r++) {
                     float t = CapeCloth23.ROW_T[r];
                     // Lower rows catch more wind (area from 0.6 at the top to 1.0 at the hem,
                     // times 1/MASS) and more inertia (from 0.06 to 0.2 of the capped
                     // acceleration).
                     float area = (0.6F + 0.4F * t) * invMass;
                     float inert = 0.2F * (0.3F + 0.7F * t);
                     float bx = gx + ix * inert;
                     float by = gy + iy * inert;
                     float bz = gz + iz * inert;
                     // When the inertial acceleration points toward -y, lower rows are also pushed
                     // toward +z in proportion to t.
                     if (iy < 0.0F) {
                        bz -= 0.9F * iy * inert * t;
                     }

                     // The target pull is strongest near the top: the factor would be 0.025 ×
                     // shapeScale at t = 0 and is 0.007 × shapeScale at the hem.
                     float kShape = (0.007F + 0.018F * (1.0F - t) * (1.0F - t)) * shapeScale;
                     float lift = billow * CapeCloth23.ROW_BILLOW[r];
                     float turbEnv = turbA * CapeCloth23.ROW_HEM[r];
                     float edgeEnv = edgeA * CapeCloth23.ROW_HEM[r];
                     float s1 = this.rowS1[r];
                     float c1 = this.rowC1[r];
                     float s2 = this.rowS2[r];
                     float c2 = this.rowC2[r];
                     float se = this.rowSE[r];
                     float ce = this.rowCE[r];
                     // Caps the low-speed damping so it removes at most 80% of a vertex's normal
                     // velocity per substep. The force is knRow·area·vel·invH, and times h² that
                     // is knRow·area·h·vel, which this cap keeps at or below 0.8·vel.
                     float knRow = knLow > 0.0F ? Math.min(knLow, 0.8F * invH / area) : 0.0F;

                     for (int c = 0; c <= 12; c++) {
                        int k = (r * 13 + c) * 3;
                        float px = cur[k];
                        float py = cur[k + 1];
                        float pz = cur[k + 2];
                        float vx = v[k];
                        float vy = v[k + 1];
                        float vz = v[k + 2];
                        float nx = n[k];
                        float ny = n[k + 1];
                        float nz = n[k + 2];
                        // Relative wind: v is a displacement per substep, and multiplying by invH
                        // (the substep count) puts it in the same per-frame units as the wind.
                        float wx = windX - vx * invH;
                        float wy = windY - vy * invH;
                        float wz = windZ - vz * invH;
                        float vn = wx * nx + wy * ny + wz * nz;
                        float wlen = (float)Math.sqrt(wx * wx + wy * wy + wz * wz);
                        // Normal pressure is 0.3 × |vn| plus 0.06 × relative wind speed, times vn,
                        // so it keeps vn's sign and grows with its square.
                        float fn = (0.3F * Math.abs(vn) + 0.06F * wlen) * vn;
                        if (knRow > 0.0F) {
                           fn -= knRow * (vx * nx + vy * ny + vz * nz) * invH;
                        }

                        // Tangential drag of 0.03 × speed along the part of the relative wind that
                        // lies in the cloth's plane.
                        float ct = 0.03F * wlen;
                        float fx = area * (fn * nx + ct * (wx - vn * nx));
                        float fy = area * (fn * ny + ct * (wy - vn * ny));
                        float fz = area * (fn * nz + ct * (wz - vn * nz));
                        float f2 = fx * fx + fy * fy + fz * fz;
                        // The wind force is capped at length 0.9 (0.81 = 0.9²).
                        if (f2 > 0.80999994F) {
                           float scale = 0.9F / (float)Math.sqrt(f2);
                           fx *= scale;
                           fy *= scale;
                           fz *= scale;
                        }

                        // Expands to sin(a1 + 0.9·side) + 0.25·sin(a2 − 1.6·side): two waves
                        // travelling down the cape whose phase shifts across the width.
                        float wave = s1 * CapeCloth23.C1C[c] + c1 * CapeCloth23.C1S[c] + 0.25F * (s2 * CapeCloth23.C2C[c] + c2 * CapeCloth23.C2S[c]);
                        float push = turbEnv * wave;
                        float lateral = 0.0F;
                        float edgeW = CapeCloth23.COL_EDGE[c];
                        if (edgeW > 0.0F) {
                           float sign = CapeCloth23.COL_SIGN[c];
                           // Equals sin(ae + 1.3) on one side and sin(ae − 1.3) on the other.
                           // Twelve percent of the flap also moves the vertex along x, outward
                           // when the flap is positive.
                           float flap = edgeEnv * edgeW * (se * CapeCloth23.EDGE_COS + sign * ce * CapeCloth23.EDGE_SIN);
                           push += flap;
                           lateral = 0.12F * flap * sign;
                        }

                        float ax = bx + fx + push * nx + lateral;
                        float ay = by + fy + push * ny;
                        float az = bz + fz + push * nz;
                        // Verlet step: the old position becomes previous. The new position adds
                        // the smoothed velocity, acceleration × h² and a pull toward the target,
                        // whose z is raised by the billow lift.
                        prev[k] = px;
                        prev[k + 1] = py;
                        prev[k + 2] = pz;
                        cur[k] = px + vx + ax * h2 + kShape * (tgt[k] - px);
                        cur[k + 1] = py + vy + ay * h2 + kShape * (tgt[k + 1] - py);
                        cur[k + 2] = pz + vz + az * h2 + kShape * (tgt[k + 2] + lift - pz);
                     }
                  }

                  // Records each vertex's approach toward the ground before the constraints change
                  // it, while a bounce can still fire.
                  if (bounce && !this.bounceDone) {
                     this.impacts(gnx, gny, gnz);
                  }

                  for (int it = 0; it < iters; it++) {
                     // Each iteration re-pins row 0, relaxes every link once, then re-applies
                     // floors and ground without friction. Legs collide on odd iterations and
                     // always on the last, for example iterations 1, 3 and 5 of 6.
                     this.pin();
                     this.solveAll();
                     CapeCloth23.floors(this.current, relax, headZ, headX, headHalf, hipDrop, 0.0F, waist);
                     if (ground) {
                        CapeCloth23.ground(this.current, null, gnx, gny, gnz, gd, 0.0F);
                     }

                     if (legs > 0 && (it & 1) == 1 || legs > 0 && it == iters - 1) {
                        this.collideLegs(d, legs);
                     }
                  }

                  // Counts the full link total from before removal, once per iteration.
                  CapeCloth23.linkSolves += (long)iters * CapeCloth23.TOTAL_LINKS;
                  this.pin();
                  // Final pass in a fixed order. Pin, angle caps and strain limit come first, then
                  // floors and legs so the cloth ends outside the body. Ground with 40% friction
                  // and a possible bounce follow, and the speed cap on previous comes last.
                  this.lastCapHits = this.lastCapHits + this.applyCaps(cosJ, sinJ, upright);
                  this.limitStrain(strainV);
                  CapeCloth23.floors(this.current, relax, headZ, headX, headHalf, hipDrop, 0.0F, waist);
                  if (legs > 0) {
                     this.collideLegs(d, legs);
                  }

                  if (ground) {
                     // This time previous is passed in, so ground contact also removes 40% of the
                     // touching vertex's velocity.
                     this.lastGroundHits = this.lastGroundHits + CapeCloth23.ground(this.current, this.previous, gnx, gny, gnz, gd, 0.4F);
                     if (bounce) {
                        this.lastBounces += this.bounce(gnx, gny, gnz, gd, h);
                     }
                  }

                  this.limitVelocity(maxStep);
               }

               CapeCloth23.capHits += this.lastCapHits;
               // Any NaN or infinity in the buffers discards the step and resets to the default
               // flow, counted in nanResets.
               if (CapeCloth23.finite(this.current) && CapeCloth23.finite(this.previous)) {
                  this.lastSubsteps = substeps;
                  this.lastIterations = iters;
                  this.measure();
               } else {
                  CapeCloth23.nanResets++;
                  this.reset(0.0F, 1.0F, 0.16F, 0.0F, d.time);
               }
            } else {
               // First step or forced reset: snap all buffers to the target with zero velocity.
               // measure then reports zero speed, since renderOld equals current.
               CapeShape6.make(this.target, tx, ty, tz, s, d.time * 0.14F, unclamped);
               System.arraycopy(this.target.positions, 0, this.current, 0, this.current.length);
               System.arraycopy(this.current, 0, this.previous, 0, this.current.length);
               System.arraycopy(this.current, 0, this.renderOld, 0, this.current.length);
               this.ready = true;
               CapeCloth23.resets++;
               this.measure();
            }
         } else {
            // Invalid drive or non-finite rebase: reset to the default flow at time 0.
            this.reset(0.0F, 1.0F, 0.16F, 0.0F, 0.0F);
         }
      }

      /**
       * Normalises the stream direction, falling back to (0, 1, 0), and forbids -y while upright.
       * It also keeps z at least 0.02, the side the floors keep the cloth on. For example (0, 0,
       * -1) becomes (0, 1, 0.02) when upright, before the final normalisation.
       */
      private void streamAxis(float x, float y, float z, boolean upright) {
         float len = (float)Math.sqrt(x * x + y * y + z * z);
         if (len > 1.0E-6F && Float.isFinite(len)) {
            x /= len;
            y /= len;
            z /= len;
         } else {
            x = 0.0F;
            y = 1.0F;
            z = 0.0F;
         }

         if (upright && y < 0.0F) {
            y = 0.0F;
         }

         // Below 0.02, z is replaced. x and y are renormalised within their plane, or set vertical
         // if their part is under 0.05, and z is set to 0.02.
         if (z < 0.02F) {
            float plane = (float)Math.sqrt(x * x + y * y);
            if (plane < 0.05F) {
               x = 0.0F;
               y = upright ? 1.0F : -1.0F;
            } else {
               x /= plane;
               y /= plane;
            }

            z = 0.02F;
         }

         // Limiting |x| to 0.8 before the final normalisation bounds how far sideways the axis can
         // swing.
         x = CapeCloth23.clamp(x, -0.8F, 0.8F);
         len = (float)Math.sqrt(x * x + y * y + z * z);
         this.axisX = x / len;
         this.axisY = y / len;
         this.axisZ = z / len;
      }

      /**
       * Each row's axis blends from (0, 1, 0.13) toward the stream axis by ROW_BEND, so upper rows
       * stay near the body line. The axis cap widens by up to 25° where bend is small and never
       * exceeds 170°; at s = 0 it is 72° where bend is 1 and 97° where bend is 0.
       */
      private void rowAxes(float s) {
         float cap = CapeCloth23.CAP_AXIS_REST + (CapeCloth23.CAP_AXIS_FAST - CapeCloth23.CAP_AXIS_REST) * s;

         for (int r = 1; r <= 24; r++) {
            float bend = CapeCloth23.ROW_BEND[r];
            float x = this.axisX * bend;
            float y = 1.0F + (this.axisY - 1.0F) * bend;
            float z = 0.13F + (this.axisZ - 0.13F) * bend;
            float len = (float)Math.sqrt(x * x + y * y + z * z);
            // A zero or NaN length falls back to the stream axis itself.
            if (!(len > 1.0E-4F)) {
               x = this.axisX;
               y = this.axisY;
               z = this.axisZ;
               len = 1.0F;
            }

            int a = r * 3;
            this.rowAxis[a] = x / len;
            this.rowAxis[a + 1] = y / len;
            this.rowAxis[a + 2] = z / len;
            float rowCap = Math.min((float)Math.toRadians(170.0), cap + CapeCloth23.CAP_SEAM_EXTRA * (1.0F - bend));
            this.rowCos[r] = (float)Math.cos(rowCap);
            this.rowSin[r] = (float)Math.sin(rowCap);
         }
      }

      // Damped velocities, blended towards the average of neighbouring vertices.
      private void velocities(float damp, float visc) {
         float[] cur = this.current;
         float[] prev = this.previous;
         float[] raw = this.velRaw;
         float[] out = this.vel;

         // Pinned row: zero velocity in both buffers.
         for (int k = 0; k < 39; k++) {
            raw[k] = 0.0F;
            out[k] = 0.0F;
         }

         for (int k = 39; k < 975; k++) {
            raw[k] = (cur[k] - prev[k]) * damp;
         }

         // Each free vertex blends toward the mean raw velocity of its up, down, left and right
         // neighbours, two to four of them. The up neighbour always exists; for row 1 it is the
         // pinned row with zero velocity, which drags the top toward rest.
         for (int r = 1; r <= 24; r++) {
            for (int c = 0; c <= 12; c++) {
               int k = (r * 13 + c) * 3;
               int up = k - 39;
               float sx = raw[up];
               float sy = raw[up + 1];
               float sz = raw[up + 2];
               float count = 1.0F;
               if (r < 24) {
                  int down = k + 39;
                  sx += raw[down];
                  sy += raw[down + 1];
                  sz += raw[down + 2];
                  count++;
               }

               if (c > 0) {
                  sx += raw[k - 3];
                  sy += raw[k - 2];
                  sz += raw[k - 1];
                  count++;
               }

               if (c < 12) {
                  sx += raw[k + 3];
                  sy += raw[k + 4];
                  sz += raw[k + 5];
                  count++;
               }

               float inv = 1.0F / count;
               out[k] = raw[k] + visc * (sx * inv - raw[k]);
               out[k + 1] = raw[k + 1] + visc * (sy * inv - raw[k + 1]);
               out[k + 2] = raw[k + 2] + visc * (sz * inv - raw[k + 2]);
            }
         }
      }

      // Walks each column from the top, limiting segment angles to the previous segment and the row axis.
      private int applyCaps(float cosJ, float sinJ, boolean noUp) {
         float[] p = this.current;
         float[] axis = this.rowAxis;
         int hits = 0;

         for (int c = 0; c <= 12; c++) {
            int k0 = c * 3;
            float ox = p[k0];
            float oy = p[k0 + 1];
            float oz = p[k0 + 2];
            float nx = ox;
            float ny = oy;
            float nz = oz;
            float pdx = 0.0F;
            float pdy = 1.0F;
            float pdz = 0.0F;

            // Positions are rebuilt down the column from the pinned top. Each segment keeps its
            // length but may have its direction rotated, and the end point accumulates, so a
            // correction also moves every vertex below it.
            for (int r = 1; r <= 24; r++) {
               int k = (r * 13 + c) * 3;
               float qx = p[k];
               float qy = p[k + 1];
               float qz = p[k + 2];
               float sx = qx - ox;
               float sy = qy - oy;
               float sz = qz - oz;
               ox = qx;
               oy = qy;
               oz = qz;
               float len = (float)Math.sqrt(sx * sx + sy * sy + sz * sz);
               // A degenerate segment is carried over unchanged and leaves pd, the previous
               // direction, as it was.
               if (!(len > 1.0E-6F)) {
                  nx += sx;
                  ny += sy;
                  nz += sz;
                  p[k] = nx;
                  p[k + 1] = ny;
                  p[k + 2] = nz;
               } else {
                  this.dX = sx / len;
                  this.dY = sy / len;
                  this.dZ = sz / len;
                  boolean hit = false;
                  // Joint cap against the previous segment. Row 1 skips it; if row 1's segment is
                  // degenerate, row 2 compares against the initial (0, 1, 0).
                  if (r > 1 && this.clampDir(pdx, pdy, pdz, cosJ, sinJ)) {
                     hit = true;
                     CapeCloth23.capJointHits++;
                  }

                  int a = r * 3;
                  // Axis cap against this row's axis, using its speed-dependent cone.
                  if (this.clampDir(axis[a], axis[a + 1], axis[a + 2], this.rowCos[r], this.rowSin[r])) {
                     hit = true;
                     CapeCloth23.capAxisHits++;
                  }

                  // When upright, a segment pointing toward -y is flattened to horizontal. It
                  // keeps its x/z heading, or turns to +z if it had none.
                  if (noUp && this.dY < 0.0F) {
                     CapeCloth23.capUpHits++;
                     float plane = (float)Math.sqrt(this.dX * this.dX + this.dZ * this.dZ);
                     if (plane > 1.0E-6F) {
                        this.dX /= plane;
                        this.dZ /= plane;
                     } else {
                        this.dX = 0.0F;
                        this.dZ = 1.0F;
                     }

                     this.dY = 0.0F;
                     hit = true;
                  }

                  // hits counts each vertex once, whichever caps applied.
                  if (hit) {
                     hits++;
                  }

                  nx += this.dX * len;
                  ny += this.dY * len;
                  nz += this.dZ * len;
                  p[k] = nx;
                  p[k + 1] = ny;
                  p[k + 2] = nz;
                  pdx = this.dX;
                  pdy = this.dY;
                  pdz = this.dZ;
               }
            }
         }

         return hits;
      }

      /**
       * If the direction dX/dY/dZ lies outside the cone of half-angle cap around the unit axis a,
       * rotates it onto the cone's edge within the plane of a and the direction and returns true.
       * Otherwise it leaves the direction alone and returns false. Example: with a 26° cap, a
       * direction 40° off the axis ends exactly 26° off.
       */
      private boolean clampDir(float ax, float ay, float az, float cosCap, float sinCap) {
         float dot = this.dX * ax + this.dY * ay + this.dZ * az;
         if (dot >= cosCap) {
            return false;
         } else {
            float px = this.dX - ax * dot;
            float py = this.dY - ay * dot;
            float pz = this.dZ - az * dot;
            float len = (float)Math.sqrt(px * px + py * py + pz * pz);
            // The direction is parallel or opposite to the axis. A perpendicular is taken from z
            // with the axis part removed, or from x if the axis lies along z; if both fail, the
            // direction is left unchanged.
            if (!(len > 1.0E-6F)) {
               px = -ax * az;
               py = -ay * az;
               pz = 1.0F - az * az;
               len = (float)Math.sqrt(px * px + py * py + pz * pz);
               if (!(len > 1.0E-6F)) {
                  px = 1.0F - ax * ax;
                  py = -ay * ax;
                  pz = -az * ax;
                  len = (float)Math.sqrt(px * px + py * py + pz * pz);
                  if (!(len > 1.0E-6F)) {
                     return false;
                  }
               }
            }

            // cos·axis + sin·(unit perpendicular) is a unit vector at exactly the cap angle.
            this.dX = ax * cosCap + px / len * sinCap;
            this.dY = ay * cosCap + py / len * sinCap;
            this.dZ = az * cosCap + pz / len * sinCap;
            return true;
         }
      }

      /**
       * Fills the diagnostics. These are the largest vertex displacement since renderOld, the mean
       * position and z range of the hem row, the largest angle between any vertical segment and
       * its row axis, and minY.
       */
      private void measure() {
         float max = 0.0F;

         for (int k = 39; k < 975; k += 3) {
            float dx = this.current[k] - this.renderOld[k];
            float dy = this.current[k + 1] - this.renderOld[k + 1];
            float dz = this.current[k + 2] - this.renderOld[k + 2];
            max = Math.max(max, dx * dx + dy * dy + dz * dz);
         }

         this.lastMaxSpeed = (float)Math.sqrt(max);
         float sumX = 0.0F;
         float sumY = 0.0F;
         float sumZ = 0.0F;
         float lo = Float.MAX_VALUE;
         float hi = -3.4028235E38F;

         for (int c = 0; c <= 12; c++) {
            int k = CapeCloth23.index(24, c);
            sumX += this.current[k];
            sumY += this.current[k + 1];
            sumZ += this.current[k + 2];
            lo = Math.min(lo, this.current[k + 2]);
            hi = Math.max(hi, this.current[k + 2]);
         }

         this.lastTipX = sumX / 13.0F;
         this.lastTipY = sumY / 13.0F;
         this.lastTipZ = sumZ / 13.0F;
         this.lastTipSpread = hi - lo;
         float[] p = this.current;
         float minCos = 1.0F;

         for (int r = 1; r <= 24; r++) {
            int a = r * 3;
            float ax = this.rowAxis[a];
            float ay = this.rowAxis[a + 1];
            float az = this.rowAxis[a + 2];

            for (int c = 0; c <= 12; c++) {
               int k = (r * 13 + c) * 3;
               int up = k - 39;
               float dx = p[k] - p[up];
               float dy = p[k + 1] - p[up + 1];
               float dz = p[k + 2] - p[up + 2];
               float len = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
               if (len > 1.0E-6F) {
                  minCos = Math.min(minCos, (dx * ax + dy * ay + dz * az) / len);
               }
            }
         }

         // The angle comes from the smallest cosine, clamped so rounding cannot push acos outside
         // its domain.
         this.lastMaxAngleDeg = (float)Math.toDegrees(Math.acos(CapeCloth23.clamp(minCos, -1.0F, 1.0F)));
         this.lastMinY = CapeCloth23.minY(p);
      }

      /**
       * Returns the live position array, so writes to it change the simulation.
       */
      public float[] positions() {
         return this.current;
      }

      /**
       * Interpolates from renderOld to current by partial into the reused display mesh and
       * recomputes its normals. partial is clamped to [0, 1], and a non-finite value becomes 0. If
       * neither step nor reset has run yet, it builds a default state first.
       */
      public CapeShape6.Mesh mesh(float partial) {
         partial = Float.isFinite(partial) ? CapeCloth23.clamp(partial, 0.0F, 1.0F) : 0.0F;
         if (!this.ready) {
            this.reset(0.0F, 1.0F, 0.16F, 0.0F, 0.0F);
         }

         float[] out = this.display.positions;

         for (int i = 0; i < out.length; i++) {
            out[i] = this.renderOld[i] + (this.current[i] - this.renderOld[i]) * partial;
         }

         CapeShape6.normals(this.display);
         return this.display;
      }

      /**
       * Adds a ripple used only for drawing to mesh, along its normals, using the same wave and
       * edge-flap structure as step but different wave numbers. It returns the total amplitude
       * used. It returns 0 and leaves the mesh untouched when both amplitudes are at most 1e-4 or
       * phase is non-finite.
       */
      public float overlay(CapeShape6.Mesh mesh, float phase, float s, float gust, float strength) {
         s = CapeCloth23.clamp(s, 0.0F, 1.0F);
         strength = CapeCloth23.clamp(strength, 0.0F, 2.0F);
         gust = Float.isFinite(gust) ? CapeCloth23.clamp(gust, 0.5F, 2.0F) : 1.0F;
         float mid = CapeShape6.smoothstep(0.2F, 0.3F, s);
         // Both amplitudes grow with s and scale with gust. They are capped at 0.016 and 0.012
         // before the strength factor, so strength 2 can double the caps.
         float amp = Math.min(0.016F, (0.005F * mid + 0.012F * s * s) * gust) * strength;
         float edgeAmp = Math.min(0.012F, (0.004F * mid + 0.01F * s) * gust) * strength;
         if (!(amp > 1.0E-4F) && !(edgeAmp > 1.0E-4F) || !Float.isFinite(phase)) {
            return 0.0F;
         } else {
            float k1 = 6.0F + 4.0F * s;
            float k2 = 10.0F + 5.0F * s;
            float[] p = mesh.positions;
            float[] n = mesh.normals;

            for (int r = 1; r <= 24; r++) {
               float t = CapeCloth23.ROW_T[r];
               float env = amp * CapeCloth23.ROW_HEM[r];
               float edgeEnv = edgeAmp * CapeCloth23.ROW_HEM[r];
               float base = 0.025F + 0.009F * t;
               boolean back = t < 0.55F;
               double a1 = phase - k1 * t;
               double a2 = 1.6 * phase - k2 * t;
               double ae = 1.4 * phase - 9.0 * t;
               float s1 = (float)Math.sin(a1);
               float c1 = (float)Math.cos(a1);
               float s2 = (float)Math.sin(a2);
               float c2 = (float)Math.cos(a2);
               float w3 = 0.08F * (float)Math.sin(2.2 * phase - 15.0 * t);
               float se = (float)Math.sin(ae);
               float ce = (float)Math.cos(ae);

               for (int c = 0; c <= 12; c++) {
                  int k = (r * 13 + c) * 3;
                  // Same waves as in step, plus a third harmonic w3 shared by the whole row.
                  float wave = s1 * CapeCloth23.C1C[c]
                     + c1 * CapeCloth23.C1S[c]
                     + 0.25F * (s2 * CapeCloth23.C2C[c] + c2 * CapeCloth23.C2S[c])
                     + w3;
                  float dsp = env * wave;
                  float lateral = 0.0F;
                  float edgeW = CapeCloth23.COL_EDGE[c];
                  if (edgeW > 0.0F) {
                     float sign = CapeCloth23.COL_SIGN[c];
                     float flap = edgeEnv * edgeW * (se * CapeCloth23.EDGE_COS + sign * ce * CapeCloth23.EDGE_SIN);
                     dsp += flap;
                     lateral = 0.12F * flap * sign;
                  }

                  // Fade displacement towards the body near the back floor.
                  if (n[k + 2] * dsp < 0.0F && (back || Math.abs(p[k]) < 0.26F)) {
                     // Displacement toward -z is faded as the vertex nears the back-floor base, on
                     // the upper back (t < 0.55) or within |x| < 0.26. This keeps the ripple from
                     // pushing cloth into the body.
                     float fade = CapeShape6.smoothstep(base, base + 0.07F, p[k + 2]);
                     dsp *= fade;
                     lateral *= fade;
                  }

                  // x also receives the sideways share of the edge flap.
                  p[k] += n[k] * dsp + lateral;
                  p[k + 1] += n[k + 1] * dsp;
                  p[k + 2] += n[k + 2] * dsp;
               }
            }

            return amp + edgeAmp;
         }
      }

      // The first row is pinned to the rest pose.
      private void pin() {
         // Resetting both buffers also zeroes the top row's velocity.
         for (int i = 0; i < 39; i++) {
            this.current[i] = CapeCloth23.REST[i];
            this.previous[i] = CapeCloth23.REST[i];
         }
      }

      /**
       * One Gauss-Seidel pass over every link, updating positions in place, so later links see
       * earlier corrections. Example: rest 0.10, current 0.12, stiffness 1, both ends free gives
       * corr = 1/6, and each end moves 0.01 toward the other, restoring 0.10. If A is pinned, B
       * moves the full 0.02.
       */
      private void solveAll() {
         float[] p = this.current;
         int[] la = CapeCloth23.LA;
         int[] lb = CapeCloth23.LB;
         float[] ll = CapeCloth23.LL;
         float[] wa = CapeCloth23.LWA;
         float[] wb = CapeCloth23.LWB;

         for (int l = 0; l < la.length; l++) {
            int i = la[l];
            int j = lb[l];
            float dx = p[j] - p[i];
            float dy = p[j + 1] - p[i + 1];
            float dz = p[j + 2] - p[i + 2];
            float len = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
            // Coincident endpoints give no direction, so the link is skipped.
            if (!(len < 1.0E-7F)) {
               float corr = (len - ll[l]) / len;
               float ca = corr * wa[l];
               float cb = corr * wb[l];
               p[i] += dx * ca;
               p[i + 1] += dy * ca;
               p[i + 2] += dz * ca;
               p[j] -= dx * cb;
               p[j + 1] -= dy * cb;
               p[j + 2] -= dz * cb;
            }
         }
      }

      // Compacts the finite leg capsules to the front of the array and builds their bounding boxes.
      private int prepareLegs(CapeCloth23.Drive d) {
         // Copies each capsule whose six floats are finite into the next free slot of d.legs
         // itself, so the caller's array is reordered. At most four capsules are considered, and
         // the number kept is returned.
         int count = Math.max(0, Math.min(4, d.legCount));
         int ok = 0;

         for (int i = 0; i < count; i++) {
            float[] l = d.legs;
            int o = i * 6;
            boolean fin = true;

            for (int j = 0; j < 6; j++) {
               fin &= Float.isFinite(l[o + j]);
            }

            if (fin) {
               int b = ok * 6;
               this.legBox[b] = Math.min(l[o], l[o + 3]) - this.legRadius;
               this.legBox[b + 1] = Math.min(l[o + 1], l[o + 4]) - this.legRadius;
               this.legBox[b + 2] = Math.min(l[o + 2], l[o + 5]) - this.legRadius;
               this.legBox[b + 3] = Math.max(l[o], l[o + 3]) + this.legRadius;
               this.legBox[b + 4] = Math.max(l[o + 1], l[o + 4]) + this.legRadius;
               this.legBox[b + 5] = Math.max(l[o + 2], l[o + 5]) + this.legRadius;
               // Slot ok never exceeds i, so copying forward never overwrites a capsule still to
               // be read.
               if (ok != i) {
                  System.arraycopy(l, o, l, b, 6);
               }

               ok++;
            }
         }

         return ok;
      }

      /**
       * Leg collision starts at row 8, leaving the upper rows to the floors.
       */
      private void collideLegs(CapeCloth23.Drive d, int count) {
         this.lastLegPushes = this.lastLegPushes + CapeCloth23.pushOut(this.current, d.legs, this.legBox, count, 8, this.legRadius);
      }

      /**
       * Lowers previous z by v·t², which adds that much +z velocity per row: none at the top and
       * the full v at the hem.
       */
      private void kick(float v) {
         for (int r = 1; r <= 24; r++) {
            float t = CapeCloth23.ROW_T[r];
            float dz = v * t * t;

            for (int c = 0; c <= 12; c++) {
               this.previous[(r * 13 + c) * 3 + 2] -= dz;
            }
         }
      }

      /**
       * Covers rows 1..24; bounce reads only the rows from 12 down.
       */
      private void impacts(float nx, float ny, float nz) {
         float[] cur = this.current;
         float[] prev = this.previous;

         for (int v = 13; v < 325; v++) {
            int k = v * 3;
            this.impact[v] = (cur[k] - prev[k]) * nx + (cur[k + 1] - prev[k + 1]) * ny + (cur[k + 2] - prev[k + 2]) * nz;
         }
      }

      /**
       * Fires once per armed event. It needs at least 3 vertices in rows 20..24 that are moving
       * toward the ground and lie within 0.016 of the plane offset d. Rows 12..24 then have their
       * normal velocity raised to a target. Each is weighted by a ramp over rows 12..20, and only
       * vertices at most 0.3 above the contact height are changed. Returns the number of vertices
       * changed.
       */
      private int bounce(float nx, float ny, float nz, float d, float h) {
         if (this.bounceDone) {
            return 0;
         } else {
            float min = d + 0.012F;
            float[] cur = this.current;
            float[] prev = this.previous;
            int hits = 0;

            for (int v = 260; v < 325; v++) {
               int k = v * 3;
               if (this.impact[v] < 0.0F && cur[k] * nx + cur[k + 1] * ny + cur[k + 2] * nz <= min + 0.004F) {
                  hits++;
               }
            }

            if (hits < 3) {
               return 0;
            } else {
               this.bounceDone = true;
               int moved = 0;

               for (int r = 12; r <= 24; r++) {
                  float w = CapeShape6.smoothstep(12.0F, 20.0F, r);

                  for (int c = 0; c <= 12; c++) {
                     int v = r * 13 + c;
                     int k = v * 3;
                     float imp = this.impact[v];
                     float height = cur[k] * nx + cur[k + 1] * ny + cur[k + 2] * nz;
                     if (!(height > min + 0.3F) && !(w <= 0.0F)) {
                        float vn = (cur[k] - prev[k]) * nx
                           + (cur[k + 1] - prev[k + 1]) * ny
                           + (cur[k + 2] - prev[k + 2]) * nz;
                        // Target outward speed: 60% of the recorded approach, but at least 0.2·h,
                        // times the row weight. For example, an approach of -0.05 with h = 0.25
                        // gives max(0.03, 0.05) = 0.05 × w.
                        float want = Math.max(-0.6F * Math.min(0.0F, imp), 0.2F * h) * w;
                        // Only ever raises the normal velocity. Shifting previous by dv along -n
                        // changes only that component.
                        if (!(want <= vn)) {
                           float dv = want - vn;
                           prev[k] -= nx * dv;
                           prev[k + 1] -= ny * dv;
                           prev[k + 2] -= nz * dv;
                           moved++;
                        }
                     }
                  }
               }

               return moved;
            }
         }
      }

      /**
       * Works row by row from the top. Each vertex is first pulled toward the one above to at most
       * strainV × rest length, moving only the lower vertex. Then each horizontal pair longer than
       * 1.08 × rest is shortened by moving both ends half the excess.
       */
      private void limitStrain(float strainV) {
         float[] p = this.current;

         for (int r = 1; r <= 24; r++) {
            for (int c = 0; c <= 12; c++) {
               int v = r * 13 + c;
               int k = v * 3;
               int up = k - 39;
               float dx = p[k] - p[up];
               float dy = p[k + 1] - p[up + 1];
               float dz = p[k + 2] - p[up + 2];
               float max = strainV * CapeCloth23.REST_V[v];
               float len = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
               // Example: at the centre column the rest length is 0.057, so with strainV 1.06 the
               // segment is capped at about 0.0604.
               if (len > max) {
                  float f = max / len;
                  p[k] = p[up] + dx * f;
                  p[k + 1] = p[up + 1] + dy * f;
                  p[k + 2] = p[up + 2] + dz * f;
               }
            }

            for (int c = 1; c <= 12; c++) {
               int v = r * 13 + c;
               int k = v * 3;
               int left = k - 3;
               float dx = p[k] - p[left];
               float dy = p[k + 1] - p[left + 1];
               float dz = p[k + 2] - p[left + 2];
               float max = 1.08F * CapeCloth23.REST_H[v];
               float len = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
               if (len > max) {
                  float half = 0.5F * (len - max) / len;
                  p[k] -= dx * half;
                  p[k + 1] -= dy * half;
                  p[k + 2] -= dz * half;
                  p[left] += dx * half;
                  p[left + 1] += dy * half;
                  p[left + 2] += dz * half;
               }
            }
         }
      }

      /**
       * Caps each free vertex's displacement per substep at maxStep by moving previous toward
       * current, which keeps both direction and position.
       */
      private void limitVelocity(float maxStep) {
         for (int k = 39; k < 975; k += 3) {
            float dx = this.current[k] - this.previous[k];
            float dy = this.current[k + 1] - this.previous[k + 1];
            float dz = this.current[k + 2] - this.previous[k + 2];
            float len = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (len > maxStep) {
               float f = maxStep / len;
               this.previous[k] = this.current[k] - dx * f;
               this.previous[k + 1] = this.current[k + 1] - dy * f;
               this.previous[k + 2] = this.current[k + 2] - dz * f;
            }
         }
      }
   }

   /**
    * Back floor only: no hip drop, lift, waist bend or suit.
    */
   static void floors(float[] p, float relax, float headZ, float headX, float headHalf) {
      floors(p, relax, headZ, headX, headHalf, 0.0F, 0.0F, 0.0F);
   }

   /**
    * Same, with the suit floor off.
    */
   static void floors(float[] p, float relax, float headZ, float headX, float headHalf, float drop, float lift, float waist) {
      floors(p, relax, headZ, headX, headHalf, drop, lift, waist, false);
   }

   // Keeps the cloth behind the body: back floor, head, waist bend, hip drop and back arch.
   static void floors(float[] p, float relax, float headZ, float headX, float headHalf, float drop, float lift, float waist, boolean suit) {
      // The waist bend is capped at 1.2 rad. A waist below -0.02 becomes a back arch of up to 0.6
      // rad instead.
      float waistBend = waist > 0.0F ? Math.min(1.2F, waist) : 0.0F;
      float waistSin = (float)Math.sin(waistBend);
      float waistCos = (float)Math.cos(waistBend);
      float waistTan = (float)Math.tan(waistBend);
      float archBend = waist < -0.02F ? Math.min(0.6F, -waist) : 0.0F;
      float archSin = (float)Math.sin(archBend);
      float archCos = (float)Math.cos(archBend);
      float archTan = (float)Math.tan(archBend);

      for (int r = 1; r <= 24; r++) {
         float t = ROW_T[r];
         float xMax = ROW_XMAX[r];
         // The base floor rises from 0.025 at the top to 0.034 at the hem, and lift raises it by
         // up to 0.045.
         float base = 0.025F + 0.009F * t;
         if (lift > 0.0F) {
            base += 0.045F * Math.min(1.0F, lift);
         }

         // Side relaxation lowers the floor by up to relax × 0.35 × the row's ramp where |x| is
         // between 0.26 and 0.36.
         float relaxRow = relax * ROW_RELAX[r] * 0.35F;

         for (int c = 0; c <= 12; c++) {
            int k = (r * 13 + c) * 3;
            // x is first clamped to the row's limit, for example ±1.155 at the hem.
            float x = clamp(p[k], -xMax, xMax);
            p[k] = x;
            // The top four rows may not have y below 0.005.
            if (r <= 4 && p[k + 1] < 0.005F) {
               p[k + 1] = 0.005F;
            }

            // With the suit on, the floor is the higher of the base and the suit surface at this x
            // and y.
            float floor = suit ? Math.max(base, suitFloor(x, p[k + 1])) : base;
            float zMin = floor;
            float slope = 0.0F;
            if (relaxRow > 0.0F) {
               float absX = Math.abs(x);
               zMin -= relaxRow * CapeShape6.smoothstep(0.26F, 0.36F, absX);
               if (absX > 0.26F && absX < 0.36F) {
                  float u = (absX - 0.26F) / 0.100000024F;
                  // slope is minus relaxRow times the derivative of 3u² − 2u³ across the 0.1-wide
                  // band. This describes the tilted surface used when pushing a vertex out.
                  slope = -relaxRow * 6.0F * u * (1.0F - u) / 0.100000024F;
               }
            }

            float y = p[k + 1];
            // Near the top (y < 0.02) the head bump can raise the floor up to headZ within
            // headHalf of headX. Where it is higher, it replaces the relaxed floor and cancels the
            // slope.
            if (y < 0.02F) {
               float head = headZ
                  * CapeShape6.smoothstep(0.02F, -0.08F, y)
                  * (1.0F - CapeShape6.smoothstep(headHalf - 0.05F, headHalf + 0.05F, Math.abs(x - headX)));
               if (head > zMin) {
                  zMin = head;
                  slope = 0.0F;
               }
            }

            float dropZ = 0.0F;
            // For y above 0.355 the floor follows a circle of radius floor + 0.11 about (y 0.355,
            // z -0.11) for an arc up to radius·sin(bend), then a straight tangent line; yc stops
            // at 0.565. dropZ is how far that lies below the flat floor. Example: floor 0.03, bend
            // 0.5 and y 0.4 give radius 0.14 and yc 0.045 on the arc, so bent is 0.0226 and dropZ
            // 0.0074.
            if (waistBend > 0.0F && y > 0.355F) {
               float radius = floor - -0.11F;
               float yc = Math.min(y, 0.92F) - 0.355F;
               float arcEnd = radius * waistSin;
               float bent;
               if (yc <= arcEnd) {
                  bent = -0.11F + (float)Math.sqrt(Math.max(0.0F, radius * radius - yc * yc));
               } else {
                  bent = -0.11F + radius * waistCos - (yc - arcEnd) * waistTan;
               }

               dropZ = Math.max(0.0F, floor - bent);
            }

            // Hip drop lowers the floor further, by up to 1.2 × drop, ramping in over y
            // 0.74..0.92.
            if (drop > 0.0F && y > 0.74F) {
               dropZ += drop * 1.2F * CapeShape6.smoothstep(0.74F, 0.92F, y);
            }

            zMin -= dropZ;
            // The back arch raises the floor along a line tilted by the arch angle, starting where
            // yr passes -radius·sin(arch). Where that line is higher than the current floor it
            // wins and cancels the slope.
            if (archBend > 0.0F) {
               float radius = floor - -0.11F;
               float yr = y - 0.355F;
               if (yr > -radius * archSin) {
                  float arch = -0.11F + yr * archTan + radius / archCos;
                  if (arch > zMin) {
                     zMin = arch;
                     slope = 0.0F;
                  }
               }
            }

            float z = p[k + 2];
            // Below the floor on the sloped band, the vertex moves along the surface normal, with
            // push scaled by 1/(1 + slope²). It moves outward in x and ends no lower than the
            // floor at its new x. Elsewhere z is simply set to the floor.
            if (z < zMin) {
               if (slope < 0.0F) {
                  float push = (zMin - z) / (1.0F + slope * slope);
                  float newX = clamp(x - Math.signum(x) * slope * push, -xMax, xMax);
                  float newZ = floor - relaxRow * CapeShape6.smoothstep(0.26F, 0.36F, Math.abs(newX)) - dropZ;
                  p[k] = newX;
                  p[k + 2] = Math.max(z + push, newZ);
               } else {
                  p[k + 2] = zMin;
               }
            }
         }
      }
   }

   /**
    * Suit surface z at (x, y), interpolated linearly between the two nearest samples. The index is
    * clamped so i + 1 ≤ 302. Each profile is lowered by 0.1 beyond its side band, and the higher
    * of torso and legs is returned.
    */
   static float suitFloor(float x, float y) {
      float fi = (y - -0.06F) / 0.005F;
      if (fi > 0.0F) {
         if (fi > 301.999F) {
            fi = 301.999F;
         }
      } else {
         fi = 0.0F;
      }

      int i = (int)fi;
      float frac = fi - i;
      float torso = SUIT_TORSO[i] + (SUIT_TORSO[i + 1] - SUIT_TORSO[i]) * frac;
      float legs = SUIT_LEGS[i] + (SUIT_LEGS[i + 1] - SUIT_LEGS[i]) * frac;
      float absX = Math.abs(x);
      torso -= 0.1F * CapeShape6.smoothstep(0.29F, 0.33F, absX);
      legs -= 0.1F * CapeShape6.smoothstep(0.27F, 0.3F, absX);
      return Math.max(torso, legs);
   }

   /**
    * Pushes every free vertex to at least d + 0.012 along the unit normal and returns how many
    * moved. With prev and friction > 0, previous moves toward the pushed position by that
    * fraction. That leaves (1 − friction) of the velocity, 60% at 0.4.
    */
   static int ground(float[] p, float[] prev, float nx, float ny, float nz, float d, float friction) {
      float min = d + 0.012F;
      int moved = 0;

      for (int k = 39; k < 975; k += 3) {
         float height = p[k] * nx + p[k + 1] * ny + p[k + 2] * nz;
         if (height < min) {
            float push = min - height;
            p[k] += nx * push;
            p[k + 1] += ny * push;
            p[k + 2] += nz * push;
            if (prev != null && friction > 0.0F) {
               prev[k] += (p[k] - prev[k]) * friction;
               prev[k + 1] += (p[k + 1] - prev[k + 1]) * friction;
               prev[k + 2] += (p[k + 2] - prev[k + 2]) * friction;
            }

            moved++;
         }
      }

      return moved;
   }

   /**
    * Mean signed distance of one row's 13 vertices from the plane n·p = d.
    */
   static float rowAbove(float[] p, int row, float nx, float ny, float nz, float d) {
      float sum = 0.0F;

      for (int c = 0; c <= 12; c++) {
         int k = (row * 13 + c) * 3;
         sum += p[k] * nx + p[k + 1] * ny + p[k + 2] * nz - d;
      }

      return sum / 13.0F;
   }

   /**
    * Smallest signed distance from the plane over rows 1..24.
    */
   static float minAbove(float[] p, float nx, float ny, float nz, float d) {
      float min = Float.MAX_VALUE;

      for (int k = 39; k < 975; k += 3) {
         min = Math.min(min, p[k] * nx + p[k + 1] * ny + p[k + 2] * nz - d);
      }

      return min;
   }

   // Pushes vertices from fromRow downwards out of the given capsules.
   static int pushOut(float[] p, float[] caps, float[] box, int count, int fromRow, float radius) {
      int moved = 0;
      float r2 = radius * radius;

      for (int ci = 0; ci < count; ci++) {
         int o = ci * 6;
         float ax = caps[o];
         float ay = caps[o + 1];
         float az = caps[o + 2];
         float ex = caps[o + 3] - ax;
         float ey = caps[o + 4] - ay;
         float ez = caps[o + 5] - az;
         // Flooring the squared length at 1e-12 keeps the division finite for a zero-length
         // capsule.
         float ee = Math.max(1.0E-12F, ex * ex + ey * ey + ez * ez);
         float minX = box[o];
         float minY = box[o + 1];
         float minZ = box[o + 2];
         float maxX = box[o + 3];
         float maxY = box[o + 4];
         float maxZ = box[o + 5];

         // Covers vertices from fromRow to the hem, each first tested against the capsule's
         // expanded box.
         for (int k = fromRow * 39; k < 975; k += 3) {
            float x = p[k];
            float y = p[k + 1];
            float z = p[k + 2];
            if (!(x < minX) && !(x > maxX) && !(y < minY) && !(y > maxY) && !(z < minZ) && !(z > maxZ)) {
               // Finds the closest point on the segment, with the parameter clamped to [0, 1]. A
               // vertex inside the radius moves to the capsule surface along the line from that
               // point.
               float t = ((x - ax) * ex + (y - ay) * ey + (z - az) * ez) / ee;
               t = t < 0.0F ? 0.0F : (t > 1.0F ? 1.0F : t);
               float dx = x - (ax + ex * t);
               float dy = y - (ay + ey * t);
               float dz = z - (az + ez * t);
               float d2 = dx * dx + dy * dy + dz * dz;
               if (!(d2 >= r2)) {
                  // A vertex exactly on the axis has no direction, so it is pushed along +z by the
                  // radius.
                  if (d2 < 1.0E-10F) {
                     p[k + 2] = az + ez * t + radius;
                  } else {
                     float f = radius / (float)Math.sqrt(d2);
                     p[k] = ax + ex * t + dx * f;
                     p[k + 1] = ay + ey * t + dy * f;
                     p[k + 2] = az + ez * t + dz * f;
                  }

                  moved++;
               }
            }
         }
      }

      return moved;
   }

   /**
    * Filters raw velocity samples. The first sample is taken as is, and normal samples are blended
    * in by alpha with a capped, low-passed acceleration. Sudden untrusted jumps are rejected until
    * confirmed. update returns one of the status codes below, and settle flags an abrupt change or
    * a rejected sample.
    */
   public static final class Velocity {
      /**
       * Samples longer than this are scaled down to it before use.
       */
      public static final double MAX_SPEED = 24.0;
      public static final int ACCEPTED = 0;
      public static final int FIRST = 1;
      public static final int GAP = 2;
      public static final int REJECTED = 3;
      public static final int SNAPPED = 4;
      public double vx;
      public double vy;
      public double vz;
      public double ax;
      public double ay;
      public double az;
      public boolean settle;
      public int rejects;
      /**
       * has is false until the first finite sample; lastRx/lastRy/lastRz hold the latest rejected
       * jump, which the next sample is compared against.
       */
      private boolean has;
      private double lastRx;
      private double lastRy;
      private double lastRz;

      /**
       * Forgets all history, so the next finite sample is accepted as FIRST.
       */
      public void reset() {
         this.has = false;
         this.rejects = 0;
         this.vz = this.vy = this.vx = 0.0;
         this.az = this.ay = this.ax = 0.0;
         this.settle = false;
      }

      public double speed() {
         return Math.sqrt(this.vx * this.vx + this.vy * this.vy + this.vz * this.vz);
      }

      public double accel() {
         return Math.sqrt(this.ax * this.ax + this.ay * this.ay + this.az * this.az);
      }

      /**
       * gap marks a sample after a break, and trusted turns off jump detection. alpha and accAlpha
       * are blend factors, and accCap bounds the velocity change fed to the acceleration filter.
       */
      public int update(double rx, double ry, double rz, boolean gap, boolean trusted, double alpha, double accAlpha, double accCap) {
         this.settle = false;
         double rawLen = Math.sqrt(rx * rx + ry * ry + rz * rz);
         // Non-finite sample: acceleration is cleared. With no history it starts at zero velocity
         // and returns FIRST. Otherwise the velocity is kept and REJECTED is returned without
         // counting a reject.
         if (!Double.isFinite(rawLen)) {
            this.az = this.ay = this.ax = 0.0;
            if (!this.has) {
               this.vz = this.vy = this.vx = 0.0;
               this.has = true;
               return 1;
            } else {
               return 3;
            }
         } else {
            // Example: a sample of length 30 is scaled by 0.8 to length 24.
            if (rawLen > 24.0) {
               double f = 24.0 / rawLen;
               rx *= f;
               ry *= f;
               rz *= f;
               rawLen = 24.0;
            }

            if (!this.has) {
               this.vx = rx;
               this.vy = ry;
               this.vz = rz;
               this.az = this.ay = this.ax = 0.0;
               this.rejects = 0;
               this.has = true;
               return 1;
            } else {
               double jx = rx - this.vx;
               double jy = ry - this.vy;
               double jz = rz - this.vz;
               // A jump is an untrusted change larger than 6 + 1.5 × the current speed, for
               // example 12 at speed 4.
               boolean jump = !trusted && Math.sqrt(jx * jx + jy * jy + jz * jz) > 6.0 + 1.5 * this.speed();
               // After a gap the sample replaces the velocity unless it is a jump. Either way the
               // filter calms down and returns GAP.
               if (gap) {
                  if (!jump) {
                     this.vx = rx;
                     this.vy = ry;
                     this.vz = rz;
                  }

                  return this.calm(2);
               } else if (jump) {
                  // A jump is accepted once consecutive samples agree or after repeated rejects.
                  double dx = rx - this.lastRx;
                  double dy = ry - this.lastRy;
                  double dz = rz - this.lastRz;
                  // Agreement needs an earlier rejected sample within 1.5 + 0.25 × |sample| of
                  // this one. Failing that, the fourth jump in a row is accepted anyway, since
                  // rejects reaches 3 after three rejections.
                  boolean agrees = this.rejects > 0 && Math.sqrt(dx * dx + dy * dy + dz * dz) < 1.5 + 0.25 * rawLen;
                  if (agrees || this.rejects >= 3) {
                     this.vx = rx;
                     this.vy = ry;
                     this.vz = rz;
                     return this.calm(4);
                  } else {
                     // Rejected: the velocity stays, acceleration is cleared, and the sample is
                     // kept for the next agreement test.
                     this.lastRx = rx;
                     this.lastRy = ry;
                     this.lastRz = rz;
                     this.rejects++;
                     this.settle = true;
                     this.az = this.ay = this.ax = 0.0;
                     return 3;
                  }
               } else {
                  this.rejects = 0;
                  double oldX = this.vx;
                  double oldY = this.vy;
                  double oldZ = this.vz;
                  // Normal sample: exponential blend toward it. The change is capped at accCap
                  // before it feeds the acceleration low-pass, so acceleration is measured per
                  // update rather than per unit of time.
                  this.vx += (rx - this.vx) * alpha;
                  this.vy += (ry - this.vy) * alpha;
                  this.vz += (rz - this.vz) * alpha;
                  double qx = this.vx - oldX;
                  double qy = this.vy - oldY;
                  double qz = this.vz - oldZ;
                  double qLen = Math.sqrt(qx * qx + qy * qy + qz * qz);
                  if (qLen > accCap) {
                     double f = accCap / qLen;
                     qx *= f;
                     qy *= f;
                     qz *= f;
                  }

                  this.ax += (qx - this.ax) * accAlpha;
                  this.ay += (qy - this.ay) * accAlpha;
                  this.az += (qz - this.az) * accAlpha;
                  return 0;
               }
            }
         }
      }

      /**
       * Ends a jump or gap: clears rejects and acceleration, sets settle, and passes the status
       * code through.
       */
      private int calm(int result) {
         this.rejects = 0;
         this.settle = true;
         this.az = this.ay = this.ax = 0.0;
         return result;
      }
   }
}
