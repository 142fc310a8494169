package dev.brivilia.shazam42.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.shazam42.Shazam42Net;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The char / burn mark. A burned entity that has died is re-rendered through a
 * {@link Tinted} buffer source that blackens it, gets a flickering ember glow
 * on its body for a while, and sheds particles. Burns are keyed by entity id;
 * the per-burn {@code seed} places the embers ({@link Bolt42#hash01}).
 *
 * <p>Normals are read in view space, so the tint is measured against the view
 * direction ({@code +Z}): faces toward the camera go darkest, grazing faces
 * stay a little lighter.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Shazam42Char {
    /** Ember orange. */
    static final float[] EMBER = {1.0f, 0.42f, 0.08f};
    static final float[] EMBER_HOT = {1.0f, 0.72f, 0.30f};

    record Burn(int id, long seed, double start) {}

    /**
     * One burn per entity id; a later accept for the same id replaces it.
     */
    private static final Map<Integer, Burn> BURNS = new HashMap<>();
    /** Guard against re-entering the pre-event while we re-render a model. */
    private static boolean nested;

    private Shazam42Char() {}

    /** Client-side counters. */
    public static int accepted;
    public static int tintedFrames;
    /** Entity ember-glow passes drawn since boot. */
    public static int emberFrames;
    public static float lastTint;
    /**
     * Stays -1 until the first tinted frame.
     */
    public static int lastTintedId = -1;

    public static void accept(Shazam42Net.Char p) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        // Re-charring restarts the fade.
        BURNS.put(p.id(), new Burn(p.id(), p.seed(), Shazam42Fx.time(0f)));
        accepted++;
        Shazam42Fx.shockOn(p.id(), 10f, 0.55f);
        Entity e = mc.f_91073_.m_6815_(p.id());
        if (e != null) Shazam42Fx.sparks(e.m_20191_().m_82399_(), 10, 0.30f);
    }

    static void clear() {
        BURNS.clear();
    }

    public static boolean charred(int id) {
        return BURNS.containsKey(id);
    }

    /** 0..1 blackening at this render tick; 0 while the entity is alive or not burned. */
    static float amount(LivingEntity e, float partial) {
        Burn b = BURNS.get(e.m_19879_());
        // Returns 0 unless a burn exists and the entity has failed the alive-with-health check.
        // Blackening then ramps linearly over 6 time units from the burn start: 3 units in gives
        // 0.5, and 6 or more gives 1.
        if (b == null || (e.m_6084_() && e.m_21223_() > 0f)) return 0f;
        double t = Shazam42Fx.time(partial) - b.start();
        return (float) Mth.m_14008_(t / 6.0, 0.0, 1.0);
    }

    /**
     * Cancels the normal render of a charred entity and renders it again
     * through the tinted buffer source.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void pre(RenderLivingEvent.Pre<?, ?> e) {
        // The guard must be raised before the inner pass and lowered even if
        // rendering throws.
        if (nested || BURNS.isEmpty()) return;
        LivingEntity t = e.getEntity();
        float k = amount(t, e.getPartialTick());
        if (k <= 0f) return;
        // The normal render is cancelled so the body is not drawn twice. The tinted pass below
        // replaces it.
        e.setCanceled(true);
        // The inner render fires its own Pre event. The raised flag makes that event return at
        // once instead of recursing.
        nested = true;
        try {
            again(e, new Tinted(e.getMultiBufferSource(), k));
            tintedFrames++;
            lastTint = k;
            lastTintedId = t.m_19879_();
        } finally {
            nested = false;
        }
    }

    private static void again(RenderLivingEvent.Pre e, MultiBufferSource buffers) {
        LivingEntityRenderer r = e.getRenderer();
        LivingEntity t = e.getEntity();
        float partial = e.getPartialTick();
        // Yaw is interpolated between the previous and current tick.
        r.m_7392_(t, Mth.m_14179_(partial, t.f_19859_, t.m_146908_()), partial, e.getPoseStack(), buffers, e.getPackedLight());
    }

    // ---------------- body frame ----------------

    /**
     * The entity's body rotation: yaw with the 180 flip, plus the death
     * tip-over while {@code deathTime} runs.
     */
    static Quaternionf frame(LivingEntity e, float partial) {
        float body = Mth.m_14189_(partial, e.f_20884_, e.f_20883_);
        // 0.017453292 converts degrees to radians.
        Quaternionf q = new Quaternionf().rotationY((180f - body) * 0.017453292f);
        if (e.f_20919_ > 0) {
            // The tip-over angle grows as the square root of elapsed death ticks, clamped to 0..1.
            // It reaches the full 90° when deathTime + partial − 1 = 12.5.
            float f = ((float) e.f_20919_ + partial - 1f) / 20f * 1.6f;
            f = Math.min(1f, Mth.m_14116_(Math.max(0f, f)));
            q.rotateZ(f * 90f * 0.017453292f);
        }
        return q;
    }

    /**
     * A box-normalized body point: {@code u,w} 0..1 across the footprint,
     * {@code vy} 0 at the feet..1 at the top, rotated by {@code q}.
     */
    static Vec3 onBody(LivingEntity e, Quaternionf q, float partial, double u, double vy, double w) {
        // The footprint follows the hitbox.
        double width = e.m_20205_();
        Vector3f local = new Vector3f(
                (float) ((u - 0.5) * width),
                (float) (vy * e.m_20206_()),
                (float) ((w - 0.5) * width));
        q.transform(local);
        Vec3 at = e.m_20318_(partial);
        // Offsets are added to the interpolated position, so points follow the body between ticks.
        return new Vec3(at.f_82479_ + local.x, at.f_82480_ + local.y, at.f_82481_ + local.z);
    }

    /** Particles rising off charred bodies; drops burns whose entity is gone or that are old. */
    static void tick(Minecraft mc) {
        if (BURNS.isEmpty() || mc.f_91073_ == null) return;
        double now = Shazam42Fx.time(0f);
        RandomSource rnd = mc.f_91073_.f_46441_;
        Iterator<Burn> it = BURNS.values().iterator();
        while (it.hasNext()) {
            Burn b = it.next();
            Entity e = mc.f_91073_.m_6815_(b.id());
            double t = now - b.start();
            // && binds tighter than ||. A burn is dropped once its entity is gone and it is older
            // than 40, or at any age past 400, even if the entity is still present.
            if (e == null && t > 40.0 || t > 400.0) {
                it.remove();
                continue;
            }
            // Smoke only comes in the first 60 units, on about 55% of ticks.
            if (e instanceof LivingEntity le && t <= 60.0 && rnd.m_188501_() < 0.55f) {
                Quaternionf q = frame(le, 0f);
                Vec3 p = onBody(le, q, 0f, rnd.m_188500_(), 0.2 + rnd.m_188500_() * 0.8, rnd.m_188500_());
                mc.f_91073_.m_7106_(ParticleTypes.f_123762_, p.f_82479_, p.f_82480_, p.f_82481_,
                        (rnd.m_188500_() - 0.5) * 0.01, 0.025 + rnd.m_188500_() * 0.03,
                        (rnd.m_188500_() - 0.5) * 0.01);
            }
        }
    }

    // ---------------- ember glow overlay ------------------------------------

    /** Draws the glowing coals over charred bodies. */
    static void drawGlow(Minecraft mc, VertexConsumer vc, Matrix4f m, Bolt42.View v, double now, float partial) {
        if (BURNS.isEmpty() || mc.f_91073_ == null) return;
        for (Burn b : BURNS.values()) {
            double t = now - b.start();
            if (t < 2.0 || t > 44.0) continue;
            Entity raw = mc.f_91073_.m_6815_(b.id());
            if (!(raw instanceof LivingEntity le)) continue;
            // Fade rises 0→1 from t=2 to 6, holds until 16, then falls to 0 at 44, the skip bound
            // above. For example, t=30 gives 0.5.
            float fade = (float) (t < 6.0 ? (t - 2.0) / 4.0 : t < 16.0 ? 1.0 : 1.0 - (t - 16.0) / 28.0);
            Quaternionf q = frame(le, partial);
            // A handful of coals, more on bigger bodies; the hash puts each on
            // one of the four side faces of the box.
            int n = 7 + (int) Math.min(6.0, le.m_20206_() * le.m_20205_() * 3.0);
            for (int i = 0; i < n; i++) {
                // Each coal hashes from the burn seed alone, so its spot stays the same from frame
                // to frame. The 7919 step keeps the inputs of different coals apart.
                long s = b.seed() + i * 7919L;
                double u = Bolt42.hash01(s, 1, 1);
                double vy = 0.08 + 0.88 * Bolt42.hash01(s, 2, 2);
                double w = Bolt42.hash01(s, 3, 3);
                int face = (int) (Bolt42.hash01(s, 4, 4) * 4);
                // Pinning u or w to 0 or 1 moves the coal onto a side face. Any face value of 3 or
                // more falls to the last branch.
                if (face == 0) u = 0.0;
                else if (face == 1) u = 1.0;
                else if (face == 2) w = 0.0;
                else w = 1.0;

                Vec3 p = onBody(le, q, partial, u, vy, w);
                // Per-ember rate and phase, so the coals don't pulse in sync.
                float flick = 0.55f + 0.45f * Mth.m_14031_((float) (t * (0.7 + Bolt42.hash01(s, 5, 5))) + i * 1.7f);
                float a = fade * flick;
                if (a <= 0.01f) continue;
                Bolt42.glow(vc, m, v, p.f_82479_, p.f_82480_, p.f_82481_, 0.05f + 0.04f * Bolt42.hash01(s, 6, 6), EMBER_HOT, 0.85f * a);
                Bolt42.glow(vc, m, v, p.f_82479_, p.f_82480_, p.f_82481_, 0.16f, EMBER, 0.35f * a);
            }
            emberFrames++;
        }
    }

    /** Wraps a body's buffer source; every vertex's color is darkened. */
    static final class Tinted implements MultiBufferSource {
        final MultiBufferSource inner;
        final float k;

        Tinted(MultiBufferSource inner, float k) {
            this.inner = inner;
            this.k = k;
        }

        @Override
        public VertexConsumer m_6299_(RenderType type) {
            // Every buffer requested through this source is wrapped with the same k.
            return new Tint(inner.m_6299_(type), k);
        }
    }

    /** Per-vertex darkening toward a soot color, blended in by {@code k}. */
    static final class Tint implements VertexConsumer {
        /** Darkest a face may fall. */
        static final float FLOOR = 0.10f;
        /** Soot is slightly warm: a little less green and blue than red. */
        static final float TINT_R = 1.0f, TINT_G = 0.94f, TINT_B = 0.88f;
        final VertexConsumer inner;
        final float k;
        float mr = 1f, mg = 1f, mb = 1f;

        Tint(VertexConsumer inner, float k) {
            this.inner = inner;
            this.k = k;
            // Sets the multipliers before any normal arrives, so color calls made before the first
            // full vertex are already darkened.
            shade(0f, 0f, 1f); // start with the camera-facing shade
        }

        /**
         * @param nx,ny,nz the normal in view space. Facing the camera (+Z) is
         *        the dark core, grazing faces stay a little lighter.
         */
        void shade(float nx, float ny, float nz) {
            float len = Mth.m_14116_(nx * nx + ny * ny + nz * nz);
            // A degenerate normal is treated as facing the camera.
            float facing = len < 1.0e-4f ? 1f : Math.abs(nz) / len;
            float edge = 1f - facing;
            // c runs from 0.10 head-on (edge 0) up to 0.30 at a full graze (edge 1).
            float c = FLOOR + 0.2f * edge * Mth.m_14116_(edge);
            float r = c * TINT_R;
            float g = c * TINT_G;
            float b = c * TINT_B;
            // k=0 leaves colors unchanged and k=1 gives full soot. For example, k=0.5 with r=0.10
            // gives a multiplier of 0.55.
            mr = 1.0f + (r - 1.0f) * k;
            mg = 1.0f + (g - 1.0f) * k;
            mb = 1.0f + (b - 1.0f) * k;
        }

        @Override
        public void m_5954_(float x, float y, float z, float red, float green, float blue,
                float alpha, float u, float v, int overlay, int light, float nx, float ny, float nz) {
            shade(nx, ny, nz);
            inner.m_5954_(x, y, z, red * mr, green * mg, blue * mb, alpha, u, v,
                    // Drop the overlay so a hit flash doesn't bleach the char.
                    OverlayTexture.f_118083_, light, nx, ny, nz);
        }

        @Override
        public VertexConsumer m_5483_(double x, double y, double z) {
            inner.m_5483_(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer m_6122_(int r, int g, int b, int a) {
            // Uses the multipliers from the most recent shade call, not this vertex's normal.
            inner.m_6122_(Math.round(r * mr), Math.round(g * mg), Math.round(b * mb), a);
            return this;
        }

        @Override
        public VertexConsumer m_7421_(float u, float v) {
            inner.m_7421_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_7122_(int u, int v) {
            // Whatever overlay is passed, the no-overlay value is sent, split into its low and
            // high 16 bits.
            inner.m_7122_(OverlayTexture.f_118083_ & 0xFFFF, (OverlayTexture.f_118083_ >> 16) & 0xFFFF);
            return this;
        }

        @Override
        public VertexConsumer m_7120_(int u, int v) {
            inner.m_7120_(u, v);
            return this;
        }

        @Override
        public VertexConsumer m_5601_(float x, float y, float z) {
            inner.m_5601_(x, y, z);
            return this;
        }

        @Override
        public void m_5752_() {
            inner.m_5752_();
        }

        @Override
        public void m_7404_(int r, int g, int b, int a) {
            inner.m_7404_(Math.round(r * mr), Math.round(g * mg), Math.round(b * mb), a);
        }

        @Override
        public void m_141991_() {
            inner.m_141991_();
        }
    }
}
