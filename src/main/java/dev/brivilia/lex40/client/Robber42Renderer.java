/*
 * Renders LexSoldier40 entities through the soldier renderer on the robber model layer, choosing
 * one of three outfit textures per entity and counting frames drawn overall and per outfit.
 */
package dev.brivilia.lex40.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.brivilia.lex40.LexSoldier40;
import dev.brivilia.lex40.Robber42;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

/** Renders the Robber with one of three outfit textures. */
public class Robber42Renderer extends LexSoldierRenderer40 {

    public static final ModelLayerLocation ROBBER_LAYER =
            new ModelLayerLocation(new ResourceLocation("brivilia", "robber"), "main");

    /**
     * LexTexture40.Reloader registers these same three locations on each resource reload.
     */
    public static final ResourceLocation[] OUTFITS = new ResourceLocation[3];
    static {
        for (int i = 0; i < OUTFITS.length; i++) {
            OUTFITS[i] = new ResourceLocation("brivilia", "textures/entity/robber_" + i + ".png");
        }
    }

    public static long robberFrames;
    public static final long[] outfitFrames = new long[3];

    public Robber42Renderer(EntityRendererProvider.Context ctx) {
        super(ctx, ROBBER_LAYER, false);
    }

    @Override
    public ResourceLocation m_5478_(LexSoldier40 entity) {
        // Entities that are not Robber42 fall back to outfit 0; outfit() must stay within 0 to 2
        // or the array lookup throws.
        int outfit = entity instanceof Robber42 robber ? robber.outfit() : 0;
        return OUTFITS[outfit];
    }

    @Override
    public void m_7392_(LexSoldier40 entity, float yaw, float partial, PoseStack poseStack,
                        MultiBufferSource buffers, int light) {
        // Counted for every entity drawn, whereas outfitFrames counts only Robber42 entities, so
        // the totals can differ.
        robberFrames++;
        if (entity instanceof Robber42 robber) {
            outfitFrames[robber.outfit()]++;
        }
        super.m_7392_(entity, yaw, partial, poseStack, buffers, light);
    }
}
