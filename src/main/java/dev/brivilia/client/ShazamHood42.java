/*
 * Builds and draws a two-layer hood on an 11-row by 49-column vertex grid in which column 48
 * repeats column 0. draw blends each rest vertex between the player model's head and body
 * transforms and the cape mesh, and pushes it out of the head and body volumes. It then derives
 * normals, offsets an inner lining along them and, when dissolving, computes per-vertex alpha.
 * Finally it emits the outer sheet, the lining, the edge band and the glow quads. All working
 * arrays and matrices are static, so draw calls must not overlap, and each call overwrites the
 * previous frame's data.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.item.SuitPieces;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Static-only renderer; the private constructor blocks instances.
 */
final class ShazamHood42 {
   private static final int CV = 49;
   private static final int ROWS = 10;
   private static final int COLS = 48;
   /**
    * Vertex count: 11 rows × 49 columns = 539. The float arrays hold three components per vertex,
    * so 1617 entries.
    */
   private static final int N = 539;
   /**
    * World-space outer-sheet positions from the latest draw, indexed by v*3.
    */
   private static final float[] POS = new float[1617];
   /**
    * Unit normals for POS, oriented by SIGN and filled by normals().
    */
   private static final float[] NOR = new float[1617];
   /**
    * Lining positions: POS moved against NOR by each vertex's scaled thickness.
    */
   private static final float[] LIN = new float[1617];
   /**
    * Per-vertex dissolve alpha; it is refreshed and read only when draw receives a finite front.
    */
   private static final float[] ALPHA = new float[539];
   /**
    * Scratch output of ShazamHoodShape42.rest; draw and glowAt both overwrite it.
    */
   private static final float[] REST = new float[3];
   private static final float[] PX = new float[3];
   private static final Matrix4f H = new Matrix4f();
   private static final Matrix4f HI = new Matrix4f();
   private static final Matrix4f B = new Matrix4f();
   private static final Matrix4f BI = new Matrix4f();
   private static final Matrix4f CF = new Matrix4f();
   private static final Vector3f V = new Vector3f();
   private static final Vector3f HT = new Vector3f();
   private static final Vector3f BT = new Vector3f();
   private static final Vector3f CT = new Vector3f();
   /**
    * Either +1 or -1. It multiplies every normal and picks the quad winding, so that the outer
    * sheet faces away from the head centre.
    */
   private static final int SIGN;
   static final float LINING_TINT = 0.9F;
   static final float BAND_TINT = 1.0F;

   private ShazamHood42() {
   }

   // Decides the winding of the outer sheet: +1 if the rest-shape normal at the first rim column points away from the head centre.
   private static int sign() {
      // If no column has KIND 2, the test uses column 0.
      int c = 0;

      for(int i = 0; i < 49; ++i) {
         if (ShazamHoodShape42.KIND[i] == 2) {
            c = i;
            break;
         }
      }

      // Row 5 is an inner row, so rows 4 and 6 exist for the vertical tangent. Column 0's left
      // neighbour is 47 because column 48 repeats column 0.
      int r = 5;
      float[] p = ShazamHoodShape42.UP;
      int cl = c == 0 ? 47 : c - 1;
      int cr = c + 1;
      float ax = p[(r * 49 + cr) * 3] - p[(r * 49 + cl) * 3];
      float ay = p[(r * 49 + cr) * 3 + 1] - p[(r * 49 + cl) * 3 + 1];
      float az = p[(r * 49 + cr) * 3 + 2] - p[(r * 49 + cl) * 3 + 2];
      float bx = p[((r + 1) * 49 + c) * 3] - p[((r - 1) * 49 + c) * 3];
      float by = p[((r + 1) * 49 + c) * 3 + 1] - p[((r - 1) * 49 + c) * 3 + 1];
      float bz = p[((r + 1) * 49 + c) * 3 + 2] - p[((r - 1) * 49 + c) * 3 + 2];
      float nx = ay * bz - az * by;
      float ny = az * bx - ax * bz;
      float nz = ax * by - ay * bx;
      int i = (r * 49 + c) * 3;
      // Offset from the fixed reference point (0, -3.4, 0.25), which the normal is tested against.
      float ox = p[i] - 0.0F;
      float oy = p[i + 1] - -3.4F;
      float oz = p[i + 2] - 0.25F;
      return nx * ox + ny * oy + nz * oz >= 0.0F ? 1 : -1;
   }

