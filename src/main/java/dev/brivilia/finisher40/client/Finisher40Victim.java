/*
 * While a Finisher40Client session holds a living entity, takes over that entity's client tick and
 * render. The tick handler moves it to the session's feet point, eases its facing and sets its
 * struggle, then cancels the entity's own tick. Render Pre pushes a pose shifted to the feet point
 * and, except in mode 1, swayed about a pivot; holdArms hides the arm parts that ArmLayer later
 * redraws at pinned angles. Render Post pops that pose, restores the arm flags and shows the head
 * again. Each Pre record (SCOPES, ARMS, HIDDEN) is expected to be undone by the matching Post for
 * the same entity.
 */
package dev.brivilia.finisher40.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.finisher40.Finisher40;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.IllagerModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Quaternionf;

/**
 * Client-side body of a held victim: pins the entity to the grab's feet
 * position and turns it, sways its render pose around a pivot, pins its arms
 * for the frame, and hides the head of entities marked headless.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Finisher40Victim {

    /**
     * One scratch buffer shared by the tick and render handlers; victimFeet fills it, so its
     * values hold only until the next victimFeet call.
     */
    private static final double[] FEET = new double[3];
    /**
     * Keyed by object identity so each entity instance has its own record; both maps hold entries
     * only between a render Pre and its Post.
     */
    private static final Map<LivingEntity, Scope> SCOPES = new IdentityHashMap<>();
    private static final Map<LivingEntity, Hidden> HIDDEN = new IdentityHashMap<>();

    private Finisher40Victim() {}

    /**
     * Drops every record and gives every pinned arm part back its saved skipDraw flag.
     */
    static void clear() {
        SCOPES.clear();
        HIDDEN.clear();
        for (Arms a : ARMS.values()) a.restore();
        ARMS.clear();
    }

    static void released(Finisher40Client.Session s) {}

    /**
     * Runs each client tick so that an entity whose Post never came does not keep its scope or
     * hidden arms past one tick.
     */
    static void tick(Minecraft mc) {
        if (!SCOPES.isEmpty()) SCOPES.clear();
        if (!ARMS.isEmpty()) {
            for (Arms a : ARMS.values()) a.restore();
            ARMS.clear();
        }
    }

    /**
     * Counters the handlers bump; no method in this class reads them.
     */
    public static int frozenTicks, placedFrames, headlessFrames, headsHidden;
    public static double lastStruggle, maxPlaceGap;
    public static int painFlashes;

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void finisherVictimTick(LivingEvent.LivingTickEvent e) {
        LivingEntity entity = e.getEntity();
        // Only entities other than the local player are handled, and only while m_6084_ is true
        // and f_46443_ is set on their level.
        if (!entity.m_9236_().f_46443_ || entity instanceof LocalPlayer || !entity.m_6084_()) return;
        Finisher40Client.Session s = Finisher40Client.holding(entity);
        // The feet point is taken at partial tick 1, the end of the tick.
        if (s == null || !Finisher40Client.victimFeet(s, 1f, FEET)) return;
        // Guards against a non-finite feet point.
        if (!Double.isFinite(FEET[0])) return;
        // leave the body alone when the grab point is more than 16 blocks away
        if (entity.m_20182_().m_82531_(FEET[0], FEET[1], FEET[2]) > 256.0) return;
        // Pins the entity at the feet point and clears its motion to Vec3.f_82478_ every tick.
        entity.m_6034_(FEET[0], FEET[1], FEET[2]);
        entity.m_20256_(Vec3.f_82478_);
        // The entity's own tick is cancelled below, so this counter is counted down here.
        if (entity.f_20916_ > 0) entity.f_20916_--;
        float t = s.time(1f);
        boolean limp = s.limp(1f);
        boolean rig = s.mode == 1;
        // Lifted means not mode 1 and either move 1, holdU above 0.15 or airborne.
        boolean lifted = !rig && (s.move == 1 || s.holdU > 0.15f || s.airborne());
        float fire = s.fireAge(1f);
        float strain = s.burn(1f);
        float want;
        // Struggle strength: 0 when limp. With move 1, strain 0.5 and a zero sine it is 0.42 +
        // 0.19 = 0.61. Resting while burning is 0.07 * 0.55 = 0.0385.
        if (limp) want = 0f;
        else if (rig) want = 0.10f + 0.05f * Mth.m_14031_(t * 0.21f) + 0.25f * strain;
        else if (s.move == 1) want = 0.42f + 0.12f * Mth.m_14031_(t * 0.21f) + 0.38f * strain;
        else want = (lifted ? 0.42f + 0.12f * Mth.m_14031_(t * 0.21f) : 0.07f) * (fire >= 0f ? 0.55f : 1f);
        entity.f_267362_.m_267566_(want, 0.35f);
        lastStruggle = want;
        // Pain flashes fire only while burning and once the counter has reached 0.
        if (strain > 0f && entity.f_20916_ == 0) {
            // The period shortens as strain grows: strain 0.5 gives 6, so whole fire ages 6, 12,
            // 18 each set the counter to 3 and count a flash; ages 0 to 2 never do.
            int period = strain < 0.35f ? 9 : strain < 0.70f ? 6 : 4;
            if ((int) fire > 2 && (int) fire % period == 0) {
                entity.f_20916_ = 3;
                entity.f_20917_ = 3;
                painFlashes++;
            }
        }
        // Target facing is the session's frame yaw turned half round and wrapped: 170 + 180 = 350
        // wraps to -10.
        float turn = Mth.m_14177_(s.frameYaw + 180f);
        float fight = calm(s, 1f);
        // Side-to-side fuss in degrees. It is zero when limp, cut to 40 percent when not lifted,
        // and damped by calm as the beat goes on.
        float fuss = limp ? 0f : (7f * Mth.m_14031_(t * 0.33f) + 6f * strain * Mth.m_14031_(t * 0.91f + 1.3f))
                * (lifted ? 1f : 0.4f) * fight;
        // Previous angles are set to the current ones before easing, so render interpolation runs
        // from this tick's start and not from stale values.
        entity.f_20884_ = entity.f_20883_;
        entity.f_20886_ = entity.f_20885_;
        entity.f_19859_ = entity.m_146908_();
        entity.f_19860_ = entity.m_146909_();
        float ease = 0.4f;
        // Each angle moves 40 percent of the wrapped difference per tick. Yaw 0 with target 90
        // becomes 36; the body takes the full fuss, while yaw and head take 40 percent of it.
        entity.m_146922_(entity.m_146908_() + Mth.m_14177_(turn + fuss * 0.4f - entity.m_146908_()) * ease);
        entity.f_20883_ += Mth.m_14177_(turn + fuss - entity.f_20883_) * ease;
        entity.f_20885_ += Mth.m_14177_(turn + fuss * 0.4f - entity.f_20885_) * ease;
        float slump;
        // Pitch aims at a slump only when move is 1, about -12 degrees in mode 1 and -28
        // otherwise. Otherwise it aims at 0.
        if (rig) slump = s.move == 1 ? -12f + 3f * Mth.m_14031_(t * 0.47f) + 5f * strain * Mth.m_14031_(t * 1.17f + 0.8f) : 0f;
        else slump = s.move == 1 ? -28f + 5f * Mth.m_14031_(t * 0.47f) + 7f * strain * Mth.m_14031_(t * 1.17f + 0.8f) : 0f;
        // Pitch eases 45 percent of the way per tick.
        entity.m_146926_(entity.m_146909_() + (slump - entity.m_146909_()) * 0.45f);
        frozenTicks++;
        // Cancelling stops the entity's own tick, so it neither moves off the pinned point nor
        // rewrites these angles.
        e.setCanceled(true);
    }

    /**
     * A factor of 1 except with move 2 once a beat has started. It then falls as 1 - 0.92 *
     * smooth(beat / 8), bottoming at 0.08 if smooth reaches 1.
     */
    static float calm(Finisher40Client.Session s, float pt) {
        if (s.move != 2) return 1f;
        float beat = s.beatAge(pt);
        if (beat < 0f) return 1f;
        return 1f - 0.92f * Finisher40.smooth(beat / 8f);
    }

    /**
     * Holds the stack that was pushed in Pre so that Post pops the same one.
     */
    private record Scope(PoseStack pose) {}

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void finisherVictimPre(RenderLivingEvent.Pre<?, ?> e) {
        LivingEntity entity = e.getEntity();
        // Returns before any push, so Post finds no scope and pops nothing.
        if (Finisher40ClientLinks.cutCapturing()) return;
        // Runs before the player and alive checks, so headless hiding reaches every rendered
        // entity.
        hideHead(e);
        if (entity instanceof LocalPlayer || !entity.m_6084_()) return;
        Finisher40Client.Session s = Finisher40Client.holding(entity);
        if (s == null) return;
        float pt = e.getPartialTick();
        if (!Finisher40Client.victimFeet(s, pt, FEET)) return;
        // The interpolated position the renderer draws from. dx, dy, dz are the shift from it to
        // the feet point, so the body is drawn exactly there.
        double cx = Mth.m_14139_(pt, entity.f_19854_, entity.m_20185_());
        double cy = Mth.m_14139_(pt, entity.f_19855_, entity.m_20186_());
        double cz = Mth.m_14139_(pt, entity.f_19856_, entity.m_20189_());
        double dx = FEET[0] - cx, dy = FEET[1] - cy, dz = FEET[2] - cz;
        double gap2 = dx * dx + dy * dy + dz * dz;
        // A gap over 8 blocks (64 squared) draws the entity where it is. A 3-4-0 gap gives 25 and
        // is shifted by 5.
        if (gap2 > 64.0) return;
        maxPlaceGap = Math.max(maxPlaceGap, Math.sqrt(gap2));
        PoseStack pose = e.getPoseStack();
        // This push must be popped in Post, which runs at HIGHEST after this LOWEST Pre.
        pose.m_85836_();
        pose.m_85837_(dx, dy, dz);
        // Mode 1 only shifts the body and pins the arms, with no sway.
        if (s.mode == 1) {
            SCOPES.put(entity, new Scope(pose));
            placedFrames++;
            holdArms(e, entity, s, pt);
            return;
        }
        float t = s.time(pt);
        boolean limp = s.limp(pt);
        boolean rope = s.move == 1;
        float strain = s.burn(pt);
        // Sway amplitude in degrees: 0 when limp, 3.2 with move 1, otherwise 1.2 scaled by calm.
        // Strain adds its own term on top.
        float fight = limp ? 0f : (rope ? 3.2f : 1.2f * calm(s, pt));
        float sway = fight * Mth.m_14031_(t * 0.29f + 0.6f) + 3.4f * strain * Mth.m_14031_(t * 0.83f + 0.2f);
        float roll = fight * 0.7f * Mth.m_14031_(t * 0.23f) + 2.6f * strain * Mth.m_14031_(t * 0.71f + 2.0f);
        // With move 1 the pivot is the neck height from Finisher40.neck; otherwise it is 0.77 of
        // the entity height, for example 1.95 * 0.77 = 1.5015.
        double pivotY = rope ? Finisher40.neck(entity.m_20206_(), entity.m_20192_()) : entity.m_20206_() * 0.77;
        double fxz = Finisher40.fx(s.frameYaw), fzz = Finisher40.fz(s.frameYaw);
        // Lifting, rotating and lowering again makes both rotations turn about the pivot and not
        // about the feet.
        pose.m_85837_(0.0, pivotY, 0.0);
        // The sway axis (fz, 0, -fx) is (fx, 0, fz) turned a quarter turn in the horizontal plane.
        // The roll axis is (fx, 0, fz) itself.
        pose.m_252781_(new Quaternionf().rotationAxis((float) Math.toRadians(sway), (float) fzz, 0f, (float) -fxz));
        pose.m_252781_(new Quaternionf().rotationAxis((float) Math.toRadians(roll), (float) fxz, 0f, (float) fzz));
        pose.m_85837_(0.0, -pivotY, 0.0);
        SCOPES.put(entity, new Scope(pose));
        placedFrames++;
        holdArms(e, entity, s, pt);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void finisherVictimPost(RenderLivingEvent.Post<?, ?> e) {
        // Each step only undoes what Pre recorded for this entity, so entities that were not held
        // pass through untouched.
        Scope sc = SCOPES.remove(e.getEntity());
        if (sc != null) sc.pose.m_85849_();
        Arms a = ARMS.remove(e.getEntity());
        if (a != null) a.restore();
        showHead(e.getEntity());
    }

    /**
     * Arms pinned for the current frame, put in by holdArms and taken out by Post, tick or clear.
     */
    private static final Map<LivingEntity, Arms> ARMS = new IdentityHashMap<>();
    public static int armOverrides, armFrames, armLayersInserted;

    /**
     * Pins a visible non-player's arms for this frame: hides them from the
     * model's own pass and records the pose the arm layer redraws them in.
     */
    private static void holdArms(RenderLivingEvent.Pre<?, ?> e, LivingEntity entity,
                                 Finisher40Client.Session s, float pt) {
        // Player and m_20145_ entities keep their normal arms.
        if (entity instanceof Player || entity.m_20145_()) return;
        EntityModel<?> model = e.getRenderer().m_7200_();
        ModelPart l, r;
        if (model instanceof HumanoidModel<?> h) {
            l = h.f_102812_;
            r = h.f_102811_;
        } else if (model instanceof IllagerModel<?> il) {
            // illager arms are looked up by name under the model root
            try {
                ModelPart root = il.m_142109_();
                l = root.m_171324_("left_arm");
                r = root.m_171324_("right_arm");
            } catch (RuntimeException x) { return; }
        } else return;
        // Without both arm parts nothing is pinned.
        if (l == null || r == null) return;
        // Sleeves exist only on a PlayerModel; otherwise they stay null, and every Arms method
        // skips null parts.
        ModelPart sl = model instanceof PlayerModel<?> pm ? pm.f_103374_ : null;
        ModelPart sr = model instanceof PlayerModel<?> pm ? pm.f_103375_ : null;
        Arms a = new Arms(l, r, sl, sr);
        // Angles are worked out now and applied in ArmLayer, since the model's own pose pass runs
        // in between.
        armPose(s, pt, a.pose);
        a.hide();
        ARMS.put(entity, a);
        armOverrides++;
    }

    /** Arm angles for this frame: right arm x/y/z in p[0..2], left arm in p[3..5]. */
    static void armPose(Finisher40Client.Session s, float pt, float[] p) {
        // fa and fb are two sines with the same rate but offset phases, so the arms move out of
        // step.
        float t = s.time(pt);
        float fa = Mth.m_14031_(t * 0.55f), fb = Mth.m_14031_(t * 0.55f + 2.1f);
        float st = s.burn(pt);
        // Reaches full weight six units of grab age after the grab, if smooth reaches 1 at 1.
        float grab = Finisher40.smooth(s.grabAge(pt) / 6f);
        if (s.mode == 1) {
            // arms raised slightly forward and out, struggling harder with burn
            float flay = 1f + 0.8f * st;
            p[0] = -0.38f + 0.12f * fa * flay;
            p[1] = 0f;
            p[2] = 0.42f + 0.06f * fb;
            p[3] = -0.38f + 0.12f * fb * flay;
            p[4] = 0f;
            p[5] = -0.42f - 0.06f * fa;
            // Limp blending starts at fire age 3 and is complete by age 9, if smooth spans 0 to 1.
            // Each angle moves that fraction of the way to the dead pose.
            float limp = s.limp(pt) ? Finisher40.smooth((s.fireAge(pt) - 3f) / 6f) : 0f;
            if (limp > 0) {
                float[] dead = {-0.1f, 0.05f, 0.08f, -0.1f, -0.05f, -0.08f};
                for (int i = 0; i < 6; i++) p[i] += (dead[i] - p[i]) * limp;
            }
        } else if (s.move == 1) {
            // arms reaching up overhead, thrashing with burn
            float flay = 1f + 0.9f * st;
            // Extra fast shaking that grows with burn; zero when not burning.
            float jitter = 0.10f * st;
            p[0] = -2.18f + 0.12f * fa * flay + jitter * Mth.m_14031_(t * 1.31f);
            p[1] = -0.54f + 0.05f * fb;
            p[2] = 0f;
            p[3] = -2.18f + 0.12f * fb * flay + jitter * Mth.m_14031_(t * 1.31f + 1.7f);
            p[4] = 0.54f - 0.05f * fa;
            p[5] = 0f;
        } else {
            // arms held forward, swaying less as the session calms
            float calm = calm(s, pt);
            p[0] = -1.1f + 0.10f * fa * calm;
            p[1] = 0.30f;
            p[2] = -0.05f;
            p[3] = -1.1f + 0.10f * fb * calm;
            p[4] = -0.30f;
            p[5] = 0.05f;
            float limp = s.limp(pt) ? Finisher40.smooth((s.fireAge(pt) - 3f) / 6f) : 0f;
            if (limp > 0) { // ease towards hanging arms once limp
                float[] dead = {-0.1f, 0.05f, 0.06f, -0.1f, -0.05f, -0.06f};
                for (int i = 0; i < 6; i++) p[i] += (dead[i] - p[i]) * limp;
            }
        }
        if (grab < 1f) { // blend in from the rest pose right after the grab
            float[] rest = {0f, 0f, 0.05f, 0f, 0f, -0.05f};
            // A plain blend: at grab 0.5 a pinned x of -1.1 becomes -0.55.
            for (int i = 0; i < 6; i++) p[i] = rest[i] + (p[i] - rest[i]) * grab;
        }
    }

    /** Arm parts of one model, their saved skipDraw flags and pinned angles: right in pose[0..2], left in pose[3..5]. */
    private static final class Arms {
        /**
         * The order right, left, rightSleeve, leftSleeve in parts() indexes saved, so it must stay
         * fixed.
         */
        final ModelPart left, right, leftSleeve, rightSleeve;
        final boolean[] saved = new boolean[4];
        final float[] pose = new float[6];

        Arms(ModelPart l, ModelPart r, ModelPart sl, ModelPart sr) {
            left = l;
            right = r;
            leftSleeve = sl;
            rightSleeve = sr;
            ModelPart[] all = parts();
            // Missing parts save false. Restore skips them anyway.
            for (int i = 0; i < 4; i++) saved[i] = all[i] != null && all[i].f_233556_;
        }

        ModelPart[] parts() {
            return new ModelPart[] {right, left, rightSleeve, leftSleeve};
        }

        void hide() {
            for (ModelPart p : parts()) if (p != null) p.f_233556_ = true;
        }

        void apply() {
            right.f_104203_ = pose[0];
            right.f_104204_ = pose[1];
            right.f_104205_ = pose[2];
            left.f_104203_ = pose[3];
            left.f_104204_ = pose[4];
            left.f_104205_ = pose[5];
            // Each sleeve is made to follow its arm through m_104315_ after the arm angles are
            // set.
            if (rightSleeve != null) rightSleeve.m_104315_(right);
            if (leftSleeve != null) leftSleeve.m_104315_(left);
        }

        void restore() {
            ModelPart[] all = parts();
            for (int i = 0; i < 4; i++) if (all[i] != null) all[i].f_233556_ = saved[i];
        }
    }

    /**
     * Puts an ArmLayer at the front of the renderer's layer list, found by
     * reflection; falls back to appending it when the list can't be reached.
     */
    static void insertArmLayer(LivingEntityRenderer renderer) {
        try {
            // resolves the layer list field on first use
            layerHumanoids(renderer);
            // Inserting at index 0 puts this layer before every existing layer.
            if (layersField != null && layersField.get(renderer) instanceof List<?> raw) {
                @SuppressWarnings("unchecked")
                List<RenderLayer<?, ?>> list = (List<RenderLayer<?, ?>>) raw;
                list.add(0, new ArmLayer(renderer));
                armLayersInserted++;
                return;
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
        // The fallback goes through m_115326_ and is not counted in armLayersInserted.
        renderer.m_115326_(new ArmLayer<>(renderer));
    }

    /** Draws the pinned arms that the model's own pass left hidden. */
    static final class ArmLayer<T extends LivingEntity, M extends EntityModel<T>>
            extends RenderLayer<T, M> {

        ArmLayer(RenderLayerParent<T, M> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers,
                           int light, T entity, float limbSwing, float limbSwingAmount,
                           float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
            Arms a = ARMS.get(entity);
            // Only entities with arms pinned this frame are drawn here.
            if (a == null) return;
            a.apply(); // the model's own pose pass overwrote the pinned angles
            ResourceLocation texture;
            try {
                // A failing texture lookup skips the arms for this frame instead of breaking the
                // render.
                texture = this.m_117347_(entity);
            } catch (RuntimeException e) { return; }
            if (texture == null) return;
            VertexConsumer buffer = buffers.m_6299_(RenderType.m_110458_(texture));
            // The overlay is computed with a 0 argument.
            int overlay = LivingEntityRenderer.m_115338_(entity, 0f);
            for (ModelPart p : a.parts()) {
                // Parts whose f_104207_ flag is false stay undrawn.
                if (p == null || !p.f_104207_) continue;
                p.f_233556_ = false; // drawn here only, hidden again for the model's pass
                p.m_104301_(pose, buffer, light, overlay);
                p.f_233556_ = true;
            }
            armFrames++;
        }
    }

    /** Hides a headless player's head and hat for this render. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void finisherHeadlessPlayer(RenderPlayerEvent.Pre e) {
        // Player head parts are toggled through f_104207_ directly, alongside the generic skipDraw
        // hiding in hideHead.
        if (!(e.getEntity() instanceof AbstractClientPlayer ac)
                || !Finisher40Fx.headless(ac.m_19879_())) return;
        PlayerModel<AbstractClientPlayer> m = e.getRenderer().m_7200_();
        m.f_102808_.f_104207_ = false;
        m.f_102809_.f_104207_ = false;
    }

    /** Shows a headless player's head and hat again after the render. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void finisherHeadlessPlayerPost(RenderPlayerEvent.Post e) {
        if (!(e.getEntity() instanceof AbstractClientPlayer ac)
                || !Finisher40Fx.headless(ac.m_19879_())) return;
        PlayerModel<AbstractClientPlayer> m = e.getRenderer().m_7200_();
        // The Post handler sets the flags back to true; it does not restore what they were before.
        m.f_102808_.f_104207_ = true;
        m.f_102809_.f_104207_ = true;
    }

    /**
     * Head parts hidden for one frame together with their previous skipDraw
     * flags, and the helmet taken off meanwhile.
     */
    private static final class Hidden {
        /**
         * Room for 32 parts; any past that are left as they are.
         */
        final ModelPart[] parts = new ModelPart[32];
        final boolean[] saved = new boolean[32];
        int count;
        ItemStack item;

        void hide(ModelPart root) {
            if (root == null) return;
            // Every part in the stream from m_171331_ under the given root is hidden.
            root.m_171331_().forEach(this::hideOne);
            headsHidden++;
        }

        private void hideOne(ModelPart p) {
            if (count >= parts.length) return;
            // The same part can be reached from several models. Skipping repeats keeps its first
            // saved flag, the original one.
            for (int i = 0; i < count; i++) if (parts[i] == p) return;
            parts[count] = p;
            saved[count] = p.f_233556_;
            count++;
            p.f_233556_ = true;
        }
    }

    private static void hideHead(RenderLivingEvent.Pre<?, ?> e) {
        LivingEntity entity = e.getEntity();
        if (!Finisher40Fx.headless(entity.m_19879_())) return;
        LivingEntityRenderer<?, ?> renderer = e.getRenderer();
        // A fresh record each frame. showHead puts back exactly the flags saved here.
        Hidden h = new Hidden();
        EntityModel<?> model = renderer.m_7200_();
        // The head part from Finisher40Layers is hidden first, then the humanoid head and hat,
        // then those of humanoid models held by layers.
        ModelPart modelHead = Finisher40Layers.headPart(model);
        if (modelHead != null) h.hide(modelHead);
        if (model instanceof HumanoidModel<?> hm) {
            h.hide(hm.f_102808_);
            h.hide(hm.f_102809_);
        }
        for (HumanoidModel<?> hm : layerHumanoids(renderer)) {
            h.hide(hm.f_102808_);
            h.hide(hm.f_102809_);
        }
        ItemStack worn = entity.m_6844_(EquipmentSlot.HEAD);
        // A worn head item is taken off for the frame, replaced by ItemStack.f_41583_, and put
        // back in showHead.
        if (!worn.m_41619_()) {
            h.item = worn;
            entity.m_8061_(EquipmentSlot.HEAD, ItemStack.f_41583_);
        }
        HIDDEN.put(entity, h);
        headlessFrames++;
    }

    private static void showHead(LivingEntity entity) {
        Hidden h = HIDDEN.remove(entity);
        if (h == null) return;
        // Flags are restored per part from the saved array; the helmet goes back only if one was
        // taken.
        for (int i = 0; i < h.count; i++) h.parts[i].f_233556_ = h.saved[i];
        if (h.item != null) entity.m_8061_(EquipmentSlot.HEAD, h.item);
    }

    private static Field layersField;
    private static boolean layersLooked;

    /** Humanoid models held in fields of the renderer's layers, found by reflection. */
    static List<HumanoidModel<?>> layerHumanoids(LivingEntityRenderer<?, ?> renderer) {
        List<HumanoidModel<?>> out = new ArrayList<>();
        try {
            // The field scan runs once. layersLooked stays set even when no field is found, so a
            // failed lookup is not repeated.
            if (!layersLooked) {
                layersLooked = true;
                // The first instance List field declared on LivingEntityRenderer is taken as the
                // layer list.
                for (Field f : LivingEntityRenderer.class.getDeclaredFields()) {
                    if (List.class.isAssignableFrom(f.getType())
                            && !Modifier.isStatic(f.getModifiers())) {
                        f.setAccessible(true);
                        layersField = f;
                        break;
                    }
                }
            }
            if (layersField == null || !(layersField.get(renderer) instanceof List<?> raw)) return out;
            for (Object layer : raw) {
                if (layer == null) continue;
                // Walks each layer's class chain up to Object, collecting instance HumanoidModel
                // fields. contains drops repeats.
                for (Class<?> c = layer.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers())
                                || !HumanoidModel.class.isAssignableFrom(f.getType())) continue;
                        f.setAccessible(true);
                        if (f.get(layer) instanceof HumanoidModel<?> hm && !out.contains(hm)) out.add(hm);
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException ignored) {}
        return out;
    }
}
