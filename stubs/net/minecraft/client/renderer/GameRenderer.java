// Stand-in for Minecraft's net.minecraft.client.renderer.GameRenderer, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexSorting;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.math.Axis;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import java.io.IOException;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.GameLog;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * The frame's level part: camera set up (ViewportEvent.ComputeCameraAngles, ComputeFov with the
 * ComputeFovModifierEvent modifier), the projection and view matrices, the level (LevelRenderer,
 * every stage), the post chain, then the hands (RenderHandEvent, RenderArmEvent) and, in first person, the
 * screen overlays (ScreenEffectRenderer). Also the game's
 * built-in shaders (uniforms kept as values; no program).
 */
public class GameRenderer {
    private static final Logger LOG = LogManager.getLogger();
    private static final float NEAR = 0.05f;

    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.f_85815_);
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex", DefaultVertexFormat.f_85817_, "Sampler0");
    private static final ShaderInstance POSITION_COLOR_TEX = new ShaderInstance("position_color_tex", DefaultVertexFormat.f_85818_, "Sampler0");
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color", DefaultVertexFormat.f_85819_, "Sampler0");
    private static final ShaderInstance PARTICLE = new ShaderInstance("particle", DefaultVertexFormat.f_85813_, "Sampler0", "Sampler2");
    private static final ShaderInstance ENTITY_CUTOUT = new ShaderInstance("rendertype_entity_cutout", DefaultVertexFormat.f_85812_, "Sampler0", "Sampler1", "Sampler2");
    private static final ShaderInstance ENTITY_TRANSLUCENT = new ShaderInstance("rendertype_entity_translucent", DefaultVertexFormat.f_85812_, "Sampler0", "Sampler1", "Sampler2");
    private static final ShaderInstance ENTITY_TRANSLUCENT_CULL = new ShaderInstance("rendertype_entity_translucent_cull", DefaultVertexFormat.f_85812_, "Sampler0", "Sampler2");
    private static final ShaderInstance ENTITY_TRANSLUCENT_EMISSIVE = new ShaderInstance("rendertype_entity_translucent_emissive", DefaultVertexFormat.f_85812_, "Sampler0", "Sampler1");
    private static final ShaderInstance EYES = new ShaderInstance("rendertype_eyes", DefaultVertexFormat.f_85811_, "Sampler0");
    private static final ShaderInstance LIGHTNING = new ShaderInstance("rendertype_lightning", DefaultVertexFormat.f_85815_);

    /** position, colour */
    public static ShaderInstance m_172811_() { return POSITION_COLOR; }
    /** position, uv */
    public static ShaderInstance m_172817_() { return POSITION_TEX; }
    /** position, uv, colour */
    public static ShaderInstance m_172820_() { return POSITION_TEX_COLOR; }
    /** position, colour, uv */
    public static ShaderInstance m_172712_() { return POSITION_COLOR_TEX; }
    /** particles */
    public static ShaderInstance m_172829_() { return PARTICLE; }
    static ShaderInstance entityCutoutShader() { return ENTITY_CUTOUT; }
    static ShaderInstance entityTranslucentShader() { return ENTITY_TRANSLUCENT; }
    static ShaderInstance entityTranslucentCullShader() { return ENTITY_TRANSLUCENT_CULL; }
    static ShaderInstance entityTranslucentEmissiveShader() { return ENTITY_TRANSLUCENT_EMISSIVE; }
    static ShaderInstance eyesShader() { return EYES; }
    static ShaderInstance lightningShader() { return LIGHTNING; }

    private final Camera camera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private PostChain postEffect;
    private float fov;
    private Matrix4f projection = new Matrix4f();

    /** getMainCamera */
    public Camera m_109153_() {
        return camera;
    }

    /** lightTexture */
    public LightTexture m_109154_() {
        return lightTexture;
    }

    /** currentEffect */
    public PostChain m_109149_() {
        return postEffect;
    }

    /** Stand-in only: the field of view of the last frame, in degrees. */
    public float fov() {
        return fov;
    }

    /** tick: the light map wants a rebuild. */
    public void m_109148_() {
        lightTexture.m_109880_();
    }

    /** loadEffect: a post chain from its JSON location; a failure is logged and leaves none. */
    public void m_109128_(ResourceLocation location) {
        if (postEffect != null) postEffect.close();
        postEffect = null;
        try {
            postEffect = new PostChain(Minecraft.m_91087_().m_91098_(), location);
        } catch (IOException | RuntimeException e) {
            LOG.warn("Failed to load shader: {} ({})", location, e.toString());
        }
    }

    /** shutdownEffect */
    public void m_109086_() {
        if (postEffect != null) postEffect.close();
        postEffect = null;
    }

    /** checkEntityPostEffect: the game's own per-entity effects (none apply here) are dropped. */
    public void m_109106_(Entity entity) {
        m_109086_();
    }

    /** getNightVisionScale: 1 while night vision lasts, fading over its last 10 seconds. */
    public static float m_109108_(LivingEntity entity, float partialTick) {
        MobEffectInstance effect = entity.m_21124_(MobEffects.f_19611_);
        if (effect == null) return 0.0f;
        int duration = effect.m_19557_();
        // Below 200 ticks left the scale here falls linearly, e.g. 100 ticks left at partialTick 0
        // gives 0.5, whereas Minecraft flickers it between 0.4 and 1.0 over those last ticks.
        return duration > 200 ? 1.0f : Math.max(0.0f, (duration - partialTick) / 200.0f);
    }

    private double computeFov(float partialTick, boolean configured) {
        Minecraft mc = Minecraft.m_91087_();
        double base = configured ? mc.f_91066_.m_231837_().m_231551_() : 70.0;
        if (configured && mc.f_91074_ != null) base *= fovModifier(mc.f_91074_);
        ViewportEvent.ComputeFov event = new ViewportEvent.ComputeFov(camera, partialTick, base, configured);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getFOV();
    }

    private float fovModifier(Player player) {
        // Only flying changes the modifier here (1.1), whereas Minecraft's player also folds
        // movement speed and a drawn bow into it before the event.
        float modifier = player.m_150110_().f_35935_ ? 1.1f : 1.0f;
        ComputeFovModifierEvent event = new ComputeFovModifierEvent(player, modifier);
        MinecraftForge.EVENT_BUS.post(event);
        return event.getNewFovModifier();
    }

    private Matrix4f projectionFor(double fovDegrees) {
        Minecraft mc = Minecraft.m_91087_();
        float aspect = mc.m_91268_().m_85441_() / (float) mc.m_91268_().m_85442_();
        // The far plane is fixed at 768 blocks, four times a 12-chunk distance; Minecraft takes it
        // from the render distance option.
        return new Matrix4f().perspective((float) Math.toRadians(fovDegrees), aspect, NEAR, 12 * 16 * 4.0f);
    }

    /**
     * render: one frame's level part (queued render calls first). renderLevel is false when there is
     * no level to draw.
     */
    public void m_109093_(float partialTick, long nanoTime, boolean renderLevel) {
        RenderSystem.replayQueue();
        Minecraft mc = Minecraft.m_91087_();
        mc.m_91290_().buildRenderers();
        if (!renderLevel || mc.f_91073_ == null || mc.m_91288_() == null) return;
        m_109089_(partialTick, nanoTime, new PoseStack());
    }

    /** renderLevel */
    public void m_109089_(float partialTick, long nanoTime, PoseStack pose) {
        Minecraft mc = Minecraft.m_91087_();
        lightTexture.m_109881_(partialTick);
        Entity viewer = mc.m_91288_();
        CameraType type = mc.f_91066_.m_92176_();
        camera.m_90575_(mc.f_91073_, viewer, !type.m_90612_(), type == CameraType.THIRD_PERSON_FRONT, partialTick);
        fov = (float) computeFov(partialTick, true);
        projection = projectionFor(fov);
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
        ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(camera, partialTick,
                camera.m_90590_(), camera.m_90589_(), 0.0f);
        MinecraftForge.EVENT_BUS.post(angles);
        camera.m_90572_(angles.getYaw(), angles.getPitch());
        // Unlike Minecraft, no hurt tilt or view bobbing goes onto the pose before these camera
        // rotations.
        pose.m_252781_(Axis.f_252403_.m_252977_(angles.getRoll()));
        pose.m_252781_(Axis.f_252529_.m_252977_(camera.m_90589_()));
        pose.m_252781_(Axis.f_252436_.m_252977_(camera.m_90590_() + 180.0f));
        Matrix3f inverseView = new Matrix3f(pose.m_85850_().m_252943_()).invert();
        RenderSystem.setInverseViewRotationMatrix(inverseView);
        RenderSystem.setShaderGameTime(mc.f_91073_.m_46467_(), partialTick);
        mc.m_91290_().m_252923_(camera.m_253121_());
        Lighting.m_84931_();
        mc.f_91060_.m_109599_(pose, partialTick, nanoTime, true, camera, this, lightTexture, projection);
        if (postEffect != null) postEffect.m_110023_(partialTick);
        renderItemInHand(partialTick);
        if (type.m_90612_()) ScreenEffectRenderer.m_110717_(mc, new PoseStack());
    }

    /** The hands in first person: RenderHandEvent per hand, the bare main arm through RenderArmEvent. */
    private void renderItemInHand(float partialTick) {
        Minecraft mc = Minecraft.m_91087_();
        if (!(camera.m_90592_() instanceof AbstractClientPlayer player) || !mc.f_91066_.m_92176_().m_90612_()
                || mc.f_91066_.f_92062_) {
            return;
        }
        RenderSystem.setProjectionMatrix(projectionFor(computeFov(partialTick, false)), VertexSorting.DISTANCE_TO_ORIGIN);
        PoseStack pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        int light = LevelRenderer.m_109541_(mc.f_91073_, player.m_20183_());
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = hand == InteractionHand.MAIN_HAND ? player.m_21205_() : player.m_21206_();
            try {
                RenderHandEvent event = new RenderHandEvent(hand, pose, buffers, light, partialTick, 0.0f, 0.0f, stack);
                if (MinecraftForge.EVENT_BUS.post(event)) continue;
                // Only an empty main hand is drawn, as the bare arm; held items and the off hand
                // draw nothing unless a RenderHandEvent listener draws them, whereas Minecraft's
                // item-in-hand renderer draws held items as well.
                if (hand != InteractionHand.MAIN_HAND || !stack.m_41619_() || player.m_20145_()) continue;
                HumanoidArm arm = player.m_5737_();
                if (MinecraftForge.EVENT_BUS.post(new RenderArmEvent(pose, buffers, light, player, arm))) continue;
                EntityRenderer<? super AbstractClientPlayer> renderer = mc.m_91290_().m_114382_(player);
                if (renderer instanceof PlayerRenderer playerRenderer) {
                    FirstPersonMode.setFirstPersonPass(true);
                    pose.m_85836_();
                    float side = arm == HumanoidArm.RIGHT ? 1.0f : -1.0f;
                    pose.m_252880_(side * 0.64f, -0.6f, -0.72f);
                    if (arm == HumanoidArm.RIGHT) playerRenderer.m_117770_(pose, buffers, light, player);
                    else playerRenderer.m_117813_(pose, buffers, light, player);
                    pose.m_85849_();
                    FirstPersonMode.setFirstPersonPass(false);
                }
            } catch (RuntimeException | LinkageError e) {
                FirstPersonMode.setFirstPersonPass(false);
                GameLog.error("rendering the " + hand + " in first person", e);
            }
        }
        LevelRenderer.endBatch(buffers);
        RenderSystem.setProjectionMatrix(projection, VertexSorting.DISTANCE_TO_ORIGIN);
    }
}