   /**
    * Scale applied to head-frame rest points. A suit head is either a head style from SuitPieces
    * or a head-slot item whose registry key equals HEAD_ID. For a suit head the result is the suit
    * head scale divided by 0.85, so 1.0 gives about 1.176; otherwise it is the fixed 1.2705883.
    */
   static float hoodScale(AbstractClientPlayer p) {
      ItemStack head = p.m_6844_(EquipmentSlot.HEAD);
      boolean suitHead = SuitPieces.headStyle(p) != null || !head.m_41619_() && ShazamCape42.HEAD_ID.equals(ForgeRegistries.ITEMS.getKey(head.m_41720_()));
      return suitHead ? SuitHead40.headScale(p) / 0.85F : 1.2705883F;
   }

   // Captures the model part's transform relative to the model root.
   private static void part(ModelPart part, Matrix4f out) {
      // Uses the shared scratch stack. It pushes, then resets the top pose and its normal matrix
      // to identity so that only the part's own transform is captured. The pop in finally keeps
      // the stack balanced even if the part throws.
      PoseStack s = ShazamCape42.SCRATCH;
      s.m_85836_();
      PoseStack.Pose pose = s.m_85850_();

      try {
         pose.m_252922_().identity();
         pose.m_252943_().identity();
         part.m_104299_(s);
         out.set(pose.m_252922_());
      } finally {
         s.m_85849_();
      }

   }

