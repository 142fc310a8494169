package dev.brivilia.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.impl.Helper;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.IUpperPartHelper;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Suit 42 renderer: draws the cape and hood as a player render layer. While the wearer is
 * transforming, the cape is revealed by a sweep whose front moves from {@link #SWEEP_TOP}
 * to {@link #SWEEP_BOTTOM} with the transformation progress, with gold sparks at the rim.
 * Transformation and hood state are read reflectively from the power API class, if present.
 */
public final class ShazamCape42 {
    private ShazamCape42() {}

    public static final ResourceLocation CHEST_ID =
            new ResourceLocation("brivilia", "shazam_suit");
    public static final ResourceLocation HEAD_ID =
            new ResourceLocation("brivilia", "shazam_suit_head");
    public static final ResourceLocation CAPE_TEX =
            new ResourceLocation("brivilia", "textures/entity/shazamcape42/cape.png");
    public static final ResourceLocation HOOD_TEX =
            new ResourceLocation("brivilia", "textures/entity/shazamcape42/hood.png");

    /** Axial cape rows. */
    public static final int ROWS = 21;
    /** Sweep front at progress 0. */
    public static final float SWEEP_TOP = -9.5F;
    /** Sweep front at progress 1. */
    public static final float SWEEP_BOTTOM = 25.0F;
    /** Power API class looked up reflectively. */
    static final String API = "dev.brivilia.shazam42.Shazam42";

    /* ── QA overrides ── */
    public static boolean qaForce;                 // bypass the suit item check
    public static float qaReveal = Float.NaN;      // fixed reveal progress when finite
    public static float qaHood = Float.NaN;        // fixed hood lift when finite
    public static long layerCalls, layerFrames, capeDraws, hoodDraws, sweepFrames, sparkBursts, textureWaits;
    /** Last drawn frame's reveal progress (local player). */
    public static float lastReveal = Float.NaN;
    /** Last drawn frame's hood lift (local player). */
    public static float lastHood = Float.NaN;
    public static int lastHeadPushes;
    public static float lastHeadPushMax;
    public static int lastBodyPushes;
    public static float lastRimDrift;
    public static float lastSeamGap;
    /** Layer draws aborted by a runtime exception. */
    public static long nanHoods;
    /** Whether the power API offers transformation progress or state. */
    public static boolean apiProgress;
    /** Whether the power API offers hood progress or state. */
    public static boolean apiHood;
    public static float lastHoodScale = 1.0F;

    /**
     * Keyed by item identity. Negative results are cached too, so the registry is queried once per
     * item.
     */
    private static final Map<Item, Boolean> CHESTS = new IdentityHashMap<>();

    /** Whether the entity wears the suit chest item (cached per item). */
    public static boolean shazamChest(LivingEntity e) {
        if (e == null) return false;
        ItemStack chest = e.m_6844_(EquipmentSlot.CHEST);
        // An empty chest slot never counts, even with qaForce.
        if (chest.m_41619_()) return false;
        // Checked before the cache, so forced results are never cached and toggling qaForce takes
        // effect at once.
        if (qaForce) return true;
        Item item = chest.m_41720_();
        Boolean known = CHESTS.get(item);
        if (known == null) {
            known = CHEST_ID.equals(ForgeRegistries.ITEMS.getKey(item));
            CHESTS.put(item, known);
        }
        return known;
    }

    private static boolean looked;
    private static Method mTransformed, mProgress, mHoodUp, mHoodProgress, mState;
    private static Field fFlying;

    private static void look() {
        if (looked) return;
        // Set before the lookup so a failed or partial lookup is never retried.
        looked = true;
        try {
            Class<?> c = Class.forName(API);
            mTransformed = find(c, "isTransformed", false);
            mProgress = find(c, "transformProgress", true);
            mHoodUp = find(c, "hoodUp", false);
            mHoodProgress = find(c, "hoodProgress", true);
            mState = find(c, "state", false);
            if (mState != null) {
                // getField finds only public fields. Without one, flight is read from the first
                // two sources only.
                try { fFlying = mState.getReturnType().getField("flying"); }
                catch (ReflectiveOperationException ignored) { fFlying = null; }
            }
        } catch (Throwable t) {
            // Any failure while looking up the class clears every method, so the power API counts
            // as absent and all getters fall back to their defaults.
            mState = mHoodProgress = mHoodUp = mProgress = mTransformed = null;
        }
        apiProgress = mProgress != null || mTransformed != null;
        apiHood = mHoodProgress != null || mHoodUp != null;
    }

    private static Method find(Class<?> c, String name, boolean partial) {
        for (Class<?> t : new Class<?>[]{Entity.class, LivingEntity.class, Player.class}) {
            try {
                // Progress getters take (entity, float partial); state getters take only the
                // entity. Entity is tried first, then LivingEntity, then Player, and the first
                // static match wins.
                Method m = partial ? c.getMethod(name, t, float.class) : c.getMethod(name, t);
                // A non-static match is skipped and the next parameter type is tried.
                if (Modifier.isStatic(m.getModifiers())) return m;
            } catch (NoSuchMethodException ignored) { /* next more specific type */ }
        }
        return null;
    }

    /** Transformation progress 0→1. Without the power API, or on any failure, the suit
     *  counts as fully transformed. */
    public static float reveal(Player p, float partial) {
        if (Float.isFinite(qaReveal)) return Mth.m_14036_(qaReveal, 0f, 1f);
        look();
        try {
            if (mProgress != null) {
                Object v = mProgress.invoke(null, p, partial);
                if (v instanceof Number n && Float.isFinite(n.floatValue()))
                    return Mth.m_14036_(n.floatValue(), 0f, 1f);
                // A non-numeric or non-finite result counts as fully transformed.
                return 1f;
            }
            if (mTransformed != null) {
                // Only an explicit TRUE counts as transformed. Null or any other value gives 0.
                return Boolean.TRUE.equals(mTransformed.invoke(null, p)) ? 1f : 0f;
            }
            return 1f;
        } catch (Throwable t) {
            // After one failed call, progress lookups stay off for the session, and reveal returns
            // 1 from then on.
            mProgress = mTransformed = null;
            return 1f;
        }
    }

    /** Hood lift: 1 = hood up, 0 = down. Defaults to up without the power API. */
    public static float hood(Player p, float partial) {
        if (Float.isFinite(qaHood)) return Mth.m_14036_(qaHood, 0f, 1f);
        look();
        try {
            if (mHoodProgress != null) {
                Object v = mHoodProgress.invoke(null, p, partial);
                if (v instanceof Number n && Float.isFinite(n.floatValue()))
                    return Mth.m_14036_(n.floatValue(), 0f, 1f);
                return 1f;
            }
            if (mHoodUp == null) return 1f;
            // Only an explicit FALSE lowers the hood. Null or a non-Boolean result leaves it up.
            return Boolean.FALSE.equals(mHoodUp.invoke(null, p)) ? 0f : 1f;
        } catch (Throwable t) {
            mHoodProgress = mHoodUp = null;
            return 1f;
        }
    }

    /** How much the hood covers the head: only players wearing the suit chest. */
    public static float hoodCover(LivingEntity e, float partial) {
        // Reveal times hood lift. For example, half transformed with the hood up gives 0.5.
        // Non-players and players without the suit give 0.
        return e instanceof Player p && shazamChest(p)
                ? reveal(p, partial) * hood(p, partial) : 0f;
    }

    private static boolean flying(AbstractClientPlayer p) {
        // Power flight is checked first, then ability flight, then the API state's public "flying"
        // field.
        if (ClientPowers.get(p).flying()) return true; // power flight
        if (p.m_150110_().f_35935_) return true;       // ability flight
        look();
        if (mState == null || fFlying == null) return false;
        try {
            Object st = mState.invoke(null, p);
            return st != null && fFlying.getBoolean(st);
        } catch (Throwable t) {
            // After one failure, the state-based flight check stays off. The first two checks
            // still apply.
            fFlying = null;
            return false;
        }
    }

    /** Glow flicker factor from the entity's age and id. */
    static float flicker(Entity e, float partial) {
        float t = e.f_19797_ + partial;
        // The result stays within 0.56 to 1.0. The entity id shifts the phase of the fast term, so
        // players flicker out of step.
        return 0.78f + 0.13f * Mth.m_14031_(t * 2.7f) + 0.09f * Mth.m_14031_(t * 6.1f + e.m_19879_());
    }

    /** Last spark tick per entity id (one burst per player per game tick). */
    private static final Map<Integer, Integer> SPARK_TICK = new HashMap<>();

    /** Gold sparks at the sweep rim behind the player: three particles per tick while the
     *  front is still above the lower part of the cape. */
    private static void sparks(AbstractClientPlayer p, float reveal, float partial) {
        Integer last = SPARK_TICK.get(p.m_19879_());
        // Each player gets at most one burst per game tick, however many frames render in that
        // tick.
        if (last != null && last == p.f_19797_) return;
        SPARK_TICK.put(p.m_19879_(), p.f_19797_);
        // The map is bounded at 64 ids. Clearing it also drops the entry just stored, so this
        // player may burst again within the same tick.
        if (SPARK_TICK.size() > 64) SPARK_TICK.clear();

        float front = sweepFront(reveal);
        // The front passes 20 once progress exceeds 29.5 / 34.5, about 0.855, so sparks stop for
        // the last part of the sweep.
        if (front > 20f) return;
        sparkBursts++;
        float bodyRot = Mth.m_14189_(partial, p.f_20884_, p.f_20883_) * 0.017453292f;
        // The body yaw is in radians here. (sin, -cos) points behind the body, and (-cos, -sin)
        // points to its side.
        double bfx = Mth.m_14031_(bodyRot), bfz = -Mth.m_14089_(bodyRot); // behind the body
        double rxs = -Mth.m_14089_(bodyRot), rzs = -Mth.m_14031_(bodyRot); // sideways
        double x = Mth.m_14139_(partial, p.f_19854_, p.m_20185_());
        double y = Mth.m_14139_(partial, p.f_19855_, p.m_20186_());
        double z = Mth.m_14139_(partial, p.f_19856_, p.m_20189_());
        // Converts the front from model units (1/16 block, scaled by 0.9375) to a height above the
        // feet. A front of -9.5 gives about 1.964, and a front of 20 gives about 0.235.
        double h = 1.407 - front * 0.9375 / 16.0;
        RandomSource rng = p.m_217043_();
        for (int i = 0; i < 3; i++) {
            // While the front is near the top (below 0.5), sparks spread less sideways and sit
            // closer to the back.
            double side = (rng.m_188500_() - 0.5) * (front < 0.5f ? 0.5 : 0.75);
            double back = front < 0.5f ? 0.1 + rng.m_188500_() * 0.15 : 0.18 + rng.m_188500_() * 0.12;
            double px = x + bfx * back + rxs * side;
            double pz = z + bfz * back + rzs * side;
            double py = y + h + (rng.m_188500_() - 0.5) * 0.06;
            // The first of the three particles uses a different type and drifts randomly. The
            // other two are gold dust that rises slowly.
            if (i == 0) p.m_9236_().m_7106_(ParticleTypes.f_175830_, px, py, pz,
                    (rng.m_188500_() - 0.5) * 0.08, 0.02, (rng.m_188500_() - 0.5) * 0.08);
            else p.m_9236_().m_7106_(new DustParticleOptions(new Vector3f(1.0f, 0.86f, 0.42f), 0.55f),
                    px, py, pz, 0.0, 0.01, 0.0);
        }
    }

    /** Sweep front for a reveal progress, from SWEEP_TOP at 0 to SWEEP_BOTTOM at 1. */
    public static float sweepFront(float p) {
        // Linear in progress. For example, 0.5 gives -9.5 + 34.5 * 0.5 = 7.75.
        return SWEEP_TOP + (SWEEP_BOTTOM - SWEEP_TOP) * p;
    }

    /* ── bend-following layer ────────────────────────────────────────────── */

    static final class Layer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
        private final boolean bendAware;
        Layer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
            boolean aware = false;
            // The cast succeeds only when PlayerAnimator has added IUpperPartHelper to this layer
            // class. Any failure, including a missing class, leaves bendAware false, so bodyBend
            // never touches the pose.
            try { ((IUpperPartHelper) (Object) this).setUpperPart(false); aware = true; }
            catch (Throwable ignored) { /* PlayerAnimator absent: no bend */ }
            bendAware = aware;
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                            float limbSwing, float limbAmount, float partial, float age, float headYaw, float headPitch) {
            layerCalls++;
            try {
                render((PlayerModel<AbstractClientPlayer>) m_117386_(), pose, buffers, light, player, partial, bendAware);
            } catch (RuntimeException e) {
                // Any runtime exception skips this layer for the frame. In that case lastHood and
                // layerFrames are not updated.
                nanHoods++;
            }
        }
    }

    /** Adds one layer per player renderer. */
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD,
            value = Dist.CLIENT)
    public static final class Setup42 {
        public static int layersAdded;

        private Setup42() {}

        @SubscribeEvent
        public static void addShazamCapeLayers42(EntityRenderersEvent.AddLayers event) {
            // Adds one layer to each player skin renderer the event provides.
            for (String skin : event.getSkins()) {
                PlayerRenderer renderer = event.getSkin(skin);
                if (renderer != null) {
                    renderer.m_115326_(new Layer(renderer));
                    layersAdded++;
                }
            }
        }
    }

    /** Applies PlayerAnimator's body bend to the pose stack while an animation is active. */
    private static void bodyBend(PoseStack pose, AbstractClientPlayer p, boolean bendAware) {
        if (!bendAware) return;
        try {
            if (!Helper.isBendEnabled() || !(p instanceof IAnimatedPlayer animated)) return;
            AnimationApplier animation = animated.playerAnimator_getAnimation();
            if (animation == null || !animation.isActive()) return;
            IBendHelper.rotateMatrixStack(pose, animation.getBend("body"));
        } catch (Throwable ignored) { /* no bend applied */ }
    }

    /* ── the frame draw ──────────────────────────────────────────────────── */

    static final PoseStack SCRATCH = new PoseStack();
    static final Matrix4f TMP = new Matrix4f();
    static final Matrix3f TMP3 = new Matrix3f();

    static void render(PlayerModel<AbstractClientPlayer> parent, PoseStack pose, MultiBufferSource buffers,
                       int light, AbstractClientPlayer player, float partial, boolean bendAware) {
        if (player.m_20145_()) return;        // invisible
        if (player.m_5833_()) return;         // spectator
        if (!shazamChest(player)) return;
        // Both textures are requested on every frame before the reveal check, even when nothing
        // ends up drawn.
        boolean capeReady = SuitTexture37.request(CAPE_TEX);
        boolean hoodReady = SuitTexture37.request(HOOD_TEX);
        boolean local = player == Minecraft.m_91087_().f_91074_;
        float reveal = reveal(player, partial);
        // Recorded before the early returns, so it also updates on frames where nothing is drawn.
        if (local) lastReveal = reveal;
        if (reveal <= 0.001f) return;
        // Nothing is drawn until both textures are ready, so the cape and hood always appear
        // together.
        if (!capeReady || !hoodReady) { textureWaits++; return; }
        float hood = hood(player, partial);
        // Progress at or above 0.999 counts as whole. No sweep, glow or sparks follow.
        boolean whole = reveal >= 0.999f;
        // a NaN front means no sweep: the cape is fully shown
        float front = whole ? Float.NaN : sweepFront(reveal);
        // Runs at half the tick rate and is offset by entity id, so players' sweeps do not animate
        // in step.
        CapeRender24.sweepTime = (player.f_19797_ + partial) * 0.5f + player.m_19879_();
        if (!whole) sweepFrames++;
        pose.m_85836_();
        try {
            bodyBend(pose, player, bendAware);
            // The glow pass is used only while the sweep is in progress.
            RenderType glow = whole ? null : RenderType.m_110488_(CAPE_TEX);
            CapeFlow6.renderShazam(pose, buffers, parent, player, partial, light, flying(player),
                    RenderType.m_110452_(CAPE_TEX), ROWS, front, glow);
            capeDraws++;
            ShazamHood42.draw(pose, buffers, parent, player, partial, light, hood, front, local);
            hoodDraws++;
        } finally {
            // Popping in finally keeps the pose stack balanced when a draw throws. The exception
            // then reaches the layer's catch.
            pose.m_85849_();
        }
        if (local) lastHood = hood;
        if (!whole) sparks(player, reveal, partial);
        layerFrames++;
    }
}
