/*
 * Hides a player model's arm parts while BlastPose13 reports a weight for that player, so that
 * separate calls can draw bent replacement arms. before stores the model's four f_104207_ flags in
 * FRAMES and clears them; after, the next before, and clear put them back. While a frame exists,
 * renderSuit hides the arms for the suit pass and renderArms emits BlastArmMesh13 quads for each
 * arm that was set. Both therefore need a before call earlier in the same render.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Replaces whole vanilla arm meshes while the blast pose owns the player. */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class BlastArms13 {
    private static final ResourceLocation SUIT = new ResourceLocation("brivilia", "textures/entity/suit.png");
    /**
     * Weak keys let an entry go once its model is no longer referenced, even if no Post event
     * arrives for it.
     */
    private static final Map<PlayerModel<?>, Frame> FRAMES = new WeakHashMap<>();

    private record Frame(AbstractClientPlayer player, boolean right, boolean left,
                         boolean rightSleeve, boolean leftSleeve) {}

    private BlastArms13() {}

    /**
     * Lowest priority runs this after higher-priority handlers, so a cancel they make is seen and
     * no flags are cleared for a render that will not happen.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void before(RenderPlayerEvent.Pre event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player) || event.getRenderer() == null) return;
        @SuppressWarnings("unchecked")
        PlayerModel<AbstractClientPlayer> model = (PlayerModel<AbstractClientPlayer>) event.getRenderer().m_7200_();
        restore(model); // clean up state left over from a previous frame
        // A weight below 0.0001 counts as no pose, so the flags are left as they are.
        if (event.isCanceled() || BlastPose13.weight(player, event.getPartialTick()) < 0.0001f) return;
        FRAMES.put(model, new Frame(player, model.f_102811_.f_104207_, model.f_102812_.f_104207_,
                model.f_103375_.f_104207_, model.f_103374_.f_104207_));
        model.f_102811_.f_104207_ = false;
        model.f_102812_.f_104207_ = false;
        model.f_103375_.f_104207_ = false;
        model.f_103374_.f_104207_ = false;
    }

    @SubscribeEvent
    public static void after(RenderPlayerEvent.Post event) {
        if (event.getRenderer() != null) {
            @SuppressWarnings("unchecked")
            PlayerModel<AbstractClientPlayer> model = (PlayerModel<AbstractClientPlayer>) event.getRenderer().m_7200_();
            restore(model);
        }
    }

    /**
     * Has no effect for a model without a saved frame, so the extra calls from before and clear
     * change nothing in that case.
     */
    private static void restore(PlayerModel<?> model) {
        Frame frame = FRAMES.remove(model);
        if (frame == null) return;
        model.f_102811_.f_104207_ = frame.right;
        model.f_102812_.f_104207_ = frame.left;
        model.f_103375_.f_104207_ = frame.rightSleeve;
        model.f_103374_.f_104207_ = frame.leftSleeve;
    }

    public static void clear() {
        // Iterates over a copy because restore removes entries from FRAMES.
        for (PlayerModel<?> model : new ArrayList<>(FRAMES.keySet())) restore(model);
        BlastPose13.clear();
    }

    /** Renders the suit layer with the arms hidden while the player has an active blast pose. */
    public static void renderSuit(PlayerModel<?> model, PoseStack pose, VertexConsumer pixels,
                                  int light, int overlay, float red, float green, float blue,
                                  float alpha, AbstractClientPlayer player) {
        // The player is matched across every frame, not only the frame for this model.
        boolean masked = FRAMES.values().stream().anyMatch(frame -> frame.player == player);
        boolean rightVisible = model.f_102811_.f_104207_;
        boolean leftVisible = model.f_102812_.f_104207_;
        // The finally block restores both flags even if the draw call throws.
        try {
            if (masked) {
                model.f_102811_.f_104207_ = false;
                model.f_102812_.f_104207_ = false;
            }
            model.m_7695_(pose, pixels, light, overlay, red, green, blue, alpha);
        } finally {
            model.f_102811_.f_104207_ = rightVisible;
            model.f_102812_.f_104207_ = leftVisible;
        }
    }

    public static void renderArms(PoseStack poseStack, MultiBufferSource source,
                                  PlayerModel<AbstractClientPlayer> model,
                                  AbstractClientPlayer player, float partialTick, int light) {
        Frame frame = FRAMES.get(model);
        // Draws only for the model and player that before recorded in this render.
        if (frame == null || frame.player != player) return;
        float weight = BlastPose13.weight(player, partialTick);
        if (weight < 0.0001f) return;
        // Full weight bends by −1.2217 radians (about −70°), and a weight of 0.5 gives −0.61.
        double bend = -1.2217305f * weight;
        boolean slim = "slim".equals(player.m_108564_());
        for (int layer = 0; layer < 2; layer++) {
            // Layer 0 binds the texture from player.m_108560_ and layer 1 binds SUIT. The mesh is
            // rebuilt for each arm and layer.
            VertexConsumer pixels = source.m_6299_(RenderType.m_110458_(
                    layer == 1 ? SUIT : player.m_108560_()));
            for (int arm = 0; arm < 2; arm++) {
                boolean right = arm == 0;
                // An arm is drawn only if its flag was set before before cleared it.
                boolean present = (right ? frame.right : frame.left)
                        && (layer != 2 || (right ? frame.rightSleeve : frame.leftSleeve));
                if (!present) continue;
                ModelPart part = right ? model.f_102811_ : model.f_102812_;
                // The push and pop bracket the transform applied by part.m_104299_, so it does not
                // carry into the next arm, even on an exception.
                poseStack.m_85836_();
                try {
                    part.m_104299_(poseStack);
                    for (GroundPoseMesh12.Quad q : BlastArmMesh13.mesh(right, slim, bend, layer)) {
                        emit(pixels, poseStack, q.a(), q.normal(), light);
                        emit(pixels, poseStack, q.b(), q.normal(), light);
                        emit(pixels, poseStack, q.c(), q.normal(), light);
                        emit(pixels, poseStack, q.d(), q.normal(), light);
                    }
                } finally { poseStack.m_85849_(); }
            }
        }
    }

    private static void emit(VertexConsumer pixels, PoseStack pose, GroundPoseMesh12.Vertex v,
                             GroundPoseMesh12.V normal, int light) {
        GroundPoseMesh12.V p = v.p();
        // Every vertex is white at full alpha with the fixed overlay value, and all four corners
        // share the face normal.
        pixels.m_252986_(pose.m_85850_().m_252922_(), (float) p.x(), (float) p.y(), (float) p.z())
                .m_85950_(1f, 1f, 1f, 1f).m_7421_(v.u(), v.v())
                .m_86008_(OverlayTexture.f_118083_).m_85969_(light)
                .m_252939_(pose.m_85850_().m_252943_(), (float) normal.x(), (float) normal.y(), (float) normal.z())
                .m_5752_();
    }
}