   /**
    * h drives the rest shape and the blend weights, a finite front turns on dissolve and glow, and
    * local publishes diagnostics to ShazamCape42. The steps run in a fixed order because each one
    * reads arrays that the previous step filled.
    */
   static void draw(PoseStack pose, MultiBufferSource buffers, PlayerModel<AbstractClientPlayer> parent, AbstractClientPlayer player, float partial, int light, float h, float front, boolean local) {
      part(parent.f_102808_, H);
      part(parent.f_102810_, B);
      // The inverses map blended points back into head-local and body-local space for the
      // collision tests.
      HI.set(H).invert();
      BI.set(B).invert();
      // Cape frame: the body transform shifted by (0, 0.02, 0.11) model units, in which capePoint
      // results are placed.
      CF.set(B).translate(0.0F, 0.02F, 0.11F);
      float k = hoodScale(player);
      // The last cape mesh is reused only when it was built for this same player; otherwise the
      // preview mesh is used.
      CapeShape6.Mesh cape = CapeFlow6.lastShazamPlayer == player ? CapeFlow6.lastShazamMesh : null;
      if (cape == null) {
         cape = CapeRender24.previewMesh();
      }

      // follow is 0 up to h = 0.5 and 1 at h = 1, so head weighting appears only in the upper half
      // of h.
      float follow = ShazamHoodShape42.smoothstep(0.5F, 1.0F, h);
      int pushes = 0;
      float pushMax = 0.0F;
      int bodyPushes = 0;
      float drift = 0.0F;
      float seamGap = 0.0F;
      boolean nan = false;

      float y;
      // Blend each vertex between head, body and cape frames, then push it out of the head and body volumes.
      for(int v = 0; v < 539; ++v) {
         ShazamHoodShape42.rest(v, h, REST, 0);
         float wh = ShazamHoodShape42.HEAD_W[v] * follow;
         // The cape weight is capped so that wh + wc never exceeds 1, and the body takes the rest.
         // For example, h = 1 with HEAD_W 0.7 and CAPE_UP 0.5 gives wh 0.7, wc 0.3 and wb 0. At h
         // = 0.5, wh is 0 and wc mixes CAPE_UP and CAPE_DOWN equally.
         float wc = Math.min(1.0F - wh, ShazamHoodShape42.CAPE_UP[v] * h + ShazamHoodShape42.CAPE_DOWN[v] * (1.0F - h));
         float wb = 1.0F - wh - wc;
         // The head frame scales the rest point by k and the body frame does not; both divide
         // pixels by 16 to get model units.
         H.transformPosition(HT.set(REST[0] * k / 16.0F, REST[1] * k / 16.0F, REST[2] * k / 16.0F));
         B.transformPosition(BT.set(REST[0] / 16.0F, REST[1] / 16.0F, REST[2] / 16.0F));
         float x = HT.x * wh + BT.x * wb;
         y = HT.y * wh + BT.y * wb;
         float z = HT.z * wh + BT.z * wb;
         float moved;
         if (wc > 0.0F) {
            capePoint(cape, REST, CT);
            CF.transformPosition(CT);
            x += CT.x * wc;
            y += CT.y * wc;
            z += CT.z * wc;
         }

         // Converts back into head-local pixels with k divided out, the space pushOut works in. A
         // positive return means the point was moved, so the point is mapped back out through H.
         HI.transformPosition(V.set(x, y, z));
         PX[0] = V.x * 16.0F / k;
         PX[1] = V.y * 16.0F / k;
         PX[2] = V.z * 16.0F / k;
         moved = ShazamHoodShape42.pushOut(PX, 0);
         if (moved > 0.0F) {
            ++pushes;
            pushMax = Math.max(pushMax, moved);
            H.transformPosition(V.set(PX[0] * k / 16.0F, PX[1] * k / 16.0F, PX[2] * k / 16.0F));
            x = V.x;
            y = V.y;
            z = V.z;
         }

         // The body test runs after the head push, in body-local pixels, so it sees the
         // head-corrected point.
         BI.transformPosition(V.set(x, y, z));
         PX[0] = V.x * 16.0F;
         PX[1] = V.y * 16.0F;
         PX[2] = V.z * 16.0F;
         if (ShazamHoodShape42.bodyRule(PX, 0) > 0.0F) {
            ++bodyPushes;
            B.transformPosition(V.set(PX[0] / 16.0F, PX[1] / 16.0F, PX[2] / 16.0F));
            x = V.x;
            y = V.y;
            z = V.z;
         }

         // A non-finite coordinate falls back to the pure head-frame point HT. The draw is then
         // counted once in nanHoods, however many vertices failed.
         if (!Float.isFinite(x + y + z)) {
            nan = true;
            x = HT.x;
            y = HT.y;
            z = HT.z;
         }

         int i = v * 3;
         POS[i] = x;
         POS[i + 1] = y;
         POS[i + 2] = z;
         if (local) {
            int c = v % 49;
            int r = v / 49;
            // Drift is the largest distance, in pixels, between a last-row rim vertex (fully
            // head-weighted, rest y below -2) and its unpushed head-frame point.
            if (r == 10 && ShazamHoodShape42.KIND[c] == 2 && wh > 0.999F && REST[1] < -2.0F) {
               moved = x - HT.x;
               float dy = y - HT.y;
               float dz = z - HT.z;
               drift = Math.max(drift, (float)Math.sqrt((double)(moved * moved + dy * dy + dz * dz)) * 16.0F);
            }

            // Seam gap is the distance, in pixels, between the column-0 last-row vertex and its
            // cape target, showing how far the pushes moved it off the cape.
            if (r == 10 && c == 0 && wc > 0.0F) {
               capePoint(cape, REST, CT);
               CF.transformPosition(CT);
               moved = x - CT.x;
               float dy = y - CT.y;
               float dz = z - CT.z;
               seamGap = (float)Math.sqrt((double)(moved * moved + dy * dy + dz * dz)) * 16.0F;
            }
         }
      }

      if (nan) {
         ++ShazamCape42.nanHoods;
      }

      // Normals need every POS entry, and the lining below needs the normals.
      normals();

      for(int v = 0; v < 539; ++v) {
         // Thickness is in rest pixels and scaled by k like head points. Subtracting the outward
         // normal puts the lining on the inner side.
         y = ShazamHoodShape42.thickness(v, h) * k / 16.0F;
         int i = v * 3;
         LIN[i] = POS[i] - NOR[i] * y;
         LIN[i + 1] = POS[i + 1] - NOR[i + 1] * y;
         LIN[i + 2] = POS[i + 2] - NOR[i + 2] * y;
      }

      // A non-finite front skips alpha and glow, and emitSheets then uses alpha 1 everywhere.
      boolean dissolve = Float.isFinite(front);
      if (dissolve) {
         for(int v = 0; v < 539; ++v) {
            ShazamHoodShape42.rest(v, h, REST, 0);
            // Alpha depends on rest height and on the column's fraction around the hood, c/48,
            // which runs from 0 to 1.
            ALPHA[v] = CapeRender24.sweepAlpha(front, REST[1], (float)(v % 49) / 48.0F);
         }
      }

      Matrix4f m = pose.m_85850_().m_252922_();
      Matrix3f n = pose.m_85850_().m_252943_();
      VertexConsumer out = buffers.m_6299_(RenderType.m_110452_(ShazamCape42.HOOD_TEX));
      emitSheets(out, m, n, light, dissolve);
      if (dissolve) {
         // Glow goes into a second render type for the same texture, after the sheets.
         glow(buffers.m_6299_(RenderType.m_110488_(ShazamCape42.HOOD_TEX)), m, n, h, front, ShazamCape42.flicker(player, partial));
      }

      if (local) {
         ShazamCape42.lastHeadPushes = pushes;
         ShazamCape42.lastHeadPushMax = pushMax;
         ShazamCape42.lastBodyPushes = bodyPushes;
         ShazamCape42.lastRimDrift = drift;
         ShazamCape42.lastSeamGap = seamGap;
         ShazamCape42.lastHoodScale = k;
      }

   }

