package dev.brivilia.uplift37;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.brivilia.client.ClientPowers;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;

/** A layer on the player renderer that captures the eye positions from the
 *  head part for the beam while the eyes glow or the beam is still live. */
final class Uplift37EyeLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /** Frames rendered with glowing eyes. */
    static int glowFrames;

    Uplift37EyeLayer( RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                      EntityModelSet models ) {
        super( parent );
    }

    @Override
    public void m_6494_( PoseStack pose, MultiBufferSource buffers, int light,
                 AbstractClientPlayer player, float limbSwing, float limbAmount, float partial,
                 float age, float headYaw, float headPitch ) {
        // A player with no session has nothing to capture.
        Uplift37Client.Session s = Uplift37Client.session( player.m_19879_());
        // Without a session, or if any of the player checks fails, nothing is captured this frame.
        if( s == null || player.m_20145_() || player.m_5833_() || !ClientPowers.suited( player )) {
            return;
        }
        // Computed once and reused for both the capture gate and the glow counter. Levels at or
        // below 0.001 count as off.
        float g = s.eyeIntensity( partial );
        // Keep capturing while the beam fades, even after the eyes stop glowing.
        if( g <= 0.001f && s.beamIntensity( partial ) <= 0.001f ) return;
        // The head part is read from the parent model on every frame, so capture uses the pose
        // this frame was rendered with.
        ModelPart head = m_117386_().f_102808_;
        Uplift37Beam.captureEyes( player, pose, head, partial );
        // Frames where only the beam is fading are captured but not counted here.
        if( g > 0.001f) glowFrames++;
    }

}
