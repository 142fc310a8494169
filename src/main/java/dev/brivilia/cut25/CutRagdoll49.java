/*
 * Simulates articulated bodies in which each rigid segment is carried by four Verlet particles at
 * the corners of a tetrahedron inscribed in the segment's box, and is moved by position
 * corrections rather than forces. Setup calls axes, then segment for every part, then joint,
 * optionally surface and restOn, then place and launch; after that each tick calls step, and
 * renderers read pose, carry or the rotation arrays. Each step first runs begin on every body: a
 * per-kind script sets drive strengths and random kicks, then integration and drives run. It then
 * repeats shape matching, joint pins, resting-plane, keep-out and ground passes, interleaved with
 * capsule collisions between all segment pairs, and ends with cone limits, friction, final frames
 * and a sleep check. State shared between passes lives in flat arrays indexed by segment (stride
 * 3, 4 or 9), by particle (segment*4+k) or by joint.
 */
package dev.brivilia.cut25;

public final class CutRagdoll49 {
   /**
    * Largest distance a particle may travel in one tick: integrate rescales any displacement whose
    * square exceeds 0.3025, which is 0.55 squared. It is also added to the probe height on every
    * floor query sent to Ground.
    */
   public static final double STEP = 0.55;
   /**
    * Subtracted from the vertical displacement each tick after drag, so a resting particle gains
    * 0.072 of downward displacement per tick before contacts push it back.
    */
   public static final double GRAVITY = 0.072;
   /**
    * Multiplier on last tick's displacement; a particle moving 0.1 per tick keeps 0.0986 of it
    * before gravity is added.
    */
   public static final double DRAG = 0.986;
   /**
    * Clearance kept between hull points and the floor: contacts measure penetration as floor +
    * SKIN - y, so a point at floor + 0.006 is exactly touching.
    */
   public static final double SKIN = 0.006;
   /**
    * Segment role codes stored in role[]; brain and lastReach compare against the raw values,
    * treating 4 and 5 as legs, 2 and 3 as arms, 1 as head, and 0 as the torso that keepOut
    * protects.
    */
   public static final int R_TORSO = 0;
   public static final int R_HEAD = 1;
   public static final int R_ARM_R = 2;
   public static final int R_ARM_L = 3;
   public static final int R_LEG_R = 4;
   public static final int R_LEG_L = 5;
   public static final int R_LIMB = 6;
   /**
    * Body kinds select the script run by brain and the sleep delay in quietAge; K_FREE falls
    * through to the topple logic and is the only kind mustTip keeps awake.
    */
   public static final int K_FREE = 0;
   public static final int K_BODY = 1;
   public static final int K_UPPER = 2;
   public static final int K_LOWER = 3;
   public static final int K_QUAD = 4;
   /**
    * Hull-point slots per segment; hw is laid out as (segment*26 + point)*4 weights, and segment
    * stops accepting points at this count.
    */
   private static final int HULL = 26;
   /**
    * Number of random tips topple allows before giving up.
    */
   private static final int MAX_TIPS = 3;
   /**
    * Vertex index pairs for the six edges of a tetrahedron, used by segment to fill len with rest
    * edge lengths.
    */
   private static final int[][] EDGES = new int[][]{{0, 1}, {0, 2}, {0, 3}, {1, 2}, {1, 3}, {2, 3}};
   public final int capacity;
   public final int kind;
   /**
    * Segments and joints created so far, used as the live bound of every loop. Callers must keep
    * segs within capacity and joints within maxJoints, since segment and joint index the arrays
    * directly.
    */
   int segs;
   int joints;
   /**
    * Tick counter advanced once per step by begin, even while asleep; the kind scripts, impact
    * spacing and the plane timeout are all keyed to it.
    */
   public int age;
   /**
    * While set, begin skips the script, integration and drives, and step skips iterate and finish;
    * kick, launch, tipOver, wake and collide (through wake) clear it.
    */
   public boolean sleeping;
   /**
    * Consecutive quiet ticks counted by settle; reaching 10 puts the body to sleep, and wake,
    * kick, launch and tipOver reset it.
    */
   int still;
   /**
    * Current particle positions, four per segment at index segment*4 + k. Velocity is implicit as
    * current minus previous (ox, oy, oz), so writing the previous arrays is how launch, kick,
    * contacts and tipOver change velocity.
    */
   final double[] x;
   final double[] y;
   final double[] z;
   final double[] ox;
   final double[] oy;
   final double[] oz;
   /**
    * Inverse mass per particle, 4/mass of its segment, so the four particles together weigh the
    * segment mass; pins and restPlane share corrections by it.
    */
   final float[] im;
   /**
    * Rest particle positions relative to origin, already turned into world orientation by the
    * right and forward axes in effect when segment was called.
    */
   final float[] rx;
   final float[] ry;
   final float[] rz;
   /**
    * Six rest edge lengths per segment, in EDGES order.
    */
   final float[] len;
   final int[] role;
   final float[] mass;
   /**
    * Rest centroid (3 per segment) and rest frame (9 per segment, rows e1, e2, e3 from frameOf) of
    * each rest tetrahedron; lmin, lmax, longAxis, jaxis, jq and jal are expressed in this frame.
    */
   final float[] c0;
   final float[] f0;
   /**
    * Current centroid of each segment, written by frames.
    */
   final double[] cc;
   final float[] ff;
   /**
    * Current rotation per segment, row-major, rebuilt from quat by frames; it maps rest offsets
    * from c0 to world offsets from cc.
    */
   final float[] rot;
   /**
    * Orientation of each segment relative to its rest pose as x, y, z, w; place resets it to
    * identity and match refines it every pass starting from the previous value.
    */
   final double[] quat;
   /**
    * Copies of quat, cc and rot taken at the start of each tick by begin and by place, so pose can
    * interpolate between ticks.
    */
   final double[] pquat;
   final double[] pcc;
   final float[] prot;
   /**
    * Barycentric weights of each kept hull point against its segment's four particles, so a hull
    * point's position is a weighted sum of particle positions and follows any deformation.
    */
   final float[] hw;
   final int[] hulls;
   /**
    * Per-axis minimum and maximum of the hull points in the segment's rest frame, measured from
    * c0; plus or minus 0.1 when no hull was given.
    */
   final float[] lmin;
   final float[] lmax;
   /**
    * Longest box axis in the rest frame (longAxis) and in rest world orientation (longDir), with
    * its box length and the larger of the other two extents; capsule, upright and tipOver use
    * them.
    */
   final float[] longAxis;
   final float[] longLen;
   final float[] sideLen;
   final float[] longDir;
   /**
    * Capsule radius used for segment-to-segment collision.
    */
   final float[] capR;
   /**
    * Set during a tick when any hull point of the segment met the floor; integrate clears it
    * before the contact passes.
    */
   final boolean[] touching;
   /**
    * Tick, downward speed and floor point of the last recorded landing per segment, written by the
    * friction pass of contacts.
    */
   final int[] impactAge;
   final float[] impactSpeed;
   final double[] impact;
   /**
    * Restitution and friction per segment, set by surface; segment defaults them to 0 and 0.55.
    */
   final float[] bounce;
   final float[] friction;
   /**
    * Mean vertical displacement of the segment's particles right after integration, negative when
    * falling; contacts uses it as the landing speed.
    */
   final float[] fall;
   /**
    * Parent and child segment of each joint.
    */
   final int[] jp;
   final int[] jc;
   /**
    * Joint anchor as barycentric weights in the parent (ja) and child (jb) tetrahedra, and the
    * child's tip point (jt) as weights in the child.
    */
   final float[] ja;
   final float[] jb;
   final float[] jt;
   /**
    * Rest direction from the anchor to the child centroid, and the bend axis, both in the parent's
    * rest frame; cones and snapshot compare against jaxis.
    */
   final float[] jaxis;
   final float[] jbend;
   /**
    * Largest allowed angle in radians between that rest direction and the live anchor-to-child
    * direction; cones treats 3.1 and above as unlimited and snapshot may widen it.
    */
   final float[] jcone;
   /**
    * Target positions of the child's four particles relative to the parent centroid in the parent
    * frame (12 floats per joint), and the anchor in that frame; drives pull the child toward them.
    */
   final float[] jq;
   final float[] jal;
   /**
    * Per-joint drive stiffness (fraction of the gap closed each tick), bend angle in radians about
    * jbend, and reach strength with its world target.
    */
   final float[] tone;
   final float[] bend;
   final float[] reachK;
   final double[] reach;
   /**
    * World position the rest shape was placed at; the root drive pivots around it.
    */
   double originX;
   double originY;
   double originZ;
   /**
    * Horizontal unit vectors mapping box x and z into world x and z; the defaults leave box axes
    * as world axes.
    */
   float rightX = 1.0F;
   float rightZ;
   float forwardX;
   float forwardZ = 1.0F;
   /**
    * Root drive controls set by brain: rootTone is the blend fraction toward the root target, sway
    * its tilt angle in radians, sink how far it is lowered.
    */
   float rootTone;
   float sway;
   float sink;
   /**
    * Set by snapshot; it turns off keepOut and cones and makes brain hold joints with a low tone.
    */
   boolean rigor;
   float swayAxisX = 1.0F;
   float swayAxisZ;
   /**
    * Ragdoll and segment that this body's root segment rests on, and the contact plane in the
    * lower segment's rest space (point, unit normal, radius); onPlane turns off after misses or
    * with age.
    */
   CutRagdoll49 under;
   int underSeg = -1;
   final float[] plane = new float[7];
   boolean onPlane;
   int planeMiss;
   /**
    * Unit direction set by beam; drives tilts the root about the horizontal perpendicular to it
    * and lastReach places reach targets back along it.
    */
   float beamX;
   float beamY;
   float beamZ = 1.0F;
   /**
    * State of the xorshift generator behind rand, made nonzero by the constructor.
    */
   long seed;
   /**
    * Joint chosen by lastReach, or -1 when none is chosen.
    */
   int reachJoint = -1;
   /**
    * Tip bookkeeping for free bodies: tips made, tick of the last tip (far in the past so the
    * first spacing test passes), current run of upright ticks, and whether the give-up was
    * counted; the two static totals are shared by every instance.
    */
   int tips;
   int lastTip = -1000;
   int uprightRun;
   boolean gaveUp;
   public static int uprightTicksMax;
   public static int uprightGiveUps;
   int reachFrom;
   int reachTo;
   /**
    * Tick at which the next spasm may fire; 0 means not yet scheduled.
    */
   int nextSpasm;
   /**
    * Scratch buffers reused inside the step: fa and fb receive live frames, tmp a centroid, cap
    * two capsules for closest.
    */
   private final float[] fa = new float[9];
   private final float[] fb = new float[9];
   private final double[] tmp = new double[12];
   private final double[] cap = new double[14];
   /**
    * Segment pairs whose overlap is ignored, up to 48 entries of other body, this body's segment
    * and the other's segment.
    */
   private final CutRagdoll49[] exOther = new CutRagdoll49[48];
   private final byte[] exI = new byte[48];
   private final byte[] exJ = new byte[48];
   private int exCount;
   /**
    * Scratch weights for pushAt.
    */
   private final float[] pw = new float[4];
   /**
    * Event counters raised by collide, keepOut, cones, spasms and lastReach, plus the deepest
    * ground penetration seen and the number of ticks the resting plane held.
    */
   public int bumps;
   public int keepOuts;
   public int coneFixes;
   public int spasms;
   public int reaches;
   public float maxSink;
   public int planeTicks;

   /**
    * Sizes every array from capacity (segments) and maxJoints; no segment or joint exists until
    * segment and joint are called.
    */
   public CutRagdoll49(int capacity, int maxJoints, int kind, long seed) {
      this.capacity = capacity;
      this.kind = kind;
      // A zero xorshift state stays zero forever, so rand would return 0 on every call; a zero
      // seed is replaced.
      this.seed = seed == 0L ? -7046029254386353131L : seed;
      // Four particles per segment.
      int p = capacity * 4;
      this.x = new double[p];
      this.y = new double[p];
      this.z = new double[p];
      this.ox = new double[p];
      this.oy = new double[p];
      this.oz = new double[p];
      this.im = new float[p];
      this.rx = new float[p];
      this.ry = new float[p];
      this.rz = new float[p];
      this.len = new float[capacity * 6];
      this.role = new int[capacity];
      this.mass = new float[capacity];
      this.c0 = new float[capacity * 3];
      this.f0 = new float[capacity * 9];
      this.cc = new double[capacity * 3];
      this.ff = new float[capacity * 9];
      this.rot = new float[capacity * 9];
      this.quat = new double[capacity * 4];
      this.pquat = new double[capacity * 4];
      this.pcc = new double[capacity * 3];
      this.prot = new float[capacity * 9];
      this.hw = new float[capacity * 26 * 4];
      this.hulls = new int[capacity];
      this.lmin = new float[capacity * 3];
      this.lmax = new float[capacity * 3];
      this.longAxis = new float[capacity * 3];
      this.longLen = new float[capacity];
      this.sideLen = new float[capacity];
      this.longDir = new float[capacity * 3];
      this.capR = new float[capacity];
      this.touching = new boolean[capacity];
      this.impactAge = new int[capacity];
      this.impactSpeed = new float[capacity];
      this.impact = new double[capacity * 3];
      this.bounce = new float[capacity];
      this.friction = new float[capacity];
      this.fall = new float[capacity];
      // Joint arrays get at least one slot even when no joints are asked for.
      int j = Math.max(1, maxJoints);
      this.jp = new int[j];
      this.jc = new int[j];
      this.ja = new float[j * 4];
      this.jb = new float[j * 4];
      this.jt = new float[j * 4];
      this.jaxis = new float[j * 3];
      this.jbend = new float[j * 3];
      this.jcone = new float[j];
      this.jq = new float[j * 12];
      this.jal = new float[j * 3];
      this.tone = new float[j];
      this.bend = new float[j];
      this.reachK = new float[j];
      this.reach = new double[j * 3];

      // Start impact ticks at -1000 so a first landing passes the age - impactAge > 6 spacing test
      // at any age.
      for(int i = 0; i < capacity; ++i) {
         this.impactAge[i] = -1000;
      }

   }

   public int segments() {
      return this.segs;
   }