   // Maps a hood rest point onto the cape surface, offset along the cape normal; above the top row it extrapolates.
   static void capePoint(CapeShape6.Mesh mesh, float[] rest, Vector3f out) {
      // Rest x and y become cape coordinates in blocks. Rest z minus 0.146 blocks becomes the
      // height along the cape normal.
      float xc = rest[0] / 16.0F;
      float yc = rest[1] / 16.0F - 0.02F;
      float hgt = rest[2] / 16.0F - 0.146F;
      // Maps x from -0.37..0.37 blocks onto cape columns 0..12, clamped. For example, xc 0.1 gives
      // col 7.62, so c0 is 7 and fc is 0.62.
      float col = Math.max(0.0F, Math.min(12.0F, (xc + 0.37F) / 0.74F * 12.0F));
      // One cape row spans 0.05702083 blocks; negative rows lie before row 0.
      float row = yc / 0.05702083F;
      // c0 is capped at 11 so that c0 + 1 stays a valid column; col 12 gives c0 11 and fc 1.
      int c0 = Math.min(11, (int)col);
      float fc = col - (float)c0;
      float[] p = mesh.positions;
      float[] nn = mesh.normals;
      float px;
      float py;
      float pz;
      float nx;
      float ny;
      float nz;
      // Before row 0, the row 0 to row 1 step is extended backwards. Row -0.5 places the point
      // half a row spacing beyond row 0 and uses row 0's normal.
      if (row < 0.0F) {
         int a0 = mesh.index(0, c0);
         int a1 = mesh.index(0, c0 + 1);
         int b0 = mesh.index(1, c0);
         int b1 = mesh.index(1, c0 + 1);
         float x0 = p[a0] + (p[a1] - p[a0]) * fc;
         float y0 = p[a0 + 1] + (p[a1 + 1] - p[a0 + 1]) * fc;
         float z0 = p[a0 + 2] + (p[a1 + 2] - p[a0 + 2]) * fc;
         float x1 = p[b0] + (p[b1] - p[b0]) * fc;
         float y1 = p[b0 + 1] + (p[b1 + 1] - p[b0 + 1]) * fc;
         float z1 = p[b0 + 2] + (p[b1 + 2] - p[b0 + 2]) * fc;
         px = x0 + (x0 - x1) * -row;
         py = y0 + (y0 - y1) * -row;
         pz = z0 + (z0 - z1) * -row;
         nx = nn[a0] + (nn[a1] - nn[a0]) * fc;
         ny = nn[a0 + 1] + (nn[a1 + 1] - nn[a0 + 1]) * fc;
         nz = nn[a0 + 2] + (nn[a1 + 2] - nn[a0 + 2]) * fc;
      } else {
         // Rows past the mesh clamp to 24, and r0 is capped at 23 so that fr can reach 1 on the
         // last row.
         row = Math.min(24.0F, row);
         int r0 = Math.min(23, (int)row);
         float fr = row - (float)r0;
         int i00 = mesh.index(r0, c0);
         int i01 = mesh.index(r0, c0 + 1);
         int i10 = mesh.index(r0 + 1, c0);
         int i11 = mesh.index(r0 + 1, c0 + 1);
         float w00 = (1.0F - fr) * (1.0F - fc);
         float w01 = (1.0F - fr) * fc;
         float w10 = fr * (1.0F - fc);
         float w11 = fr * fc;
         px = p[i00] * w00 + p[i01] * w01 + p[i10] * w10 + p[i11] * w11;
         py = p[i00 + 1] * w00 + p[i01 + 1] * w01 + p[i10 + 1] * w10 + p[i11 + 1] * w11;
         pz = p[i00 + 2] * w00 + p[i01 + 2] * w01 + p[i10 + 2] * w10 + p[i11 + 2] * w11;
         nx = nn[i00] * w00 + nn[i01] * w01 + nn[i10] * w10 + nn[i11] * w11;
         ny = nn[i00 + 1] * w00 + nn[i01 + 1] * w01 + nn[i10 + 1] * w10 + nn[i11 + 1] * w11;
         nz = nn[i00 + 2] * w00 + nn[i01 + 2] * w01 + nn[i10 + 2] * w10 + nn[i11 + 2] * w11;
      }

      // A degenerate interpolated normal falls back to +Z.
      float nl = (float)Math.sqrt((double)(nx * nx + ny * ny + nz * nz));
      if (nl > 1.0E-6F) {
         nx /= nl;
         ny /= nl;
         nz /= nl;
      } else {
         nx = 0.0F;
         ny = 0.0F;
         nz = 1.0F;
      }

      out.set(px + nx * hgt, py + ny * hgt, pz + nz * hgt);
   }

