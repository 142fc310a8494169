package dev.brivilia.uplift37;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.brivilia.client.ClientPowers;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * After-glow of the eye laser: tracks per-entity heat, draws the glowing eyes
 * on suited players, and emits cooling wisps and embers.
 * <p>
 * Lifecycle per entity is an edge detector: a falling edge starts the fade
 * once, a rising edge cancels it.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class EyeAfterglow40 {
    /** Ticks of observable afterglow after the laser stops. */
    public static final float FADE_TICKS = 70f;

    /** Helmets tagged as suit heads; their wearers get no eye plate drawn. */
    public static final TagKey<Item> SUIT_HEADS =
            TagKey.m_203882_(Registries.f_256913_,
                    new ResourceLocation("brivilia", "suit_heads"));

    static final ResourceLocation EYES_STD =
            new ResourceLocation("brivilia", "textures/entity/eye_heat40_std.png");
    static final ResourceLocation EYES_HD =
            new ResourceLocation("brivilia", "textures/entity/eye_heat40_hd.png");

    /** Per-entity afterglow edge state. */
    private static final class Glow {
        boolean firing;
        double firedAt = Double.NaN;
        double releasedAt = Double.NaN;
        float start;
        float peak;                // highest level seen while firing
        /** Eased heat ramp, current and previous tick. */
        float ramp, rampO;
        long seen;                 // last tick we heard of this entity
    }

    private static final Int2ObjectOpenHashMap<Glow> GLOWS = new Int2ObjectOpenHashMap<>();

    private EyeAfterglow40() {}

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            // Entity ids belong to one level, so stale entries would attach to unrelated entities
            // in the next one.
            if (!GLOWS.isEmpty()) GLOWS.clear();
            if (!BLASTS.isEmpty()) BLASTS.clear();
            if (!MARKED.isEmpty()) MARKED.clear();
            return;
        }
        long now = mc.f_91073_.m_46467_();
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            tickBlast(p, now);
            boolean f = firing(p);
            float uplift = upliftEye(p, 1f);
            Glow g = GLOWS.get(p.m_19879_());
            if (g == null) {
                // An entry is created only for a firing player or a positive uplift. The negated
                // test also treats a NaN uplift as nothing.
                if (!f && !(uplift > 0f)) continue;
                g = new Glow();
                GLOWS.put(p.m_19879_(), g);
            }
            // rampO must be saved before ramp changes, so render code can interpolate between the
            // two ticks.
            g.rampO = g.ramp;
            // At RAMP 0.3, a glow climbs 0.3, 0.6, 0.9 and reaches 1.0 on the fourth tick, then
            // falls at the same rate.
            g.ramp = Math.max(0f, Math.min(1f, g.ramp + (f ? RAMP : -RAMP)));
            // The edge detector sees the larger of the ramp and the uplift intensity, so either
            // one can set the peak.
            edge(g, f, Math.max(g.ramp, uplift), now);
            // Embers drift from the eyes while the glow cools.
            if (!g.firing) embers(mc, p, level(g, now, 0f));
        }
        tickMarked(mc, now);
        // The purge runs once every 64 ticks, dropping entries not seen for more than 200 ticks.
        if ((now & 63) == 0) {
            // A dropped release must not pin an entry forever.
            GLOWS.int2ObjectEntrySet().removeIf(en -> now - en.getValue().seen > 200);
            BLASTS.int2ObjectEntrySet().removeIf(en -> now - en.getValue().seen > 200);
        }
    }

    /** Eye intensity of the player's uplift session, clamped to 0..1; 0 without a session. */
    static float upliftEye(AbstractClientPlayer p, float partial) {
        Uplift37Client.Session u = Uplift37Client.session(p.m_19879_());
        return u == null ? 0f : Math.max(0f, Math.min(1f, u.eyeIntensity(partial)));
    }

    /**
     * Effective iris heat, 0..1: max of the uplift eye intensity, the
     * interpolated ramp and the afterglow level.
     */
    public static float irisHeat(AbstractClientPlayer p, float partial) {
        Glow g = GLOWS.get(p.m_19879_());
        Minecraft mc = Minecraft.m_91087_();
        float heat = upliftEye(p, partial);
        if (g != null && mc.f_91073_ != null) {
            heat = Math.max(heat, g.rampO + (g.ramp - g.rampO) * partial);
            heat = Math.max(heat, level(g, mc.f_91073_.m_46467_(), partial));
        }
        return Math.min(1f, heat);
    }

    /**
     * Whether this player is charging/firing the eyes right now: a fresh mark,
     * or (when suited) heating, an active blast, ultimate phase 3 or an uplift
     * beam.
     */
    public static boolean firing(AbstractClientPlayer p) {
        Minecraft mc = Minecraft.m_91087_();
        // A fresh mark counts as firing even when the player is not suited.
        if (mc.f_91073_ != null && marked(p.m_19879_(), mc.f_91073_.m_46467_())) return true;
        if (!ClientPowers.suited(p)) return false;
        ClientPowers.AbilityState a = ClientPowers.getAbilities(p);
        return ClientPowers.get(p).heating()
                || a.blastTicks() > 0
                || a.ultimatePhase() == 3
                || Uplift37Client.firing(p);
    }

    // ============================================================ BLAST ONSET

    static boolean blastFiring(AbstractClientPlayer p) {
        if (ClientPowers.suited(p) && ClientPowers.getAbilities(p).blastTicks() > 0) return true;
        if (Uplift37Client.firing(p)) return true;
        Uplift37Client.Session s = Uplift37Client.session(p.m_19879_());
        // A session outside phases 0 and 4, with no laser time set and eye intensity above 0.01,
        // still counts as a blast.
        return s != null && s.phase != 4 && s.phase != 0
                && s.laserAt < 0f && upliftEye(p, 1f) > 0.01f;
    }

    private static final class Blast {
        boolean firing;
        float ramp, rampO; // current and previous tick's ramp
        float start;       // ramp at the instant the blast released
        double releasedAt = Double.NaN; // game time of the release
        long seen;
    }

    private static final Int2ObjectOpenHashMap<Blast> BLASTS = new Int2ObjectOpenHashMap<>();

    /** Ticks for a blast's glow to ramp up to full. */
    public static final float BLAST_RAMP_TICKS = 6f;
    /** Ticks over which a released blast's glow fades out. */
    public static final float BLAST_FADE_TICKS = 40f;

    private static void tickBlast(AbstractClientPlayer p, long now) {
        boolean f = blastFiring(p);
        Blast b = BLASTS.get(p.m_19879_());
        if (b == null) {
            if (!f) return;
            b = new Blast();
            BLASTS.put(p.m_19879_(), b);
        }
        b.seen = now;
        b.rampO = b.ramp;
        if (f) {
            // A new blast continues from whatever the previous fade has left.
            if (!b.firing) {
                b.firing = true;
                // Picks up from the remaining fade. For example, a blast released at 1.0 and
                // resumed 20 ticks later resumes at 1.0 * (1 - smooth(0.5)) = 0.5, then adds 1/6
                // per tick.
                b.ramp = b.rampO = fadeOf(b, now, 0f);
            }
            b.ramp = Math.min(1f, b.ramp + 1f / BLAST_RAMP_TICKS);
        } else if (b.firing) {
            // Capture at the release edge, mid-ramp included.
            b.firing = false;
            // The start is captured even mid-ramp. A blast released after 3 ticks fades from 0.5,
            // not from 1.
            b.start = b.ramp;
            b.releasedAt = now;
        }
    }

    /** Fade level of an already-released blast; 0 once the fade is spent. */
    private static float fadeOf(Blast b, long now, float partial) {
        if (Double.isNaN(b.releasedAt)) return 0f;
        double u = (now + partial - b.releasedAt) / BLAST_FADE_TICKS;
        // The blast fade uses the same easing over 40 ticks. A u below zero is clamped to the
        // start value.
        return u >= 1 ? 0f : b.start * (1f - smooth((float) Math.max(0, u)));
    }

    /**
     * Blast heat for an entity: the interpolated ramp while firing, then the
     * fade after release.
     */
    public static float blastHeat(LivingEntity e, float partial) {
        Minecraft mc = Minecraft.m_91087_();
        if (e == null || mc.f_91073_ == null) return 0f;
        Blast b = BLASTS.get(e.m_19879_());
        if (b == null) return 0f;
        if (b.firing) return Math.min(1f, b.rampO + (b.ramp - b.rampO) * partial);
        return fadeOf(b, mc.f_91073_.m_46467_(), partial);
    }

    // ================================================================ MARKS

    /** Ticks a mark stays warm after its last refresh. */
    public static final int MARK_TICKS = 2;

    private static final Int2LongOpenHashMap MARKED = new Int2LongOpenHashMap();

    /** Marks armed - diagnostic counter. */
    public static int markCalls;

    /** Arms/refreshes the mark for an entity that is firing. */
    public static void markFiring(int entityId) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        MARKED.put(entityId, mc.f_91073_.m_46467_());
        markCalls++;
    }

    static boolean marked(int entityId, long now) {
        if (MARKED.isEmpty()) return false;
        long at = MARKED.getOrDefault(entityId, Long.MIN_VALUE);
        // Long.MIN_VALUE marks "never armed" and must be checked first, because now -
        // Long.MIN_VALUE overflows. A mark armed at tick 100 stays live through tick 102.
        return at != Long.MIN_VALUE && now - at <= MARK_TICKS;
    }

    /** Drives the glow of marked entities that are not players. */
    private static void tickMarked(Minecraft mc, long now) {
        if (MARKED.isEmpty()) return;
        // f_91073_ is used without a null check because the only caller returns early when it is
        // null.
        var it = MARKED.int2LongEntrySet().iterator();
        while (it.hasNext()) {
            var en = it.next();
            int id = en.getIntKey();
            // Players are skipped so their ramp is stepped once per tick by the player loop, not
            // twice.
            if (mc.f_91073_.m_6815_(id) instanceof AbstractClientPlayer) continue; // the player path owns them
            // An expired mark keeps its entry so the ramp can decay by RAMP per tick until the
            // 200-tick purge.
            boolean f = now - en.getLongValue() <= MARK_TICKS;
            Glow g = GLOWS.get(id);
            if (g == null) {
                if (!f) continue;
                g = new Glow();
                GLOWS.put(id, g);
            }
            g.rampO = g.ramp;
            g.ramp = Math.max(0f, Math.min(1f, g.ramp + (f ? RAMP : -RAMP)));
            edge(g, f, g.ramp, now);
        }
        if ((now & 63) == 0) MARKED.int2LongEntrySet().removeIf(e -> now - e.getLongValue() > 200);
    }

    /** Feeds an entity's firing state and current glow into its edge detector. */
    public static void track(int entityId, boolean firing, float glowNow) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        long now = mc.f_91073_.m_46467_();
        Glow g = GLOWS.get(entityId);
        if (g == null) {
            if (!firing) return;
            g = new Glow();
            GLOWS.put(entityId, g);
        }
        edge(g, firing, glowNow, now);
    }

    /** Rising edge cancels the fade; the falling edge starts it once. */
    private static void edge(Glow g, boolean firing, float glowNow, long now) {
        g.seen = now;
        if (firing) {
            if (!g.firing) {
                g.firing = true;
                g.firedAt = now;
                // The peak restarts with each rising edge, so a weak burst after a strong one
                // releases from its own maximum.
                g.peak = 0f;
            }
            g.peak = Math.max(g.peak, Math.min(1f, glowNow));
        } else if (g.firing) {
            g.firing = false;
            // Start from the peak or from what is left of a previous fade.
            g.start = Math.max(g.peak, level(g, now, 0f));
            g.releasedAt = now;
            g.peak = 0f;
            lastStart = g.start;
            releases++;
        }
    }

    /**
     * Iris heat multiplier, 0..1: 1 while firing, then a smooth decay to 0
     * over {@link #FADE_TICKS}; 0 before any release.
     */
    public static float eyeHeat(LivingEntity e, float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (e == null || mc.f_91073_ == null) return 0f;
        Glow g = GLOWS.get(e.m_19879_());
        if (g == null) return 0f;
        if (g.firing) return 1f;
        if (Double.isNaN(g.releasedAt)) return 0f;
        // This ignores start: 35 of 70 ticks after release gives 1 - smooth(0.5) = 0.5, whatever
        // the peak was.
        double u = ((double) mc.f_91073_.m_46467_() + partialTick - g.releasedAt) / FADE_TICKS;
        return u >= 1 ? 0f : 1f - smooth((float) Math.max(0, u));
    }

    // ===================================================== PUBLIC HEAT LEVEL

    /**
     * Afterglow level of an entity.
     * @return 0..1
     */
    public static float level(int entityId, float partial) {
        Glow g = GLOWS.get(entityId);
        Minecraft mc = Minecraft.m_91087_();
        return (g == null || mc.f_91073_ == null) ? 0f : level(g, mc.f_91073_.m_46467_(), partial);
    }

    private static float level(Glow g, long now, float partial) {
        if (Double.isNaN(g.releasedAt)) return 0f;
        // While firing again after a release, the fade is frozen at the moment firing resumed.
        double t = g.firing && g.firedAt >= g.releasedAt ? g.firedAt : now + partial;
        double u = (t - g.releasedAt) / FADE_TICKS;
        if (u >= 1) return 0f;
        // The level scales smooth(u) by start. With start 0.8, 17.5 ticks into a 70-tick fade
        // gives u = 0.25, smooth = 0.15625, level about 0.675.
        return g.start * (1f - smooth((float) Math.max(0, u)));
    }

    /** Whether the entity's head slot holds an item tagged {@link #SUIT_HEADS}. */
    public static boolean wearsSuitHead(LivingEntity e) {
        return e.m_6844_(EquipmentSlot.HEAD).m_204117_(SUIT_HEADS);
    }

    // ====================================================== HEAT RAMP + TRACE
    /** Per-tick step of the glow ramp. */
    static final float RAMP = 0.3f;

    /** Last captured eye positions (camera space) of a cooling player. */
    private static final class Wisp {
        final Vector3f left = new Vector3f();
        final Vector3f right = new Vector3f();
        float heat;
        int frame = -1;
        int id;
    }

    private static final Int2ObjectOpenHashMap<Wisp> WISPS = new Int2ObjectOpenHashMap<>();
    private static final Vector3f WISP_ANCHOR = new Vector3f();
    private static int frame;
    private static final int WISPS_PER_EYE = 3;
    private static final float WISP_LIFE = 18f;
    private static final float WISP_RISE = 0.45f;
    private static final int WISP_SIDES = 8;

    /** Records where both eyes of the player are this frame, for the wisp pass. */
    private static void captureWisp(AbstractClientPlayer player, PoseStack pose, ModelPart head, float heat) {
        Wisp w = WISPS.get(player.m_19879_());
        if (w == null) {
            w = new Wisp();
            w.id = player.m_19879_();
            WISPS.put(player.m_19879_(), w);
        }
        // Push and pop must pair, so the head transform does not leak into the rest of the layer.
        pose.m_85836_();
        head.m_104299_(pose);
        Matrix4f m = pose.m_85850_().m_252922_();
        // WISP_ANCHOR is shared scratch space. It is read before the next eye call overwrites it.
        EyeAnchor40.eye(player, -1, WISP_ANCHOR);
        m.transformPosition(WISP_ANCHOR.x(), WISP_ANCHOR.y(), WISP_ANCHOR.z(), w.left);
        EyeAnchor40.eye(player, 1, WISP_ANCHOR);
        m.transformPosition(WISP_ANCHOR.x(), WISP_ANCHOR.y(), WISP_ANCHOR.z(), w.right);
        pose.m_85849_();
        w.heat = heat;
        // Stamping the current frame lets the render pass skip wisps that were not captured this
        // frame.
        w.frame = frame;
    }

    /** Draws rising heat wisps above the eyes of players whose glow is cooling. */
    @SubscribeEvent
    public static void wispRender(RenderLevelStageEvent e) {
        var stage = e.getStage();
        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) {
            // One frame per level render; wisps captured in another frame are skipped.
            frame++;
            return;
        }
        if (stage != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (WISPS.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            // With no level, no capture can be current, so every wisp is discarded.
            WISPS.clear();
            return;
        }
        // World-up projected onto the screen; falls back to straight up when degenerate.
        Vector3f up = e.getPoseStack().m_85850_().m_252922_().transformDirection(
                0f, 1f, 0f, new Vector3f());
        float ux = up.x(), uy = up.y();
        float ul = (float) Math.sqrt(ux * ux + uy * uy);
        // Below 0.2, the projected up direction is too short to normalise reliably.
        if (ul < 0.2f) {           // looking (almost) straight down/up
            ux = 0f;
            uy = 1f;
        } else {
            ux /= ul;
            uy /= ul;
        }
        // The perpendicular of the screen up vector, used for sideways sway and the blob's width.
        float sx = uy, sy = -ux; // right axis on screen
        // Taking the game time modulo 24000 keeps the float small enough to hold the partial-tick
        // fraction.
        float time = mc.f_91073_.m_46467_() % 24000 + e.getPartialTick();

        var buffers = mc.m_91269_().m_110104_();
        var type = RenderType.m_110502_();
        var out = buffers.m_6299_(type);
        int drawn = 0;
        float strongest = 0f; // diagnostic
        for (Wisp w : WISPS.values()) {
            if (w.frame != frame || !(w.heat > 0.02f)) continue; // not rendered this frame
            // Squaring trims the faint tail of the fade.
            float strength = w.heat * w.heat;
            for (int eye = 0; eye < 2; eye++) {
                Vector3f at = eye == 0 ? w.left : w.right;
                for (int i = 0; i < WISPS_PER_EYE; i++) {
                    // The offsets of 1/3 per wisp, 0.13 per eye and 0.071 per entity id keep wisps
                    // from pulsing in step.
                    float phase = (time / WISP_LIFE + i / (float) WISPS_PER_EYE
                            + eye * 0.13f + w.id * 0.071f);
                    phase -= (float) Math.floor(phase);
                    // The envelope fades in over the first sixth of life and out as (1 -
                    // phase)^1.6. At heat 1 and phase 0.5, alpha is 0.16 * 0.33, about 0.053.
                    float a = 0.16f * strength * (float) Math.pow(1f - phase, 1.6f)
                            * Math.min(1f, phase * 6f);
                    if (a < 0.004f) continue;
                    float rise = 0.05f + WISP_RISE * phase;
                    float sway = 0.035f * phase
                            * Mth.m_14031_(time * 0.35f + i * 2.1f + eye);
                    float cx = at.x() + up.x() * rise + sx * sway;
                    float cy = at.y() + up.y() * rise + sy * sway;
                    float cz = at.z() + up.z() * rise;
                    // The radius grows from 0.02 to 0.08 over the life, while rise goes from 0.05
                    // to 0.50.
                    float r = 0.02f + 0.06f * phase;
                    // Tint shifts slightly toward orange as the wisp rises.
                    float cr = 1f, cg = 0.14f + 0.12f * phase, cb = 0.10f + 0.10f * phase;
                    blob(out, cx, cy, cz, sx, sy, ux, uy, r, cr, cg, cb, a);
                    drawn++;
                    strongest = Math.max(strongest, a);
                }
            }
        }
        buffers.m_109912_(type);
        if (drawn > 0) wispFrames++;
        lastWisps = drawn;
        lastWispAlpha = strongest;
        // Evict stale wisps only every 256 frames.
        if ((frame & 255) == 0) {
            // Wisps not captured for more than 200 frames are dropped.
            WISPS.int2ObjectEntrySet().removeIf(en -> frame - en.getValue().frame > 200);
        }
    }

    /** A screen-facing ellipse, 1.5x taller than wide, drawn as a fan of degenerate quads. */
    private static void blob(VertexConsumer out,
                             float cx, float cy, float cz, float rx, float ry,
                             float ux, float uy, float hw,
                             float r, float g, float b, float a) {
        // The rim alpha is 8% of the centre alpha, so each wedge fades toward the edge.
        float rim = a * 0.08f; // faint outer edge
        for (int k = 0; k < WISP_SIDES; k++) {
            double t0 = Math.PI * 2 * k / WISP_SIDES, t1 = Math.PI * 2 * (k + 1) / WISP_SIDES;
            // The vertical axis is scaled by 1.5, which gives the ellipse its taller-than-wide
            // shape.
            float c0 = (float) Math.cos(t0) * hw, s0 = (float) Math.sin(t0) * hw * 1.5f;
            float c1 = (float) Math.cos(t1) * hw, s1 = (float) Math.sin(t1) * hw * 1.5f;
            out.m_5483_(cx, cy, cz).m_85950_(r, g, b, a).m_5752_(); // centre
            out.m_5483_(cx + rx * c0 + ux * s0, cy + ry * c0 + uy * s0, cz)
                    .m_85950_(r, g, b, rim).m_5752_();
            out.m_5483_(cx + rx * c1 + ux * s1, cy + ry * c1 + uy * s1, cz)
                    .m_85950_(r, g, b, rim).m_5752_();
            // Repeating the centre as the fourth corner makes each QUADS primitive a single
            // triangle of the fan.
            out.m_5483_(cx, cy, cz).m_85950_(r, g, b, a).m_5752_(); // degenerate fourth corner
        }
    }

    /** Occasionally spawns a red dust ember beside the eyes while the glow is above a quarter. */
    private static void embers(Minecraft mc, AbstractClientPlayer p, float level) {
        if (level < 0.25f || p.m_20145_() || p.m_5833_()) return;
        // The chance per tick is 0.07 * level: 7% at full glow, 1.75% at the 0.25 cutoff.
        if (mc.f_91073_.f_46441_.m_188501_() >= 0.07f * level) return;
        // No embers in front of the local player's own first-person camera.
        if (p == mc.f_91074_ && mc.m_91288_() == p && mc.f_91066_.m_92176_().m_90612_()) return;
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20252_(1f);
        Vec3 side = new Vec3(-look.f_82481_, 0.0, look.f_82479_);
        // Looking straight up or down leaves no horizontal side direction, so the world x axis is
        // used instead.
        side = side.m_82556_() < 0.0001 ? new Vec3(1.0, 0.0, 0.0) : side.m_82541_();
        double s = mc.f_91073_.f_46441_.m_188499_() ? 0.14 : -0.14;
        // Embers spawn 0.24 ahead of the eye and 0.14 to the left or right, chosen at random.
        Vec3 at = eye.m_82549_(look.m_82490_(0.24)).m_82549_(side.m_82490_(s));
        mc.f_91073_.m_7106_(EMBER, at.f_82479_, at.f_82480_, at.f_82481_,
                (mc.f_91073_.f_46441_.m_188500_() - 0.5) * 0.01, 0.03,
                (mc.f_91073_.f_46441_.m_188500_() - 0.5) * 0.01);
        embers++;
    }

    private static final DustParticleOptions EMBER =
            new DustParticleOptions(new Vector3f(1f, 0.12f, 0.06f), 0.32f);

    // Diagnostic counters and last observed values.
    /** -1 = never drawn, 1 = HD, 0 = standard. */
    public static int lastLayout = -1;
    public static int layersAdded, afterglowFrames, headItemSkips;
    /** Layer invocations that ran the eye pass, and those that skipped. */
    public static long layerCalls, layerSkips;
    /** What the layer last computed for the local player. */
    public static float localLevel, localTotal, localBase, localHeat;
    public static boolean localCooling;
    /** Last drawn eye color (ARGB) and its heat. */
    public static int lastEyeColor;
    public static float lastCoreAlpha;
    public static float lastLevel, lastIrisAlpha, lastStart;
    public static int releases;
    public static int wispFrames;
    public static int lastWisps;
    public static float lastWispAlpha;
    public static int embers;

    /** Eye quad bounds in the head's local frame. */
    private static final float FACE_Z = -0.25f, FACE_X = 0.25f, FACE_TOP = -0.5f;

    /** Packed ARGB of the eye red at full alpha. */
    public static final int EYE_RED = 16721432;

    private static float smooth(float x) {
        float t = x < 0 ? 0 : x > 1 ? 1 : x;
        // Smoothstep: 3t^2 - 2t^3, with zero slope at 0 and 1, so fades start and end without a
        // visible jump.
        return t * t * (3 - 2 * t);
    }

    /** The eye red with the clamped heat as alpha. */
    public static int eyeHeatColor(float heat) {
        // NaN and negative heat become 0, and heat above 1 becomes 1, so the alpha byte stays in
        // 0..255.
        float h = heat > 1f ? 1f : (heat < 0f || Float.isNaN(heat) ? 0f : heat);
        // For example, heat 0.5 gives alpha round(127.5) = 128. The RGB part equals the low 24
        // bits of EYE_RED.
        return (Math.round(h * 255f) << 24) | (255 << 16) | (38 << 8) | 24;
    }

    /** Draws the eye texture as a full-bright quad on the face at the given alpha. */
    public static void drawEyes(PoseStack pose, MultiBufferSource buffers,
                                float alpha, boolean hd) {
        // The negated test also rejects NaN.
        if (!(alpha > 0.003f)) return;
        float a = Math.min(1f, alpha);
        var out = buffers.m_6299_(hd ? EyeType.HD : EyeType.STD);
        // Corners are bottom-left, bottom-right, top-right and top-left, with UVs covering the
        // whole texture.
        vertex(out, pose, -FACE_X, 0, 0f, 1f, a);
        vertex(out, pose, FACE_X, 0, 1f, 1f, a);
        vertex(out, pose, FACE_X, FACE_TOP, 1f, 0f, a);
        vertex(out, pose, -FACE_X, FACE_TOP, 0f, 0f, a);
    }

    /** Old name of {@link #drawEyes}. */
    @Deprecated
    public static void drawIrises(PoseStack pose, MultiBufferSource buffers,
                                  float alpha, boolean hd) {
        drawEyes(pose, buffers, alpha, hd);
    }

    /** Draws the eyes with the alpha of the heat color for {@code heat}. */
    public static void drawHeatEyes(PoseStack pose, MultiBufferSource buffers,
                                    float heat, boolean cooling, boolean hd) {
        if (!(heat > 0.003f)) return;
        float h = Math.min(1f, heat);
        int c = eyeHeatColor(h);
        lastEyeColor = c;
        lastCoreAlpha = h;
        // The alpha is taken back from the packed color, so it is quantised to steps of 1/255.
        drawEyes(pose, buffers, (c >>> 24 & 0xff) / 255f, hd);
    }

    private static void vertex(VertexConsumer out, PoseStack pose,
                               float x, float y, float u, float v, float alpha) {
        vertex(out, pose, x, y, u, v, 1f, 1f, 1f, alpha);
    }

    private static void vertex(VertexConsumer out, PoseStack pose,
                               float x, float y, float u, float v,
                               float r, float g, float b, float a) {
        out.m_252986_(pose.m_85850_().m_252922_(), x, y, FACE_Z)
                .m_85950_(r, g, b, a).m_7421_(u, v)
                .m_85969_(15728880)
                .m_252939_(pose.m_85850_().m_252943_(), 0f, 0f, -1f)
                .m_5752_();
    }

    /** Translucent, culled-off, depth-tested eye render types, one per texture. */
    static final class EyeType extends RenderType {
        static final RenderType STD = of("brivilia_eye_heat40_std", EYES_STD);
        static final RenderType HD = of("brivilia_eye_heat40_hd", EYES_HD);

        private EyeType(String name, VertexFormat format, VertexFormat.Mode mode, int size,
                        boolean crumbling, boolean sort, Runnable setup, Runnable clear) {
            super(name, format, mode, size, crumbling, sort, setup, clear);
        }

        private static RenderType of(String name, ResourceLocation texture) {
            // Sorting is on because the eyes are translucent.
            return m_173215_(name, DefaultVertexFormat.f_85811_, VertexFormat.Mode.QUADS, 256, false, true,
                    RenderType.CompositeState.m_110628_()
                            .m_173292_(f_173068_)
                            .m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
                            .m_110685_(f_110139_)
                            .m_110661_(f_110110_)
                            .m_110663_(f_110113_)
                            .m_110669_(f_110118_)
                            .m_110687_(f_110115_)
                            .m_110691_(false));
        }
    }

    /** Whether the player's skin is a high-resolution (256+ wide) texture. */
    static boolean hdFace(AbstractClientPlayer player) {
        try {
            // Any runtime failure while looking up the skin falls back to the standard texture.
            AbstractTexture tex = Minecraft.m_91087_().m_91097_().m_174786_(player.m_108560_(), null);
            return tex instanceof DynamicTexture dyn
                    && dyn.m_117991_() != null && dyn.m_117991_().m_84982_() >= 256;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /** Player layer that draws the glowing eyes and captures wisp anchors. */
    static final class Layer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        Layer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                            float limbSwing, float limbAmount, float partial, float age,
                            float headYaw, float headPitch) {
            layerCalls++;
            if (player.m_20145_() || player.m_5833_() || !player.m_6084_() || !ClientPowers.suited(player)) {
                layerSkips++;
                return;
            }
            int id = player.m_19879_();
            float level = EyeAfterglow40.level(id, partial);
            float alpha = irisHeat(player, partial);
            Glow g = GLOWS.get(id);
            float base = Math.max(upliftEye(player, partial),
                    g == null ? 0f : g.rampO + (g.ramp - g.rampO) * partial);
            // Cooling: the afterglow outlasts the live heat and nothing is firing.
            boolean cooling = level > base + 0.0001f && (g == null || !g.firing);
            // The diagnostic fields are filled only for the local player.
            if (player == Minecraft.m_91087_().f_91074_) {
                localLevel = level;
                localHeat = eyeHeat(player, partial);
                localBase = base;
                localTotal = alpha;
                localCooling = cooling;
            }
            if (!(alpha > 0.003f)) return;
            ModelPart head = m_117386_().f_102808_;
            // Wisps are captured before the suit-head check, so helmeted players still emit them.
            if (cooling && level > 0.02f) captureWisp(player, pose, head, level);
            if (wearsSuitHead(player)) {
                headItemSkips++;
                return;
            }
            if (alpha > 0.003f && head.f_104207_) {
                boolean hd = hdFace(player);
                pose.m_85836_();
                // The finally block keeps the pose stack balanced if drawing throws.
                try {
                    head.m_104299_(pose);
                    // While cooling, the eyes follow the afterglow level instead of the combined
                    // heat.
                    drawHeatEyes(pose, buffers, cooling ? level : alpha, cooling, hd);
                } finally {
                    pose.m_85849_();
                }
                lastLayout = hd ? 1 : 0;
                afterglowFrames++;
            }
            lastLevel = level;
            lastIrisAlpha = alpha;
        }
    }

    /** Adds the afterglow layer to every player skin renderer. */
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class AfterglowSetup {
        private AfterglowSetup() {}

        @SubscribeEvent
        public static void addAfterglowLayers(EntityRenderersEvent.AddLayers e) {
            for (String skin : e.getSkins()) {
                PlayerRenderer renderer = e.getSkin(skin);
                // A skin without a renderer is skipped.
                if (renderer != null) {
                    renderer.m_115326_(new Layer(renderer));
                    layersAdded++;
                }
            }
        }
    }
}
