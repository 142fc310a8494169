/*
 * Loads, packs and draws a seven-piece armour array: a body plus six wings, each with a full mesh,
 * a lighter mesh and a glow mesh, framed by per-wing axes, hinges, cells and muzzles read from
 * JSON. preload() starts a daemon thread that decodes meshes, texture mip chains and the quantized
 * vertex buffers without touching GL. Later preload() calls, made on the render thread, upload
 * those buffers and textures under byte budgets through pump() and pumpTextures(). Each frame the
 * caller runs begin(), then queue() for each visible piece, then draw() and sprites(), which share
 * the XM/XN/UNIT/TLS slots and the queued bitmask. draw() renders each piece from its static GPU
 * buffer when one is ready and otherwise builds vertices on the CPU, then adds the additive glow
 * pass.
 */
package dev.brivilia.ironman43.weapons.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.brivilia.client.TexZ43;
import dev.brivilia.ironman43.client.GpuWarm43;
import dev.brivilia.ironman43.client.MeshZ43;
import dev.brivilia.ironman43.client.PkmMesh43;
import dev.brivilia.ironman43.client.TexPump43;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PBR form of the Meshy back array: one body and six wings, drawn from static GPU buffers
 * per piece with a CPU fallback, plus an additive glow pass and sprites.
 */
public final class ArrayPbr43 {
   /**
    * Holds only static state and methods, so it is never instantiated.
    */
   private ArrayPbr43() {
   }

   static final Logger LOG = LoggerFactory.getLogger("brivilia");

   // Body plus the six wings.
   static final String[] PIECE = {"body", "w0", "w1", "w2", "w3", "w4", "w5"};
   /**
    * Must equal PIECE.length; piece index p is also the bit p of queued, and wing piece p uses
    * wing frame k = p - 1.
    */
   static final int PIECES = 7;

   // ---- assets --------------------------------------------------------------------------

   static ResourceLocation rl(String path) {
      return new ResourceLocation("brivilia", path);
   }

   /**
    * JSON read by loadInfo(): bodyR, an optional dome triple, and a "wings" array carrying each
    * wing's frame, hinge, length range, muzzle and cells.
    */
   static final ResourceLocation INFO = rl("ironman43w/arraypbr.json");
   static final ResourceLocation ALBEDO = rl("textures/fx/ironman43w/arraypbr_albedo.png");
   static final ResourceLocation NORMAL = rl("textures/fx/ironman43w/arraypbr_normal.png");
   static final ResourceLocation MRAO = rl("textures/fx/ironman43w/arraypbr_mrao.png");
   static final ResourceLocation GLOW_TEX = rl("textures/fx/ironman43w/arraypbr_glow.png");

   /** Runtime switch for this form; when off, ready() reports false. */
   public static volatile boolean enabled = true;

   /** Eye glow scale and cap. */
   static final float EYE_K = 1.2f;
   /**
    * Upper bound for eyeBody() and eyeWing(); through eyeCode() it becomes round(0.14 × 31) = 4,
    * the largest code either path can produce.
    */
   static final float EYE_MAX = 0.14f;
   /**
    * Scales glow brightness before the cap of 1 in drawGlow(): gc = min(1, GLOW_K × hubOn × e).
    */
   static final float GLOW_K = 0.9f;
   /**
    * Distance, in mesh units, that each glow vertex is moved along its own normal so the shell
    * sits just outside the main surface.
    */
   static final float GLOW_OUT = 0.06f;
   /**
    * RGB weights applied to each glow vertex's single intensity in glowVertex(); alpha stays 1.
    */
   static final float[] GLOW_TINT = {0.10f, 0.55f, 1.0f};

   /**
    * Vertex i therefore starts at i × 12; for example, vertex 3's u is at 3 × 12 + 10 = 46 and its
    * tangent sign at 45.
    */
   static final int STRIDE = 12; // x y z nx ny nz tx ty tz sign u v