   // Central-difference normals; column 48 duplicates column 0, so the wrap skips it. Degenerate normals borrow from the row below.
   private static void normals() {
      // The end rows use themselves as the missing neighbour, giving one-sided differences.
      for(int r = 0; r <= 10; ++r) {
         int ru = Math.max(0, r - 1);
         int rd = Math.min(10, r + 1);

         for(int c = 0; c <= 48; ++c) {
            int cl = c == 0 ? 47 : c - 1;
            // Column 48 uses column 1 as its right neighbour, so its normal equals column 0's.
            int cr = c == 48 ? 1 : c + 1;
            int a = (r * 49 + cl) * 3;
            int b = (r * 49 + cr) * 3;
            int u = (ru * 49 + c) * 3;
            int d = (rd * 49 + c) * 3;
            float ax = POS[b] - POS[a];
            float ay = POS[b + 1] - POS[a + 1];
            float az = POS[b + 2] - POS[a + 2];
            float bx = POS[d] - POS[u];
            float by = POS[d + 1] - POS[u + 1];
            float bz = POS[d + 2] - POS[u + 2];
            float x = (ay * bz - az * by) * (float)SIGN;
            float y = (az * bx - ax * bz) * (float)SIGN;
            float z = (ax * by - ay * bx) * (float)SIGN;
            float l = (float)Math.sqrt((double)(x * x + y * y + z * z));
            int i = (r * 49 + c) * 3;
            if (l > 1.0E-9F) {
               NOR[i] = x / l;
               NOR[i + 1] = y / l;
               NOR[i + 2] = z / l;
            } else {
               // Only the x slot marks a degenerate normal; the pass below replaces it.
               NOR[i] = Float.NaN;
            }
         }
      }

      // Rows are scanned in ascending order, so a NaN in row r+1 has not been replaced yet when
      // row r reads it, and (0,-1,0) is used instead. Row 10 reads itself, so a degenerate row 10
      // normal always becomes (0,-1,0).
      for(int r = 0; r <= 10; ++r) {
         for(int c = 0; c <= 48; ++c) {
            int i = (r * 49 + c) * 3;
            if (Float.isNaN(NOR[i])) {
               int j = (Math.min(10, r + 1) * 49 + c) * 3;
               if (Float.isNaN(NOR[j])) {
                  NOR[i] = 0.0F;
                  NOR[i + 1] = -1.0F;
                  NOR[i + 2] = 0.0F;
               } else {
                  NOR[i] = NOR[j];
                  NOR[i + 1] = NOR[j + 1];
                  NOR[i + 2] = NOR[j + 2];
               }
            }
         }
      }

   }

