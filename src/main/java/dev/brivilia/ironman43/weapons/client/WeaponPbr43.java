package dev.brivilia.ironman43.weapons.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.brivilia.ironman43.client.GlowGpu43;
import dev.brivilia.ironman43.client.GpuWarm43;
import dev.brivilia.ironman43.client.MeshZ43;
import dev.brivilia.ironman43.client.Mk85Config43;
import dev.brivilia.ironman43.client.Mk85Render43;
import dev.brivilia.ironman43.client.TexAhead43;
import dev.brivilia.ironman43.client.TexPump43;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.ToDoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WeaponPbr43 {
	static final Logger LOG = LoggerFactory.getLogger("brivilia");
	/** floats per vertex in a CLP1 mesh, bytes per vertex in a packed CLP2 mesh */
	static final int STRIDE = 12, VSIZE = 24;

	/** Bytes of vertex and index data copied to the card per frame, shared by all weapons. */
	static final int SLICE = 4 * 1024 * 1024;

	/** Which arms a weapon is drawn on: bit 0 the right arm, bit 1 the left (mirrored) arm. */
	static final int RIGHT = 1, LEFT = 2;

	/**
	 * Arguments: name, sides, eye factor, glow factor, and glow push-out distance.
	 */
	public static final WeaponPbr43 MALLET = new WeaponPbr43("malletpbr", LEFT, 0.45f, 1.4f, 0.05f);
	public static final WeaponPbr43 KATAR = new WeaponPbr43("katarpbr", RIGHT | LEFT, 0.45f, 1.4f, 0.02f);
	public static final WeaponPbr43 RAM = new WeaponPbr43("rampbr", RIGHT | LEFT, 0.45f, 1.4f, 0.06f);

	/** The eye's brightness multiplier, a QA knob; 1 leaves the eye as computed, 0 darkens it. */
	public static float qaEyeMul = 1f;

	/** The glow shell's brightness multiplier, a QA knob; 0 cuts the shell. */
	public static float qaShellMul = 1f;

	static final WeaponPbr43[] ALL = {MALLET, KATAR, RAM};

	static {
		// The static block runs after the constants, so KATAR exists. The other weapons keep rootT
		// 0, which puts their root at the bottom of the mesh.
		KATAR.rootT = 0.24f;
	}

	final String name;
	final int sides;
	final float eyeK;
	/** the glow shell's brightness factor */
	final float glowK;
	/** how far the glow shell is pushed out along each vertex normal */
	final float glowOut;

	final ResourceLocation mesh, meshLod, meshGlow, albedo, normal, mrao, glowTex;
	/** The weapon's on/off switch: while off, its meshes are not loaded and it is not drawn. */
	public volatile boolean enabled = true;

	/** the LOD mesh, used by the LOD draw, the CPU fallback and the measurements */
	Mesh lod;
	/** the optional glow shell mesh */
	Mesh glow;
	/** the full-resolution weapon, drawn out of static vertex buffers */
	volatile Packed packed;
	float dMin;

	WeaponPbr43(String n, int sides, float eyeK, float glowK, float glowOut) {
		this.name = n;
		this.sides = sides;
		this.eyeK = eyeK;
		this.glowK = glowK;
		this.glowOut = glowOut;
		mesh = rl("ironman43w/" + n + ".bin");
		meshLod = rl("ironman43w/" + n + "_lod.bin");
		meshGlow = rl("ironman43w/" + n + "_glow.bin");
		albedo = rl("textures/fx/ironman43w/" + n + "_albedo.png");
		normal = rl("textures/fx/ironman43w/" + n + "_normal.png");
		mrao = rl("textures/fx/ironman43w/" + n + "_mrao.png");
		glowTex = rl("textures/fx/ironman43w/" + n + "_glow.png");
	}

	static ResourceLocation rl(String path) {
		return new ResourceLocation("brivilia", path);
	}

	/**
	 * Reads a public field of the named weapon by reflection for the QA commands: numbers as they are,
	 * booleans as 1/0, anything else (or an unknown weapon or field) as NaN.
	 */
	public static double qa(String weapon, String field) {
		for (WeaponPbr43 w : ALL) if (w.name.equals(weapon)) {
			try {
				// getField finds public fields only, so any other name ends in the NaN below.
				Object v = WeaponPbr43.class.getField(field).get(w);
				return v instanceof Number n ? n.doubleValue() : v instanceof Boolean b ? b ? 1 : 0 : Double.NaN;
			} catch (Throwable t) {
				return Double.NaN;
			}
		}
		return Double.NaN;
	}

	public static String qaError(String weapon) {
		for (WeaponPbr43 w : ALL) if (w.name.equals(weapon)) return w.lastError;
		return "unknown weapon " + weapon;
	}

	/** a CLP1 mesh loaded for the CPU: STRIDE floats per vertex, three indices per triangle */
	static final class Mesh {
		float[] v;
		/** distance from the host point per vertex - the reveal ramp runs along it */
		float[] d;
		int[] t;
		int nv;
	}

	/** the full weapon's static vertex buffers: VSIZE bytes per vertex, int indices */
	static final class Packed {
		ByteBuffer vR, vL;
		ByteBuffer ix;
		int n, count;
		int vaoR, vaoL, vboR, vboL, ebo;
		long rAt, lAt, iAt;
		boolean ready;
		/** the vertex quantization box: position = normalized coord * half + mid */
		final float[] mid = new float[3];
		final float[] half = new float[3];
	}
	float dMax = 1;
	/** the LOD mesh's extent along y */
	float yMin, yMax;
	/** the centre of the mesh's bottom footprint, and the highest vertex */
	final float[] rear = new float[3], tip = new float[3];
	/** the footprint's radius: 0.55 of the bottom vertices' mean distance from rear */
	float rearR = 0.5f;
	/** a point below the tip at fraction rootT of the mesh's height */
	final float[] root = new float[3];
	float rootT;
	/** the mean top glow vertex per quadrant around the host point, null for fewer than three */
	final float[][] lights = new float[4][];
	/** the smallest z per TOP_STEP band of y */
	float[] topZ = new float[0];
	static final float TOP_STEP = 0.5f;

	/** the three maps decoded on the loader thread, handed to the texture pump on the render thread */
	final NativeImage[][] pending = new NativeImage[3][];
	boolean texturesTried, texturesLoaded, uploaded, gpuFailed;

	RenderType type;
	public long frames, gpuDraws, cpuDraws, gpuBuilds, glowFrames, uploadFrames;
	/** the bytes of the static buffers uploaded to the card */
	public long gpuBytes;
	public int lastTris, lastGlowTris, packedVerts, packedTris;
	public double lastMs, uploadMaxMs;
	public float lastEye, lastRevealMin = 1;
	public boolean lastGpu, lastLeft;
	public String lastError = "";

	static boolean started;
	static volatile boolean loaded;
	static Thread loader;
	public static double preloadMs;

	/** the lower-arm cut returned while the mallet head covers the arm */
	static final float ELBOW_CUT = 4.0f;
	/** the blade seconds from which the forming head covers the arm, and up to which the retracting one does */
	static final float CUT_FORM_S = 0.20f, CUT_MELT_S = 0.15f;

	static ToDoubleFunction<LivingEntity> armCut;
	public static long malletCutCalls;

	/** Chains the mallet's cut onto {@link Mk85Render43}'s left lower-arm cut, keeping whatever cut was set
	 *  before: where both give a value the smaller wins, NaN means no cut. */
	static void ensureArmCut() {
		try {
			ToDoubleFunction<LivingEntity> cur = Mk85Render43.lowerArmCutLeft;
			// Already installed, so nothing is chained again on the per-frame calls. A cut set by
			// anyone else since then is wrapped as prev.
			if (cur != null && cur == armCut) return;
			var prev = cur;
			armCut = e -> {
				double a = prev == null ? Double.NaN : prev.applyAsDouble(e), b = malletCut(e);
				// A NaN from either side means that side has no cut. Between two real cuts the
				// smaller one wins.
				return Double.isNaN(a) ? b : Double.isNaN(b) ? a : Math.min(a, b);
			};
			Mk85Render43.lowerArmCutLeft = armCut;
		} catch (Throwable ignored) {
		}
	}

	static double malletCut(LivingEntity e) {
		if (!MALLET.enabled || !loaded || MALLET.lod == null) return Double.NaN;
		var v = WeaponsVis43.get(e.m_19879_());
		if (v == null || !v.mallet) return Double.NaN;
		double t = WeaponsVis43.time(Minecraft.m_91087_().m_91296_());
		int m = v.bladeMode(t);
		float s = v.bladeSeconds(t);
		// covered: blade mode 2 always, mode 1 from CUT_FORM_S on, mode 3 up to CUT_MELT_S
		boolean covered = m == 2
				|| (m == 1 && s >= CUT_FORM_S)
				|| (m == 3 && s <= CUT_MELT_S);
		if (covered) malletCutCalls++;
		return covered ? (double) ELBOW_CUT : Double.NaN;
	}

	/** The first call starts loading the enabled weapons on a daemon thread; later calls, once per frame,
	 *  pump the buffer and texture uploads on the render thread. */
	public static void preload() {
		ensureArmCut();
		if (started) {
			long f = TexAhead43.frame;
			// Guards against pumping more than once per frame, however many weapons call ready().
			if (f == pumpedFrame) return;
			pumpedFrame = f;
			if (!loaded) return;
			pump();
			for (WeaponPbr43 w : ALL) if (w.enabled && !w.texturesLoaded && !w.texturesTried) {
				// one weapon's maps per frame, 6 MiB at most
				w.pumpTextures(6 * 1024 * 1024);
				// Returning here limits the texture uploads to one weapon's maps per frame.
				return;
			}
			return;
		}
		started = true;
		// the shaders are resolved here on the render thread
		gpuProgram();
		program();
		Thread th = new Thread(() -> {
			long t0 = System.nanoTime();
			// Only weapons enabled at this first call are loaded, since later calls never start
			// the loader again.
			for (WeaponPbr43 w : ALL) if (w.enabled) w.load();
			preloadMs = (System.nanoTime() - t0) / 1e6;
			// loaded is volatile and written after every load, so the render thread that reads it
			// true also sees lod, glow, pending and packed.
			loaded = true;
		}, "BriviLia WeaponPbr43 load");
		th.setDaemon(true);
		th.setPriority(Thread.NORM_PRIORITY - 1);
		loader = th;
		th.start();
	}

	/** Whether the weapon can be drawn: enabled, loaded (waiting up to 3 s for the loader), its LOD mesh
	 *  present, its maps uploaded and the shader found. */
	public boolean ready() {
		if (!enabled) return false;
		preload();
		if (!loaded && loader != null) {
			try {
				// This blocks the render thread for at most 3 s while the loader finishes.
				loader.join(3000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (!loaded) return false;
		// Here the remaining maps are uploaded at once, with no budget.
		if (!texturesLoaded) pumpTextures(Integer.MAX_VALUE);
		return lod != null && texturesLoaded && program() != null;
	}

	/** runs on the loader thread: reads the meshes and decodes the maps, never touching the GPU */
	void load() {
		try {
			lod = loadMesh(meshLod);
			glow = Minecraft.m_91087_().m_91098_().m_213713_(meshGlow).isPresent()
					? loadMesh(meshGlow) : null;
			ResourceLocation[] tex = {albedo, normal, mrao};
			for (int i = 0; i < tex.length; i++) pending[i] = ArrayPbr43.MipTexture.decode(
					Minecraft.m_91087_().m_91098_(), tex[i]);
			// measure() reads the glow mesh too, so glow must be loaded before it runs.
			if (lod != null) measure();
			// A failure here leaves packed null, and the LOD keeps drawing the weapon.
			loadPacked();
		} catch (Throwable e) {
			lastError = "load: " + e;
			LOG.error("Superman Rise: the Meshy {} failed to load (the drawn one stays)", name, e);
		}
	}

	Mesh loadMesh(ResourceLocation r) {
		try (InputStream raw = Minecraft.m_91087_().m_91098_().m_215595_(r)) {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(MeshZ43.open(raw), 65536))) {
				if (in.readInt() != 0x434C5031) throw new IOException("not a CLP1 mesh");
				int version = in.readInt();
				if (version != 1) throw new IOException("mesh version " + version);
				int n = in.readInt();
				float[] v = new float[n * STRIDE];
				// Each vertex holds position in slots 0-2, normal in 3-5, tangent in 6-8, the
				// handedness sign in 9 and uv in 10-11.
				for (int i = 0; i < v.length; i++) v[i] = in.readFloat();
				int t = in.readInt();
				int[] ix = new int[t * 3];
				for (int k = 0; k < ix.length; k++) ix[k] = in.readInt();
				Mesh m = new Mesh();
				m.v = v;
				m.t = ix;
				m.nv = n;
				m.d = new float[n];
				for (int i = 0; i < n; i++) {
					int o = i * STRIDE;
					// This is the host distance: the height away from y = 6 plus a tenth of the
					// horizontal distance from (x -1, z 0). For example, (-1, 8, 0) gives 2 and
					// (2, 6, 4) gives 0.5.
					m.d[i] = Math.abs(v[o + 1] - 6.0f) + 0.1f * (float) Math.hypot(
							v[o] - -1.0f, v[o + 2] - 0.0f);
				}
				LOG.info("Superman Rise: the Meshy {} {}: {} vertices, {} triangles", name, r.m_135815_(), n, t);
				return m;
			}
		} catch (Throwable e) {
			lastError = "mesh " + r.m_135815_() + ": " + e;
			LOG.error("Superman Rise: cannot load the Meshy {} {} (the drawn one stays)", name, r, e);
			return null;
		}
	}

	void measure() {
		Mesh m = lod;
		float d0 = Float.MAX_VALUE, d1 = -Float.MAX_VALUE, y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
		for (int i = 0; i < m.nv; i++) {
			d0 = Math.min(d0, m.d[i]);
			d1 = Math.max(d1, m.d[i]);
			y0 = Math.min(y0, m.v[i * STRIDE + 1]);
			y1 = Math.max(y1, m.v[i * STRIDE + 1]);
		}
		dMin = d0;
		dMax = d1;
		yMin = y0;
		yMax = y1;
		// the tip is the highest vertex, the root lies below it at fraction rootT of the height
		int far = 0;
		// On ties the first highest vertex is kept.
		for (int i = 1; i < m.nv; i++) if (m.v[i * STRIDE + 1] > m.v[far * STRIDE + 1]) far = i;
		tip[0] = m.v[far * STRIDE];
		tip[1] = m.v[far * STRIDE + 1];
		tip[2] = m.v[far * STRIDE + 2];
		root[0] = tip[0];
		root[1] = y0 + rootT * (y1 - y0);
		root[2] = tip[2];
		double sx = 0, sz = 0;
		int n = 0;
		// The bottom footprint is every vertex within 0.25 of the lowest y.
		for (int i = 0; i < m.nv; i++) if (m.v[i * STRIDE + 1] < y0 + 0.25f) {
			sx += m.v[i * STRIDE];
			sz += m.v[i * STRIDE + 2];
			n++;
		}
		rear[0] = n > 0 ? (float) (sx / n) : -1.0f;
		rear[1] = y0;
		rear[2] = n > 0 ? (float) (sz / n) : 0.0f;
		// the bottom footprint's mean radius around rear
		double sr = 0;
		for (int i = 0; i < m.nv; i++) if (m.v[i * STRIDE + 1] < y0 + 0.25f)
			sr += Math.hypot(m.v[i * STRIDE] - rear[0], m.v[i * STRIDE + 2] - rear[2]);
		rearR = n > 0 ? 0.55f * (float) (sr / n) : 0.5f;
		// smallest z per TOP_STEP band of y; empty bands take the band below, -2 at the bottom
		int nb = Math.max(1, (int) Math.ceil((y1 - y0) / TOP_STEP) + 1);
		float[] top = new float[nb];
		Arrays.fill(top, Float.MAX_VALUE);
		for (int i = 0; i < m.nv; i++) {
			// For example, with yMin 0, a vertex at y 1.2 falls in band 2.
			int b = Mth.m_14045_((int) ((m.v[i * STRIDE + 1] - y0) / TOP_STEP), 0, nb - 1);
			top[b] = Math.min(top[b], m.v[i * STRIDE + 2]);
		}
		for (int b = 0; b < nb; b++) if (top[b] == Float.MAX_VALUE) top[b] = b > 0 ? top[b - 1] : -2.0f;
		topZ = top;
		// the mean glow vertex per quadrant around the host point, from the top 1.5 of the mesh only
		Mesh g = glow;
		if (g != null) {
			double[][] acc = new double[4][4];
			for (int i = 0; i < g.nv; i++) {
				int o = i * STRIDE;
				if (g.v[o + 1] < y1 - 1.5f) continue;
				float px = g.v[o] - -1.0f, pz = g.v[o + 2] - 0.0f;
				// The quadrant is taken around x -1, z 0: bit 0 is set for px >= 0 and bit 1 for
				// pz >= 0.
				int q = (px >= 0 ? 1 : 0) + (pz >= 0 ? 2 : 0);
				acc[q][0] += g.v[o];
				acc[q][1] += g.v[o + 1];
				acc[q][2] += g.v[o + 2];
				acc[q][3]++;
			}
			for (int q = 0; q < 4; q++) lights[q] = acc[q][3] < 3 ? null : new float[]{(float) (acc[q][0] / acc[q][3]),
					(float) (acc[q][1] / acc[q][3]), (float) (acc[q][2] / acc[q][3])};
		}
	}

	/** the smallest z in the band of {@code y}; -2 before measure() ran */
	float top(float y) {
		float[] t = topZ;
		if (t.length == 0) return -2;
		return t[Mth.m_14045_((int) ((y - yMin) / TOP_STEP), 0, t.length - 1)];
	}

	void loadPacked() {
		try (InputStream raw = Minecraft.m_91087_().m_91098_().m_215595_(mesh)) {
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(MeshZ43.open(raw), 65536))) {
				if (in.readInt() != 0x434C5032) throw new IOException("not a packed mesh (CLP2)");
				Packed pk = new Packed();
				pk.n = in.readInt();
				for (int a = 0; a < 3; a++) pk.mid[a] = in.readFloat();
				for (int a = 0; a < 3; a++) pk.half[a] = in.readFloat();
				// Each packed vertex holds a position of three shorts at byte 0, a uv of two
				// unsigned shorts at 8, a normal of three shorts at 12 and a tangent of four bytes
				// at 20.
				ByteBuffer v = read(in, pk.n * VSIZE);
				int t = in.readInt();
				pk.count = t * 3;
				pk.ix = read(in, pk.count * 4);
				// the left-arm copy negates each vertex's tangent handedness byte; it shares the right copy's
				// memory when the weapon is left-only
				if ((sides & LEFT) != 0) {
					// With both sides the left arm needs its own copy, because the right copy must
					// keep the original handedness. A left-only weapon such as MALLET flips v in
					// place, so vL and vR can never both be set while sharing memory.
					ByteBuffer l = (sides & RIGHT) != 0 ? MemoryUtil.memAlloc(pk.n * VSIZE) : v;
					if (l != v) MemoryUtil.memCopy(MemoryUtil.memAddress(v), MemoryUtil.memAddress(l),
							pk.n * (long) VSIZE);
					for (int i = 0; i < pk.n; i++) {
						int at = i * VSIZE + 23;
						// Byte 23 is the w byte of the four-byte Tangent attribute at offset 20.
						// Negating it flips the tangent handedness for the mirrored arm, so the
						// bitangent still points the right way after the determinant goes
						// negative.
						l.put(at, (byte) -l.get(at));
					}
					pk.vL = l;
				}
				pk.vR = (sides & RIGHT) != 0 ? v : null;
				packedVerts = pk.n;
				packedTris = t;
				packed = pk;
				LOG.info("Superman Rise: the Meshy {}, every triangle: {} vertices, {} triangles", name, pk.n, t);
			}
		} catch (Throwable e) {
			lastError = "packed: " + e;
			LOG.error("Superman Rise: cannot load the full Meshy {} (its LOD stays)", name, e);
		}
	}

	static ByteBuffer read(DataInputStream in, int bytes) throws IOException {
		// This is off-heap memory, freed by pump() once all of it is on the card. It is filled
		// through a 64 KiB heap chunk.
		ByteBuffer b = MemoryUtil.memAlloc(bytes);
		byte[] chunk = new byte[65536];
		int at = 0;
		while (at < bytes) {
			int n = Math.min(chunk.length, bytes - at);
			in.readFully(chunk, 0, n);
			// The absolute put leaves the position at 0, so later slices can index from the start.
			b.put(at, chunk, 0, n);
			at += n;
		}
		return b;
	}

	/** the maps decode on the loader, their GPU storage is filled across frames on the render thread */
	final TexPump43[] texPump = new TexPump43[3];
	static Field cpuShaderF;
	static Field gpuShaderF;
	static VertexFormat gpuFormat;
	static boolean cpuLooked;
	static boolean gpuLooked;
	static final Matrix4f POSE = new Matrix4f();
	static final Matrix3f NM = new Matrix3f();
	boolean warmed;
	int warmStep;

	/** Uploads up to {@code budget} bytes of this weapon's maps and returns what is left of the budget.
	 *  A failure marks the maps as tried for good. */
	int pumpTextures(int budget) {
		// Once tried, the maps are never retried. The budget passes through untouched.
		if (texturesTried) return budget;
		try {
			ResourceLocation[] maps = {albedo, normal, mrao};
			boolean all = true;
			for (int i = 0; i < maps.length; i++) {
				if (texPump[i] == null) {
					if (pending[i] == null) throw new IOException("texture " + maps[i] + " did not load");
					texPump[i] = TexPump43.register(maps[i], pending[i]);
					pending[i] = null; // pixels live in the pump now
				}
				if (budget > 0) budget = texPump[i].pump(budget);
				all &= texPump[i].done();
			}
			texturesLoaded = all;
		} catch (Throwable e) {
			texturesTried = true;
			lastError = "textures: " + e;
			LOG.error("Superman Rise: cannot load the Meshy {}'s maps (the drawn one stays)", name, e);
		}
		return budget;
	}

	void bindTextures() {
		RenderSystem.setShaderTexture(0, albedo);
		RenderSystem.setShaderTexture(3, normal);
		RenderSystem.setShaderTexture(4, mrao);
	}

	RenderType type() {
		// Built on first use, then cached for the weapon's life.
		if (type == null) type = Types.make(this);
		return type;
	}

	static final class Types extends RenderType {
		private Types(String n, VertexFormat f, VertexFormat.Mode m, int sz, boolean crumble, boolean sort,
				Runnable setUp, Runnable clear) { super(n, f, m, sz, crumble, sort, setUp, clear); }

		static RenderType make(WeaponPbr43 w) {
			return m_173215_("brivilia_" + w.name + "43", DefaultVertexFormat.f_85812_,
					VertexFormat.Mode.TRIANGLES, 256 * 1024, true, false,
					RenderType.CompositeState.m_110628_()
							.m_173292_(new RenderStateShard.ShaderStateShard(WeaponPbr43::program))
							.m_173290_(new RenderStateShard.EmptyTextureStateShard(w::bindTextures, () -> {}))
							.m_110685_(f_110134_).m_110661_(f_110110_).m_110671_(f_110152_)
							.m_110677_(f_110154_).m_110691_(false));
		}

	}
	/** The CPU path's shader, read by reflection from PbrHelmet43's {@code shader} field; null if missing. */
	static ShaderInstance program() {
		try {
			// The field is looked up once. A failure leaves it null, so program() returns null
			// from then on.
			if (!cpuLooked) {
				cpuLooked = true;
				cpuShaderF = Class.forName("dev.brivilia.ironman43.client.PbrHelmet43").getDeclaredField("shader");
				cpuShaderF.setAccessible(true);
			}
			return cpuShaderF == null ? null : (ShaderInstance) cpuShaderF.get(null);
		} catch (Throwable t) {
			cpuShaderF = null;
			return null;
		}
	}

	/** The GPU path's shader and vertex format, read by reflection from PbrBodyGpu43's {@code helmShader}
	 *  and {@code FORMAT} fields; null if either is missing. */
	static ShaderInstance gpuProgram() {
		try {
			if (!gpuLooked) {
				gpuLooked = true;
				Class<?> c = Class.forName("dev.brivilia.ironman43.client.PbrBodyGpu43");
				Field ff = c.getDeclaredField("FORMAT");
				ff.setAccessible(true);
				gpuFormat = (VertexFormat) ff.get(null);
				gpuShaderF = c.getDeclaredField("helmShader");
				gpuShaderF.setAccessible(true);
			}
			// Both the shader field and the vertex format must be present.
			return gpuShaderF == null || gpuFormat == null ? null : (ShaderInstance) gpuShaderF.get(null);
		} catch (Throwable t) {
			gpuShaderF = null;
			return null;
		}
	}

	// ---- static vertex buffers for the packed mesh -----
	static void attrib(int prog, String name, int size, int type, long offset) {
		int loc = GL20.glGetAttribLocation(prog, name);
		// An attribute the shader does not declare is skipped rather than bound at location -1.
		if (loc < 0) return;
		GL20.glEnableVertexAttribArray(loc);
		// Normalized fetch maps the shorts and bytes to [-1, 1] and the unsigned uv shorts to [0,
		// 1], which the mid/half scale on POSE relies on.
		GL20.glVertexAttribPointer(loc, size, type, true, VSIZE, offset);
	}

	static int vao(int prog, int vbo, int ebo) {
		int a = GlStateManager._glGenVertexArrays();
		GlStateManager._glBindVertexArray(a);
		GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, vbo);
		attrib(prog, "Position", 3, GL11.GL_SHORT, 0);
		attrib(prog, "UV0", 2, GL11.GL_UNSIGNED_SHORT, 8);
		attrib(prog, "Normal", 3, GL11.GL_SHORT, 12);
		attrib(prog, "Tangent", 4, GL11.GL_BYTE, 20);
		GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, ebo);
		GlStateManager._glBindVertexArray(0);
		return a;
	}

	/** Frees a packed mesh's CPU copies and deletes whatever buffers and vaos were created for it. */
	private static void release(Packed pk) {
		if (pk.vaoR != 0) GlStateManager._glDeleteVertexArrays(pk.vaoR);
		if (pk.vaoL != 0) GlStateManager._glDeleteVertexArrays(pk.vaoL);
		if (pk.vboR != 0) GlStateManager._glDeleteBuffers(pk.vboR);
		if (pk.vboL != 0) GlStateManager._glDeleteBuffers(pk.vboL);
		if (pk.ebo != 0) GlStateManager._glDeleteBuffers(pk.ebo);
		pk.vaoR = pk.vaoL = pk.vboR = pk.vboL = pk.ebo = 0;
		freeCopies(pk);
	}

	/** Frees a packed mesh's CPU copies. */
	private static void freeCopies(Packed pk) {
		if (pk.vR != null) MemoryUtil.memFree(pk.vR);
		// vL is freed only when it is a separate allocation, so shared memory is never
		// freed twice.
		if (pk.vL != null && pk.vL != pk.vR) MemoryUtil.memFree(pk.vL);
		if (pk.ix != null) MemoryUtil.memFree(pk.ix);
		pk.ix = pk.vL = pk.vR = null;
	}

	/** the frame the uploads were last pumped in */
	private static long pumpedFrame = -1;

	/** Copies at most SLICE bytes of the weapons' packed meshes to the card this frame. */
	static void pump() {
		ShaderInstance sh = gpuProgram();
		int budget = SLICE;
		for (WeaponPbr43 w : ALL) {
			if (budget <= 0) return;
			if (w.uploaded) continue;
			budget = w.pump(sh, budget);
		}
	}

	/** One weapon's share of the upload: creates the buffers and vaos the first time, then copies up to
	 *  {@code budget} bytes, resuming where the last call stopped; frees the CPU copies once all is on the
	 *  card.  Returns what is left of the budget. */
	int pump(ShaderInstance sh, int budget) {
		Packed pk = packed;
		// Without a packed mesh, after a failure or without the GPU shader, the weapon is marked
		// uploaded so pump() skips it. pk.ready stays false, so draw() uses the LOD.
		if (pk == null || gpuFailed || sh == null) {
			if (pk != null) release(pk);
			uploaded = true;
			return budget;
		}
		long t0 = System.nanoTime();
		try {
			BufferUploader.m_231208_();
			// A zero ebo means the buffers and vaos have not been created yet.
			if (pk.ebo == 0) {
				int prog = sh.m_108943_();
				pk.ebo = GlStateManager._glGenBuffers();
				// The element-array binding is part of the bound vertex array's state. Unbinding
				// the vao first keeps this bind from rewriting whichever vao was bound before.
				GlStateManager._glBindVertexArray(0);
				GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, pk.ebo);
				// These calls only size the storage; the bytes arrive in later frames through
				// glBufferSubData, resumed at rAt, lAt and iAt.
				GlStateManager._glBufferData(GL15.GL_ELEMENT_ARRAY_BUFFER, pk.ix.capacity(), GL15.GL_STATIC_DRAW);
				if (pk.vR != null) {
					pk.vboR = GlStateManager._glGenBuffers();
					GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, pk.vboR);
					GlStateManager._glBufferData(GL15.GL_ARRAY_BUFFER, pk.vR.capacity(), GL15.GL_STATIC_DRAW);
					pk.vaoR = vao(prog, pk.vboR, pk.ebo);
				}
				if (pk.vL != null) {
					pk.vboL = GlStateManager._glGenBuffers();
					GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, pk.vboL);
					GlStateManager._glBufferData(GL15.GL_ARRAY_BUFFER, pk.vL.capacity(), GL15.GL_STATIC_DRAW);
					pk.vaoL = vao(prog, pk.vboL, pk.ebo);
				}
			}
			if (pk.vR != null && pk.rAt < pk.vR.capacity() && budget > 0) {
				// For example, with a 4 MiB budget and a 6 MiB right copy, the first frame sends 4
				// MiB and the next frame sends the other 2 MiB before moving on to the left copy
				// and the indices.
				int n = (int) Math.min(budget, pk.vR.capacity() - pk.rAt);
				GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, pk.vboR);
				// slice uses absolute offsets, which works because read() filled the buffer
				// without moving its position off 0.
				GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, pk.rAt, pk.vR.slice((int) pk.rAt, n));
				pk.rAt += n;
				budget -= n;
			}
			if (pk.vL != null && pk.lAt < pk.vL.capacity() && budget > 0) {
				int n = (int) Math.min(budget, pk.vL.capacity() - pk.lAt);
				GlStateManager._glBindBuffer(GL15.GL_ARRAY_BUFFER, pk.vboL);
				GL15.glBufferSubData(GL15.GL_ARRAY_BUFFER, pk.lAt, pk.vL.slice((int) pk.lAt, n));
				pk.lAt += n;
				budget -= n;
			}
			if (pk.iAt < pk.ix.capacity() && budget > 0) {
				int n = (int) Math.min(budget, pk.ix.capacity() - pk.iAt);
				// As at buffer creation, the vao is unbound so the index upload does not rebind
				// another vao's element buffer.
				GlStateManager._glBindVertexArray(0);
				GlStateManager._glBindBuffer(GL15.GL_ELEMENT_ARRAY_BUFFER, pk.ebo);
				GL15.glBufferSubData(GL15.GL_ELEMENT_ARRAY_BUFFER, pk.iAt, pk.ix.slice((int) pk.iAt, n));
				pk.iAt += n;
				budget -= n;
			}
			boolean rDone = pk.vR == null || pk.rAt >= pk.vR.capacity();
			boolean lDone = pk.vL == null || pk.lAt >= pk.vL.capacity();
			// Only once every copy and the indices are fully sent do the CPU copies go and
			// pk.ready turn true.
			if (rDone && lDone && pk.iAt >= pk.ix.capacity()) {
				gpuBytes = (pk.vR != null ? pk.vR.capacity() : 0L) + (pk.vL != null ? pk.vL.capacity() : 0L)
						+ pk.ix.capacity();
				freeCopies(pk);
				pk.ready = true;
				uploaded = true;
				gpuBuilds++;
			}
		} catch (Throwable e) {
			gpuFailed = true; // the LOD draws the weapon from now on
			uploaded = true;
			release(pk);
			lastError = "gpu upload: " + e;
			LOG.error("Superman Rise: the full Meshy {}'s static buffers failed, its LOD draws it", name, e);
		}
		uploadFrames++;
		uploadMaxMs = Math.max(uploadMaxMs, (System.nanoTime() - t0) / 1e6);
		return budget;
	}

	/** Draws the weapon - the full packed mesh once uploaded and fully revealed, else the LOD on the GPU,
	 *  else the LOD on the CPU - then its glow shell.  Returns the triangles drawn. */
	int draw(MultiBufferSource src, float[] xm, float[] xn, int light, int overlay,
			WeaponsRender43.Tl tl, float light01) {
		long t0 = System.nanoTime();
		// a negative determinant means a mirrored transform: the left arm
		float det = xm[0] * (xm[5] * xm[10] - xm[6] * xm[9])
				- xm[1] * (xm[4] * xm[10] - xm[6] * xm[8])
				+ xm[2] * (xm[4] * xm[9] - xm[5] * xm[8]);
		boolean l = det < 0;
		// For example, light01 1 with eyeK 0.45 and the multiplier at 1 gives 0.45. The clamp
		// keeps the eye at 2 or below.
		float eye = Mth.m_14036_(light01 * eyeK * qaEyeMul, 0, 2);
		int n = 0;
		boolean gpu = false;
		// the full mesh only draws when revealed, at higher than LOW quality, once its buffers are ready
		Packed pk = packed;
		// The full mesh also needs a vao for the side being drawn.
		if (tl.done && !low() && uploaded && pk != null && pk.ready
				&& (l ? pk.vaoL != 0 : pk.vaoR != 0)) {
			n = drawGpu(pk, xm, xn, l, light, overlay, eye);
			gpu = n > 0;
		}
		if (!gpu && lod != null) {
			// qaOldPaths forces the CPU path.
			n = GlowGpu43.qaOldPaths ? 0 : drawLodGpu(xm, xn, l, light, overlay, tl, eye);
			gpu = n > 0;
			if (!gpu) {
				n = drawCpu(lod, src, xm, xn, l, light, overlay, tl, eye);
				cpuDraws++;
			}
		}
		// While the reveal runs the shell gets 0 light, which makes drawGlow return early.
		drawGlow(src, xm, tl.done ? light01 : 0);
		frames++;
		lastGpu = gpu;
		lastLeft = l;
		lastTris = n;
		lastEye = eye;
		lastMs = (System.nanoTime() - t0) / 1e6;
		return n;
	}

	static boolean low() {
		try {
			return Mk85Config43.quality() == Mk85Config43.Quality.LOW;
		} catch (Throwable t) {
			return false;
		}
	}

	/** the eye brightness quantized to 0..63, 31 per unit */
	static int eyeCode(float eye) { return Math.max(0, Math.min(63, Math.round(eye * 31))); }

	/** Draws the packed mesh out of its static buffers with the GPU shader, setting the uniforms by hand;
	 *  the left copy is drawn with clockwise front faces.  Returns the triangles drawn, 0 on failure. */
	int drawGpu(Packed pk, float[] m, float[] q, boolean left, int light, int overlay, float eye) {
		try {
			ShaderInstance sh = gpuProgram();
			if (sh == null) return 0;
			// xm is a row-major 3x4 transform, and JOML takes the matrix column by column, so
			// m[3], m[7] and m[11] become the translation column.
			POSE.set(m[0], m[4], m[8], 0, m[1], m[5], m[9], 0, m[2], m[6], m[10], 0, m[3], m[7], m[11], 1);
			// The packed positions are normalized shorts in [-1, 1]. For example, with mid 2 and
			// half 0.5 on an axis, a stored 1 lands at 2.5 and a stored -1 at 1.5.
			POSE.translate(pk.mid[0], pk.mid[1], pk.mid[2]).scale(pk.half[0], pk.half[1], pk.half[2]);
			// The same transposition applies to the row-major 3x3 normal matrix.
			NM.set(q[0], q[3], q[6], q[1], q[4], q[7], q[2], q[5], q[8]);
			sh.m_173356_("PoseMat").m_5679_(POSE);
			sh.m_173356_("NormalMat").m_200759_(NM);
			sh.m_173356_("Turn").m_7971_(1, 0);
			sh.m_173356_("Lift").m_5985_(0);
			sh.m_173356_("Pivot").m_7971_(0, 0);
			sh.m_173356_("Cut").m_5985_(0);
			// Dividing the code by 31 gives the GPU path the same quantized eye as the CPU path.
			sh.m_173356_("EyeGlow").m_5985_(eyeCode(eye) / 31f);
			sh.m_173356_("LightUV").m_7971_(light & 0xffff, light >>> 16 & 0xffff);
			sh.m_173356_("OverlayUV").m_7971_(overlay & 0xffff, overlay >>> 16 & 0xffff);
			RenderType rt = type();
			rt.m_110185_();
			// The samplers are copied after the render type's setup has bound this weapon's maps.
			for (int i = 0; i < 12; i++) sh.m_173350_("Sampler" + i, RenderSystem.getShaderTexture(i));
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
			sh.m_173363_();
			BufferUploader.m_231208_();
			// A mirrored transform reverses the on-screen winding, so the left copy uses clockwise
			// front faces. The finally block restores counter-clockwise even if the draw throws.
			if (left) GL11.glFrontFace(GL11.GL_CW);
			try {
				GlStateManager._glBindVertexArray(left ? pk.vaoL : pk.vaoR);
				GlStateManager._drawElements(GL11.GL_TRIANGLES, pk.count, GL11.GL_UNSIGNED_INT, 0L);
				GlStateManager._glBindVertexArray(0);
			} finally {
				if (left) GL11.glFrontFace(GL11.GL_CCW);
			}
			sh.m_173362_();
			rt.m_110188_();
			gpuDraws++;
			// count holds three indices per triangle.
			return pk.count / 3;
		} catch (Throwable t) {
			gpuFailed = true;
			lastError = "gpu draw: " + t;
			LOG.error("Superman Rise: the full Meshy {}'s static buffers failed, its LOD draws it", name, t);
			return 0;
		}
	}

	/** Warms one weapon a step per call - steps 0 and 1 build the LOD buffers, 2 and 3 draw the packed mesh
	 *  right and left, 4 and 5 the LOD right and left.  Returns true once every enabled weapon is warm. */
	public static boolean warm() {
		boolean all = true;
		for (WeaponPbr43 w : ALL) {
			if (!w.enabled || w.warmed) continue;
			// A weapon whose maps, full mesh or LOD buffers failed, or whose GPU shader is missing,
			// skips warming for good.
			if (w.texturesTried || w.gpuFailed || w.lodGpuFailed || (w.uploaded && gpuProgram() == null)) {
				w.warmed = true;
				continue;
			}
			Packed pk = w.packed;
			if (loaded && w.texturesLoaded && w.lod != null && w.uploaded
					&& gpuProgram() != null) {
				WeaponsRender43.Tl tl = new WeaponsRender43.Tl()
						.set(false, 0.5f, 0, 1, 0, 1, 0.1f, 0.1f, 0.1f);
				int off = OverlayTexture.f_118083_;
				// warmStep runs 0 to 5. Each call does one step for one weapon and returns false,
				// so warming spreads over frames.
				int s = w.warmStep++;
				if (s == 0 || s == 1) {
					w.lodBuffer(s == 1);
				} else {
					GpuWarm43.run(() -> {
						if (s == 2 && pk != null && pk.ready && pk.vaoR != 0) {
							w.drawGpu(pk, BladePbr43.WARM_M, BladePbr43.WARM_Q, false, 15728880, off, 0);
						} else if (s == 3 && pk != null && pk.ready && pk.vaoL != 0) {
							w.drawGpu(pk, BladePbr43.WARM_M, BladePbr43.WARM_Q, true, 15728880, off, 0);
						} else if (s == 4 || s == 5) {
							w.drawLodGpu(BladePbr43.WARM_M, BladePbr43.WARM_Q, s == 5, 15728880, off, tl, 0);
						}
					});
				}
				if (w.warmStep > 5) w.warmed = true;
				return false;
			}
			all = false;
		}
		return all;
	}

	/** the LOD's static buffers, right and left, and their failure latch */
	final VertexBuffer[] lodVbo = new VertexBuffer[2];
	boolean lodGpuFailed;
	public long lodGpuDraws;

	/** per-vertex scratch of the CPU draw */
	static float[] px = new float[0], py = px, pz = px, qx = px, qy = px, qz = px, oa = px, ob = px, rv = px;

	/** Builds (once per side) the LOD's static buffer in the GPU shader's format: position, uv, normal,
	 *  tangent with handedness in w, and the host distance. */
	VertexBuffer lodBuffer(boolean left) {
		int s = left ? 1 : 0;
		// Each side's buffer is built once and then reused.
		if (lodVbo[s] != null) return lodVbo[s];
		Mesh me = lod;
		float[] v = me.v;
		int[] t = me.t;
		BufferBuilder b = GlowGpu43.sharedBuilder(t.length * gpuFormat.m_86020_());
		b.m_166779_(VertexFormat.Mode.TRIANGLES, gpuFormat);
		for (int k = 0; k < t.length; k++) {
			// Every index becomes its own vertex, which is why the builder is sized t.length
			// vertices. Mirrored sides read their corners in swapped order.
			int i = t[wound(k, left)];
			int o = i * STRIDE;
			b.m_5483_(v[o], v[o + 1], v[o + 2]);
			b.m_7421_(v[o + 10], v[o + 11]);
			b.m_5832_(0, v[o + 3]);
			b.m_5832_(4, v[o + 4]);
			b.m_5832_(8, v[o + 5]);
			b.m_5751_();
			b.m_5832_(0, v[o + 6]);
			b.m_5832_(4, v[o + 7]);
			b.m_5832_(8, v[o + 8]);
			// The handedness is flipped on the left side. For example, a stored sign of +1 writes
			// 1 on the right arm and -1 on the left.
			b.m_5832_(12, v[o + 9] > 0 != left ? 1f : -1f);
			b.m_5751_();
			b.m_5832_(0, me.d[i]);
			b.m_5751_();
			b.m_5752_();
		}
		VertexBuffer vb = new VertexBuffer(VertexBuffer.Usage.STATIC);
		vb.m_85921_();
		vb.m_231221_(b.m_231175_());
		VertexBuffer.m_85931_();
		lodVbo[s] = vb;
		return vb;
	}

	/** Draws the LOD out of its static buffer with the GPU shader; while the reveal runs, the shader cuts
	 *  it along the host distance.  Returns the triangles drawn, 0 when unavailable or failed. */
	int drawLodGpu(float[] m, float[] q, boolean left, int light, int overlay, WeaponsRender43.Tl tl, float eye) {
		// A failed LOD buffer latches off, and the CPU path takes over from then on.
		if (lodGpuFailed || lod == null || lod.d == null) return 0;
		ShaderInstance sh = gpuProgram();
		if (sh == null || gpuFormat == null) return 0;
		try {
			VertexBuffer vb = lodBuffer(left);
			POSE.set(m[0], m[4], m[8], 0, m[1], m[5], m[9], 0, m[2], m[6], m[10], 0, m[3], m[7], m[11], 1);
			NM.set(q[0], q[3], q[6], q[1], q[4], q[7], q[2], q[5], q[8]);
			sh.m_173356_("PoseMat").m_5679_(POSE);
			sh.m_173356_("NormalMat").m_200759_(NM);
			sh.m_173356_("Turn").m_7971_(1, 0);
			sh.m_173356_("Lift").m_5985_(0);
			sh.m_173356_("Pivot").m_7971_(0, 0);
			sh.m_173356_("Cut").m_5985_(0);
			sh.m_173356_("EyeGlow").m_5985_(eyeCode(eye) / 31f);
			sh.m_173356_("LightUV").m_7971_(light & 0xffff, light >>> 16 & 0xffff);
			sh.m_173356_("OverlayUV").m_7971_(overlay & 0xffff, overlay >>> 16 & 0xffff);
			if (!tl.done) {
				// the reveal as a linear function of host distance, clamped to [d0, d1]
				float slh = Math.max(1e-4f, tl.S + tl.L + tl.H);
				float span = Math.max(1e-4f, tl.d1 - tl.d0);
				float slope = 0.5f * (tl.a1 - tl.a0) / (slh * span);
				// For example, with S+L+H = 1, a0 = 0, a1 = 2 and t = 0.5 while forming, a = 0.75.
				// With d0 = 0 and d1 = 1 the slope is 1, so lastRevealMin comes out as clamp(0.75
				// - 1) = 0.
				float a = tl.retract ? 0.5f + 0.5f * (tl.a1 - tl.t) / slh : 0.5f + 0.5f * (tl.t - tl.a0) / slh;
				sh.m_173356_("RevCfg").m_5805_(2, 1, 0, 1);
				sh.m_173356_("Rev").m_5805_(a + slope * tl.d0, -slope, Math.min(tl.d0, tl.d1), Math.max(tl.d0, tl.d1));
				float dd = Math.max(tl.d0, tl.d1);
				lastRevealMin = Mth.m_14036_(a + slope * tl.d0 - slope * dd, 0, 1);
			}
			RenderType rt = type();
			rt.m_110185_();
			try {
				vb.m_85921_();
				vb.m_253207_(RenderSystem.getModelViewMatrix(), RenderSystem.getProjectionMatrix(), sh);
				VertexBuffer.m_85931_();
			} finally {
				rt.m_110188_();
				// RevCfg is reset even on failure, so later draws with the shared shader are not
				// cut.
				sh.m_173356_("RevCfg").m_5805_(0, 0, 0, 1);
			}
			lodGpuDraws++;
			return lod.t.length / 3;
		} catch (Throwable t) {
			lodGpuFailed = true;
			lastError = "lod gpu: " + t;
			LOG.error("Superman Rise: the Meshy {}'s LOD on the card failed, the CPU draws it", name, t);
			return 0;
		}
	}

	/** reveal fraction at a host distance: 1 once done, else 0.5 plus half the clamped reveal age */
	static float reveal(WeaponsRender43.Tl tl, float d) {
		if (tl.done) return 1;
		float span = Math.max(1e-4f, tl.S + tl.L + tl.H);
		// The age is clamped to one span either way, so the result stays in [0, 1]. For example,
		// an age of half the span gives 0.75.
		return 0.5f + 0.5f * Mth.m_14036_(tl.age(d) / span, -1, 1);
	}

	/** Draws a mesh through the vertex consumer, transforming on the CPU.  The colour channels carry the
	 *  octahedral tangent, the eye code and the reveal fraction. */
	int drawCpu(Mesh me, MultiBufferSource src, float[] m, float[] q, boolean left, int light, int overlay,
			WeaponsRender43.Tl tl, float eye) {
		int n = me.nv;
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
		}
		float[] v = me.v;
		float rmin = 1;
		for (int i = 0; i < n; i++) {
			int k = i * STRIDE;
			float x = v[k], y = v[k + 1], z = v[k + 2];
			px[i] = m[0] * x + m[1] * y + m[2] * z + m[3];
			py[i] = m[4] * x + m[5] * y + m[6] * z + m[7];
			pz[i] = m[8] * x + m[9] * y + m[10] * z + m[11];
			float nx = v[k + 3], ny = v[k + 4], nz = v[k + 5];
			float ex = q[0] * nx + q[1] * ny + q[2] * nz;
			float ey = q[3] * nx + q[4] * ny + q[5] * nz;
			float ez = q[6] * nx + q[7] * ny + q[8] * nz;
			// The 1e-12 keeps a zero-length normal from dividing by zero.
			float l = (float) (1.0 / Math.sqrt(ex * ex + ey * ey + ez * ez + 1e-12));
			qx[i] = ex * l;
			qy[i] = ey * l;
			qz[i] = ez * l;
			float tx = v[k + 6], ty = v[k + 7], tz = v[k + 8];
			oct(q[0] * tx + q[1] * ty + q[2] * tz, q[3] * tx + q[4] * ty + q[5] * tz, q[6] * tx + q[7] * ty + q[8] * tz);
			oa[i] = b8(OCT[0] * 0.5f + 0.5f);
			ob[i] = b8(OCT[1] * 0.5f + 0.5f);
			float r = reveal(tl, me.d[i]);
			rmin = Math.min(rmin, r);
			rv[i] = b8(r);
		}
		lastRevealMin = rmin;
		VertexConsumer out = src.m_6299_(type());
		int code = eyeCode(eye);
		// blue: the eye code, plus 128 where the tangent handedness is positive
		float hand = (128 + code + 0.5f) / 255f;
		float none = (code + 0.5f) / 255f;
		int[] t = me.t;
		for (int k = 0; k < t.length; k++) {
			int i = t[wound(k, left)];
			int o = i * STRIDE;
			boolean w = v[o + 9] > 0 != left;
			// Red and green carry the octahedral tangent, blue the eye code and handedness, and
			// alpha the reveal fraction.
			out.m_5954_(px[i], py[i], pz[i], oa[i], ob[i], w ? hand : none, rv[i], v[o + 10], v[o + 11], overlay, light,
					qx[i], qy[i], qz[i]);
		}
		return t.length / 3;
	}

	/** the index slot to read for slot k; mirrored draws swap each triangle's last two corners */
	static int wound(int k, boolean l) {
		if (!l) return k;
		int c = k % 3;
		// For example, triangle slots 3, 4 and 5 read indices from slots 3, 5 and 4, which
		// reverses the winding.
		return c == 1 ? k + 1 : c == 2 ? k - 1 : k;
	}

	/** octahedral encode of a direction into OCT, each component in [-1, 1] */
	static final float[] OCT = new float[2];
	static void oct(float x, float y, float z) {
		float l = (float) Math.sqrt(x * x + y * y + z * z) + 1e-12f;
		x /= l;
		y /= l;
		z /= l;
		float s = Math.abs(x) + Math.abs(y) + Math.abs(z) + 1e-12f, a = x / s, b = y / s;
		if (z < 0) {
			// Directions facing z < 0 are folded over the diagonals so both hemispheres fit in the
			// [-1, 1] square.
			float na = (1 - Math.abs(b)) * (a >= 0 ? 1 : -1), nb = (1 - Math.abs(a)) * (b >= 0 ? 1 : -1);
			a = na;
			b = nb;
		}
		OCT[0] = a;
		OCT[1] = b;
	}
	/** clamps to [0, 1] and snaps to the centre of a byte step */
	static float b8(float v) { return (Math.round(Mth.m_14036_(v, 0, 1) * 255) + 0.5f) / 255f; }

	/** per-vertex scratch of the CPU glow draw */
	static float[] gx = new float[0], gy = gx, gz = gx;
	/** the glow mesh in a GlowGpu43 buffer, built once */
	GlowGpu43.Shell glowShell;
	boolean glowShellTried;

	/** Draws the glow shell, pushed out by glowOut along the normals - through GlowGpu43 when it can,
	 *  else through the vertex consumer. */
	void drawGlow(MultiBufferSource src, float[] m, float light01) {
		lastGlowTris = 0;
		// The brightness is capped at 1, and a shell at 0.01 or below is skipped.
		float c = Math.min(1f, glowK * light01 * qaShellMul);
		Mesh g = glow;
		if (g == null || c <= 0.01f) return;
		// The GPU shell build is tried once. If it yields nothing, every frame falls through to
		// the vertex consumer below.
		if (glowShell == null && !glowShellTried && GlowGpu43.ready()) {
			glowShellTried = true;
			float[] v0 = g.v;
			float[] xyz = new float[g.nv * 3], uv = new float[g.nv * 2];
			for (int i = 0; i < g.nv; i++) {
				int k = i * STRIDE;
				xyz[i * 3] = v0[k] + v0[k + 3] * glowOut;
				xyz[i * 3 + 1] = v0[k + 1] + v0[k + 4] * glowOut;
				xyz[i * 3 + 2] = v0[k + 2] + v0[k + 5] * glowOut;
				uv[i * 2] = v0[k + 10];
				uv[i * 2 + 1] = v0[k + 11];
			}
			glowShell = GlowGpu43.build(xyz, uv, g.t);
		}
		if (glowShell != null && GlowGpu43.draw(src, WeaponsRender43.Types.glow(glowTex), glowShell, m,
				false, c, c, c, 1f)) {
			lastGlowTris = glowShell.tris;
			glowFrames++;
			return;
		}
		int n = g.nv;
		if (gx.length < n) {
			gx = new float[n];
			gy = new float[n];
			gz = new float[n];
		}
		float[] v = g.v;
		float out = glowOut;
		for (int i = 0; i < n; i++) {
			int k = i * STRIDE;
			float x = v[k] + v[k + 3] * out, y = v[k + 1] + v[k + 4] * out, z = v[k + 2] + v[k + 5] * out;
			gx[i] = m[0] * x + m[1] * y + m[2] * z + m[3];
			gy[i] = m[4] * x + m[5] * y + m[6] * z + m[7];
			gz[i] = m[8] * x + m[9] * y + m[10] * z + m[11];
		}
		VertexConsumer vc = src.m_6299_(WeaponsRender43.Types.glow(glowTex));
		int[] t = g.t;
		// Any trailing indices short of a full triangle are skipped.
		for (int k = 0; k + 2 < t.length; k += 3) {
			// each triangle as a degenerate quad, its last corner repeated
			glowVertex(vc, t[k], v, c);
			glowVertex(vc, t[k + 1], v, c);
			glowVertex(vc, t[k + 2], v, c);
			glowVertex(vc, t[k + 2], v, c);
		}
		lastGlowTris = t.length / 3;
		glowFrames++;
	}

	static void glowVertex(VertexConsumer vc, int i, float[] v, float c) {
		int o = i * STRIDE;
		// The shell is drawn at a fixed light with an upward normal, whatever the host's light.
		vc.m_5954_(gx[i], gy[i], gz[i], c, c, c, 1, v[o + 10], v[o + 11], OverlayTexture.f_118083_,
				15728880, 0, 1, 0);
	}
}
