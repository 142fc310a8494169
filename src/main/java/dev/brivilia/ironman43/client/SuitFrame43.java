package dev.brivilia.ironman43.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.impl.IUpperPartHelper;
import dev.brivilia.ironman43.IronMan43;

import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.util.ObfuscationReflectionHelper;

import org.slf4j.LoggerFactory;

/**
 * Narrows the player model's arms while the suit is worn, weighted by how far the suit has formed,
 * and puts them back after the player is rendered.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class SuitFrame43 {

    /** Arm width factor at full suit weight. */
    public static final float ARM_SLIM = 0.82f;

    /** QA override for the suit weight; NaN leaves it to the real state. */
    public static float qaWeight = Float.NaN;

    /**
     * Diagnostic counters and last values; nothing shown resets them.
     */
    public static long frames, restores, standFrames, fpFrames;
    public static int installedFirst, installedLast;
    public static float lastWeight, lastArmX, lastArmScale;
    public static String lastError = "";

    private SuitFrame43() {}

    /**
     * Suit weight for the arm narrowing: 0 without the suit, 1 when it is fully formed, blended while
     * it forms or disperses.
     */
    public static float weight(LivingEntity e, float partial) {
        // The QA weight takes precedence over everything, even no suit, and is returned unclamped.
        if (!Float.isNaN(qaWeight)) return qaWeight;
        if (e == null || !IronMan43.wearsHousing(e)) return 0f;
        if (SuitVariant43.of(e) == 1) return 0f;
        // The QA progress snaps the weight to 0 or 1 at 0.5.
        if (!Float.isNaN(IronManClient43.qaProgress))
            return IronManClient43.qaProgress >= 0.5f ? 1f : 0f;
        return switch (NanoClient43.state(e, partial)) {
            case 1 -> 1f;
            case 2 -> {
                // The forming ramp starts 0.22 after coverT and ends at least at 2.05. It is at
                // least 0.1 wide, so the divisor is never zero. With coverT = 1 it runs
                // 1.22..2.05.
                float g0 = NanoRender43.coverT() + 0.22f;
                float g1 = Math.max(g0 + 0.1f, 2.05f);
                yield NanoRender43.smooth((NanoClient43.formT() - g0) / (g1 - g0));
            }
            // Dispersing fades the weight out over an animT of 0.47.
            case 3 -> 1f - NanoRender43.smooth(NanoClient43.animT / 0.47f);
            default -> 0f;
        };
    }

    /** Arm width scale at a weight, from 1 down to {@link #ARM_SLIM}. */
    static float armScale(float w) {
        return Mth.m_14179_(w, 1f, ARM_SLIM);
    }

    /** Saved x, z, x scale and z scale of the right arm, then the left. */
    private static final float[] S = new float[8];

    /** Arm placement measures, in pixels. */
    static final float TORSO_HALF = 4.401f, ARM_INNER = 1.135f, ARM_OVERLAP = 0.536f, VANILLA_ARM_R = 5f;
    /**
     * The model whose arms are currently altered. While it is non-null, S holds its original
     * values and must be restored before another apply.
     */
    private static HumanoidModel<?> saved;

    /** Player render layer that narrows the arms by the suit weight. */
    public static final class Layer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

        Layer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
            super(parent);
            // Not an upper-body layer for the player animator; its mixin may be absent.
            try {
                ((IUpperPartHelper) (Object) this).setUpperPart(false);
            } catch (Throwable ignored) {
            }
        }

        @Override
        public void m_6494_(
                PoseStack pose,
                MultiBufferSource buffers,
                int light,
                AbstractClientPlayer player,
                float limbSwing,
                float limbAmount,
                float partial,
                float age,
                float headYaw,
                float headPitch) {
            if (player.m_5833_()) return;
            float w = SuitFrame43.weight(player, partial);
            // Zero weight leaves the model untouched.
            if (w <= 0f) {
                lastWeight = 0f;
                return;
            }
            apply(m_117386_(), w);
        }
    }

    /**
     * Adds the layer at the front of the renderer's layer list, or at the end if the list cannot be
     * reached.
     */
    static void install(PlayerRenderer r) {
        Layer layer = new Layer(r);
        try {
            // Going first narrows the arms before any later layer draws from them.
            List<RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>> layers = (List) ObfuscationReflectionHelper.findField(LivingEntityRenderer.class,
                    "f_115291_").get(r);
            layers.add(0, layer);
            installedFirst++;
        } catch (Throwable t) {
            // At the end of the list, layers ahead of this one still see full-width arms.
            r.m_115326_(layer);
            installedLast++;
            lastError = String.valueOf(t);
            LoggerFactory.getLogger("brivilia")
                    .warn("Superman Rise: the Mark 85 arm frame could not go first in the player layers",
                            t);
        }
    }

    /**
     * Saves the arms' placement and scale, then narrows both arms by the weight and moves them in
     * toward the body, along the body's turn.
     */
    static void apply(HumanoidModel<?> m, float k) {
        // Restoring first keeps S from saving already-narrowed arms, since scales multiply and
        // would compound.
        if (saved != null) restore();
        S[0] = m.f_102811_.f_104200_;
        S[1] = m.f_102811_.f_104202_;
        S[2] = m.f_102811_.f_233553_;
        S[3] = m.f_102811_.f_233555_;
        S[4] = m.f_102812_.f_104200_;
        S[5] = m.f_102812_.f_104202_;
        S[6] = m.f_102812_.f_233553_;
        S[7] = m.f_102812_.f_233555_;
        saved = m;

        float a = armScale(k);
        // Inward shift of each arm's pivot so the narrowed arm stays against the torso.
        float da = 3.865f + ARM_INNER * a - VANILLA_ARM_R;
        // The shift follows the body's turn, so the arms move in along the body's own sideways
        // axis.
        float c = Mth.m_14089_(m.f_102810_.f_104204_), s = Mth.m_14031_(m.f_102810_.f_104204_);
        m.f_102811_.f_104200_ -= c * da;
        m.f_102811_.f_104202_ += s * da;
        m.f_102812_.f_104200_ += c * da;
        m.f_102812_.f_104202_ -= s * da;
        // Scales multiply the current values, which is why restore must put the saved ones back.
        m.f_102811_.f_233553_ *= a;
        m.f_102811_.f_233555_ *= a;
        m.f_102812_.f_233553_ *= a;
        m.f_102812_.f_233555_ *= a;

        lastWeight = k;
        lastArmX = m.f_102811_.f_104200_;
        lastArmScale = m.f_102811_.f_233553_;
        frames++;
    }

    /**
     * Narrows the arms at full weight, or the QA weight, unless the Mark 50 variant is active.
     * Returns whether anything was applied.
     */
    static boolean applyStand(HumanoidModel<?> m) {
        float k = Float.isNaN(qaWeight) ? 1f : qaWeight;
        if (k <= 0f || SuitVariant43.mk50()) return false;
        apply(m, k);
        standFrames++;
        return true;
    }

    /** Narrows the first-person arm about a point one pixel to its side, leaving its length alone. */
    public static void firstPerson(PoseStack pose, boolean right, float k) {
        if (k <= 0f) return;
        // Translating, scaling, then translating back scales about the point one pixel to the
        // side, not about the origin.
        float cx = (right ? -1f : 1f) / 16f;
        float a = armScale(k);
        pose.m_252880_(cx, 0, 0);
        pose.m_85841_(a, 1f, a);
        pose.m_252880_(-cx, 0, 0);
        fpFrames++;
    }

    /** Puts the saved arm placement and scale back on the model, if any is saved. */
    static void restore() {
        HumanoidModel<?> m = saved;
        if (m == null) return;
        saved = null;
        m.f_102811_.f_104200_ = S[0];
        m.f_102811_.f_104202_ = S[1];
        m.f_102811_.f_233553_ = S[2];
        m.f_102811_.f_233555_ = S[3];
        m.f_102812_.f_104200_ = S[4];
        m.f_102812_.f_104202_ = S[5];
        m.f_102812_.f_233553_ = S[6];
        m.f_102812_.f_233555_ = S[7];
        restores++;
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void suitFramePre43(RenderPlayerEvent.Pre e) {
        // Clears arms left narrowed by a render that never reached Post, before this player is set
        // up.
        if (saved != null) restore();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void suitFramePost43(RenderPlayerEvent.Post e) {
        // Only this renderer's model is restored here. One saved from another renderer stays
        // altered until the next Pre or apply.
        if (saved != null
                && saved == e.getRenderer().m_7200_()) restore();
    }
}