   // Outer sheet, inner lining sheet, then the edge band along the last row.
   private static void emitSheets(VertexConsumer out, Matrix4f m, Matrix3f n, int light, boolean dissolve) {
      for(int r = 0; r < 10; ++r) {
         // v runs from 0.01 to 0.99 over the 10 rows, keeping a margin from the texture edges.
         float v0 = 0.01F + 0.98F * (float)r / 10.0F;
         float v1 = 0.01F + 0.98F * (float)(r + 1) / 10.0F;

         for(int c = 0; c < 48; ++c) {
            int a = r * 49 + c;
            int b = a + 1;
            int cc = b + 49;
            int d = a + 49;
            float u0 = (float)c / 48.0F;
            float u1 = (float)(c + 1) / 48.0F;
            // The outer sheet samples u 0.01..0.49 and the lining samples u 0.51..0.74 of the same
            // texture.
            float ou0 = 0.01F + 0.48F * u0;
            float ou1 = 0.01F + 0.48F * u1;
            float lu0 = 0.51F + 0.23F * u0;
            float lu1 = 0.51F + 0.23F * u1;
            // Lining quads use the reverse vertex order and negated normals, so they face into the
            // hood; SIGN swaps both orders together.
            if (SIGN > 0) {
               vtx(out, m, n, POS, a, 1.0F, ou0, v0, light, 1.0F, dissolve);
               vtx(out, m, n, POS, b, 1.0F, ou1, v0, light, 1.0F, dissolve);
               vtx(out, m, n, POS, cc, 1.0F, ou1, v1, light, 1.0F, dissolve);
               vtx(out, m, n, POS, d, 1.0F, ou0, v1, light, 1.0F, dissolve);
               vtx(out, m, n, LIN, a, 0.9F, lu0, v0, light, -1.0F, dissolve);
               vtx(out, m, n, LIN, d, 0.9F, lu0, v1, light, -1.0F, dissolve);
               vtx(out, m, n, LIN, cc, 0.9F, lu1, v1, light, -1.0F, dissolve);
               vtx(out, m, n, LIN, b, 0.9F, lu1, v0, light, -1.0F, dissolve);
            } else {
               vtx(out, m, n, POS, a, 1.0F, ou0, v0, light, 1.0F, dissolve);
               vtx(out, m, n, POS, d, 1.0F, ou0, v1, light, 1.0F, dissolve);
               vtx(out, m, n, POS, cc, 1.0F, ou1, v1, light, 1.0F, dissolve);
               vtx(out, m, n, POS, b, 1.0F, ou1, v0, light, 1.0F, dissolve);
               vtx(out, m, n, LIN, a, 0.9F, lu0, v0, light, -1.0F, dissolve);
               vtx(out, m, n, LIN, b, 0.9F, lu1, v0, light, -1.0F, dissolve);
               vtx(out, m, n, LIN, cc, 0.9F, lu1, v1, light, -1.0F, dissolve);
               vtx(out, m, n, LIN, d, 0.9F, lu0, v1, light, -1.0F, dissolve);
            }
         }
      }

      for(int c = 0; c < 48; ++c) {
         // 490 is the first vertex of row 10. Each band quad closes that edge between the sheet
         // and the lining, and row 9 (a - 49) gives the direction toward the edge.
         int a = 490 + c;
         int b = a + 1;
         // A segment whose two ends are both rim columns (KIND 2) uses its own u strip.
         boolean rim = ShazamHoodShape42.KIND[c] == 2 && ShazamHoodShape42.KIND[c + 1] == 2;
         float bu0 = rim ? 0.765F : 0.895F;
         float bu1 = rim ? 0.855F : 0.985F;
         float bv0 = (float)c / 48.0F;
         float bv1 = (float)(c + 1) / 48.0F;
         band(out, m, n, a, b, a - 49, bu0, bu1, bv0, bv1, light, dissolve);
      }

   }