   public int role(int seg) {
      return this.role[seg];
   }

   /**
    * Sets the horizontal axes used by segment to orient boxes and by frontness and drives; segment
    * bakes the rotation into rx and rz, so this must come before the segments it should affect.
    */
   public void axes(float rightX, float rightZ, float forwardX, float forwardZ) {
      this.rightX = rightX;
      this.rightZ = rightZ;
      this.forwardX = forwardX;
      this.forwardZ = forwardZ;
   }

   /**
    * Normalises the given direction; a vector shorter than 1e-4 is ignored and the previous
    * direction, initially +z, is kept.
    */
   public void beam(float bx, float by, float bz) {
      float l = (float)Math.sqrt((double)(bx * bx + by * by + bz * bz));
      if (l > 1.0E-4F) {
         this.beamX = bx / l;
         this.beamY = by / l;
         this.beamZ = bz / l;
      }

   }

   /**
    * Adds a segment and returns its index. box is min x, y, z then max x, y, z in right/up/forward
    * terms; hull holds hullCount points of three floats in the same space as rx/ry/rz, since bary
    * compares them directly; mass is floored at 0.05.
    */
   public int segment(int role, float mass, float[] box, float[] hull, int hullCount) {
      int s = this.segs++;
      this.role[s] = role;
      this.mass[s] = Math.max(0.05F, mass);
      float[] b = new float[6];

      // Each box axis is padded to a half-extent of at least 0.06 around its centre; for example y
      // from 0 to 0.05 becomes -0.035 to 0.085, so the tetrahedron is never flat.
      for(int a = 0; a < 3; ++a) {
         float lo = box[a];
         float hi = box[a + 3];
         float c = (lo + hi) * 0.5F;
         float h = Math.max(0.06F, (hi - lo) * 0.5F);
         b[a] = c - h;
         b[a + 3] = c + h;
      }

      // Alternate corners of the box form a tetrahedron whose centroid is the box centre.
      float[][] corner = new float[][]{{b[0], b[1], b[2]}, {b[3], b[4], b[2]}, {b[3], b[1], b[5]}, {b[0], b[4], b[5]}};
      float inv = 4.0F / this.mass[s];

      for(int k = 0; k < 4; ++k) {
         int i = s * 4 + k;
         float bx = corner[k][0];
         float by = corner[k][1];
         float bz = corner[k][2];
         // Box x follows the right axis and box z the forward axis; with the default axes a corner
         // keeps its coordinates.
         this.rx[i] = bx * this.rightX + bz * this.forwardX;
         this.ry[i] = by;
         this.rz[i] = bx * this.rightZ + bz * this.forwardZ;
         this.im[i] = inv;
      }

      for(int e = 0; e < 6; ++e) {
         int a = s * 4 + EDGES[e][0];
         int c = s * 4 + EDGES[e][1];
         float dx = this.rx[a] - this.rx[c];
         float dy = this.ry[a] - this.ry[c];
         float dz = this.rz[a] - this.rz[c];
         this.len[s * 6 + e] = (float)Math.sqrt((double)(dx * dx + dy * dy + dz * dz));
      }

      // The rest frame and centroid must exist before hull extents are measured below.
      this.restFrame(s);
      int n = 0;
      float[] w = new float[4];

      // Up to 26 hull points are kept, skipping any within 1e-4 on every axis of an earlier input
      // point; if the tetrahedron is degenerate, bary fails and no point is kept.
      for(int k = 0; k < hullCount && n < 26; ++k) {
         float hx = hull[k * 3];
         float hy = hull[k * 3 + 1];
         float hz = hull[k * 3 + 2];
         boolean dup = false;

         for(int m = 0; m < k; ++m) {
            if (Math.abs(hull[m * 3] - hx) < 1.0E-4F && Math.abs(hull[m * 3 + 1] - hy) < 1.0E-4F && Math.abs(hull[m * 3 + 2] - hz) < 1.0E-4F) {
               dup = true;
               break;
            }
         }

         if (!dup && this.bary(s, hx, hy, hz, w)) {
            System.arraycopy(w, 0, this.hw, (s * 26 + n) * 4, 4);
            ++n;
         }
      }

      this.hulls[s] = n;
      float[] lo = new float[]{Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
      float[] hi = new float[]{-3.4028235E38F, -3.4028235E38F, -3.4028235E38F};

      // Extents use every input hull point, including duplicates and points past the 26 kept.
      for(int k = 0; k < hullCount; ++k) {
         float dx = hull[k * 3] - this.c0[s * 3];
         float dy = hull[k * 3 + 1] - this.c0[s * 3 + 1];
         float dz = hull[k * 3 + 2] - this.c0[s * 3 + 2];

         for(int a = 0; a < 3; ++a) {
            float l = this.f0[s * 9 + a * 3] * dx + this.f0[s * 9 + a * 3 + 1] * dy + this.f0[s * 9 + a * 3 + 2] * dz;
            lo[a] = Math.min(lo[a], l);
            hi[a] = Math.max(hi[a], l);
         }
      }

      for(int a = 0; a < 3; ++a) {
         this.lmin[s * 3 + a] = hullCount > 0 ? lo[a] : -0.1F;
         this.lmax[s * 3 + a] = hullCount > 0 ? hi[a] : 0.1F;
      }

      // The long axis comes from the unpadded box, with ties resolved toward y and then x. Example
      // extents 0.4, 1.2, 0.3: y is long, longLen 1.2 and sideLen 0.4.
      float ex = box[3] - box[0];
      float ey = box[4] - box[1];
      float ez = box[5] - box[2];
      float dx;
      float dy;
      float dz;
      if (ey >= ex && ey >= ez) {
         dx = 0.0F;
         dy = 1.0F;
         dz = 0.0F;
         this.longLen[s] = ey;
         this.sideLen[s] = Math.max(ex, ez);
      } else if (ex >= ez) {
         dx = this.rightX;
         dy = 0.0F;
         dz = this.rightZ;
         this.longLen[s] = ex;
         this.sideLen[s] = Math.max(ey, ez);
      } else {
         dx = this.forwardX;
         dy = 0.0F;
         dz = this.forwardZ;
         this.longLen[s] = ez;
         this.sideLen[s] = Math.max(ex, ey);
      }

      toLocal(this.f0, s, dx, dy, dz, this.longAxis, s * 3);
      this.longDir[s * 3] = dx;
      this.longDir[s * 3 + 1] = dy;
      this.longDir[s * 3 + 2] = dz;
      // Radius is a quarter of the two shorter extents' sum, times 0.95, floored at 0.05; with the
      // example above thin 0.3 and mid 0.4 give 0.7 * 0.25 * 0.95 = 0.16625.
      float thin = Math.min(ex, Math.min(ey, ez));
      float mid = ex + ey + ez - thin - this.longLen[s];
      this.capR[s] = Math.max(0.05F, (thin + mid) * 0.25F * 0.95F);
      this.friction[s] = 0.55F;
      this.bounce[s] = 0.0F;
      return s;
   }

   /**
    * Overrides friction and restitution for one segment: friction is the share of horizontal slip
    * undone per friction pass, bounce the share of landing speed returned upward.
    */
   public void surface(int seg, float friction, float bounce) {
      this.friction[seg] = friction;
      this.bounce[seg] = bounce;
   }

   /**
    * Connects two existing segments at a rest-space anchor and returns the joint index. cone
    * limits the swing in radians; (bendX, bendZ) is a horizontal bend axis, ignored when shorter
    * than 1e-4. It reads rest positions, so it belongs after both segment calls and before place.
    */
   public int joint(int parent, int child, float ax, float ay, float az, float cone, float bendX, float bendZ) {
      int j = this.joints++;
      this.jp[j] = parent;
      this.jc[j] = child;
      float[] w = new float[4];
      this.bary(parent, ax, ay, az, w);
      System.arraycopy(w, 0, this.ja, j * 4, 4);
      this.bary(child, ax, ay, az, w);
      System.arraycopy(w, 0, this.jb, j * 4, 4);
      this.jcone[j] = cone;
      int best = -1;
      float far = -1.0F;

      // the hull point farthest from the joint anchor becomes the limb tip
      for(int k = 0; k < this.hulls[child]; ++k) {
         int o = (child * 26 + k) * 4;
         float px = 0.0F;
         float py = 0.0F;
         float pz = 0.0F;

         for(int i = 0; i < 4; ++i) {
            px += this.hw[o + i] * this.rx[child * 4 + i];
            py += this.hw[o + i] * this.ry[child * 4 + i];
            pz += this.hw[o + i] * this.rz[child * 4 + i];
         }

         float d = (px - ax) * (px - ax) + (py - ay) * (py - ay) + (pz - az) * (pz - az);
         if (d > far) {
            far = d;
            best = o;
         }
      }

      // With no hull points on the child, the tip falls back to the anchor weights.
      if (best >= 0) {
         System.arraycopy(this.hw, best, this.jt, j * 4, 4);
      } else {
         System.arraycopy(this.jb, j * 4, this.jt, j * 4, 4);
      }

      // Rest direction from anchor to child centroid; when they coincide it defaults to straight
      // down.
      float dx = this.c0[child * 3] - ax;
      float dy = this.c0[child * 3 + 1] - ay;
      float dz = this.c0[child * 3 + 2] - az;
      float l = (float)Math.sqrt((double)(dx * dx + dy * dy + dz * dz));
      if (l < 1.0E-5F) {
         dy = -1.0F;
         l = 1.0F;
      }

      toLocal(this.f0, parent, dx / l, dy / l, dz / l, this.jaxis, j * 3);
      float bl = (float)Math.sqrt((double)(bendX * bendX + bendZ * bendZ));
      if (bl > 1.0E-4F) {
         toLocal(this.f0, parent, bendX / bl, 0.0F, bendZ / bl, this.jbend, j * 3);
      }

      // Records the child's rest particles in the parent's rest frame; drives pull toward these
      // until snapshot replaces them with a live pose.
      for(int k = 0; k < 4; ++k) {
         int i = child * 4 + k;
         toLocal(this.f0, parent, this.rx[i] - this.c0[parent * 3], this.ry[i] - this.c0[parent * 3 + 1], this.rz[i] - this.c0[parent * 3 + 2], this.jq, j * 12 + k * 3);
      }

      toLocal(this.f0, parent, ax - this.c0[parent * 3], ay - this.c0[parent * 3 + 1], az - this.c0[parent * 3 + 2], this.jal, j * 3);
      // Joints start limp; brain sets the tone every tick.
      this.tone[j] = 0.0F;
      return j;
   }

   /**
    * Declares that this body's root segment (index 0) lies on segment lowerSeg of another ragdoll.
    * Point and normal are given in the lower ragdoll's rest space; the normal is normalised, and
    * radius bounds how far sideways from the point contact is tested. A null lower body or a
    * near-zero normal leaves the state unchanged.
    */
   public void restOn(CutRagdoll49 lower, int lowerSeg, float px, float py, float pz, float nx, float ny, float nz, float radius) {
      float l = (float)Math.sqrt((double)(nx * nx + ny * ny + nz * nz));
      if (lower != null && !(l < 1.0E-4F)) {
         this.under = lower;
         this.underSeg = lowerSeg;
         this.plane[0] = px;
         this.plane[1] = py;
         this.plane[2] = pz;
         this.plane[3] = nx / l;
         this.plane[4] = ny / l;
         this.plane[5] = nz / l;
         this.plane[6] = radius;
         this.onPlane = true;
      }
   }

   /**
    * Puts the rest shape at the origin with zero velocity (previous equals current) and identity
    * orientation, then copies the frames into the previous buffers so the first pose call does not
    * blend from zeros. Call it after all segments and joints.
    */
   public void place(double originX, double originY, double originZ) {
      this.originX = originX;
      this.originY = originY;
      this.originZ = originZ;

      int s;
      for(s = 0; s < this.segs * 4; ++s) {
         this.x[s] = this.ox[s] = originX + (double)this.rx[s];
         this.y[s] = this.oy[s] = originY + (double)this.ry[s];
         this.z[s] = this.oz[s] = originZ + (double)this.rz[s];
      }

      for(s = 0; s < this.segs; ++s) {
         this.quat[s * 4] = 0.0;
         this.quat[s * 4 + 1] = 0.0;
         this.quat[s * 4 + 2] = 0.0;
         this.quat[s * 4 + 3] = 1.0;
      }

      this.frames();

      for(s = 0; s < this.segs; ++s) {
         System.arraycopy(this.cc, s * 3, this.pcc, s * 3, 3);
         System.arraycopy(this.rot, s * 9, this.prot, s * 9, 9);
         System.arraycopy(this.quat, s * 4, this.pquat, s * 4, 4);
      }

   }

   /**
    * Gives one segment linear velocity v and angular velocity w per tick about its centroid, by
    * setting previous positions to current minus (v + w x r). Example: w = (0, 1, 0) and a
    * particle 1 unit along +x gets an extra (0, 0, -1) per tick.
    */
   public void launch(int seg, double vx, double vy, double vz, double wx, double wy, double wz) {
      double cx = 0.0;
      double cy = 0.0;
      double cz = 0.0;

      int k;
      for(k = 0; k < 4; ++k) {
         cx += this.x[seg * 4 + k];
         cy += this.y[seg * 4 + k];
         cz += this.z[seg * 4 + k];
      }

      cx *= 0.25;
      cy *= 0.25;
      cz *= 0.25;

      for(k = 0; k < 4; ++k) {
         int i = seg * 4 + k;
         double dx = this.x[i] - cx;
         double dy = this.y[i] - cy;
         double dz = this.z[i] - cz;
         double sx = wy * dz - wz * dy;
         double sy = wz * dx - wx * dz;
         double sz = wx * dy - wy * dx;
         this.ox[i] = this.x[i] - (vx + sx);
         this.oy[i] = this.y[i] - (vy + sy);
         this.oz[i] = this.z[i] - (vz + sz);
      }

      this.sleeping = false;
      this.still = 0;
   }

   /**
    * Changes the velocity of the point with barycentric weights w[o..o+3] in segment seg by v.
    * Dividing by the squared weight norm makes that point's velocity change by exactly v; weights
    * (1, 0, 0, 0) move only particle 0. With parent 0 or above, the parent's particles get the
    * opposite change scaled as in react. Weights with norm below 1e-3 do nothing.
    */
   void kick(int seg, float[] w, int o, double vx, double vy, double vz, int parent) {
      double w2 = (double)(w[o] * w[o] + w[o + 1] * w[o + 1] + w[o + 2] * w[o + 2] + w[o + 3] * w[o + 3]);
      if (!(w2 < 1.0E-6)) {
         double sx = 0.0;
         double sy = 0.0;
         double sz = 0.0;

         int k;
         for(k = 0; k < 4; ++k) {
            int i = seg * 4 + k;
            double f = (double)w[o + k] / w2;
            this.ox[i] -= vx * f;
            this.oy[i] -= vy * f;
            this.oz[i] -= vz * f;
            sx += vx * f;
            sy += vy * f;
            sz += vz * f;
         }

         if (parent >= 0) {
            double r = (double)this.mass[seg] / (4.0 * (double)this.mass[parent]);

            for(k = 0; k < 4; ++k) {
               int i = parent * 4 + k;
               this.ox[i] += sx * r;
               this.oy[i] += sy * r;
               this.oz[i] += sz * r;
            }
         }

         this.sleeping = false;
         this.still = 0;
      }
   }

   /**
    * Freezes the current pose as the joints' drive target: each child's particles are re-expressed
    * in the parent's live frame, bends are cleared, cones are widened to fit, and overlapping
    * unjoined segment pairs of this body are excluded from collision. Setting rigor then turns off
    * keepOut and cones.
    */
   void snapshot() {
      for(int j = 0; j < this.joints; ++j) {
         int p = this.jp[j];
         int c = this.jc[j];
         this.liveFrame(p, this.fa, this.tmp);
         float[] f = this.fa;

         for(int k = 0; k < 4; ++k) {
            int i = c * 4 + k;
            double dx = this.x[i] - this.tmp[0];
            double dy = this.y[i] - this.tmp[1];
            double dz = this.z[i] - this.tmp[2];
            this.jq[j * 12 + k * 3] = (float)(f[0] * dx + f[1] * dy + f[2] * dz);
            this.jq[j * 12 + k * 3 + 1] = (float)(f[3] * dx + f[4] * dy + f[5] * dz);
            this.jq[j * 12 + k * 3 + 2] = (float)(f[6] * dx + f[7] * dy + f[8] * dz);
         }

         this.bend[j] = 0.0F;
         double ax = 0.0;
         double ay = 0.0;
         double az = 0.0;

         for(int k = 0; k < 4; ++k) {
            float wa = this.ja[j * 4 + k];
            ax += (double)wa * this.x[p * 4 + k];
            ay += (double)wa * this.y[p * 4 + k];
            az += (double)wa * this.z[p * 4 + k];
         }

         // Anchor-to-child-centroid direction, compared with the parent's rest axis carried into
         // world by the transposed live frame.
         double cx = (this.x[c * 4] + this.x[c * 4 + 1] + this.x[c * 4 + 2] + this.x[c * 4 + 3]) * 0.25 - ax;
         double cy = (this.y[c * 4] + this.y[c * 4 + 1] + this.y[c * 4 + 2] + this.y[c * 4 + 3]) * 0.25 - ay;
         double cz = (this.z[c * 4] + this.z[c * 4 + 1] + this.z[c * 4 + 2] + this.z[c * 4 + 3]) * 0.25 - az;
         double cl = Math.sqrt(cx * cx + cy * cy + cz * cz);
         if (cl > 1.0E-5) {
            double rx0 = f[0] * this.jaxis[j * 3] + f[3] * this.jaxis[j * 3 + 1] + f[6] * this.jaxis[j * 3 + 2];
            double ry0 = f[1] * this.jaxis[j * 3] + f[4] * this.jaxis[j * 3 + 1] + f[7] * this.jaxis[j * 3 + 2];
            double rz0 = f[2] * this.jaxis[j * 3] + f[5] * this.jaxis[j * 3 + 1] + f[8] * this.jaxis[j * 3 + 2];
            double d = (cx * rx0 + cy * ry0 + cz * rz0) / cl;
            double angle = Math.acos(Math.max(-1.0, Math.min(1.0, d)));
            // widen the cone so the frozen pose stays within it
            if (angle + 0.05 > (double)this.jcone[j]) {
               this.jcone[j] = (float)(angle + 0.05);
            }
         }
      }

      // Segments already overlapping in the frozen pose would otherwise be pushed apart while the
      // pose is held.
      for(int i = 0; i < this.segs; ++i) {
         for(int j = i + 1; j < this.segs; ++j) {
            if (!this.joined(i, j) && this.excluded(this, i, j) < 0 && closest(this, i, this, j, this.cap) > 0.0) {
               this.exclude(this, i, j);
            }
         }
      }

      this.rigor = true;
   }

   private final CutRagdoll49[] alone = new CutRagdoll49[]{this};

   /**
    * Steps this ragdoll on its own through the shared static step.
    */
   public void step(Ground ground) {
      step(this.alone, 1, ground);
   }

   /**
    * Advances n ragdolls one tick together. Bodies of single segments use 4 solver iterations, but
    * if any body has more than one segment every body gets 8. Sleeping bodies still age in begin
    * and take part in collide, which can wake them when an awake body pushes them.
    */
   public static void step(CutRagdoll49[] set, int n, Ground ground) {
      int iterations = 4;

      int d;
      for(d = 0; d < n; ++d) {
         set[d].begin();
         if (set[d].segs > 1) {
            iterations = 8;
         }
      }

      // Each iteration solves every awake body's own constraints first, then every pair including
      // each body with itself, so inter-body and intra-body capsules see the same corrected
      // positions. Only the last iteration lets restPlane update its hit bookkeeping.
      for(int it = 0; it < iterations; ++it) {
         for(d = 0; d < n; ++d) {
            if (!set[d].sleeping) {
               set[d].iterate(ground, it == iterations - 1);
            }
         }

         for(int a = 0; a < n; ++a) {
            for(int b = a; b < n; ++b) {
               collide(set[a], set[b]);
            }
         }
      }

      // finish runs only for bodies still awake.
      for(d = 0; d < n; ++d) {
         if (!set[d].sleeping) {
            set[d].finish(ground);
         }
      }

   }

   /**
    * Saves last tick's centroid, rotation and quaternion before anything moves, then for an awake
    * body runs the script, integration and drives in that order, so changes to tone, bend and
    * reach act on the same tick.
    */
   private void begin() {
      ++this.age;

      int s;
      for(s = 0; s < this.segs; ++s) {
         System.arraycopy(this.cc, s * 3, this.pcc, s * 3, 3);
         System.arraycopy(this.rot, s * 9, this.prot, s * 9, 9);
         System.arraycopy(this.quat, s * 4, this.pquat, s * 4, 4);
      }

      if (!this.sleeping) {
         this.brain();
         this.integrate();
         this.drives();
      }
   }

   /**
    * One solver pass: restore rigid shapes, close joint gaps, keep the root on its plane, push
    * limb tips out of the torso, then lift hull points out of the floor without friction.
    */
   private void iterate(Ground ground, boolean last) {
      this.match();
      this.pins();
      if (this.under != null && this.onPlane) {
         this.restPlane(last);
      }

      this.keepOut();
      this.contacts(ground, false);
   }

   /**
    * Cone limits and pins come first, then a single friction pass that also bounces and records
    * landings, then alternating shape matching and plain contact passes so the last correction is
    * shape matching; frames then publishes the result and settle checks for sleep.
    */
   private void finish(Ground ground) {
      this.cones();
      this.pins();
      this.contacts(ground, true);
      this.match();
      this.contacts(ground, false);
      this.match();
      this.frames();
      this.settle();
   }

   /**
    * Clears sleep without touching velocities.
    */
   void wake() {
      if (this.sleeping) {
         this.sleeping = false;
         this.still = 0;
      }

   }

   /**
    * Verlet step: new displacement is old displacement times DRAG, minus GRAVITY in y, capped at
    * STEP. Example: a displacement of 0.8 per tick is scaled to 0.55 along the same direction.
    */
   private void integrate() {
      int i;
      for(i = 0; i < this.segs * 4; ++i) {
         double vx = (this.x[i] - this.ox[i]) * DRAG;
         double vy = (this.y[i] - this.oy[i]) * DRAG + -GRAVITY;
         double vz = (this.z[i] - this.oz[i]) * DRAG;
         double v2 = vx * vx + vy * vy + vz * vz;
         // clamp per-tick speed to STEP
         if (v2 > 0.3025) {
            double f = STEP / Math.sqrt(v2);
            vx *= f;
            vy *= f;
            vz *= f;
         }

         this.ox[i] = this.x[i];
         this.oy[i] = this.y[i];
         this.oz[i] = this.z[i];
         this.x[i] += vx;
         this.y[i] += vy;
         this.z[i] += vz;
      }

      // touching is cleared here and set again by the contact passes within the same tick.
      for(i = 0; i < this.segs; ++i) {
         this.touching[i] = false;
         int s = i * 4;
         this.fall[i] = (float)((this.y[s] - this.oy[s] + this.y[s + 1] - this.oy[s + 1] + this.y[s + 2] - this.oy[s + 2] + this.y[s + 3] - this.oy[s + 3]) * 0.25);
      }

   }

   // Fits each segment's rotation to its deformed tetrahedron and restores the rigid shape.
   private void match() {
      for(int s = 0; s < this.segs; ++s) {
         int i = s * 4;
         double cx = (this.x[i] + this.x[i + 1] + this.x[i + 2] + this.x[i + 3]) * 0.25;
         double cy = (this.y[i] + this.y[i + 1] + this.y[i + 2] + this.y[i + 3]) * 0.25;
         double cz = (this.z[i] + this.z[i + 1] + this.z[i + 2] + this.z[i + 3]) * 0.25;
         // Cross-covariance of current offsets from the live centroid against rest offsets from
         // c0; the rotation that best aligns them is what the loop below extracts.
         double a00 = 0.0;
         double a01 = 0.0;
         double a02 = 0.0;
         double a10 = 0.0;
         double a11 = 0.0;
         double a12 = 0.0;
         double a20 = 0.0;
         double a21 = 0.0;
         double a22 = 0.0;

         for(int k = 0; k < 4; ++k) {
            double px = this.x[i + k] - cx;
            double py = this.y[i + k] - cy;
            double pz = this.z[i + k] - cz;
            double qx = (double)(this.rx[i + k] - this.c0[s * 3]);
            double qy = (double)(this.ry[i + k] - this.c0[s * 3 + 1]);
            double qz = (double)(this.rz[i + k] - this.c0[s * 3 + 2]);
            a00 += px * qx;
            a01 += px * qy;
            a02 += px * qz;
            a10 += py * qx;
            a11 += py * qy;
            a12 += py * qz;
            a20 += pz * qx;
            a21 += pz * qy;
            a22 += pz * qz;
         }

         int o = s * 4;
         double qx = this.quat[o];
         double qy = this.quat[o + 1];
         double qz = this.quat[o + 2];
         double qw = this.quat[o + 3];

         // Up to eight corrections starting from the stored quaternion: omega is the sum over the
         // three columns of (column of R) x (column of A), divided by the sum of their dot
         // products, and q is turned by |omega| about it. It stops when omega is below 1e-9, or
         // right after applying one below 1e-6.
         for(int it = 0; it < 8; ++it) {
            double r00 = 1.0 - 2.0 * (qy * qy + qz * qz);
            double r01 = 2.0 * (qx * qy - qz * qw);
            double r02 = 2.0 * (qx * qz + qy * qw);
            double r10 = 2.0 * (qx * qy + qz * qw);
            double r11 = 1.0 - 2.0 * (qx * qx + qz * qz);
            double r12 = 2.0 * (qy * qz - qx * qw);
            double r20 = 2.0 * (qx * qz - qy * qw);
            double r21 = 2.0 * (qy * qz + qx * qw);
            double r22 = 1.0 - 2.0 * (qx * qx + qy * qy);
            double wx = r10 * a20 - r20 * a10 + (r11 * a21 - r21 * a11) + (r12 * a22 - r22 * a12);
            double wy = r20 * a00 - r00 * a20 + (r21 * a01 - r01 * a21) + (r22 * a02 - r02 * a22);
            double wz = r00 * a10 - r10 * a00 + (r01 * a11 - r11 * a01) + (r02 * a12 - r12 * a02);
            double dot = r00 * a00 + r10 * a10 + r20 * a20 + r01 * a01 + r11 * a11 + r21 * a21 + r02 * a02 + r12 * a12 + r22 * a22;
            // The 1e-9 keeps the division finite when all particles sit on the centroid.
            double inv = 1.0 / (Math.abs(dot) + 1.0E-9);
            wx *= inv;
            wy *= inv;
            wz *= inv;
            double w = Math.sqrt(wx * wx + wy * wy + wz * wz);
            if (w < 1.0E-9) {
               break;
            }

            double half = w * 0.5;
            double sn = Math.sin(half) / w;
            double dx = wx * sn;
            double dy = wy * sn;
            double dz = wz * sn;
            double dw = Math.cos(half);
            // The increment multiplies on the left, so it is a rotation in world axes;
            // renormalising stops the quaternion drifting from unit length.
            double nx = dw * qx + dx * qw + dy * qz - dz * qy;
            double ny = dw * qy - dx * qz + dy * qw + dz * qx;
            double nz = dw * qz + dx * qy - dy * qx + dz * qw;
            double nw = dw * qw - dx * qx - dy * qy - dz * qz;
            double l = Math.sqrt(nx * nx + ny * ny + nz * nz + nw * nw);
            qx = nx / l;
            qy = ny / l;
            qz = nz / l;
            qw = nw / l;
            if (w < 1.0E-6) {
               break;
            }
         }

         this.quat[o] = qx;
         this.quat[o + 1] = qy;
         this.quat[o + 2] = qz;
         this.quat[o + 3] = qw;
         double r00 = 1.0 - 2.0 * (qy * qy + qz * qz);
         double r01 = 2.0 * (qx * qy - qz * qw);
         double r02 = 2.0 * (qx * qz + qy * qw);
         double r10 = 2.0 * (qx * qy + qz * qw);
         double r11 = 1.0 - 2.0 * (qx * qx + qz * qz);
         double r12 = 2.0 * (qy * qz - qx * qw);
         double r20 = 2.0 * (qx * qz - qy * qw);
         double r21 = 2.0 * (qy * qz + qx * qw);
         double r22 = 1.0 - 2.0 * (qx * qx + qy * qy);

         // Particles are reset to centroid plus R times rest offset, which removes stretch
         // introduced by other passes while keeping the centroid.
         for(int k = 0; k < 4; ++k) {
            double px = (double)(this.rx[i + k] - this.c0[s * 3]);
            double py = (double)(this.ry[i + k] - this.c0[s * 3 + 1]);
            double pz = (double)(this.rz[i + k] - this.c0[s * 3 + 2]);
            this.x[i + k] = cx + r00 * px + r01 * py + r02 * pz;
            this.y[i + k] = cy + r10 * px + r11 * py + r12 * pz;
            this.z[i + k] = cz + r20 * px + r21 * py + r22 * pz;
         }
      }

   }

   /**
    * For each joint, the anchor point in the parent (weights ja) and in the child (weights jb) are
    * pulled together. The gap is divided by the sum of w squared times im, then each particle
    * moves by its weight times its inverse mass, so the gap closes in one pass and lighter sides
    * move more. Example: anchors at particle 0 of each side with im 4: the sum is 8 and each
    * particle moves half the gap.
    */
   private void pins() {
      for(int j = 0; j < this.joints; ++j) {
         int p = this.jp[j];
         int c = this.jc[j];
         double ax = 0.0;
         double ay = 0.0;
         double az = 0.0;
         double bx = 0.0;
         double by = 0.0;
         double bz = 0.0;
         double sp = 0.0;
         double sc = 0.0;

         int k;
         for(k = 0; k < 4; ++k) {
            float wa = this.ja[j * 4 + k];
            float wb = this.jb[j * 4 + k];
            int ip = p * 4 + k;
            int ic = c * 4 + k;
            ax += (double)wa * this.x[ip];
            ay += (double)wa * this.y[ip];
            az += (double)wa * this.z[ip];
            bx += (double)wb * this.x[ic];
            by += (double)wb * this.y[ic];
            bz += (double)wb * this.z[ic];
            sp += (double)(wa * wa * this.im[ip]);
            sc += (double)(wb * wb * this.im[ic]);
         }

         double s = sp + sc;
         if (!(s < 1.0E-9)) {
            double dx = (bx - ax) / s;
            double dy = (by - ay) / s;
            double dz = (bz - az) / s;

            for(k = 0; k < 4; ++k) {
               int ip = p * 4 + k;
               int ic = c * 4 + k;
               double fp = this.ja[j * 4 + k] * this.im[ip];
               double fc = this.jb[j * 4 + k] * this.im[ic];
               this.x[ip] += dx * fp;
               this.y[ip] += dy * fp;
               this.z[ip] += dz * fp;
               this.x[ic] -= dx * fc;
               this.y[ic] -= dy * fc;
               this.z[ic] -= dz * fc;
            }
         }
      }

   }

   /**
    * Before rigor, for joints whose parent is a torso (role 0), tests the child's tip in the
    * parent's live frame against the parent's hull extents shrunk to 85%. A tip strictly inside on
    * all three axes is moved to the nearest shrunk face and the parent takes the reaction.
    */
   private void keepOut() {
      if (!this.rigor) {
         for(int j = 0; j < this.joints; ++j) {
            int p = this.jp[j];
            int c = this.jc[j];
            if (this.role[p] == 0) {
               this.liveFrame(p, this.fa, this.tmp);
               double tx = 0.0;
               double ty = 0.0;
               double tz = 0.0;

               int k;
               for(k = 0; k < 4; ++k) {
                  float w = this.jt[j * 4 + k];
                  tx += (double)w * this.x[c * 4 + k];
                  ty += (double)w * this.y[c * 4 + k];
                  tz += (double)w * this.z[c * 4 + k];
               }

               double dx = tx - this.tmp[0];
               double dy = ty - this.tmp[1];
               double dz = tz - this.tmp[2];
               float[] f = this.fa;
               // Tip offset from the parent centroid along the live frame rows, comparable with
               // lmin and lmax because frameOf builds the live and rest frames from the same three
               // particles.
               double l0 = (double)f[0] * dx + (double)f[1] * dy + (double)f[2] * dz;
               double l1 = (double)f[3] * dx + (double)f[4] * dy + (double)f[5] * dz;
               double l2 = (double)f[6] * dx + (double)f[7] * dy + (double)f[8] * dz;
               double best = Double.MAX_VALUE;
               int axis = -1;
               double target = 0.0;
               double at = 0.0;
               boolean inside = true;

               // push a limb tip that ended up inside the torso out through the nearest face
               for(int a = 0; a < 3 && inside; ++a) {
                  double la = a == 0 ? l0 : (a == 1 ? l1 : l2);
                  double lo = (double)this.lmin[p * 3 + a] * 0.85;
                  double hi = (double)this.lmax[p * 3 + a] * 0.85;
                  if (la <= lo || la >= hi) {
                     inside = false;
                     break;
                  }

                  // Distances to both faces are checked on each axis and the smallest wins.
                  // Example: extents of plus or minus 0.3 shrink to 0.255; a tip at 0.2 on one
                  // axis and near 0 on the others is moved to 0.255 on that axis.
                  if (la - lo < best) {
                     best = la - lo;
                     axis = a;
                     target = lo;
                     at = la;
                  }

                  if (hi - la < best) {
                     best = hi - la;
                     axis = a;
                     target = hi;
                     at = la;
                  }
               }

               if (inside && axis >= 0) {
                  double push = target - at;
                  double wx = (double)f[axis * 3] * push;
                  double wy = (double)f[axis * 3 + 1] * push;
                  double wz = (double)f[axis * 3 + 2] * push;
                  double w2 = 0.0;

                  // Dividing by the squared weight norm moves the tip point by exactly the push,
                  // as in kick.
                  for(k = 0; k < 4; ++k) {
                     w2 += (double)(this.jt[j * 4 + k] * this.jt[j * 4 + k]);
                  }

                  if (!(w2 < 1.0E-6)) {
                     double sumX = 0.0;
                     double sumY = 0.0;
                     double sumZ = 0.0;

                     for(k = 0; k < 4; ++k) {
                        double g = (double)this.jt[j * 4 + k] / w2;
                        int i = c * 4 + k;
                        this.x[i] += wx * g;
                        this.y[i] += wy * g;
                        this.z[i] += wz * g;
                        sumX += wx * g;
                        sumY += wy * g;
                        sumZ += wz * g;
                     }

                     this.react(c, p, sumX, sumY, sumZ);
                     ++this.keepOuts;
                  }
               }
            }
         }

      }
   }

   /**
    * Resolves hull points against the Ground floor and walls; without a ground it does nothing.
    * The plain pass lifts only points with positive penetration. The friction pass also counts
    * points up to 0.012 above contact, undoes horizontal slip, removes downward velocity with
    * bounce, and records landings.
    */
   private void contacts(Ground ground, boolean friction) {
      if (ground != null) {
         for(int s = 0; s < this.segs; ++s) {
            int n = this.hulls[s];
            double low = Double.MAX_VALUE;

            for(int k = 0; k < n; ++k) {
               int o = (s * 26 + k) * 4;
               double py = 0.0;

               for(int i = 0; i < 4; ++i) {
                  py += (double)this.hw[o + i] * this.y[s * 4 + i];
               }

               low = Math.min(low, py);
            }

            double sx = (this.x[s * 4] + this.x[s * 4 + 1] + this.x[s * 4 + 2] + this.x[s * 4 + 3]) * 0.25;
            double sz = (this.z[s * 4] + this.z[s * 4 + 1] + this.z[s * 4 + 2] + this.z[s * 4 + 3]) * 0.25;
            // segments well above the floor skip the non-friction pass
            if (low > ground.floor(sx, low + STEP, sz) + 0.75 + (double)this.longLen[s] && !friction) {
               continue;
            }

            for(int k = 0; k < n; ++k) {
               int o = (s * 26 + k) * 4;
               double px = 0.0;
               double py = 0.0;
               double pz = 0.0;
               double w2 = 0.0;

               for(int i = 0; i < 4; ++i) {
                  float w = this.hw[o + i];
                  int q = s * 4 + i;
                  px += (double)w * this.x[q];
                  py += (double)w * this.y[q];
                  pz += (double)w * this.z[q];
                  w2 += (double)(w * w);
               }

               if (!(w2 < 1.0E-6)) {
                  double floor = ground.floor(px, py + STEP, pz);
                  double pen = floor + SKIN - py;
                  boolean contact = friction ? pen > -0.012 : pen > 0.0;
                  // A penetration of 1.05 or more is not lifted; that point goes to the wall test
                  // instead.
                  if (contact && pen < 1.05) {
                     this.touching[s] = true;
                     if (!friction && pen > (double)this.maxSink) {
                        this.maxSink = (float)pen;
                     }

                     double push = Math.max(0.0, pen);
                     double fx = 0.0;
                     double fz = 0.0;
                     double dv = 0.0;
                     if (friction) {
                        double qx = 0.0;
                        double qy = 0.0;
                        double qz = 0.0;

                        for(int i = 0; i < 4; ++i) {
                           float w = this.hw[o + i];
                           qx += (double)w * this.ox[s * 4 + i];
                           qy += (double)w * this.oy[s * 4 + i];
                           qz += (double)w * this.oz[s * 4 + i];
                        }

                        // Horizontal slip since last tick. Under 0.012 the point sticks fully (mu
                        // 1); above it, friction[s] of the slip is undone, so a slip of 0.05 with
                        // friction 0.55 leaves 0.0225.
                        double tx = px - qx;
                        double tz = pz - qz;
                        double grip = 0.012;
                        float mu = tx * tx + tz * tz < grip * grip ? 1.0F : this.friction[s];
                        fx = -tx * (double)mu;
                        fz = -tz * (double)mu;
                        // vn is the vertical displacement after the push; when negative, dv lowers
                        // the previous y so the velocity becomes -bounce times vn. Example: vn
                        // -0.1 and bounce 0.3 give dv 0.13 and an upward velocity of 0.03.
                        double vn = py + push - qy;
                        if (vn < 0.0) {
                           dv = -vn * (1.0 + (double)this.bounce[s]);
                        }
                     }

                     // Corrections are spread by w over the squared weight norm, so the hull point
                     // itself moves by the full amount.
                     for(int i = 0; i < 4; ++i) {
                        double g = (double)this.hw[o + i] / w2;
                        int q = s * 4 + i;
                        this.y[q] += push * g;
                        this.x[q] += fx * g;
                        this.z[q] += fz * g;
                        this.oy[q] -= dv * g;
                     }
                  } else if (ground.wall(px, py, pz)) {
                     double qx = 0.0;
                     double qz = 0.0;

                     int i;
                     for(i = 0; i < 4; ++i) {
                        float w = this.hw[o + i];
                        qx += (double)w * this.ox[s * 4 + i];
                        qz += (double)w * this.oz[s * 4 + i];
                     }

                     for(i = 0; i < 4; ++i) {
                        double g = (double)this.hw[o + i] / w2;
                        int q = s * 4 + i;
                        this.x[q] += (qx - px) * g;
                        this.z[q] += (qz - pz) * g;
                     }
                  }
               }
            }

            // A landing is recorded when the segment falls faster than 0.12 per tick and more than
            // 6 ticks have passed since its last recorded one.
            if (friction && this.touching[s]) {
               double speed = (double)(-this.fall[s]);
               if (speed > 0.12 && this.age - this.impactAge[s] > 6) {
                  double cx = (this.x[s * 4] + this.x[s * 4 + 1] + this.x[s * 4 + 2] + this.x[s * 4 + 3]) * 0.25;
                  double cy = (this.y[s * 4] + this.y[s * 4 + 1] + this.y[s * 4 + 2] + this.y[s * 4 + 3]) * 0.25;
                  double cz = (this.z[s * 4] + this.z[s * 4 + 1] + this.z[s * 4 + 2] + this.z[s * 4 + 3]) * 0.25;
                  this.impactAge[s] = this.age;
                  this.impactSpeed[s] = (float)speed;
                  this.impact[s * 3] = cx;
                  this.impact[s * 3 + 1] = ground.floor(cx, cy + STEP, cz);
                  this.impact[s * 3 + 2] = cz;
               }
            }
         }

      }
   }

   /**
    * Keeps this body's root segment on a plane attached to another body's segment. Root hull
    * points no farther sideways than radius from the plane point and between 0.35 below and 0.02
    * above the plane count as hits; those below are pushed out along the normal, split between the
    * two bodies by inverse mass.
    */
   private void restPlane(boolean last) {
      CutRagdoll49 l = this.under;
      int ls = this.underSeg;
      if (l != null && ls >= 0 && ls < l.segs) {
         l.liveFrame(ls, this.fb, this.tmp);
         float[] r = this.fb;
         double[] t = this.tmp;
         double lcx = t[0];
         double lcy = t[1];
         double lcz = t[2];
         float[] f0l = l.f0;
         int b = ls * 9;
         double rpx = (double)(this.plane[0] - l.c0[ls * 3]);
         double rpy = (double)(this.plane[1] - l.c0[ls * 3 + 1]);
         double rpz = (double)(this.plane[2] - l.c0[ls * 3 + 2]);
         // The rest offset is turned into local coordinates with the rest frame rows, then back
         // into world with the live frame columns; the normal takes the same route without an
         // offset.
         double qx = (double)f0l[b] * rpx + (double)f0l[b + 1] * rpy + (double)f0l[b + 2] * rpz;
         double qy = (double)f0l[b + 3] * rpx + (double)f0l[b + 4] * rpy + (double)f0l[b + 5] * rpz;
         double qz = (double)f0l[b + 6] * rpx + (double)f0l[b + 7] * rpy + (double)f0l[b + 8] * rpz;
         double ppx = lcx + (double)r[0] * qx + (double)r[3] * qy + (double)r[6] * qz;
         double ppy = lcy + (double)r[1] * qx + (double)r[4] * qy + (double)r[7] * qz;
         double ppz = lcz + (double)r[2] * qx + (double)r[5] * qy + (double)r[8] * qz;
         double nqx = f0l[b] * this.plane[3] + f0l[b + 1] * this.plane[4] + f0l[b + 2] * this.plane[5];
         double nqy = f0l[b + 3] * this.plane[3] + f0l[b + 4] * this.plane[4] + f0l[b + 5] * this.plane[5];
         double nqz = f0l[b + 6] * this.plane[3] + f0l[b + 7] * this.plane[4] + f0l[b + 8] * this.plane[5];
         double nx = (double)r[0] * nqx + (double)r[3] * nqy + (double)r[6] * nqz;
         double ny = (double)r[1] * nqx + (double)r[4] * nqy + (double)r[7] * nqz;
         double nz = (double)r[2] * nqx + (double)r[5] * nqy + (double)r[8] * nqz;
         double radius = (double)this.plane[6];
         boolean any = false;
         int root = 0;
         int n = this.hulls[root];
         double ru = 0.0;
         double rl = 0.0;

         int k;
         for(k = 0; k < 4; ++k) {
            ru += (double)this.im[root * 4 + k];
            rl += (double)l.im[ls * 4 + k];
         }

         // share is the root's fraction of the two segments' summed inverse masses; a root of mass
         // 1 (im sum 16) on a segment of mass 3 (im sum about 5.33) gives the root 0.75.
         double share = ru / Math.max(1.0E-6, ru + rl);

         for(k = 0; k < n; ++k) {
            int o = (root * 26 + k) * 4;
            double px = 0.0;
            double py = 0.0;
            double pz = 0.0;
            double w2 = 0.0;

            for(int i = 0; i < 4; ++i) {
               float w = this.hw[o + i];
               px += (double)w * this.x[root * 4 + i];
               py += (double)w * this.y[root * 4 + i];
               pz += (double)w * this.z[root * 4 + i];
               w2 += (double)(w * w);
            }

            double dx = px - ppx;
            double dy = py - ppy;
            double dz = pz - ppz;
            double s = dx * nx + dy * ny + dz * nz;
            double ex = dx - s * nx;
            double ey = dy - s * ny;
            double ez = dz - s * nz;
            if (!(ex * ex + ey * ey + ez * ez > radius * radius) && !(s > 0.02) && !(s < -0.35) && !(w2 < 1.0E-6)) {
               any = true;
               if (!(s >= 0.0)) {
                  double push = -s;

                  int i;
                  double g;
                  int q;
                  for(i = 0; i < 4; ++i) {
                     g = (double)this.hw[o + i] / w2 * share;
                     q = root * 4 + i;
                     this.x[q] += nx * push * g;
                     this.y[q] += ny * push * g;
                     this.z[q] += nz * push * g;
                  }

                  // Each of the lower segment's four particles moves by a quarter of the remaining
                  // share of the push, opposite to the normal.
                  for(i = 0; i < 4; ++i) {
                     q = ls * 4 + i;
                     g = 0.25 * (1.0 - share);
                     l.x[q] -= nx * push * g;
                     l.y[q] -= ny * push * g;
                     l.z[q] -= nz * push * g;
                  }
               }
            }
         }

         // Bookkeeping happens only on the last iteration of a step, so planeMiss counts ticks:
         // the plane is dropped on the fourth missed tick in a row, or on any missed tick once age
         // passes 80.
         if (last) {
            if (any) {
               this.planeMiss = 0;
               ++this.planeTicks;
            } else if (++this.planeMiss > 3 || this.age > 80) {
               this.onPlane = false;
            }
         }

      } else {
         // A missing lower body or an out-of-range segment drops the plane at once.
         this.onPlane = false;
      }
   }

   /**
    * Before rigor, for each joint with a cone under 3.1 radians, measures the angle between the
    * anchor-to-child-centroid direction and the parent's rest axis in world. If it exceeds the
    * cone, the child is rotated about the anchor by the excess around the axis perpendicular to
    * both, which swings it toward the rest axis, and the parent takes the reaction of the child's
    * total particle motion.
    */
   private void cones() {
      if (!this.rigor) {
         for(int j = 0; j < this.joints; ++j) {
            float cone = this.jcone[j];
            if (cone < 3.1F) {
               int p = this.jp[j];
               int c = this.jc[j];
               this.liveFrame(p, this.fa, this.tmp);
               double ax = 0.0;
               double ay = 0.0;
               double az = 0.0;

               int k;
               for(k = 0; k < 4; ++k) {
                  float w = this.ja[j * 4 + k];
                  ax += (double)w * this.x[p * 4 + k];
                  ay += (double)w * this.y[p * 4 + k];
                  az += (double)w * this.z[p * 4 + k];
               }

               double cx = 0.0;
               double cy = 0.0;
               double cz = 0.0;

               for(k = 0; k < 4; ++k) {
                  cx += this.x[c * 4 + k];
                  cy += this.y[c * 4 + k];
                  cz += this.z[c * 4 + k];
               }

               cx = cx * 0.25 - ax;
               cy = cy * 0.25 - ay;
               cz = cz * 0.25 - az;
               double cl = Math.sqrt(cx * cx + cy * cy + cz * cz);
               if (!(cl < 1.0E-5)) {
                  cx /= cl;
                  cy /= cl;
                  cz /= cl;
                  float[] f = this.fa;
                  double rx = f[0] * this.jaxis[j * 3] + f[3] * this.jaxis[j * 3 + 1] + f[6] * this.jaxis[j * 3 + 2];
                  double ry = f[1] * this.jaxis[j * 3] + f[4] * this.jaxis[j * 3 + 1] + f[7] * this.jaxis[j * 3 + 2];
                  double rz = f[2] * this.jaxis[j * 3] + f[5] * this.jaxis[j * 3 + 1] + f[8] * this.jaxis[j * 3 + 2];
                  double dot = cx * rx + cy * ry + cz * rz;
                  double angle = Math.acos(Math.max(-1.0, Math.min(1.0, dot)));
                  if (!(angle <= (double)cone)) {
                     // Directions that are parallel or opposite give no rotation axis and are left
                     // unchanged.
                     double kx = cy * rz - cz * ry;
                     double ky = cz * rx - cx * rz;
                     double kz = cx * ry - cy * rx;
                     double kl = Math.sqrt(kx * kx + ky * ky + kz * kz);
                     if (!(kl < 1.0E-6)) {
                        double bx = 0.0;
                        double by = 0.0;
                        double bz = 0.0;

                        // Summing before and after the rotation gives the total displacement of
                        // the child's particles for react.
                        for(k = 0; k < 4; ++k) {
                           bx -= this.x[c * 4 + k];
                           by -= this.y[c * 4 + k];
                           bz -= this.z[c * 4 + k];
                        }

                        this.rotateAbout(c, ax, ay, az, kx / kl, ky / kl, kz / kl, angle - (double)cone);

                        for(k = 0; k < 4; ++k) {
                           bx += this.x[c * 4 + k];
                           by += this.y[c * 4 + k];
                           bz += this.z[c * 4 + k];
                        }

                        this.react(c, p, bx, by, bz);
                        ++this.coneFixes;
                     }
                  }
               }
            }
         }

      }
   }

   /**
    * Rodrigues rotation of the segment's four particles about a unit axis through (px, py, pz);
    * previous positions are untouched, so the move also adds velocity.
    */
   private void rotateAbout(int seg, double px, double py, double pz, double kx, double ky, double kz, double angle) {
      double cs = Math.cos(angle);
      double sn = Math.sin(angle);

      for(int k = 0; k < 4; ++k) {
         int i = seg * 4 + k;
         double vx = this.x[i] - px;
         double vy = this.y[i] - py;
         double vz = this.z[i] - pz;
         double d = kx * vx + ky * vy + kz * vz;
         double cx = ky * vz - kz * vy;
         double cy = kz * vx - kx * vz;
         double cz = kx * vy - ky * vx;
         this.x[i] = px + vx * cs + cx * sn + kx * d * (1.0 - cs);
         this.y[i] = py + vy * cs + cy * sn + ky * d * (1.0 - cs);
         this.z[i] = pz + vz * cs + cz * sn + kz * d * (1.0 - cs);
      }

   }

   /**
    * The body sleeps after 10 consecutive ticks in which some segment touched the floor, no
    * particle moved more than 0.005 (2.5e-5 is its square), age exceeded the kind's quiet age, and
    * a free body was not waiting to tip. On sleep the previous positions are set to current so
    * waking starts from rest.
    */
   private void settle() {
      double max = 0.0;

      for(int i = 0; i < this.segs * 4; ++i) {
         double dx = this.x[i] - this.ox[i];
         double dy = this.y[i] - this.oy[i];
         double dz = this.z[i] - this.oz[i];
         max = Math.max(max, dx * dx + dy * dy + dz * dz);
      }

      boolean grounded = false;

      int s;
      for(s = 0; s < this.segs; ++s) {
         grounded |= this.touching[s];
      }

      if (grounded && max < 2.5E-5 && this.age > this.quietAge() && !this.mustTip()) {
         if (++this.still >= 10) {
            this.sleeping = true;

            for(s = 0; s < this.segs * 4; ++s) {
               this.ox[s] = this.x[s];
               this.oy[s] = this.y[s];
               this.oz[s] = this.z[s];
            }
         }
      } else {
         this.still = 0;
      }

   }

   /**
    * Ticks before a body may sleep: 105 for body, upper and quad, 80 for lower, 8 otherwise; each
    * is later than the end of its kind's spasm window.
    */
   private int quietAge() {
      int i;
      switch (this.kind) {
         case K_BODY:
         case K_UPPER:
         case K_QUAD:
            i = 105;
            break;
         case K_LOWER:
            i = 80;
            break;
         default:
            i = 8;
      }

      return i;
   }

   /**
    * Rest frame from particles 0, 1 and 2, and rest centroid of all four.
    */
   private void restFrame(int s) {
      int i = s * 4;
      frameOf((double)this.rx[i], (double)this.ry[i], (double)this.rz[i], (double)this.rx[i + 1], (double)this.ry[i + 1], (double)this.rz[i + 1], (double)this.rx[i + 2], (double)this.ry[i + 2], (double)this.rz[i + 2], this.f0, s * 9);
      this.c0[s * 3] = (this.rx[i] + this.rx[i + 1] + this.rx[i + 2] + this.rx[i + 3]) * 0.25F;
      this.c0[s * 3 + 1] = (this.ry[i] + this.ry[i + 1] + this.ry[i + 2] + this.ry[i + 3]) * 0.25F;
      this.c0[s * 3 + 2] = (this.rz[i] + this.rz[i + 1] + this.rz[i + 2] + this.rz[i + 3]) * 0.25F;
   }

   /**
    * Builds an orthonormal frame from three points: e1 along a to b, e3 normal to the plane of a,
    * b and c, and e2 = e3 x e1, stored as rows. Multiplying by the rows gives local coordinates
    * and the transpose maps back. Coincident points fall back to x for e1; collinear points fall
    * back to z for e3.
    */
   private static void frameOf(double ax, double ay, double az, double bx, double by, double bz, double cx, double cy, double cz, float[] out, int o) {
      double e1x = bx - ax;
      double e1y = by - ay;
      double e1z = bz - az;
      double l = Math.sqrt(e1x * e1x + e1y * e1y + e1z * e1z);
      if (l < 1.0E-9) {
         e1x = 1.0;
         l = 1.0;
      }

      e1x /= l;
      e1y /= l;
      e1z /= l;
      double tx = cx - ax;
      double ty = cy - ay;
      double tz = cz - az;
      double e3x = e1y * tz - e1z * ty;
      double e3y = e1z * tx - e1x * tz;
      double e3z = e1x * ty - e1y * tx;
      l = Math.sqrt(e3x * e3x + e3y * e3y + e3z * e3z);
      if (l < 1.0E-9) {
         e3x = 0.0;
         e3y = 0.0;
         e3z = 1.0;
         l = 1.0;
      }

      e3x /= l;
      e3y /= l;
      e3z /= l;
      double e2x = e3y * e1z - e3z * e1y;
      double e2y = e3z * e1x - e3x * e1z;
      double e2z = e3x * e1y - e3y * e1x;
      out[o] = (float)e1x;
      out[o + 1] = (float)e1y;
      out[o + 2] = (float)e1z;
      out[o + 3] = (float)e2x;
      out[o + 4] = (float)e2y;
      out[o + 5] = (float)e2z;
      out[o + 6] = (float)e3x;
      out[o + 7] = (float)e3y;
      out[o + 8] = (float)e3z;
   }

   /**
    * Same frame built from current particles, with their centroid written to c.
    */
   private void liveFrame(int s, float[] f, double[] c) {
      int i = s * 4;
      frameOf(this.x[i], this.y[i], this.z[i], this.x[i + 1], this.y[i + 1], this.z[i + 1], this.x[i + 2], this.y[i + 2], this.z[i + 2], f, 0);
      c[0] = (this.x[i] + this.x[i + 1] + this.x[i + 2] + this.x[i + 3]) * 0.25;
      c[1] = (this.y[i] + this.y[i + 1] + this.y[i + 2] + this.y[i + 3]) * 0.25;
      c[2] = (this.z[i] + this.z[i + 1] + this.z[i + 2] + this.z[i + 3]) * 0.25;
   }

   /**
    * Publishes each centroid and the row-major rotation of its quaternion; place and finish call
    * it, so cc and rot hold the last completed tick.
    */
   private void frames() {
      for(int s = 0; s < this.segs; ++s) {
         int i = s * 4;
         this.cc[s * 3] = (this.x[i] + this.x[i + 1] + this.x[i + 2] + this.x[i + 3]) * 0.25;
         this.cc[s * 3 + 1] = (this.y[i] + this.y[i + 1] + this.y[i + 2] + this.y[i + 3]) * 0.25;
         this.cc[s * 3 + 2] = (this.z[i] + this.z[i + 1] + this.z[i + 2] + this.z[i + 3]) * 0.25;
         int o = s * 9;
         double qx = this.quat[s * 4];
         double qy = this.quat[s * 4 + 1];
         double qz = this.quat[s * 4 + 2];
         double qw = this.quat[s * 4 + 3];
         this.rot[o] = (float)(1.0 - 2.0 * (qy * qy + qz * qz));
         this.rot[o + 1] = (float)(2.0 * (qx * qy - qz * qw));
         this.rot[o + 2] = (float)(2.0 * (qx * qz + qy * qw));
         this.rot[o + 3] = (float)(2.0 * (qx * qy + qz * qw));
         this.rot[o + 4] = (float)(1.0 - 2.0 * (qx * qx + qz * qz));
         this.rot[o + 5] = (float)(2.0 * (qy * qz - qx * qw));
         this.rot[o + 6] = (float)(2.0 * (qx * qz - qy * qw));
         this.rot[o + 7] = (float)(2.0 * (qy * qz + qx * qw));
         this.rot[o + 8] = (float)(1.0 - 2.0 * (qx * qx + qy * qy));
      }

   }

   public void quaternion(int seg, double[] out) {
      System.arraycopy(this.quat, seg * 4, out, 0, 4);
   }

   /**
    * Converts a vector into the local coordinates of segment s's rest frame by dot products with
    * its rows.
    */
   private static void toLocal(float[] f, int s, float vx, float vy, float vz, float[] out, int o) {
      int b = s * 9;
      out[o] = f[b] * vx + f[b + 1] * vy + f[b + 2] * vz;
      out[o + 1] = f[b + 3] * vx + f[b + 4] * vy + f[b + 5] * vz;
      out[o + 2] = f[b + 6] * vx + f[b + 7] * vy + f[b + 8] * vz;
   }

   // Barycentric weights of a rest-space point relative to the segment's tetrahedron.
   boolean bary(int s, float px, float py, float pz, float[] w) {
      // Solves for u, v and t along the edges from particle 0 by Cramer's rule, with weight 0 = 1
      // - u - v - t; points outside the tetrahedron get negative weights. It returns false,
      // leaving w unchanged, when the determinant's magnitude is below 1e-9. Example: particle 0
      // gives (1, 0, 0, 0) and the centroid 0.25 each.
      int i = s * 4;
      double ax = this.rx[i + 1] - this.rx[i];
      double ay = this.ry[i + 1] - this.ry[i];
      double az = this.rz[i + 1] - this.rz[i];
      double bx = this.rx[i + 2] - this.rx[i];
      double by = this.ry[i + 2] - this.ry[i];
      double bz = this.rz[i + 2] - this.rz[i];
      double cx = this.rx[i + 3] - this.rx[i];
      double cy = this.ry[i + 3] - this.ry[i];
      double cz = this.rz[i + 3] - this.rz[i];
      double det = ax * (by * cz - bz * cy) - bx * (ay * cz - az * cy) + cx * (ay * bz - az * by);
      if (Math.abs(det) < 1.0E-9) {
         return false;
      } else {
         double px0 = px - this.rx[i];
         double py0 = py - this.ry[i];
         double pz0 = pz - this.rz[i];
         double u = (px0 * (by * cz - bz * cy) - bx * (py0 * cz - pz0 * cy) + cx * (py0 * bz - pz0 * by)) / det;
         double v = (ax * (py0 * cz - pz0 * cy) - px0 * (ay * cz - az * cy) + cx * (ay * pz0 - az * py0)) / det;
         double t = (ax * (by * pz0 - bz * py0) - bx * (ay * pz0 - az * py0) + px0 * (ay * bz - az * by)) / det;
         w[0] = (float)(1.0 - u - v - t);
         w[1] = (float)u;
         w[2] = (float)v;
         w[3] = (float)t;
         return true;
      }
   }

   /**
    * Interpolated centre and orientation for rendering: partial 0 gives last tick and 1 the
    * current tick. The quaternion takes the shorter arc by negating one end when the dot is
    * negative, and above 0.9995 a normalised linear blend avoids dividing by a near-zero sine.
    */
   public void pose(int seg, float partial, double[] centre, double[] q) {
      int o = seg * 3;
      centre[0] = this.pcc[o] + (this.cc[o] - this.pcc[o]) * (double)partial;
      centre[1] = this.pcc[o + 1] + (this.cc[o + 1] - this.pcc[o + 1]) * (double)partial;
      centre[2] = this.pcc[o + 2] + (this.cc[o + 2] - this.pcc[o + 2]) * (double)partial;
      int k = seg * 4;
      double ax = this.pquat[k];
      double ay = this.pquat[k + 1];
      double az = this.pquat[k + 2];
      double aw = this.pquat[k + 3];
      double bx = this.quat[k];
      double by = this.quat[k + 1];
      double bz = this.quat[k + 2];
      double bw = this.quat[k + 3];
      double dot = ax * bx + ay * by + az * bz + aw * bw;
      if (dot < 0.0) {
         bx = -bx;
         by = -by;
         bz = -bz;
         bw = -bw;
         dot = -dot;
      }

      double wa;
      double wb;
      if (dot > 0.9995) {
         wa = 1.0 - (double)partial;
         wb = (double)partial;
      } else {
         double theta = Math.acos(dot);
         double sn = Math.sin(theta);
         wa = Math.sin((1.0 - (double)partial) * theta) / sn;
         wb = Math.sin((double)partial * theta) / sn;
      }

      double qx = ax * wa + bx * wb;
      double qy = ay * wa + by * wb;
      double qz = az * wa + bz * wb;
      double qw = aw * wa + bw * wb;
      double l = Math.sqrt(qx * qx + qy * qy + qz * qz + qw * qw);
      q[0] = qx / l;
      q[1] = qy / l;
      q[2] = qz / l;
      q[3] = qw / l;
   }

   /**
    * Returns the live rot array itself, nine row-major floats per segment, so callers see later
    * ticks' values.
    */
   public float[] rotation() {
      return this.rot;
   }

   public double centreX(int seg) {
      return this.cc[seg * 3];
   }

   public double centreY(int seg) {
      return this.cc[seg * 3 + 1];
   }

   public double centreZ(int seg) {
      return this.cc[seg * 3 + 2];
   }

   /**
    * Rest centroid of a segment; carry measures its input points from this.
    */
   public float restX(int seg) {
      return this.c0[seg * 3];
   }

   public float restY(int seg) {
      return this.c0[seg * 3 + 1];
   }

   public float restZ(int seg) {
      return this.c0[seg * 3 + 2];
   }

   /**
    * Maps a rest-space point to world by rotating its offset from c0 with rot and adding the
    * current centre.
    */
   public void carry(int seg, float px, float py, float pz, double[] out) {
      int o = seg * 9;
      double dx = (double)(px - this.c0[seg * 3]);
      double dy = (double)(py - this.c0[seg * 3 + 1]);
      double dz = (double)(pz - this.c0[seg * 3 + 2]);
      out[0] = this.cc[seg * 3] + (double)this.rot[o] * dx + (double)this.rot[o + 1] * dy + (double)this.rot[o + 2] * dz;
      out[1] = this.cc[seg * 3 + 1] + (double)this.rot[o + 3] * dx + (double)this.rot[o + 4] * dy + (double)this.rot[o + 5] * dz;
      out[2] = this.cc[seg * 3 + 2] + (double)this.rot[o + 6] * dx + (double)this.rot[o + 7] * dy + (double)this.rot[o + 8] * dz;
   }

   /**
    * Rotates a rest-space direction by the segment's current rotation, without translation.
    */
   public void turn(int seg, float dx, float dy, float dz, double[] out) {
      int o = seg * 9;
      out[0] = this.rot[o] * dx + this.rot[o + 1] * dy + this.rot[o + 2] * dz;
      out[1] = this.rot[o + 3] * dx + this.rot[o + 4] * dy + this.rot[o + 5] * dz;
      out[2] = this.rot[o + 6] * dx + this.rot[o + 7] * dy + this.rot[o + 8] * dz;
   }

   public int impactAge(int seg) {
      return this.impactAge[seg];
   }

   public float impactSpeed(int seg) {
      return this.impactSpeed[seg];
   }

   public double impactX(int seg) {
      return this.impact[seg * 3];
   }

   public double impactY(int seg) {
      return this.impact[seg * 3 + 1];
   }

   public double impactZ(int seg) {
      return this.impact[seg * 3 + 2];
   }

   public boolean touching(int seg) {
      return this.touching[seg];
   }

   /**
    * Smallest height of any hull point above the floor under it; negative when sunk,
    * Double.MAX_VALUE when no segment has hull points.
    */
   public double lowestAboveFloor(Ground ground) {
      double worst = Double.MAX_VALUE;

      for(int s = 0; s < this.segs; ++s) {
         for(int i = 0; i < this.hulls[s]; ++i) {
            int o = (s * 26 + i) * 4;
            double px = 0.0;
            double py = 0.0;
            double pz = 0.0;

            for(int k = 0; k < 4; ++k) {
               float w = this.hw[o + k];
               px += (double)w * this.x[s * 4 + k];
               py += (double)w * this.y[s * 4 + k];
               pz += (double)w * this.z[s * 4 + k];
            }

            worst = Math.min(worst, py - ground.floor(px, py + STEP, pz));
         }
      }

      return worst;
   }

   // xorshift generator, returns a value in [0, 1)
   private float rand() {
      // The top 24 bits of the state divided by 2^24 (16777216) give a float below 1.
      this.seed ^= this.seed << 13;
      this.seed ^= this.seed >>> 7;
      this.seed ^= this.seed << 17;
      return (float)(this.seed >>> 40 & 16777215L) / 1.6777216E7F;
   }

   /**
    * Linear rise from 0 to 1 between from and to, clamped outside; ramp(8, 5, 20) = 0.2.
    */
   private static float ramp(int t, int from, int to) {
      return t <= from ? 0.0F : (t >= to ? 1.0F : (float)(t - from) / (float)(to - from));
   }

   private static float mix(float a, float b, float t) {
      return a + (b - a) * t;
   }

   /**
    * Per-kind script run once per awake tick before integration, keyed to age. Each kind fades its
    * root drive, sets sway and sink, holds joints with tone, bends legs, snapshots the pose at a
    * fixed tick, then fires spasms and for most kinds a reach. After snapshot, rigor drops joint
    * tones to 0.06 and bend stays at the zero snapshot left. K_FREE and unknown kinds only run
    * topple.
    */
   private void brain() {
      int t = this.age;
      switch (this.kind) {
         case K_BODY:
            // rootTone holds 0.45 until tick 12 and reaches 0 at tick 18; tick 15 gives 0.225.
            this.rootTone = t < 12 ? 0.45F : mix(0.45F, 0.0F, ramp(t, 12, 18));
            this.sway = 0.12F * ramp(t, 1, 5) + 0.3F * ramp(t, 10, 18);
            this.sink = 0.34F * ramp(t, 3, 12);
            if (t == 26) {
               this.snapshot();
            }

            for(int j = 0; j < this.joints; ++j) {
               int r = this.role[this.jc[j]];
               boolean leg = r == 4 || r == 5;
               if (this.rigor) {
                  this.tone[j] = 0.06F;
               } else {
                  // Non-leg tone fades from 0.5 to 0.12 over ticks 5 to 20, about 0.32 at tick 12.
                  // Legs bend up to 0.55 radians, in full between ticks 10 and 12 and gone by 20.
                  this.tone[j] = leg ? 0.55F : (t < 5 ? 0.5F : mix(0.5F, 0.12F, ramp(t, 5, 20)));
                  this.bend[j] = leg ? 0.55F * ramp(t, 3, 10) * (1.0F - ramp(t, 12, 20)) : 0.0F;
               }
            }

            this.spasms(t, 18, 100, true);
            this.lastReach(t, 34, 54);
            break;
         case K_UPPER:
            this.rootTone = 0.0F;
            if (t == 22) {
               this.snapshot();
            }

            // Every joint of an upper body shares one tone, fading from 0.45 to 0.12 over ticks 3
            // to 20.
            float limb = this.rigor ? 0.06F : (t < 3 ? 0.45F : mix(0.45F, 0.12F, ramp(t, 3, 20)));

            for(int j = 0; j < this.joints; ++j) {
               this.tone[j] = limb;
            }

            this.spasms(t, 14, 100, false);
            this.lastReach(t, 30, 52);
            break;
         case K_LOWER:
            this.rootTone = t < 10 ? 0.6F : mix(0.6F, 0.0F, ramp(t, 10, 18));
            // The lower body tilts the opposite way to a full body, reaching -0.35 radians at tick
            // 17.
            this.sway = -0.35F * ramp(t, 7, 17);
            this.sink = 0.25F * ramp(t, 8, 15);
            if (t == 28) {
               this.snapshot();
            }

            for(int j = 0; j < this.joints; ++j) {
               if (this.rigor) {
                  this.tone[j] = 0.06F;
               } else {
                  this.tone[j] = 0.55F;
                  this.bend[j] = 0.35F * ramp(t, 8, 14) * (1.0F - ramp(t, 16, 24));
               }
            }

            this.spasms(t, 24, 76, true);
            break;
         case K_QUAD:
            this.rootTone = t < 8 ? 0.4F : mix(0.4F, 0.0F, ramp(t, 8, 14));
            this.sway = 0.0F;
            this.sink = 0.3F * ramp(t, 2, 10);
            if (t == 26) {
               this.snapshot();
            }

            for(int j = 0; j < this.joints; ++j) {
               int r = this.role[this.jc[j]];
               boolean leg = r == 4 || r == 5;
               if (this.rigor) {
                  this.tone[j] = 0.06F;
               } else {
                  this.tone[j] = 0.5F;
                  // Quad legs in front of the root (positive frontness) bend to -1.1 radians and
                  // those behind to +1.1, in full from tick 12.
                  float front = this.frontness(this.jc[j]);
                  this.bend[j] = leg ? (front > 0.0F ? -1.0F : 1.0F) * 1.1F * ramp(t, 2, 12) : 0.0F;
               }
            }

            this.spasms(t, 20, 96, true);
            this.lastReach(t, 40, 52);
            break;
         default:
            this.rootTone = 0.0F;
            this.topple();
      }

   }

   /**
    * For free bodies, counts consecutive upright ticks into the shared maximum. When a still,
    * upright segment is found at age 4 or more and at least 12 ticks after the last tip, it is
    * tipped in a random horizontal direction; after three tips nothing more is tried and one
    * give-up is counted.
    */
   private void topple() {
      int s = this.upright();
      if (s >= 0) {
         uprightTicksMax = Math.max(uprightTicksMax, ++this.uprightRun);
      } else {
         this.uprightRun = 0;
      }

      if (s >= 0 && this.age >= 4 && this.age - this.lastTip >= 12 && this.still(s)) {
         if (this.tips >= 3) {
            if (!this.gaveUp) {
               this.gaveUp = true;
               ++uprightGiveUps;
            }

         } else {
            // Random angle in [0, 2 pi) picks the tip direction.
            double ang = (double)this.rand() * 3.141592653589793 * 2.0;
            this.tipOver(s, Math.cos(ang), Math.sin(ang));
            ++this.tips;
            this.lastTip = this.age;
         }
      }
   }

   /**
    * Starts a tip of segment s toward horizontal direction (dx, dz) by rewriting previous
    * positions, so the segment begins rotating at spin radians per tick about a horizontal axis
    * through a pivot hull point.
    */
   private void tipOver(int s, double dx, double dz) {
      int i = s * 4;
      double cx = 0.0;
      double cy = 0.0;
      double cz = 0.0;

      int k;
      for(k = 0; k < 4; ++k) {
         cx += this.x[i + k];
         cy += this.y[i + k];
         cz += this.z[i + k];
      }

      cx *= 0.25;
      cy *= 0.25;
      cz *= 0.25;
      double px = cx;
      double py = cy;
      double pz = cz;
      double best = -1.7976931348623157E308;

      int q;
      // pivot on the lowest hull point leaning toward the tip direction
      for(k = 0; k < this.hulls[s]; ++k) {
         int o = (s * 26 + k) * 4;
         double hx = 0.0;
         double hy = 0.0;
         double hz = 0.0;

         for(q = 0; q < 4; ++q) {
            hx += (double)this.hw[o + q] * this.x[i + q];
            hy += (double)this.hw[o + q] * this.y[i + q];
            hz += (double)this.hw[o + q] * this.z[i + q];
         }

         // The score favours points far along the direction and, three times as strongly, points
         // low on the segment.
         double score = (hx - cx) * dx + (hz - cz) * dz - 3.0 * (hy - cy);
         if (score > best) {
            best = score;
            px = hx;
            py = hy;
            pz = hz;
         }
      }

      // rise is how far the centre must climb to stand over the pivot; 0.144 is twice GRAVITY, so
      // sqrt(0.144 * rise / inertia) is the spin whose rotational energy matches that climb,
      // scaled by 1.25 plus 0.02. inertia is the box term plus the pivot distance squared.
      // Example: lever 0.2 and height 0.6 give r2 0.4 and a rise of about 0.032.
      double lever = Math.max(0.0, (px - cx) * dx + (pz - cz) * dz);
      double height = Math.max(0.0, cy - py);
      double r2 = lever * lever + height * height;
      double rise = Math.sqrt(r2) - height;
      double inertia = (this.longLen[s] * this.longLen[s] + this.sideLen[s] * this.sideLen[s]) / 12.0 + r2;
      double spin = 1.25 * Math.sqrt(0.144 * rise / Math.max(1.0E-4, inertia)) + 0.02;
      // Axis (dz, 0, -dx) is horizontal and perpendicular to the tip direction; the previous
      // positions are the current ones turned by -spin about it, so the Verlet velocity carries
      // the top toward the direction.
      double kx = dz;
      double kz = -dx;
      double cs = Math.cos(-spin);
      double sn = Math.sin(-spin);

      for(k = 0; k < 4; ++k) {
         q = i + k;
         double vx = this.x[q] - px;
         double vy = this.y[q] - py;
         double vz = this.z[q] - pz;
         double d = kx * vx + kz * vz;
         this.ox[q] = px + vx * cs - kz * vy * sn + kx * d * (1.0 - cs);
         this.oy[q] = py + vy * cs + (kz * vx - kx * vz) * sn;
         this.oz[q] = pz + vz * cs + kx * vy * sn + kz * d * (1.0 - cs);
      }

      this.sleeping = false;
      this.still = 0;
   }

   /**
    * First segment that touches the floor, is at least 1.4 times longer than wide, and has its
    * long axis within about 44 degrees of vertical (absolute cosine at least 0.72); -1 if none.
    */
   private int upright() {
      for(int s = 0; s < this.segs; ++s) {
         if (this.touching[s] && this.longLen[s] >= this.sideLen[s] * 1.4F && this.upness(s) >= 0.72) {
            return s;
         }
      }

      return -1;
   }

   /**
    * Absolute vertical component of the long axis after mapping it from the rest frame into world
    * with the live frame.
    */
   private double upness(int s) {
      this.liveFrame(s, this.fa, this.tmp);
      return Math.abs(this.fa[1] * this.longAxis[s * 3] + this.fa[4] * this.longAxis[s * 3 + 1] + this.fa[7] * this.longAxis[s * 3 + 2]);
   }

   /**
    * True when none of the segment's particles moved more than 0.01 this tick.
    */
   private boolean still(int s) {
      for(int k = 0; k < 4; ++k) {
         int i = s * 4 + k;
         double dx = this.x[i] - this.ox[i];
         double dy = this.y[i] - this.oy[i];
         double dz = this.z[i] - this.oz[i];
         if (dx * dx + dy * dy + dz * dz > 1.0E-4) {
            return false;
         }
      }

      return true;
   }

   /**
    * Keeps a free body awake while it stands upright with tips left.
    */
   private boolean mustTip() {
      return this.kind == 0 && this.tips < 3 && this.upright() >= 0;
   }

   /**
    * How far a segment's rest centroid lies ahead of segment 0's along the forward axis.
    */
   private float frontness(int seg) {
      float dx = this.c0[seg * 3] - this.c0[0];
      float dz = this.c0[seg * 3 + 2] - this.c0[2];
      return dx * this.forwardX + dz * this.forwardZ;
   }

   /**
    * Within ticks from to to, fires a kick at a random joint's tip whenever nextSpasm comes due.
    * Strength fades with life down to 35%; head kicks are halved; leg kicks, only when legs is
    * set, are horizontal in a random direction with a small lift, others random sideways with an
    * upward part. While life exceeds 0.6 kicks come 2 to 6 ticks apart, later at least 5 and fewer
    * than 13 + 18 * (1 - life) apart.
    */
   private void spasms(int t, int from, int to, boolean legs) {
      if (t >= from && t <= to && this.joints != 0) {
         if (this.nextSpasm == 0) {
            this.nextSpasm = from;
         }

         if (t >= this.nextSpasm) {
            float life = 1.0F - ramp(t, from, to);
            // The modulo keeps the index below joints should the float product round up to joints.
            int j = (int)(this.rand() * (float)this.joints) % this.joints;
            int c = this.jc[j];
            int r = this.role[c];
            boolean leg = r == 4 || r == 5;
            if (leg && !legs) {
               leg = false;
            }

            // A leg kick starts at 0.06 and ends at 0.021 as life goes from 1 to 0.
            float mag = (leg ? 0.06F : 0.07F) * (0.35F + 0.65F * life);
            if (r == 1) {
               mag *= 0.5F;
            }

            float sx = (this.rand() - 0.5F) * 2.0F;
            float sz = (this.rand() - 0.5F) * 2.0F;
            double vx = (double)(sx * mag);
            double vy = (double)((0.35F + this.rand() * 0.65F) * mag);
            double vz = (double)(sz * mag);
            if (leg) {
               float ang = this.rand() * 6.2831855F;
               vx = Math.cos((double)ang) * (double)mag;
               vz = Math.sin((double)ang) * (double)mag;
               vy = (double)(mag * 0.3F);
            }

            this.kick(c, this.jt, j * 4, vx, vy, vz, this.jp[j]);
            ++this.spasms;
            int gap = life > 0.6F ? 2 + (int)(this.rand() * 5.0F) : 5 + (int)(this.rand() * (8.0F + 18.0F * (1.0F - life)));
            this.nextSpasm = t + gap;
         }

      }
   }

   /**
    * At tick from it picks the reaching joint: an arm child (role 2 or 3), each later arm
    * replacing the earlier one on a coin flip; a quad with no arm uses its last head joint. Each
    * tick from from to to, the target is set above the parent anchor and back against the beam,
    * with strength rising over 8 ticks to 0.16 and falling over the last 5.
    */
   private void lastReach(int t, int from, int to) {
      if (t == from) {
         this.reachJoint = -1;

         for(int j = 0; j < this.joints; ++j) {
            int r = this.role[this.jc[j]];
            if ((r == 2 || r == 3) && (this.reachJoint < 0 || this.rand() < 0.5F)) {
               this.reachJoint = j;
            }
         }

         if (this.reachJoint < 0 && this.kind == 4) {
            for(int j = 0; j < this.joints; ++j) {
               if (this.role[this.jc[j]] == 1) {
                  this.reachJoint = j;
               }
            }
         }

         if (this.reachJoint >= 0) {
            ++this.reaches;
         }
      }

      int j = this.reachJoint;
      if (j >= 0 && t >= from && t <= to) {
         int p = this.jp[j];
         double ax = 0.0;
         double ay = 0.0;
         double az = 0.0;

         for(int k = 0; k < 4; ++k) {
            float w = this.ja[j * 4 + k];
            ax += (double)w * this.x[p * 4 + k];
            ay += (double)w * this.y[p * 4 + k];
            az += (double)w * this.z[p * 4 + k];
         }

         // Heads rise 0.22 and move 0.05 back, arms 0.55 and 0.32; at from + 4 the strength is
         // 0.16 * 0.5 = 0.08.
         boolean head = this.role[this.jc[j]] == 1;
         double up = head ? 0.22 : 0.55;
         double back = head ? 0.05 : 0.32;
         this.reach[j * 3] = ax - (double)this.beamX * back;
         this.reach[j * 3 + 1] = ay + up;
         this.reach[j * 3 + 2] = az - (double)this.beamZ * back;
         float rise = ramp(t, from, from + 8);
         float fall = 1.0F - ramp(t, to - 5, to);
         this.reachK[j] = 0.16F * rise * fall;
      } else if (j >= 0) {
         this.reachK[j] = 0.0F;
      }

   }

   /**
    * Moves each parent particle by -sum times childMass / (4 * parentMass), so the parent's
    * centroid shift times its mass balances the child's centroid shift (sum / 4) times the child's
    * mass. Example: child 1, parent 4 and sum 0.4 move each parent particle by -0.025.
    */
   private void react(int child, int parent, double sx, double sy, double sz) {
      double r = (double)this.mass[child] / (4.0 * (double)this.mass[parent]);

      for(int k = 0; k < 4; ++k) {
         int i = parent * 4 + k;
         this.x[i] -= sx * r;
         this.y[i] -= sy * r;
         this.z[i] -= sz * r;
      }

   }

   /**
    * Resolves capsule overlaps between segments of a and b, with a == b covering each unordered
    * self pair once. Joined segments of one body and the resting root/lower-segment pair handled
    * by restPlane are skipped. Each overlapping pair is pushed apart along the line between
    * closest points, split by inverse segment mass, and both bodies are woken.
    */
   static void collide(CutRagdoll49 a, CutRagdoll49 b) {
      if (!a.sleeping || !b.sleeping) {
         double[] t = a.cap;

         for(int i = 0; i < a.segs; ++i) {
            int j0 = a == b ? i + 1 : 0;

            for(int j = j0; j < b.segs; ++j) {
               if (a != b || !a.joined(i, j)) {
                  if (a.under != b || i != 0 || j != a.underSeg || !a.onPlane) {
                     if (b.under != a || j != 0 || i != b.underSeg || !b.onPlane) {
                        double pen = closest(a, i, b, j, t);
                        double p1x = t[0];
                        double p1y = t[1];
                        double p1z = t[2];
                        double p2x = t[7];
                        double p2y = t[8];
                        double p2z = t[9];
                        double nx = p2x - p1x;
                        double ny = p2y - p1y;
                        double nz = p2z - p1z;
                        double dist = Math.sqrt(nx * nx + ny * ny + nz * nz);
                        int ex = a.excluded(b, i, j);
                        // An excluded pair stays ignored until its gap exceeds 0.03, when the
                        // entry is removed.
                        if (ex >= 0) {
                           if (pen < -0.03) {
                              a.unexclude(ex);
                           }
                        } else if (!(pen <= 0.0)) {
                           // pairs overlapping at spawn are ignored until they separate
                           if (a.age <= 1 && b.age <= 1) {
                              a.exclude(b, i, j);
                           } else {
                              // Coincident closest points fall back to pushing along +y.
                              if (dist < 1.0E-6) {
                                 nx = 0.0;
                                 ny = 1.0;
                                 nz = 0.0;
                              } else {
                                 nx /= dist;
                                 ny /= dist;
                                 nz /= dist;
                              }

                              // Masses 1 and 3 move a by 0.75 of the depth away from b and b by
                              // 0.25.
                              double wa = 1.0 / a.mass[i];
                              double wb = 1.0 / b.mass[j];
                              double ka = pen * wa / (wa + wb);
                              double kb = pen * wb / (wa + wb);
                              a.pushAt(i, p1x, p1y, p1z, -nx * ka, -ny * ka, -nz * ka);
                              b.pushAt(j, p2x, p2y, p2z, nx * kb, ny * kb, nz * kb);
                              a.wake();
                              b.wake();
                              ++a.bumps;
                           }
                        }
                     }
                  }
               }
            }
         }

      }
   }

   // Closest points between two segment capsules, written back into t; returns the penetration depth.
   static double closest(CutRagdoll49 a, int i, CutRagdoll49 b, int j, double[] t) {
      // Capsule a fills t[0..6] and b t[7..13] as start, end and radius. The usual clamped
      // segment-segment parameters s1 and s2 pick the closest points, with zero-length or parallel
      // axes starting from s1 = 0. A positive result is overlap, a negative one a gap, and t[0..2]
      // and t[7..9] hold the closest points afterwards.
      a.capsule(i, t, 0);
      b.capsule(j, t, 7);
      double d1x = t[3] - t[0];
      double d1y = t[4] - t[1];
      double d1z = t[5] - t[2];
      double d2x = t[10] - t[7];
      double d2y = t[11] - t[8];
      double d2z = t[12] - t[9];
      double rx = t[0] - t[7];
      double ry = t[1] - t[8];
      double rz = t[2] - t[9];
      double aa = d1x * d1x + d1y * d1y + d1z * d1z;
      double ee = d2x * d2x + d2y * d2y + d2z * d2z;
      double ff = d2x * rx + d2y * ry + d2z * rz;
      double s1;
      double s2;
      if (aa < 1.0E-9 && ee < 1.0E-9) {
         s1 = 0.0;
         s2 = 0.0;
      } else if (aa < 1.0E-9) {
         s1 = 0.0;
         s2 = clamp01(ff / ee);
      } else {
         double cc = d1x * rx + d1y * ry + d1z * rz;
         if (ee < 1.0E-9) {
            s2 = 0.0;
            s1 = clamp01(-cc / aa);
         } else {
            double bb = d1x * d2x + d1y * d2y + d1z * d2z;
            double den = aa * ee - bb * bb;
            s1 = den > 1.0E-12 ? clamp01((bb * ff - cc * ee) / den) : 0.0;
            s2 = (bb * s1 + ff) / ee;
            if (s2 < 0.0) {
               s2 = 0.0;
               s1 = clamp01(-cc / aa);
            } else if (s2 > 1.0) {
               s2 = 1.0;
               s1 = clamp01((bb - cc) / aa);
            }
         }
      }

      double x1 = t[0] + d1x * s1;
      double y1 = t[1] + d1y * s1;
      double z1 = t[2] + d1z * s1;
      double x2 = t[7] + d2x * s2;
      double y2 = t[8] + d2y * s2;
      double z2 = t[9] + d2z * s2;
      double ra = t[6];
      double rb = t[13];
      t[0] = x1;
      t[1] = y1;
      t[2] = z1;
      t[7] = x2;
      t[8] = y2;
      t[9] = z2;
      double nx = x2 - x1;
      double ny = y2 - y1;
      double nz = z2 - z1;
      return ra + rb - Math.sqrt(nx * nx + ny * ny + nz * nz);
   }

   private static double clamp01(double v) {
      return v < 0.0 ? 0.0 : (v > 1.0 ? 1.0 : v);
   }

   /**
    * Linear search for (other, i, j) in this body's list, returning the slot or -1; the key is
    * kept as stored, so (b, i, j) on a is a different entry from (a, j, i) on b.
    */
   private int excluded(CutRagdoll49 other, int i, int j) {
      for(int k = 0; k < this.exCount; ++k) {
         if (this.exOther[k] == other && this.exI[k] == i && this.exJ[k] == j) {
            return k;
         }
      }

      return -1;
   }

   /**
    * Adds an exclusion entry; when all 48 slots are in use the pair is not recorded.
    */
   private void exclude(CutRagdoll49 other, int i, int j) {
      if (this.exCount < this.exOther.length) {
         this.exOther[this.exCount] = other;
         this.exI[this.exCount] = (byte)i;
         this.exJ[this.exCount] = (byte)j;
         ++this.exCount;
      }

   }

   /**
    * Removes entry k by moving the last entry into its slot, so entry order changes.
    */
   private void unexclude(int k) {
      int last = --this.exCount;
      this.exOther[k] = this.exOther[last];
      this.exI[k] = this.exI[last];
      this.exJ[k] = this.exJ[last];
      this.exOther[last] = null;
   }

   /**
    * True when any joint links i and j in either direction.
    */
   private boolean joined(int i, int j) {
      for(int k = 0; k < this.joints; ++k) {
         if (this.jp[k] == i && this.jc[k] == j || this.jp[k] == j && this.jc[k] == i) {
            return true;
         }
      }

      return false;
   }

   /**
    * Writes the segment's collision capsule: centroid plus and minus longDir turned by quat, with
    * half-length longLen / 2 - capR floored at 0, so the rounded ends reach the box length.
    * Example: longLen 1.2 and capR 0.16625 give a half-length of about 0.434.
    */
   private void capsule(int s, double[] out, int o) {
      int i = s * 4;
      double cx = (this.x[i] + this.x[i + 1] + this.x[i + 2] + this.x[i + 3]) * 0.25;
      double cy = (this.y[i] + this.y[i + 1] + this.y[i + 2] + this.y[i + 3]) * 0.25;
      double cz = (this.z[i] + this.z[i + 1] + this.z[i + 2] + this.z[i + 3]) * 0.25;
      double qx = this.quat[s * 4];
      double qy = this.quat[s * 4 + 1];
      double qz = this.quat[s * 4 + 2];
      double qw = this.quat[s * 4 + 3];
      double lx = (double)this.longDir[s * 3];
      double ly = (double)this.longDir[s * 3 + 1];
      double lz = (double)this.longDir[s * 3 + 2];
      double dx = (1.0 - 2.0 * (qy * qy + qz * qz)) * lx + 2.0 * (qx * qy - qz * qw) * ly + 2.0 * (qx * qz + qy * qw) * lz;
      double dy = 2.0 * (qx * qy + qz * qw) * lx + (1.0 - 2.0 * (qx * qx + qz * qz)) * ly + 2.0 * (qy * qz - qx * qw) * lz;
      double dz = 2.0 * (qx * qz - qy * qw) * lx + 2.0 * (qy * qz + qx * qw) * ly + (1.0 - 2.0 * (qx * qx + qy * qy)) * lz;
      double r = (double)this.capR[s];
      double h = Math.max(0.0, (double)this.longLen[s] * 0.5 - r);
      out[o] = cx - dx * h;
      out[o + 1] = cy - dy * h;
      out[o + 2] = cz - dz * h;
      out[o + 3] = cx + dx * h;
      out[o + 4] = cy + dy * h;
      out[o + 5] = cz + dz * h;
      out[o + 6] = r;
   }

   /**
    * Moves segment s so that world point p moves by d: p is taken back to rest space with the
    * transposed rotation, turned into barycentric weights, and the displacement spread by w over
    * the squared weight norm. A degenerate tetrahedron moves nothing.
    */
   private void pushAt(int s, double px, double py, double pz, double dx, double dy, double dz) {
      int i = s * 4;
      double cx = (this.x[i] + this.x[i + 1] + this.x[i + 2] + this.x[i + 3]) * 0.25;
      double cy = (this.y[i] + this.y[i + 1] + this.y[i + 2] + this.y[i + 3]) * 0.25;
      double cz = (this.z[i] + this.z[i + 1] + this.z[i + 2] + this.z[i + 3]) * 0.25;
      double qx = this.quat[s * 4];
      double qy = this.quat[s * 4 + 1];
      double qz = this.quat[s * 4 + 2];
      double qw = this.quat[s * 4 + 3];
      double vx = px - cx;
      double vy = py - cy;
      double vz = pz - cz;
      double ux = (1.0 - 2.0 * (qy * qy + qz * qz)) * vx + 2.0 * (qx * qy + qz * qw) * vy + 2.0 * (qx * qz - qy * qw) * vz;
      double uy = 2.0 * (qx * qy - qz * qw) * vx + (1.0 - 2.0 * (qx * qx + qz * qz)) * vy + 2.0 * (qy * qz + qx * qw) * vz;
      double uz = 2.0 * (qx * qz + qy * qw) * vx + 2.0 * (qy * qz - qx * qw) * vy + (1.0 - 2.0 * (qx * qx + qy * qy)) * vz;
      float[] w = this.pw;
      if (this.bary(s, (float)((double)this.c0[s * 3] + ux), (float)((double)this.c0[s * 3 + 1] + uy), (float)((double)this.c0[s * 3 + 2] + uz), w)) {
         double w2 = (double)(w[0] * w[0] + w[1] * w[1] + w[2] * w[2] + w[3] * w[3]);

         for(int k = 0; k < 4; ++k) {
            double g = (double)w[k] / w2;
            this.x[i + k] += dx * g;
            this.y[i + k] += dy * g;
            this.z[i + k] += dz * g;
         }

      }
   }

   /**
    * Position drives applied after integration: a root pull on segment 0, a pose pull on each
    * toned joint's child, and a reach pull on the child's tip; each joint pull pushes the parent
    * back through react.
    */
   private void drives() {
      if (this.segs != 0) {
         if (this.rootTone > 0.0F) {
            // The tilt axis is horizontal and perpendicular to the beam; a vertical beam falls
            // back to the right axis.
            double ax = (double)this.beamZ;
            double az = (double)(-this.beamX);
            double al = Math.sqrt(ax * ax + az * az);
            if (al < 1.0E-4) {
               ax = (double)this.rightX;
               az = (double)this.rightZ;
            } else {
               ax /= al;
               az /= al;
            }

            double cs = Math.cos((double)this.sway);
            double sn = Math.sin((double)this.sway);

            // pull the root segment toward its swayed and sunk rest pose
            for(int k = 0; k < 4; ++k) {
               double vx = (double)this.rx[k];
               double vy = (double)this.ry[k];
               double vz = (double)this.rz[k];
               double d = ax * vx + az * vz;
               double cx = -az * vy;
               double cy = az * vx - ax * vz;
               double cz = ax * vy;
               // Rodrigues rotation of the rest offset about the tilt axis through origin, lowered
               // by sink; rootTone 0.45 closes 45% of the gap each tick.
               double tx = this.originX + vx * cs + cx * sn + ax * d * (1.0 - cs);
               double ty = this.originY + vy * cs + cy * sn - (double)this.sink;
               double tz = this.originZ + vz * cs + cz * sn + az * d * (1.0 - cs);
               this.x[k] += (tx - this.x[k]) * (double)this.rootTone;
               this.y[k] += (ty - this.y[k]) * (double)this.rootTone;
               this.z[k] += (tz - this.z[k]) * (double)this.rootTone;
            }
         }

         for(int j = 0; j < this.joints; ++j) {
            float k0 = this.tone[j];
            int p = this.jp[j];
            int c = this.jc[j];
            if (k0 > 0.0F) {
               this.liveFrame(p, this.fa, this.tmp);
               float[] f = this.fa;
               double sumX = 0.0;
               double sumY = 0.0;
               double sumZ = 0.0;
               double pcx = this.tmp[0];
               double pcy = this.tmp[1];
               double pcz = this.tmp[2];
               // Target for each child particle: its stored offset, turned by bend about jbend
               // through the anchor, then mapped into world by the parent's live frame and
               // centroid.
               float b = this.bend[j];
               double cs = Math.cos((double)b);
               double sn = Math.sin((double)b);
               double kx = (double)this.jbend[j * 3];
               double ky = (double)this.jbend[j * 3 + 1];
               double kz = (double)this.jbend[j * 3 + 2];
               double ax = (double)this.jal[j * 3];
               double ay = (double)this.jal[j * 3 + 1];
               double az = (double)this.jal[j * 3 + 2];

               for(int k = 0; k < 4; ++k) {
                  double qx = (double)this.jq[j * 12 + k * 3] - ax;
                  double qy = (double)this.jq[j * 12 + k * 3 + 1] - ay;
                  double qz = (double)this.jq[j * 12 + k * 3 + 2] - az;
                  if (b != 0.0F) {
                     double d = kx * qx + ky * qy + kz * qz;
                     double cx = ky * qz - kz * qy;
                     double cy = kz * qx - kx * qz;
                     double cz = kx * qy - ky * qx;
                     double nx = qx * cs + cx * sn + kx * d * (1.0 - cs);
                     double ny = qy * cs + cy * sn + ky * d * (1.0 - cs);
                     double nz = qz * cs + cz * sn + kz * d * (1.0 - cs);
                     qx = nx;
                     qy = ny;
                     qz = nz;
                  }

                  qx += ax;
                  qy += ay;
                  qz += az;
                  double tx = pcx + (double)f[0] * qx + (double)f[3] * qy + (double)f[6] * qz;
                  double ty = pcy + (double)f[1] * qx + (double)f[4] * qy + (double)f[7] * qz;
                  double tz = pcz + (double)f[2] * qx + (double)f[5] * qy + (double)f[8] * qz;
                  int i = c * 4 + k;
                  // Closes tone of the gap; tone 0.55 with a gap of 0.2 moves the particle 0.11.
                  double mx = (tx - this.x[i]) * (double)k0;
                  double my = (ty - this.y[i]) * (double)k0;
                  double mz = (tz - this.z[i]) * (double)k0;
                  this.x[i] += mx;
                  this.y[i] += my;
                  this.z[i] += mz;
                  sumX += mx;
                  sumY += my;
                  sumZ += mz;
               }

               this.react(c, p, sumX, sumY, sumZ);
            }

            float kr = this.reachK[j];
            if (kr > 0.0F) {
               double tx = 0.0;
               double ty = 0.0;
               double tz = 0.0;

               int k;
               for(k = 0; k < 4; ++k) {
                  float w = this.jt[j * 4 + k];
                  tx += (double)w * this.x[c * 4 + k];
                  ty += (double)w * this.y[c * 4 + k];
                  tz += (double)w * this.z[c * 4 + k];
               }

               // Reach moves the tip point by reachK of its distance to the target; 0.08 of a gap
               // of 1.0 is 0.08.
               double dx = (this.reach[j * 3] - tx) * (double)kr;
               double dy = (this.reach[j * 3 + 1] - ty) * (double)kr;
               double dz = (this.reach[j * 3 + 2] - tz) * (double)kr;
               double w2 = 0.0;

               for(k = 0; k < 4; ++k) {
                  w2 += (double)(this.jt[j * 4 + k] * this.jt[j * 4 + k]);
               }

               if (w2 > 1.0E-6) {
                  double sumX = 0.0;
                  double sumY = 0.0;
                  double sumZ = 0.0;

                  for(k = 0; k < 4; ++k) {
                     double g = (double)this.jt[j * 4 + k] / w2;
                     int i = c * 4 + k;
                     this.x[i] += dx * g;
                     this.y[i] += dy * g;
                     this.z[i] += dz * g;
                     sumX += dx * g;
                     sumY += dy * g;
                     sumZ += dz * g;
                  }

                  this.react(c, p, sumX, sumY, sumZ);
               }
            }
         }

      }
   }

   /**
    * Terrain queried by contacts, lowestAboveFloor and the landing record. floor gives the floor
    * height at x, z, and every call here passes the probe height raised by STEP; wall reports
    * whether a point is blocked sideways.
    */
   public interface Ground {
      double floor(double x, double y, double z);

      boolean wall(double x, double y, double z);
   }
}