   /**
    * Reads only the first three entries; a longer array is accepted and its extra entries are
    * ignored, while a shorter one throws from Gson's get().
    */
   static float[] f3(JsonArray a) {
      return new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(), a.get(2).getAsFloat()};
   }

   // ---- decoded data --------------------------------------------------------------------

   static final class Mesh {
      /**
       * Holds vertCount × STRIDE floats in the layout described at STRIDE.
       */
      float[] verts; // interleaved
      /**
       * Three vertex indices per triangle, so tris.length / 3 is the triangle count that the draw
       * paths report.
       */
      int[] tris;
      int vertCount;
      /**
       * Body vertices store their xy distance from the hub center; wing vertices store share ×
       * 12.5, so wings build over 0 to 12.5 whatever their length.
       */
      float[] dist;  // per vertex build distance
      /**
       * Stays all zero for the body; the GPU buffer stores it in the "Extra" slot and the CPU and
       * glow paths use it to sample wing energy.
       */
      float[] share; // wings: normalized position along L
   }

   /**
    * Index p matches PIECE; an entry stays null when its file fails to load, and draw() then falls
    * back to the other array or skips the piece.
    */
   static final Mesh[] MAIN = new Mesh[PIECES];
   /**
    * Lighter variant that the CPU path prefers over MAIN; it is never packed for the GPU.
    */
   static final Mesh[] LOD = new Mesh[PIECES];
   /**
    * Drawn only by drawGlow(), and only for pieces whose timeline is done.
    */
   static final Mesh[] GLOW = new Mesh[PIECES];

   /**
    * Per-wing frame indexed by k = 0..5: ORIGIN is the translation and U, W, T are the axes that
    * wingAffine() combines into a 3×4 transform.
    */
   static final float[][] ORIGIN = new float[6][3];
   static final float[][] U = new float[6][3];
   static final float[][] W = new float[6][3];
   static final float[][] T = new float[6][3];
   /**
    * Offsets of the hinge point along U and T; the aim rotation in wingAffine() keeps that point
    * fixed.
    */
   static final float[] HINGE_L = new float[6];
   static final float[] HINGE_T = new float[6];
   /**
    * Far end of the wing's "L" range; loadMesh() divides wing x by it to get share, and sprites()
    * maps the build front back with it.
    */
   static final float[] LMAX = new float[6];
   /** Slot-space muzzle position per wing. */
   public static final float[][] MUZZLE = new float[6][3];
   /** Cells per wing in slot space (x y z w). */
   static final float[][][] CELLS = new float[6][][];

   /**
    * Default used until loadInfo() overwrites it; here it is only logged.
    */
   static float bodyR = 12.4f;
   /**
    * z of the hub sprites; loadInfo() takes it from the third component of "dome" when that key
    * exists.
    */
   static float domeZ = 6.5f;

   /**
    * Set only when texture loading throws; from then on pumpTextures() returns at once, so
    * texturesLoaded stays false and ready() reports false.
    */
   static boolean texturesTried;
   static boolean texturesLoaded;

   // Counters and last-frame stats.
   public static long frames;      // frames drawn
   public static long gpuDraws;    // pieces drawn by the GPU path
   /**
    * Counted once per frame, however many pieces fell back to the CPU in that frame.
    */
   public static long cpuDraws;    // frames with at least one CPU piece
   public static long gpuBuilds;   // GPU pieces built
   public static long glowFrames;  // frames with live glow geometry
   public static int lastTris;
   public static int lastGlowTris;
   public static int lastPieces;
   public static double lastMs;
   public static double preloadMs;
   public static float lastEyeBody;
   public static float lastEyeWing;
   public static float lastAim;

   // =====================================================================================
   //  Preload — meshes, texture pixels and packed GPU buffers are decoded on a daemon
   //  thread; GL work happens later on the render thread.
   // =====================================================================================

   static boolean started;
   /**
    * Written by the loader thread once it finishes, whether the load succeeded or threw, so
    * readers must still check MAIN, LOD and texturesLoaded themselves.
    */
   static volatile boolean loaded;
   /**
    * Kept so ready() can join on it; it is left set after the thread ends.
    */
   static Thread loader;

   // Decoded pixels wait here until pumpTextures registers them on the render thread.
   static final NativeImage[][] PENDING = new NativeImage[3][];

   /** Starts the background load once; later calls pump pending uploads. */
   public static void preload() {
      // Disabling this form stops both the first load and any further pumping.
      if (!enabled) return;
      if (started) {
         if (loaded && !uploaded) pump(); // GPU uploads ride ongoing frames under a budget
         // Texture uploads get a 6 MiB budget per call, separate from the 4 MiB SLICE that pump()
         // spends on vertex and index data.
         if (loaded && !texturesLoaded) pumpTextures(6 * 1024 * 1024);
         return;
      }
      // Set before the thread starts, so a second call in the same frame only pumps and never
      // spawns another loader.
      started = true;
      gpuProgram(); // resolve the GPU format before the daemon packs
      // Copied into a local so the thread packs only when a format resolved at launch; with a null
      // format GPU stays empty and every piece draws on the CPU.
      VertexFormat fmt = gpuFormat;
      Thread th = new Thread(() -> {
         long t0 = System.nanoTime();
         try {
            // When the frame data fails, no meshes or textures load, yet loaded still becomes
            // true, and ready() then reports false because MAIN and LOD stay null.
            if (loadInfo()) {
               for (int p = 0; p < PIECES; p++) {
                  MAIN[p] = loadMesh(PIECE[p], "", p);
                  LOD[p] = loadMesh(PIECE[p], "_lod", p);
                  GLOW[p] = loadMesh(PIECE[p], "_glow", p);
               }
               // Raw decode only (a NativeImage is just bytes); the GL allocation +
               // upload happens on the render thread through pumpTextures().
               ResourceLocation[] tex = {ALBEDO, NORMAL, MRAO};
               // Each entry becomes a mip chain from MipTexture.decode(); a failure throws out of
               // the lambda, so the later packing step is skipped as well.
               for (int i = 0; i < tex.length; i++)
                  PENDING[i] = MipTexture.decode(Minecraft.m_91087_().m_91098_(), tex[i]);
               // Quantize into the GPU vertex layout here (no GL calls).
               if (fmt != null)
                  for (int p = 0; p < PIECES; p++)
                     if (MAIN[p] != null) GPU[p] = pack(MAIN[p]);
            }
         } catch (Throwable t) {
            // Any failure, including one from a single texture, ends the whole background step;
            // meshes that already loaded stay in place.
            lastError = "preload: " + t;
            LOG.error("Superman Rise: the Meshy back array's background load failed (the drawn array stays)", t);
         }
         // Both lines run after the try, so loaded is set even when decoding threw.
         preloadMs = (System.nanoTime() - t0) / 1e6;
         loaded = true;
      }, "BriviLia ArrayPbr43 load");
      // A daemon thread does not keep the JVM alive if the game exits mid-load.
      th.setDaemon(true);
      th.setPriority(Thread.NORM_PRIORITY - 1);
      loader = th;
      th.start();
   }

   /** True once meshes and textures are loaded and the program resolves. */
   public static boolean ready() {
      // Each call also drives preload(), so polling ready() alone is enough to start and pump the
      // load.
      if (!enabled) return false;
      preload();
      // Blocks the caller for up to 3 seconds while the loader is still running; after that it
      // reports false and the next call waits again.
      if (!loaded && loader != null) // bounded wait for the loader
         try {
            loader.join(3000);
         } catch (InterruptedException ie) {
            // Restores the interrupt flag, which join() clears when it throws, so callers higher
            // up still see the interrupt.
            Thread.currentThread().interrupt();
         }
      if (!loaded) return false;
      // Unlimited budget: once ready() is polled, all remaining texture data is uploaded in this
      // single call.
      if (!texturesLoaded) pumpTextures(Integer.MAX_VALUE);
      // A piece with neither a full nor a light mesh makes the whole form unready; the glow mesh
      // is optional.
      for (int p = 0; p < PIECES; p++)
         if (MAIN[p] == null && LOD[p] == null) return false;
      // Readiness depends on the shader reached through program(); the GPU shader is not required,
      // because pieces without GPU buffers draw on the CPU.
      return texturesLoaded && program() != null;
   }

   // ---- decode --------------------------------------------------------------------------

   static boolean loadInfo() {
      try (InputStream in = Minecraft.m_91087_().m_91098_().m_215595_(INFO)) {
         JsonObject j = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
         // bodyR is required; when it is missing the call throws, the catch below logs it, and
         // false is returned.
         bodyR = j.get("bodyR").getAsFloat();
         if (j.has("dome")) domeZ = j.getAsJsonArray("dome").get(2).getAsFloat();
         JsonArray wings = j.getAsJsonArray("wings");
         for (int i = 0; i < wings.size(); i++) {
            JsonObject w = wings.get(i).getAsJsonObject();
            // The slot comes from "k", not from the loop index, so wings may appear in any order;
            // a k outside 0..5 throws and fails the whole load.
            int k = w.get("k").getAsInt();
            ORIGIN[k] = f3(w.getAsJsonArray("origin"));
            U[k] = f3(w.getAsJsonArray("u"));
            W[k] = f3(w.getAsJsonArray("w"));
            T[k] = f3(w.getAsJsonArray("t"));
            MUZZLE[k] = f3(w.getAsJsonArray("muzzle"));
            // hingeL defaults to 0 when absent, while hingeT and the second entry of "L" are
            // required.
            HINGE_L[k] = w.has("hingeL") ? w.get("hingeL").getAsFloat() : 0f;
            HINGE_T[k] = w.get("hingeT").getAsFloat();
            LMAX[k] = w.getAsJsonArray("L").get(1).getAsFloat();
            // Cells in slot space: [x, y, z, w]; a wing without cells gets an empty list.
            JsonArray cs = w.has("cells") ? w.getAsJsonArray("cells") : new JsonArray();
            // Each cell has exactly four values, read as x, y, z and a weight w that sprites()
            // uses for the cell's size.
            CELLS[k] = new float[cs.size()][];
            for (int c = 0; c < cs.size(); c++) {
               JsonArray a = cs.get(c).getAsJsonArray();
               CELLS[k][c] = new float[]{a.get(0).getAsFloat(), a.get(1).getAsFloat(),
                       a.get(2).getAsFloat(), a.get(3).getAsFloat()};
            }
            // With cells, the muzzle sits just behind the last one.
            if (cs.size() > 0) {
               // The last listed cell decides the muzzle, which replaces the JSON value; a last
               // cell at (1, 2, 3, w) gives a muzzle at (1, 2, 2.75).
               float[] top = CELLS[k][cs.size() - 1];
               MUZZLE[k] = new float[]{top[0], top[1], top[2] - 0.25f};
            }
         }
         LOG.info("Superman Rise: the Meshy back array's frames ({} wings, body {} px)", wings.size(), bodyR);
         // Only an exact count of six wings counts as success, even though the frames read before
         // that check stay in the arrays.
         return wings.size() == 6;
      } catch (Throwable t) {
         lastError = "info: " + t;
         LOG.error("Superman Rise: cannot load the Meshy back array's frames (the drawn array stays)", t);
         return false;
      }
   }

   /**
    * p selects the distance rule; wing pieces read LMAX[p - 1], so loadInfo() must have run first
    * or share is computed against 0.
    */
   static Mesh loadMesh(String piece, String suffix, int p) {
      ResourceLocation r = rl("ironman43w/arraypbr_" + piece + suffix + ".bin");
      try (InputStream in0 = Minecraft.m_91087_().m_91098_().m_215595_(r);
           DataInputStream in = new DataInputStream(new BufferedInputStream(MeshZ43.open(in0)))) {
         float[] v;
         int[] ix;
         int n;
         int magic = in.readInt();
         if (magic == 0x504B4D31) { // "PKM1"
            PkmMesh43 pk = PkmMesh43.read(in);
            n = pk.n;
            v = pk.v;
            ix = pk.t;
         } else if (magic == 0x434C5031) { // "CLP1"
            // Only version 1 of this layout is accepted; any other value throws and the piece
            // loads as null.
            int version = in.readInt();
            if (version != 1) throw new IOException("mesh version " + version);
            n = in.readInt();
            // Reads n vertices of STRIDE floats each, then a triangle count followed by three ints
            // per triangle.
            v = new float[n * STRIDE];
            for (int i = 0; i < v.length; i++) v[i] = in.readFloat();
            int t = in.readInt();
            ix = new int[3 * t];
            for (int k = 0; k < ix.length; k++) ix[k] = in.readInt();
         } else throw new IOException("not a CLP1 mesh");
         Mesh m = new Mesh();
         m.verts = v;
         m.tris = ix;
         m.vertCount = n;
         m.dist = new float[n];
         m.share = new float[n];
         for (int i = 0; i < n; i++) {
            int o = i * STRIDE;
            if (p == 0) {
               // Distance in the xy plane from the hub at (0, 3.4), with z ignored; a vertex at
               // (3, 7.4) gets a distance of 5.
               m.dist[i] = (float) Math.hypot(v[o] - 0f, v[o + 1] - 3.4f); // distance from the hub center
            } else {
               // The wing's x is divided by its length and bounded to 0..1; with LMAX = 10 a
               // vertex at x = 4 gets share 0.4 and distance 5, and the 0.001 floor avoids
               // dividing by zero.
               float share = Mth.m_14036_(v[o] / Math.max(0.001f, LMAX[p - 1]), 0f, 1f);
               m.share[i] = share;
               m.dist[i] = share * 12.5f;
            }
         }
         return m;
      } catch (Throwable t) {
         lastError = "mesh " + r.m_135815_() + ": " + t;
         LOG.error("Superman Rise: cannot load the Meshy back array's {} (the drawn array stays)", r, t);
         return null;
      }
   }

   /**
    * Slots 0..2 follow the order ALBEDO, NORMAL, MRAO used in pumpTextures() and preload().
    */
   static final TexPump43[] TEX = new TexPump43[3];

   /**
    * The budget is in bytes and is shared by the three textures in order; once it reaches zero,
    * later textures only report their done() state.
    */
   static void pumpTextures(int budget) {
      if (texturesTried) return;
      try {
         ResourceLocation[] tex = {ALBEDO, NORMAL, MRAO};
         boolean all = true;
         for (int i = 0; i < tex.length; i++) {
            // A texture is registered from its decoded pixels on the first call that reaches it;
            // its PENDING slot is then cleared, so the pixels are handed over once.
            if (TEX[i] == null) {
               // Register the texture from the pixels the daemon decoded; its GPU upload
               // is then pumped under the byte budget.
               if (PENDING[i] == null) throw new IOException("texture " + tex[i] + " did not load");
               TEX[i] = TexPump43.register(tex[i], PENDING[i]);
               PENDING[i] = null;
            }
            // budget is replaced by the value pump() returns, so the next texture gets what this
            // one left unspent.
            if (budget > 0) budget = TEX[i].pump(budget);
            all &= TEX[i].done();
         }
         // Turns true only on a call where all three report done().
         texturesLoaded = all;
      } catch (Throwable t) {
         // Any failure is final, because the next call returns at once.
         texturesTried = true;
         lastError = "textures: " + t;
         LOG.error("Superman Rise: cannot load the Meshy back array's maps (the drawn array stays)", t);
      }
   }

   static void bindTextures() {
      // Units 3 and 4 carry the normal map and the metal/roughness/AO map; the render type's
      // texture shard calls this during its setup.
      RenderSystem.setShaderTexture(0, ALBEDO);
      RenderSystem.setShaderTexture(3, NORMAL);
      RenderSystem.setShaderTexture(4, MRAO);
   }

   // =====================================================================================
   //  The GPU form — one static vertex/index buffer per piece, drawn with the shader
   //  looked up by reflection. Tangents come from the mesh.
   // =====================================================================================

   static Field cpuShaderF;
   /**
    * Resolved by gpuProgram(), which also sets gpuFormat; both stay null when that lookup fails.
    */
   static Field gpuShaderF;
   static VertexFormat gpuFormat;
   /**
    * Each lookup is tried once; a failure leaves its flag true with the field null, so later calls
    * keep returning null without retrying.
    */
   static boolean cpuLooked, gpuLooked;

   /**
    * Built on first use by type() and then reused.
    */
   static RenderType type;

   // Triangles, no transparency, no culling, lightmap and overlay on.
   static final class Types extends RenderType {
      /**
       * Extending RenderType lets make() call the inherited factory and name the inherited shard
       * constants without qualifying them.
       */
      private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling,
                    boolean sort, Runnable setup, Runnable clear) {
         super(name, format, mode, size, crumbling, sort, setup, clear);
      }

      static RenderType make() {
         // The shader shard takes ArrayPbr43::program, so the helmet shader is looked up each time
         // the state is set up rather than when the type is built.
         return m_173215_("brivilia_arraypbr43", DefaultVertexFormat.f_85812_,
                 VertexFormat.Mode.TRIANGLES, 262144, true, false,
                 RenderType.CompositeState.m_110628_()
                         .m_173292_(new RenderStateShard.ShaderStateShard(ArrayPbr43::program))
                         .m_173290_(new RenderStateShard.EmptyTextureStateShard(ArrayPbr43::bindTextures, () -> {
                         }))
                         .m_110685_(f_110134_).m_110661_(f_110110_)
                         .m_110671_(f_110152_).m_110677_(f_110154_).m_110691_(false));
      }
   }

   /**
    * Returns the live value of the static "shader" field on each call, so it reflects that field
    * even after it is replaced.
    */
   static ShaderInstance program() {
      try {
         if (!cpuLooked) {
            cpuLooked = true;
            Class<?> c = Class.forName("dev.brivilia.ironman43.client.PbrHelmet43");
            cpuShaderF = c.getDeclaredField("shader");
            cpuShaderF.setAccessible(true);
         }
         // The field can still hold null, for example before the other class has built its shader,
         // and callers treat that as not ready.
         return cpuShaderF == null ? null : (ShaderInstance) cpuShaderF.get(null);
      } catch (Throwable t) {
         lastError = "program: " + t;
         cpuShaderF = null;
         return null;
      }
   }

   static ShaderInstance gpuProgram() {
      try {
         if (!gpuLooked) {
            gpuLooked = true;
            // Both FORMAT and helmShader come from the same class; the format feeds pack() and the
            // shader supplies the attribute locations and uniforms.
            Class<?> c = Class.forName("dev.brivilia.ironman43.client.PbrBodyGpu43");
            Field ff = c.getDeclaredField("FORMAT");
            ff.setAccessible(true);
            gpuFormat = (VertexFormat) ff.get(null);
            gpuShaderF = c.getDeclaredField("helmShader");
            gpuShaderF.setAccessible(true);
         }
         // Reports null unless both the shader field and the format resolved, so pump() and
         // drawGpu() back off together.
         return gpuShaderF == null || gpuFormat == null ? null : (ShaderInstance) gpuShaderF.get(null);
      } catch (Throwable t) {
         lastError = "gpu program: " + t;
         gpuShaderF = null;
         return null;
      }
   }

   /**
    * Lazy, so the composite state is created only on the render thread's first draw.
    */
   static RenderType type() {
      if (type == null) type = Types.make();
      return type;
   }

   // =====================================================================================
   //  Per-frame entry. Pieces are queued with their transforms, then drawn on the GPU
   //  where possible and on the CPU otherwise; the glow pass follows.
   // =====================================================================================

   static final float[][] XM = new float[PIECES][12];
   /**
    * XM holds each piece's row-major 3×4 affine (12 floats) and XN its row-major 3×3 normal
    * matrix; queue() fills both and warm() temporarily swaps them out.
    */
   static final float[][] XN = new float[PIECES][9];
   /**
    * Per-piece scale handed to the sprite sink together with XM.
    */
   static final float[] UNIT = new float[PIECES];
   /**
    * Copies of the caller's timelines, so the objects passed to queue() can change after the call
    * without affecting this frame's draw.
    */
   static final WeaponsRender43.Tl[] TLS = new WeaponsRender43.Tl[PIECES];

   static {
      // Every slot gets an object up front because queue() copies into it rather than replacing
      // it.
      for (int p = 0; p < PIECES; p++) TLS[p] = new WeaponsRender43.Tl();
   }

   /**
    * Bit p set means piece p was queued since the last begin(); draw(), drawGlow() and sprites()
    * skip unset pieces.
    */
   static int queued;

   public static long formGpuDraws; // GPU draws with the reveal form set

   /**
    * Byte offsets: position 0, build 6, uv 8, normal 12, share 18, tangent 20, which is 6 + 2 + 4
    * + 6 + 2 + 4 = 24.
    */
   static final int VSIZE = 24; // per vertex: int16×3 pos, build, u, v, int16×3 normal, share, int8×4 tangent

   /**
    * Scratch arrays for drawCpu(), grown to the largest piece seen and reused across frames, so
    * the CPU path expects one caller at a time.
    */
   static float[] px = new float[0];
   static float[] py = px;
   static float[] pz = px;
   static float[] qx = px;
   static float[] qy = px;
   static float[] qz = px;
   static float[] oa = px, ob = px, rv = px, ec = px; // per-vertex oct tangent, reveal, eye code

   /** Wing frame turned by the aim angle about its hinge, as a 3×4 affine. */
   static float[] wingAffine(int k, float aim, float[] out) {
      // Rotates the U and T axes by aim in their own plane while W stays fixed; at aim = 0, ca = 1
      // and sa = 0, so the result is just U, W, T and ORIGIN.
      float ca = Mth.m_14089_(aim), sa = Mth.m_14031_(aim);
      float[] u = U[k], w = W[k], t = T[k], o = ORIGIN[k];
      float hl = HINGE_L[k], ht = HINGE_T[k];
      for (int r = 0; r < 3; r++) {
         float u2 = u[r] * ca - t[r] * sa, t2 = t[r] * ca + u[r] * sa;
         out[r * 4] = u2;
         out[r * 4 + 1] = w[r];
         out[r * 4 + 2] = t2;
         // The translation keeps the hinge point fixed: mapping (hl, 0, ht) gives o + u2·hl +
         // t2·ht + (u − u2)·hl + (t − t2)·ht, which equals o + u·hl + t·ht for any aim.
         out[r * 4 + 3] = o[r] + (u[r] - u2) * hl + (t[r] - t2) * ht;
      }
      return out;
   }

   // Reveal factor for a vertex at build distance d.
   static float reveal(WeaponsRender43.Tl tl, float d) {
      // A finished timeline shows everything; otherwise age is scaled by S + L + H and mapped from
      // −1..1 to 0..1, so an age of 0 gives 0.5.
      if (tl.done) return 1f;
      return 0.5f + 0.5f * Mth.m_14036_(tl.age(d) / Math.max(1e-4f, tl.S + tl.L + tl.H), -1f, 1f);
   }

   static float window(WeaponsRender43.Out state) {
      // Averages window slots 1 to 3, each capped at 1; values 1, 0.5 and 2 give (1 + 0.5 + 1) / 3
      // ≈ 0.83.
      return (Math.min(1f, state.window[1]) + Math.min(1f, state.window[2]) + Math.min(1f, state.window[3])) / 3f;
   }

   static float wingEnergy(WeaponsRender43.Out state, float f) {
      // Maps a position along the wing onto the energy curve, from 0.10 at the root to 0.55 at the
      // tip.
      return WeaponsRender43.energy(state, 0.10f + 0.45f * f);
   }

   static float eyeBody(WeaponsRender43.Out state) {
      // Body eye value from the energy at position 0, scaled by hubOn, panelBoost and EYE_K and
      // bounded by 0 and EYE_MAX.
      return Mth.m_14036_(state.hubOn * WeaponsRender43.light(WeaponsRender43.energy(state, 0f))
              * (1f + state.panelBoost) * EYE_K, 0f, EYE_MAX);
   }

   static void begin() {
      // Must run before each frame's queue() calls; without it pieces from earlier frames would
      // stay queued.
      queued = 0;
   }

   static boolean active() {
      return queued != 0;
   }

   static void queue(int p, WeaponsRender43.Xf xf, WeaponsRender43.Tl tl) {
      // xf.m must hold at least 12 floats and xf.n at least 9.
      System.arraycopy(xf.m, 0, XM[p], 0, 12);
      System.arraycopy(xf.n, 0, XN[p], 0, 9);
      UNIT[p] = xf.unit;
      TLS[p].copy(tl);
      // Queuing the same piece twice in a frame simply overwrites its slot.
      queued |= 1 << p;
   }

   // Eye value for a wing at position f along it.
   static float eyeWing(WeaponsRender43.Out state, float f) {
      // Like eyeBody() but with wing energy at f, glowBoost and the averaged window.
      return Mth.m_14036_(state.hubOn * WeaponsRender43.light(wingEnergy(state, f))
              * (1f + state.glowBoost) * window(state) * EYE_K, 0f, EYE_MAX);
   }

   // Eye value quantized in steps of 1/31, capped at 63.
   static int eyeCode(float eye) {
      // An eye value of 0.1 gives round(3.1) = 3, which the GPU path turns back into 3/31.
      return Math.max(0, Math.min(63, Math.round(eye * 31f)));
   }

   // ---- the forms -----------------------------------------------------------------------

   static void draw(MultiBufferSource src, int light, int overlay, WeaponsRender43.Out state) {
      // Nothing queued means no draw and no change to the frame counters.
      if (queued == 0) return;
      long t0 = System.nanoTime();
      float eb = eyeBody(state);
      // The midpoint value serves finished wings; wings still building get the eight-point table
      // set by form().
      float ew = eyeWing(state, 0.5f);
      int n = 0, pieces = 0;
      boolean gpu = true, cpu = false;
      // Reset each frame, then lowered by form() on the GPU path and by each vertex on the CPU
      // path.
      lastRevealMin = 1f;
      for (int p = 0; p < PIECES; p++) {
         if ((queued & (1 << p)) == 0) continue;
         // Finished pieces pass a null state, so drawGpu() skips form() and unform() for them.
         int k = MAIN[p] != null ? drawGpu(p, light, overlay, p == 0 ? eb : ew, TLS[p].done ? null : state) : 0;
         // A zero result covers a missing MAIN mesh, an unready buffer and a failed GPU draw
         // alike; the CPU then uses LOD when present, else MAIN.
         if (k == 0) { // GPU path unavailable: draw this piece on the CPU
            Mesh m = LOD[p] != null ? LOD[p] : MAIN[p];
            k = drawCpu(p, m, src, light, overlay, state);
            // One CPU piece is enough to mark the whole frame as not GPU-only.
            gpu = false;
            cpu = true;
         }
         n += k;
         pieces++;
      }
      if (cpu) cpuDraws++;
      // The glow pass runs after all main pieces, with the same queue bits.
      drawGlow(src, state);
      frames++;
      lastGpu = gpu;
      lastTris = n;
      lastPieces = pieces;
      lastEyeBody = eb;
      lastEyeWing = ew;
      lastMs = (System.nanoTime() - t0) / 1e6;
   }

   public static boolean lastGpu;
   public static float lastRevealMin = 1f;
   public static String lastError = "";

   // ---- GPU path ------------------------------------------------------------------------

   static final class Gpu {
      /**
       * vBuf and iBuf are off-heap copies that pump() frees and nulls once both are fully
       * uploaded; vAt and iAt count the bytes already sent.
       */
      ByteBuffer vBuf, iBuf;
      int vao, vbo, ebo;
      int count;
      long vAt, iAt;
      boolean ready;
      // Quantization box: positions are stored as (p - mid) / half.
      final float[] mid = new float[3];
      final float[] half = new float[3];
      // Build distance range this piece's unorm16 build values span.
      float buildLo, buildHi = 1f;
   }

   /**
    * Scratch matrices shared by every drawGpu() call, rebuilt for each piece.
    */
   final static Matrix4f POSE = new Matrix4f();
   final static Matrix3f NM = new Matrix3f();

   // Sets the reveal and, for wings, the eye table uniforms for a piece still building.
   static void form(ShaderInstance sh, Gpu g, WeaponsRender43.Tl tl, int p, WeaponsRender43.Out state) {
      // The reveal is linear in build distance d: a + slope·(d0 − d); the uniform packs it as
      // intercept a + slope·d0 and coefficient −slope, plus the d range.
      final float slh = Math.max(1e-4f, tl.S + tl.L + tl.H);
      final float span = Math.max(1e-4f, tl.d1 - tl.d0);
      final float slope = 0.5f * (tl.a1 - tl.a0) / (slh * span);
      // A retracting timeline measures from a1 down to t instead of from a0 up to t, so the reveal
      // runs backward.
      final float a = tl.retract ? 0.5f + 0.5f * (tl.a1 - tl.t) / slh
              : 0.5f + 0.5f * (tl.t - tl.a0) / slh;
      // Enables the reveal path with this piece's build range; unform() later writes (0, 0, 0, 1).
      sh.m_173356_("RevCfg").m_5805_(1f, 0f, g.buildLo, g.buildHi);
      sh.m_173356_("Rev").m_5805_(a + slope * tl.d0, -slope, Math.min(tl.d0, tl.d1), Math.max(tl.d0, tl.d1));
      // The body keeps its single eye value, while each wing gets eyeWing() sampled at j/7 for j =
      // 0..7, from root to tip.
      if (p > 0) { // wings: eye table sampled at eight points along the wing
         float[] e = new float[8];
         for (int j = 0; j < 8; j++) e[j] = eyeWing(state, j / 7f);
         sh.m_173356_("EyeGlow").m_5985_(1f);
         sh.m_173356_("EyeCfg").m_5805_(1f, 0f, 0f, 0f);
         sh.m_173356_("EyeTabA").m_5805_(e[0], e[1], e[2], e[3]);
         sh.m_173356_("EyeTabB").m_5805_(e[4], e[5], e[6], e[7]);
      }
      // reveal at the piece's far end, for the stats
      final float dd0 = tl.d0, dd1 = tl.d1;
      final float bHi = g.buildHi;
      float dd = Mth.m_14036_(bHi, Math.min(dd0, dd1), Math.max(dd0, dd1));
      final float revLit = Mth.m_14036_(a + slope * dd0 - slope * dd, 0f, 1f);
      lastRevealMin = Math.min(lastRevealMin, revLit);
   }

   static void unform(ShaderInstance sh) {
      // Puts the reveal and eye settings back after a building piece, so the next draw with this
      // shader does not inherit them.
      sh.m_173356_("RevCfg").m_5805_(0f, 0f, 0f, 1f);
      sh.m_173356_("EyeCfg").m_5805_(0f, 0f, 0f, 0f);
   }

   /**
    * Maps −1..1 onto ±32767; 0.5 gives round(16383.5) = 16384.
    */
   static short snorm16(float x) {
      return (short) Math.round(Mth.m_14036_(x, -1f, 1f) * 32767f);
   }

   // Unsigned normalized: zero encodes as zero.
   static short unorm16(float x) {
      // 1 becomes 65535, which is −1 as a Java short; GL reads it as unsigned, so it arrives back
      // as 1.
      return (short) Math.round(Mth.m_14036_(x, 0f, 1f) * 65535f);
   }

   /**
    * 0.5 gives round(63.5) = 64, and −1 gives −127.
    */
   static byte snorm8(float x) {
      return (byte) Math.round(Mth.m_14036_(x, -1f, 1f) * 127f);
   }

   /**
    * An attribute the shader lacks (location −1) is skipped; the rest are read normalized with a
    * stride of VSIZE from the array buffer bound at the time of the call.
    */
   static void attrib(int prog, String name, int size, int type, long offset) {
      int loc = GL20.glGetAttribLocation(prog, name);
      if (loc >= 0) {
         GL20.glEnableVertexAttribArray(loc);
         GL20.glVertexAttribPointer(loc, size, type, true, VSIZE, offset);
      }
   }

   /** Bytes uploaded per pump call. */
   static final int SLICE = 4 * 1024 * 1024;

   /**
    * A texture that either gets its mip chain ready-made or decodes one itself, then uploads every
    * level.
    */
   static final class MipTexture extends AbstractTexture {
      final ResourceLocation loc;
      NativeImage[] pending;
      boolean ok;

      MipTexture(ResourceLocation loc, NativeImage[] pending) {
         this.loc = loc;
         this.pending = pending;
      }

      /** Decode plus the mip chain, all CPU. Levels stop before a side drops under 8 px,
       *  at most seven. */
      static NativeImage[] decode(ResourceManager rm, ResourceLocation loc) throws IOException {
         // The level count stops early for small images; with 1024×512 the height check ends at
         // level 6, leaving seven images with the smallest at 16×8.
         try {
            NativeImage img = TexZ43.read(rm, loc);
            int levels = 0;
            // In ">> levels + 1" the addition binds first, so each test checks the next level's
            // size.
            while (levels < 7 && (img.m_84982_() >> levels + 1) >= 8 && (img.m_85084_() >> levels + 1) >= 8)
               levels++;
            NativeImage[] mips = new NativeImage[levels + 1];
            mips[0] = img;
            for (int l = 1; l <= levels; l++) mips[l] = half(mips[l - 1]);
            return mips;
         } catch (IOException io) {
            // IO errors pass through unchanged, while anything else is wrapped, so callers catch
            // one type.
            throw io;
         } catch (Throwable t) {
            throw new IOException(t); // everything else surfaces as IOException
         }
      }

      /**
       * Uses the handed-over mips when present, otherwise decodes from the resource manager; the
       * upload runs now on the render thread or is recorded for it.
       */
      @Override
      public void m_6704_(ResourceManager rm) throws IOException {
         ok = false;
         NativeImage[] mips = pending != null ? pending : decode(rm, loc);
         // Cleared so a second load decodes fresh instead of reusing images already uploaded.
         pending = null;
         if (!RenderSystem.isOnRenderThreadOrInit()) {
            NativeImage[] m = mips;
            RenderSystem.recordRenderCall(() -> upload(m));
         } else upload(mips);
         // Set as soon as the upload is done or scheduled, not when a recorded upload has actually
         // run.
         ok = true;
      }

      private void upload(NativeImage[] mips) {
         // Allocates storage for all levels at once from level 0's size, then uploads each level
         // into its own mip slot.
         TextureUtil.prepareImage(this.m_117963_(), mips.length - 1, mips[0].m_84982_(), mips[0].m_85084_());
         GpuWarm43.queueTouch(this.m_117963_());
         for (int l = 0; l < mips.length; l++)
            mips[l].m_85013_(l, 0, 0, 0, 0, mips[l].m_84982_(), mips[l].m_85084_(), true, true, mips.length > 1, true);
      }

      /** 2×2 box filter over all four channels. */
      private static NativeImage half(NativeImage s) {
         // Halves each side, flooring, so an odd last row or column is dropped; decode()'s stop
         // rule keeps every source side at least 16, so 2x + 1 stays inside.
         int w = Math.max(1, s.m_84982_() / 2), h = Math.max(1, s.m_85084_() / 2);
         NativeImage d = new NativeImage(w, h, false);
         for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
               int c0 = s.m_84985_(2 * x, 2 * y), c1 = s.m_84985_(2 * x + 1, 2 * y);
               int c2 = s.m_84985_(2 * x, 2 * y + 1), c3 = s.m_84985_(2 * x + 1, 2 * y + 1);
               int r = 0;
               // Averages each of the four 8-bit channels with +2 for rounding; 10, 11, 12 and 12
               // give (45 + 2) / 4 = 11.
               for (int k = 0; k < 32; k += 8)
                  r |= (((c0 >>> k & 255) + (c1 >>> k & 255) + (c2 >>> k & 255) + (c3 >>> k & 255) + 2) / 4) << k;
               d.m_84988_(x, y, r);
            }
         return d;
      }
   }

   /**
    * Filled on the loader thread by pack() and then owned by the render thread through pump() and
    * drawGpu().
    */
   static final Gpu[] GPU = new Gpu[PIECES];
   /**
    * uploaded stops preload() from pumping; gpuFailed disables the GPU path for all pieces for the
    * rest of the session.
    */
   static boolean uploaded, gpuFailed;
   public static long uploadFrames;
   public static long gpuBytes;
   public static double uploadMaxMs;

   static Gpu pack(Mesh me) {
      float[] v = me.verts;
      int n = me.vertCount;
      Gpu g = new Gpu();
      // per-axis bounds of this piece
      for (int a = 0; a < 3; a++) {
         // Bounds are computed per piece, so each piece uses the full 16-bit range on each axis.
         float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
         for (int k = 0; k < n; k++) {
            lo = Math.min(lo, v[k * STRIDE + a]);
            hi = Math.max(hi, v[k * STRIDE + a]);
         }
         g.mid[a] = 0.5f * (lo + hi);
         // The 1e-4 floor keeps a flat axis from dividing by zero: if every z is 2, mid is 2, half
         // is 1e-4 and each stored z is 0.
         g.half[a] = Math.max(1e-4f, 0.5f * (hi - lo));
      }
      float dLo = Float.MAX_VALUE, dHi = -Float.MAX_VALUE;
      for (int k = 0; k < n; k++) {
         dLo = Math.min(dLo, me.dist[k]);
         dHi = Math.max(dHi, me.dist[k]);
      }
      g.buildLo = dLo;
      // Keeps the build divisor positive when every vertex has the same distance.
      g.buildHi = Math.max(dLo + 1e-4f, dHi);
      ByteBuffer b = MemoryUtil.memAlloc(n * VSIZE);
      for (int k = 0; k < n; k++) {
         int o = k * STRIDE, at = k * VSIZE;
         // With mid 1 and half 4, x = 3 becomes 0.5 and is stored as 16384.
         b.putShort(at, snorm16((v[o] - g.mid[0]) / g.half[0]));
         b.putShort(at + 2, snorm16((v[o + 1] - g.mid[1]) / g.half[1]));
         b.putShort(at + 4, snorm16((v[o + 2] - g.mid[2]) / g.half[2]));
         b.putShort(at + 6, unorm16((me.dist[k] - g.buildLo) / (g.buildHi - g.buildLo))); // build
         b.putShort(at + 8, unorm16(v[o + 10]));                                         // u
         b.putShort(at + 10, unorm16(v[o + 11]));                                        // v
         b.putShort(at + 12, snorm16(v[o + 3]));                                         // nx
         b.putShort(at + 14, snorm16(v[o + 4]));                                         // ny
         b.putShort(at + 16, snorm16(v[o + 5]));                                         // nz
         b.putShort(at + 18, unorm16(me.share[k]));                                      // share
         b.put(at + 20, snorm8(v[o + 6]));
         b.put(at + 21, snorm8(v[o + 7]));
         b.put(at + 22, snorm8(v[o + 8]));
         // The tangent sign is stored as a full ±127 byte and not from its value, since only its
         // sign matters.
         b.put(at + 23, (byte) (v[o + 9] > 0f ? 127 : -127));
      }
      int[] t = me.tris;
      // Indices stay 32-bit to match the GL_UNSIGNED_INT type used by drawGpu().
      ByteBuffer ix = MemoryUtil.memAlloc(t.length * 4);
      for (int k = 0; k < t.length; k++) ix.putInt(k * 4, t[k]);
      g.vBuf = b;
      g.iBuf = ix;
      // count is the number of indices, three per triangle.
      g.count = t.length;
      return g;
   }

   /** Uploads the packed buffers to GL under a per-call byte budget; leftovers finish on
    *  later frames. */
   static void pump() {
      ShaderInstance sh = gpuProgram();
      // After a failure uploaded turns true so preload() stops calling; a missing shader leaves it
      // false so the next frame tries again.
      if (gpuFailed || sh == null) {
         uploaded = gpuFailed;
         return;
      }
      long t0 = System.nanoTime();
      int budget = SLICE;
      try {
         // One 4 MiB budget per call is spent across pieces in order, so an upload can stretch
         // over several frames.
         for (int p = 0; p < PIECES && budget > 0; p++) {
            Gpu g = GPU[p];
            if (g == null || g.ready) continue;
            BufferUploader.m_231208_(); // reset the uploader's state before binding our own
            // On a piece's first visit, storage is allocated at full size with no data and filled
            // later by sub-data writes; the vertex array records the attribute pointers and the
            // element buffer.
            if (g.vao == 0) {
               g.vao = GlStateManager._glGenVertexArrays();
               g.vbo = GlStateManager._glGenBuffers();
               g.ebo = GlStateManager._glGenBuffers();
               GlStateManager._glBindVertexArray(g.vao);
               GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, g.vbo);
               GlStateManager._glBufferData(GL15.GL_ARRAY_BUFFER, g.vBuf.capacity(), GL15.GL_STATIC_DRAW);
               // Attribute locations come from this shader's program, so the recorded layout only
               // matches that program.
               int prog = sh.m_108943_();
               // all attributes are read normalized
               attrib(prog, "Position", 3, GL11.GL_SHORT, 0);
               attrib(prog, "UV0", 2, GL11.GL_UNSIGNED_SHORT, 8);
               attrib(prog, "Normal", 3, GL11.GL_SHORT, 12);
               attrib(prog, "Tangent", 4, GL11.GL_BYTE, 20);
               attrib(prog, "Build", 1, GL11.GL_UNSIGNED_SHORT, 6);
               attrib(prog, "Extra", 1, GL11.GL_UNSIGNED_SHORT, 18);
               GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, g.ebo);
               GlStateManager._glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, g.iBuf.capacity(), GL15.GL_STATIC_DRAW);
            } else GlStateManager._glBindVertexArray(g.vao);
            // A 10 MiB vertex buffer goes up in slices of 4, 4 and 2 MiB, and the 2 MiB left on
            // the last call moves on to indices.
            if (g.vAt < g.vBuf.capacity()) {
               int n = (int) Math.min(budget, g.vBuf.capacity() - g.vAt);
               GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, g.vbo);
               GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, g.vAt, g.vBuf.slice((int) g.vAt, n));
               g.vAt += n;
               budget -= n;
            }
            // Indices start only after every vertex byte is sent; the element buffer binding comes
            // back with the vertex array bound above.
            if (budget > 0 && g.vAt >= g.vBuf.capacity() && g.iAt < g.iBuf.capacity()) {
               int n = (int) Math.min(budget, g.iBuf.capacity() - g.iAt);
               GL15.glBufferSubData(GL15.GL_ELEMENT_ARRAY_BUFFER, g.iAt, g.iBuf.slice((int) g.iAt, n));
               g.iAt += n;
               budget -= n;
            }
            GlStateManager._glBindVertexArray(0);
            // Native copies are freed only once both buffers are complete, and the piece is then
            // marked ready for drawGpu().
            if (g.vAt >= g.vBuf.capacity() && g.iAt >= g.iBuf.capacity()) {
               gpuBytes += g.vBuf.capacity() + g.iBuf.capacity();
               MemoryUtil.memFree(g.vBuf);
               MemoryUtil.memFree(g.iBuf);
               g.vBuf = g.iBuf = null;
               g.ready = true;
               gpuBuilds++;
            }
         }
      } catch (Throwable t) {
         gpuFailed = true;
         lastError = "gpu upload: " + t;
         LOG.error("Superman Rise: the Meshy back array's static buffers failed, the CPU draws it", t);
      }
      boolean all = true;
      // Pieces that never got a buffer count as done, so uploading finishes even when some meshes
      // failed to load.
      for (int p = 0; p < PIECES; p++) all &= GPU[p] == null || GPU[p].ready;
      uploaded = all || gpuFailed;
      uploadFrames++;
      uploadMaxMs = Math.max(uploadMaxMs, (System.nanoTime() - t0) / 1e6);
   }

   /** Draws every GPU piece once through GpuWarm43 so the program is warmed before real use.
    *  Returns false while the program, textures or buffers aren't ready yet. */
   static boolean warmed;

   /**
    * True means done, or nothing left to warm; false asks the caller to retry once the shader,
    * textures and every buffer are ready.
    */
   public static boolean warm() {
      if (!enabled || gpuFailed || warmed) return true;
      if (!loaded || !texturesLoaded || gpuProgram() == null) return false;
      for (Gpu g : GPU)
         if (g != null && !g.ready) return false;
      // swap in a tiny uniform-scale pose for the warm draws, restored afterwards
      float[][] savedM = new float[PIECES][], savedN = new float[PIECES][];
      for (int p = 0; p < PIECES; p++) {
         savedM[p] = XM[p].clone();
         savedN[p] = XN[p].clone();
         Arrays.fill(XM[p], 0f);
         Arrays.fill(XN[p], 0f);
         // Indices 0, 5 and 10 are the diagonal of the row-major 3×4, so each piece is drawn at
         // 1/16 scale with no translation.
         XM[p][0] = XM[p][5] = XM[p][10] = 0.0625f;
         XN[p][0] = XN[p][4] = XN[p][8] = 1f;
      }
      try {
         // Uses a null state and an eye of 0, so no reveal or eye table is set during warming.
         GpuWarm43.run(() -> {
            for (int p = 0; p < PIECES; p++)
               drawGpu(p, 0xF000F0, OverlayTexture.f_118083_, 0f, null);
         });
      } finally {
         // Restores in finally so a throwing warm draw does not leave the tiny pose in the live
         // slots.
         for (int k = 0; k < PIECES; k++) {
            System.arraycopy(savedM[k], 0, XM[k], 0, 12);
            System.arraycopy(savedN[k], 0, XN[k], 0, 9);
         }
      }
      warmed = true;
      return true;
   }

   /**
    * Returns triangles drawn, or 0 to tell draw() to fall back to the CPU; a null state marks the
    * piece as finished.
    */
   static int drawGpu(int p, int light, int overlay, float eye, WeaponsRender43.Out state) {
      Gpu g = GPU[p];
      if (gpuFailed || g == null || !g.ready) return 0;
      ShaderInstance sh = null;
      try {
         sh = gpuProgram();
         if (sh == null) return 0;
         float[] m = XM[p], q = XN[p];
         // row-major 3×4 affine into the column-major pose, then undo the quantization box
         POSE.set(m[0], m[4], m[8], 0f,
                  m[1], m[5], m[9], 0f,
                  m[2], m[6], m[10], 0f,
                  m[3], m[7], m[11], 1f);
         // Undoes pack()'s box before the piece transform: with mid 1 and half 4, a stored 0.5
         // maps back to 3.
         POSE.translate(g.mid[0], g.mid[1], g.mid[2]).scale(g.half[0], g.half[1], g.half[2]);
         // JOML's set() takes column-major order, so reading q by columns turns the row-major
         // normal matrix into JOML's form.
         NM.set(q[0], q[3], q[6], q[1], q[4], q[7], q[2], q[5], q[8]);
         sh.m_173356_("PoseMat").m_5679_(POSE);
         sh.m_173356_("NormalMat").m_200759_(NM);
         // Uniform values stay on the ShaderInstance between draws, so these are written for every
         // piece rather than left from an earlier draw.
         sh.m_173356_("Turn").m_7971_(1f, 0f);
         sh.m_173356_("Lift").m_5985_(0f);
         sh.m_173356_("Pivot").m_7971_(0f, 0f);
         sh.m_173356_("Cut").m_5985_(0f);
         // Quantized the same way as the CPU path, so a 0.1 eye gives 3/31 on both paths.
         sh.m_173356_("EyeGlow").m_5985_(eyeCode(eye) / 31f);
         // Splits the packed light into its low and high 16-bit halves; 0xF000F0 gives (240, 240).
         sh.m_173356_("LightUV").m_7971_(light & 0xFFFF, (light >>> 16) & 0xFFFF);
         sh.m_173356_("OverlayUV").m_7971_(overlay & 0xFFFF, (overlay >>> 16) & 0xFFFF);
         if (state != null) {
            form(sh, g, TLS[p], p, state);
         }
         RenderType rt = type();
         // Setting up the render type binds the shader state and the three textures before they
         // are copied into the samplers below.
         rt.m_110185_();
         for (int i = 0; i < 12; i++)
            sh.m_173350_("Sampler" + i, RenderSystem.getShaderTexture(i));
         // These standard uniforms are copied from RenderSystem by hand, since this draw goes
         // straight to GL instead of through the usual buffer path.
         if (sh.f_173308_ != null) sh.f_173308_.m_5679_(RenderSystem.getModelViewMatrix());
         if (sh.f_173309_ != null) sh.f_173309_.m_5679_(RenderSystem.getProjectionMatrix());
         if (sh.f_200956_ != null) sh.f_200956_.m_200759_(RenderSystem.getInverseViewRotationMatrix());
         if (sh.f_173312_ != null) sh.f_173312_.m_5941_(RenderSystem.getShaderColor());
         if (sh.f_267422_ != null) sh.f_267422_.m_5985_(RenderSystem.getShaderGlintAlpha());
         if (sh.f_173315_ != null) sh.f_173315_.m_5985_(RenderSystem.getShaderFogStart());
         if (sh.f_173316_ != null) sh.f_173316_.m_5985_(RenderSystem.getShaderFogEnd());
         if (sh.f_173317_ != null) sh.f_173317_.m_5941_(RenderSystem.getShaderFogColor());
         if (sh.f_202432_ != null) sh.f_202432_.m_142617_(RenderSystem.getShaderFogShape().m_202324_());
         if (sh.f_173310_ != null) sh.f_173310_.m_5679_(RenderSystem.getTextureMatrix());
         if (sh.f_173319_ != null) sh.f_173319_.m_5985_(RenderSystem.getShaderGameTime());
         if (sh.f_173311_ != null) {
            Window win = Minecraft.m_91087_().m_91268_();
            sh.f_173311_.m_7971_(win.m_85441_(), win.m_85442_());
         }
         RenderSystem.setupShaderLights(sh);
         sh.m_173363_(); // apply this piece's uniforms and samplers before drawing
         BufferUploader.m_231208_();
         GlStateManager._glBindVertexArray(g.vao);
         // Draws count indices from the piece's element buffer; the earlier uploader reset keeps
         // its cached state from clashing with this vertex array.
         GlStateManager._drawElements(GL11.GL_TRIANGLES, g.count, GL11.GL_UNSIGNED_INT, 0);
         GlStateManager._glBindVertexArray(0);
         sh.m_173362_();
         rt.m_110188_();
         gpuDraws++;
         if (state != null) formGpuDraws++;
         return g.count / 3;
      } catch (Throwable t) {
         // One failed draw turns the GPU path off for every piece in later frames; this piece
         // falls back to the CPU in the same frame.
         gpuFailed = true;
         lastError = "gpu draw: " + t;
         LOG.error("Superman Rise: the Meshy back array's static buffers failed, the CPU draws it", t);
         return 0;
      } finally {
         if (state != null && sh != null) unform(sh); // uniforms outlive the draw call
      }
   }

   /**
    * Transforms each vertex once into scratch arrays, then writes one vertex per index, so a
    * shared vertex is emitted once for each triangle that uses it.
    */
   static int drawCpu(int p, Mesh me, MultiBufferSource src, int light, int overlay, WeaponsRender43.Out state) {
      int n = me.vertCount;
      if (px.length < n) {
         px = new float[n];
         py = new float[n];
         pz = new float[n];
         qx = new float[n];
         qy = new float[n];
         qz = new float[n];
         oa = new float[n];
         ob = new float[n];
         rv = new float[n];
         ec = new float[n];
      }
      float[] m = XM[p], q = XN[p];
      float[] v = me.verts;
      WeaponsRender43.Tl tl = TLS[p];
      // The body's eye value is the same for every vertex, so it is computed once per piece.
      float eb = p == 0 ? eyeBody(state) : 0f;
      for (int i = 0; i < n; i++) {
         int k = i * STRIDE;
         float x = v[k], y = v[k + 1], z = v[k + 2];
         px[i] = m[0] * x + m[1] * y + m[2] * z + m[3];
         py[i] = m[4] * x + m[5] * y + m[6] * z + m[7];
         pz[i] = m[8] * x + m[9] * y + m[10] * z + m[11];
         float nx = v[k + 3], ny = v[k + 4], nz = v[k + 5];
         qx[i] = q[0] * nx + q[1] * ny + q[2] * nz;
         qy[i] = q[3] * nx + q[4] * ny + q[5] * nz;
         qz[i] = q[6] * nx + q[7] * ny + q[8] * nz;
         // octahedral-encode the transformed tangent
         float tx = v[k + 6], ty = v[k + 7], tz = v[k + 8];
         // The tangent goes through the normal matrix, then oct() writes its two coordinates into
         // OCT, which the next two lines read.
         oct(q[0] * tx + q[1] * ty + q[2] * tz, q[3] * tx + q[4] * ty + q[5] * tz,
                 q[6] * tx + q[7] * ty + q[8] * tz);
         // Oct coordinates run from −1 to 1 and are shifted to 0..1 before byte quantization.
         oa[i] = b8(OCT[0] * 0.5f + 0.5f);
         ob[i] = b8(OCT[1] * 0.5f + 0.5f);
         float r = reveal(tl, me.dist[i]);
         lastRevealMin = Math.min(lastRevealMin, r);
         rv[i] = b8(r);
         // Wings look up their eye value per vertex from share, so it varies along the wing.
         ec[i] = eyeCode(p == 0 ? eb : eyeWing(state, me.share[i]));
      }
      // Uses the same render type, shader and textures as the GPU path, so both paths shade alike.
      VertexConsumer out = src.m_6299_(type());
      int[] t = me.tris;
      for (int k = 0; k < t.length; k++) {
         int i = t[k];
         boolean w = v[i * STRIDE + 9] > 0f;
         // flags byte: bit 7 = tangent sign, low bits = eye code
         float flags = ((w ? 128 : 0) + ec[i] + 0.5f) / 255f;
         // color carries the oct tangent, flags and reveal
         out.m_5954_(px[i], py[i], pz[i], oa[i], ob[i], flags, rv[i],
                 v[i * STRIDE + 10], v[i * STRIDE + 11], overlay, light,
                 qx[i], qy[i], qz[i]);
      }
      // Returned as triangles so draw() sums CPU and GPU pieces in the same unit.
      return t.length / 3;
   }

   // ---- glow: additive pass over the glow meshes of finished pieces ---------------------

   static float[] gx = new float[0];
   /**
    * Scratch buffers for glow positions and intensities, grown to the largest glow mesh and
    * reused.
    */
   static float[] gy = gx, gz = gx, gc = gx;

   static void drawGlow(MultiBufferSource src, WeaponsRender43.Out state) {
      lastGlowTris = 0;
      VertexConsumer vc = null;
      for (int p = 0; p < PIECES; p++) {
         Mesh g = GLOW[p];
         // A glow needs a queued piece, a loaded glow mesh and a finished timeline; pieces still
         // building get no glow.
         if ((queued & (1 << p)) == 0 || g == null || !TLS[p].done) continue;
         float base = p == 0 ? (WeaponsRender43.energy(state, 0f) * (1f + state.panelBoost))
                 : ((1f + state.glowBoost) * window(state));
         // Skips pieces whose peak intensity is under 0.01, where a wing counts at root energy.
         if (state.hubOn * base * (p == 0 ? 1f : wingEnergy(state, 0f)) < 0.01f) continue;
         int n = g.vertCount;
         if (gx.length < n) {
            gx = new float[n];
            gy = new float[n];
            gz = new float[n];
            gc = new float[n];
         }
         float[] m = XM[p];
         float[] v = g.verts;
         for (int i = 0; i < n; i++) {
            int k = i * STRIDE;
            // push the glow shell slightly out along the normal
            float x = v[k] + v[k + 3] * GLOW_OUT;
            float y = v[k + 1] + v[k + 4] * GLOW_OUT;
            float z = v[k + 2] + v[k + 5] * GLOW_OUT;
            gx[i] = m[0] * x + m[1] * y + m[2] * z + m[3];
            gy[i] = m[4] * x + m[5] * y + m[6] * z + m[7];
            gz[i] = m[8] * x + m[9] * y + m[10] * z + m[11];
            float e = p == 0 ? base : (wingEnergy(state, g.share[i]) * base);
            gc[i] = Math.min(1f, GLOW_K * state.hubOn * e);
         }
         // The glow buffer is requested once and only when some piece actually emits.
         if (vc == null) vc = src.m_6299_(WeaponsRender43.Types.glow(GLOW_TEX));
         int[] t = g.tris;
         // Reads whole triangles only; a trailing one or two indices are ignored.
         for (int k = 0; k + 2 < t.length; k += 3) {
            glowVertex(vc, t[k], v);
            glowVertex(vc, t[k + 1], v);
            glowVertex(vc, t[k + 2], v);
            glowVertex(vc, t[k + 2], v); // last vertex repeated: each triangle as a quad
         }
         // Counts the source triangles, even though each is sent as four vertices.
         lastGlowTris += t.length / 3;
      }
      if (lastGlowTris > 0) glowFrames++;
   }

   static void glowVertex(VertexConsumer vc, int i, float[] v) {
      float c = gc[i];
      // Glow is fully lit with the same packed light as 0xF000F0, uses the default overlay and a
      // fixed up normal, and carries its tint in RGB with alpha 1.
      vc.m_5954_(gx[i], gy[i], gz[i], c * GLOW_TINT[0], c * GLOW_TINT[1], c * GLOW_TINT[2], 1f,
              v[i * STRIDE + 10], v[i * STRIDE + 11], OverlayTexture.f_118083_, 15728880, 0f, 1f, 0f);
   }

   // ---- sprites — hub, rear point, cells, muzzles and the build front -------------------

   static void sprites(WeaponsRender43.Sink sk, WeaponsRender43.Out state, int am, float as, float strength,
                       float charge, float beams) {
      // Sprites follow the same queue bits and transforms as the meshes, so they need queue()
      // calls from the same frame.
      if (queued == 0) return;
      float[] bm = XM[0];
      float bu = UNIT[0];
      float hx = 0f, hy = 3.4f; // hub center
      float he = WeaponsRender43.energy(state, 0f);
      // Hub sprite above the dome, sized 4.2 plus 3 per unit of beams, and skipped when energy at
      // position 0 is 0.01 or less.
      if (he > 0.01f)
         sk.put(0, bm, bu, hx, hy, domeZ + 0.2f, 4.2f + 3f * beams, 0.06f, 0.45f, 1f,
                 (0.8f * he * strength + 0.4f * beams) * Math.min(1f, state.hubOn), 0f);
      float rx = 0f, ry = 2.6f, rz = -2.45f; // rear point
      // Mode 1 is timed by as: the rear point flashes while as is under 0.25 and the hub between
      // about 0.2 and 0.54.
      if (am == 1) {
         if (as < 0.25f) {
            float a = WeaponsRender43.flash(as, 0.03f, 0.03f, 0.06f);
            sk.put(1, bm, bu, rx, ry, rz, 3.6f * (0.55f + 0.45f * a), 0.25f, 0.62f, 1f, a, 0.3f + as * 5f);
            sk.put(0, bm, bu, rx, ry, rz, 3f, 0.15f, 0.55f, 1f, 0.8f * a, 0f);
         }
         float h = WeaponsRender43.flash(as, 0.26f, 0.03f, 0.06f);
         if (as > 0.19999999f && as < 0.54f) {
            sk.put(1, bm, bu, hx, hy, domeZ + 0.3f, 4.6f * (0.55f + 0.45f * h), 0.25f, 0.62f, 1f, h,
                    0.6f + as * 5f);
            sk.put(0, bm, bu, hx, hy, domeZ + 0.3f, 3.8f, 0.15f, 0.55f, 1f, 0.8f * h, 0f);
         }
      } else if (am == 3) {
         // Mode 3 is timed by the body timeline's t, with the hub lit between about 0.33 and 0.63
         // and the rear point after 0.51.
         float s = TLS[0].t;
         float h = WeaponsRender43.flash(s, 0.38f, 0.04f, 0.05f);
         if (s > 0.32999998f && s < 0.63f)
            sk.put(1, bm, bu, hx, hy, domeZ + 0.3f, 3.6f, 0.25f, 0.62f, 1f, 0.8f * h, 0.5f);
         float r = WeaponsRender43.flash(s, 0.57000005f, 0.05f, 0.06f);
         if (s > 0.51f) {
            sk.put(1, bm, bu, rx, ry, rz, 3.2f, 0.25f, 0.62f, 1f, 0.9f * r, 0.4f);
            sk.put(0, bm, bu, rx, ry, rz, 2.6f, 0.15f, 0.55f, 1f, 0.7f * r, 0f);
         }
      }
      // The muzzle sprite follows whichever is stronger, charge or beams.
      float muzzle = Math.max(charge, beams);
      for (int k = 0; k < 6; k++) {
         int p = k + 1;
         if ((queued & (1 << p)) != 0) {
            float[] wm = XM[p];
            float wu = UNIT[p];
            WeaponsRender43.Tl tl = TLS[p];
            float[][] cs = CELLS[k];
            for (int i = 0; cs != null && i < cs.length; i++) {
               // Cell i reads window[i + 1], so cells from index 6 on share window[7]; the energy
               // position rises 0.12 per cell, reaching 0.44 at cell 2.
               float on = Math.min(1f, state.window[Math.min(i + 1, 7)])
                       * WeaponsRender43.energy(state, 0.2f + 0.12f * i);
               if (on > 0.01f) {
                  float[] c = cs[i];
                  // Drawn slightly behind the cell at 1.4 plus 1.2 × w, so cells with a larger
                  // weight show a larger sprite.
                  sk.put(0, wm, wu, c[0], c[1], c[2] - 0.15f, 1.4f + 1.2f * c[3], 0.06f, 0.48f, 1f,
                          on * (0.6f * strength + 0.4f * beams), 0f);
               }
            }
            if (muzzle > 0.01f) {
               float[] mu = MUZZLE[k];
               sk.put(0, wm, wu, mu[0], mu[1], mu[2], 2.2f + 2f * muzzle, 0.1f, 0.55f, 1f, muzzle, 0f);
            }
            // marker at the build front while the wing is still forming
            float d = tl.front();
            // A NaN front means no build front; the marker is drawn only while the front lies
            // within the wing's 0..12.5 build range.
            if (!Float.isNaN(d) && d <= 12.5f) {
               // Inverts loadMesh()'s dist = share × 12.5: a front at 6.25 on a wing with LMAX 10
               // lands at x = 5, halfway along.
               float l = d / 12.5f * LMAX[k];
               float tm = 0.5f * HINGE_T[k];
               sk.put(0, wm, wu, l, 0f, tm, 1.6f, 0.85f, 0.95f, 1f, 0.8f, 0f);
               sk.put(1, wm, wu, l, 0f, tm, 2.1f, 0.8f, 0.94f, 1f, 0.55f, 0.5f + state.clock * 9f + k);
            }
         }
      }
   }

   static void oct(float x, float y, float z) {
      // normalize, then fold onto the octahedron
      float l = (float) Math.sqrt(x * x + y * y + z * z) + 1e-12f;
      x /= l;
      y /= l;
      z /= l;
      float s = Math.abs(x) + Math.abs(y) + Math.abs(z) + 1e-12f;
      float a = x / s, b = y / s;
      // The lower half folds over the diagonals: (0, 0, −1) becomes (1, 1) while (1, 0, 0) stays
      // (1, 0).
      if (z < 0f) {
         float na = (1f - Math.abs(b)) * (a >= 0f ? 1f : -1f);
         float nb = (1f - Math.abs(a)) * (b >= 0f ? 1f : -1f);
         a = na;
         b = nb;
      }
      OCT[0] = a; // reused scratch: the caller reads before the next call
      OCT[1] = b;
   }

   /**
    * Output of oct(), overwritten by each call.
    */
   static final float[] OCT = new float[2];

   // Quantize to a byte level, centered in its bin.
   static float b8(float v) {
      // 0.5 gives round(127.5) = 128 and returns 128.5/255, the center of level 128, so a later
      // 8-bit read recovers the same level.
      return (Math.round(Mth.m_14036_(v, 0f, 1f) * 255f) + 0.5f) / 255f;
   }

}