   // Quad joining outer and lining sheets along an edge; its normal is the edge direction projected off the surface normal.
   private static void band(VertexConsumer out, Matrix4f m, Matrix3f n, int a, int b, int inner, float u0, float u1, float v0, float v1, int light, boolean dissolve) {
      int ia = a * 3;
      int ib = b * 3;
      int ii = inner * 3;
      float ex = POS[ia] - POS[ii];
      float ey = POS[ia + 1] - POS[ii + 1];
      float ez = POS[ia + 2] - POS[ii + 2];
      // Removing the normal component keeps the band normal in the surface, pointing from row 9
      // out past the edge.
      float d = ex * NOR[ia] + ey * NOR[ia + 1] + ez * NOR[ia + 2];
      ex -= d * NOR[ia];
      ey -= d * NOR[ia + 1];
      ez -= d * NOR[ia + 2];
      float el = (float)Math.sqrt((double)(ex * ex + ey * ey + ez * ez));
      // If the projected edge vanishes, no quad is emitted for this segment.
      if (el > 1.0E-7F) {
         ex /= el;
         ey /= el;
         ez /= el;
         float px = POS[ib] - POS[ia];
         float py = POS[ib + 1] - POS[ia + 1];
         float pz = POS[ib + 2] - POS[ia + 2];
         float qx = LIN[ia] - POS[ia];
         float qy = LIN[ia + 1] - POS[ia + 1];
         float qz = LIN[ia + 2] - POS[ia + 2];
         float cx = py * qz - pz * qy;
         float cy = pz * qx - px * qz;
         float cz = px * qy - py * qx;
         // This is the cross product of the along-edge step and the sheet-to-lining step. Its sign
         // relative to e picks the vertex order that agrees with the band normal.
         boolean forward = cx * ex + cy * ey + cz * ez >= 0.0F;
         float aa = dissolve ? ALPHA[a] : 1.0F;
         float ab = dissolve ? ALPHA[b] : 1.0F;
         if (forward) {
            raw(out, m, n, POS, ia, 1.0F, aa, u0, v0, light, ex, ey, ez);
            raw(out, m, n, POS, ib, 1.0F, ab, u0, v1, light, ex, ey, ez);
            raw(out, m, n, LIN, ib, 1.0F, ab, u1, v1, light, ex, ey, ez);
            raw(out, m, n, LIN, ia, 1.0F, aa, u1, v0, light, ex, ey, ez);
         } else {
            raw(out, m, n, POS, ia, 1.0F, aa, u0, v0, light, ex, ey, ez);
            raw(out, m, n, LIN, ia, 1.0F, aa, u1, v0, light, ex, ey, ez);
            raw(out, m, n, LIN, ib, 1.0F, ab, u1, v1, light, ex, ey, ez);
            raw(out, m, n, POS, ib, 1.0F, ab, u0, v1, light, ex, ey, ez);
         }

      }
   }

   /**
    * A sign of -1 flips the normal for lining vertices. Alpha comes from ALPHA only when
    * dissolving.
    */
   private static void vtx(VertexConsumer out, Matrix4f m, Matrix3f n, float[] pos, int v, float tint, float u, float tv, int light, float sign, boolean dissolve) {
      int i = v * 3;
      raw(out, m, n, pos, i, tint, dissolve ? ALPHA[v] : 1.0F, u, tv, light, NOR[i] * sign, NOR[i + 1] * sign, NOR[i + 2] * sign);
   }

   private static void raw(VertexConsumer out, Matrix4f m, Matrix3f n, float[] pos, int i, float tint, float alpha, float u, float v, int light, float nx, float ny, float nz) {
      CapeRender24.emit(out, m, n, pos[i], pos[i + 1], pos[i + 2], tint, alpha, u, v, light, nx, ny, nz);
   }

   private static void glow(VertexConsumer out, Matrix4f m, Matrix3f n, float h, float front, float flicker) {
      for(int r = 0; r < 10; ++r) {
         for(int c = 0; c < 48; ++c) {
            int a = r * 49 + c;
            int b = a + 1;
            int cc = b + 49;
            int d = a + 49;
            float ga = glowAt(a, h, front) * flicker;
            float gb = glowAt(b, h, front) * flicker;
            float gc = glowAt(cc, h, front) * flicker;
            float gd = glowAt(d, h, front) * flicker;
            // A quad whose summed corner glow is under 0.01 is skipped.
            if (!(ga + gb + gc + gd < 0.01F)) {
               if (SIGN > 0) {
                  gv(out, m, n, a, ga);
                  gv(out, m, n, b, gb);
                  gv(out, m, n, cc, gc);
                  gv(out, m, n, d, gd);
               } else {
                  gv(out, m, n, a, ga);
                  gv(out, m, n, d, gd);
                  gv(out, m, n, cc, gc);
                  gv(out, m, n, b, gb);
               }
            }
         }
      }

   }

   private static float glowAt(int v, float h, float front) {
      // Recomputes the rest shape on every call and overwrites REST; each glow quad calls this
      // four times.
      ShazamHoodShape42.rest(v, h, REST, 0);
      return CapeRender24.sweepGlow(front, REST[1], (float)(v % 49) / 48.0F);
   }

   // Glow vertex, lifted slightly off the surface and drawn at full brightness.
   private static void gv(VertexConsumer out, Matrix4f m, Matrix3f n, int v, float g) {
      int i = v * 3;
      float lift = 0.0015F;
      // The glow is clamped to 0..1 and used as alpha and as the colour (g, 0.9g, 0.62g), at fixed
      // uv (0.25, 0.5) and light 15728880.
      float gg = Math.max(0.0F, Math.min(1.0F, g));
      CapeRender24.emitColor(out, m, n, POS[i] + NOR[i] * lift, POS[i + 1] + NOR[i + 1] * lift, POS[i + 2] + NOR[i + 2] * lift, gg, gg * 0.9F, gg * 0.62F, gg, 0.25F, 0.5F, 15728880, NOR[i], NOR[i + 1], NOR[i + 2]);
   }

   static {
      // Runs once at class load, so ShazamHoodShape42.UP and KIND must already hold the rest shape
      // by then.
      SIGN = sign();
   }
}
