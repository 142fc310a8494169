/*
 * Draws the suit's extra arm geometry in two places: generated side-sleeve boxes on the
 * third-person player arms, and worn arm pieces on the first-person hand through a lowest-priority
 * RenderArmEvent listener. renderSuit delegates to BlastArms13 first and adds the sleeves only
 * when BlastPose13 reports almost no pose weight. firstPersonArm builds a cached PlayerModel per
 * skin type and poses it. It then either hands off to the ClarkHook45 look or draws the
 * SuitRelief26 piece with optional glow and Shazam gear. The static inSleeve flag blocks re-entry,
 * and the public counters record frames, sleeves, glow frames and failures.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.IPlayerModel;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;
import dev.brivilia.item.SuitPieces;
import dev.brivilia.item.SuitStyle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Vanilla item-model suit pieces: BlastArms' generated side sleeves and
 * first-person wearing for those boxes.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class VanillaSuit27 {
    /**
     * Public counters and last-seen values, written only by this class's render paths.
     */
    public static int frames, sleeveFrames; public static long firstPersonSleeves, firstPersonFailures;
    public static boolean lastFirstPersonSlim, lastFirstPersonRight; public static long firstPersonReentries;
    public static long firstPersonGlowFrames; public static String lastFirstPersonStyle = "none";
    /**
     * inSleeve is set for the whole first-person draw so a nested arm event returns at once;
     * paAvailable turns false permanently after the first failing player-animator call.
     */
    private static boolean inSleeve, paAvailable=true;

    public static final float NORMAL_SLEEVE_WIDTH=5f, SLIM_SLEEVE_WIDTH=4f, SLEEVE_LENGTH=6.125f;
    private static final ModelPart RIGHT=sleeve(true,false), LEFT=sleeve(false,false);
    private static final ModelPart RIGHT_SLIM=sleeve(true,true), LEFT_SLIM=sleeve(false,true);
    private static PlayerModel<AbstractClientPlayer> firstPersonWide, firstPersonSlim;

    private static ModelPart sleeve(boolean right, boolean slim) {
        // Boxes are 5 wide, or 4 for slim, and 6.125 long. The wide right sleeve starts at x=-3.5
        // and the slim right one at -2.5, so both end at 1.5. Left sleeves start at -1.5 and end
        // at 3.5, or 2.5 for slim.
        MeshDefinition m=new MeshDefinition(); float w=slim?SLIM_SLEEVE_WIDTH:NORMAL_SLEEVE_WIDTH, x=right?(slim?-2.5f:-3.5f):-1.5f;
        // UVs start at 0,32 on a 64x64 layer.
        m.m_171576_().m_171599_("sleeve", CubeListBuilder.m_171558_().m_171514_(0,32).m_171481_(x,-2.125f,-2.5f,w,SLEEVE_LENGTH,5f), PartPose.f_171404_);
        return LayerDefinition.m_171565_(m,64,64).m_171564_().m_171324_("sleeve");
    }
    private VanillaSuit27() {}

    public static void renderSuit(PlayerModel<?> model,PoseStack pose,VertexConsumer c,int l,int o,float r,float g,float b,float a,AbstractClientPlayer p){
        BlastArms13.renderSuit(model,pose,c,l,o,r,g,b,a,p);
        // Sleeves are skipped whenever the pose weight reaches 0.0001, while frames counts every
        // call.
        if(BlastPose13.weight(p, Minecraft.m_91087_().m_91296_())<.0001f){ boolean s="slim".equals(p.m_108564_()); draw(model.f_102811_,s?RIGHT_SLIM:RIGHT,pose,c,l,o,r,g,b,a); draw(model.f_102812_,s?LEFT_SLIM:LEFT,pose,c,l,o,r,g,b,a);} frames++;
    }
    /**
     * A part whose f_104207_ is false draws nothing. The pose push and pop sit in try/finally, so
     * a throwing render cannot leave the stack unbalanced.
     */
    private static void draw(ModelPart arm,ModelPart sleeve,PoseStack pose,VertexConsumer c,int l,int o,float r,float g,float b,float a){ if(!arm.f_104207_) return; pose.m_85836_(); try{arm.m_104299_(pose); sleeve.m_104306_(pose,c,l,o,r,g,b,a); sleeveFrames++;}finally{pose.m_85849_();} }
    /**
     * Intentionally empty hook.
     */
    public static void afterSuit(PoseStack pose, MultiBufferSource buffers, int light, PlayerModel<AbstractClientPlayer> model){}

    /**
     * Models are built lazily, one per skin type; if the layer lookup throws, nothing is cached
     * and the caller counts a failure.
     */
    private static PlayerModel<AbstractClientPlayer> firstPersonModel(boolean slim){ PlayerModel<AbstractClientPlayer> m=slim?firstPersonSlim:firstPersonWide; if(m==null){ m=new PlayerModel<>(Minecraft.m_91087_().m_167973_().m_171103_(slim?dev.brivilia.client.ClientEvents.SUIT_SLIM:dev.brivilia.client.ClientEvents.SUIT),slim); if(slim)firstPersonSlim=m; else firstPersonWide=m;} return m; }
    /** Render worn arm pieces in first person. */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void firstPersonArm(RenderArmEvent e){
        AbstractClientPlayer p=e.getPlayer(); if(p==null || p.m_5833_()) return;
        // Superman takes bit 0 of the piece mask and wins over Shazam, which also needs its
        // transformation progress above 0.5.
        boolean superman=(SuitPieces.mask(p)&1)!=0; boolean shazam=!superman&&(ShazamLook42.bodyMask(p)&1)!=0&&ShazamLook42.progress(p,Minecraft.m_91087_().m_91296_())>.5f;
        if(!superman&&!shazam) return;
        if(inSleeve){ firstPersonReentries++; return; }
        boolean slim="slim".equals(p.m_108564_()); PlayerModel<AbstractClientPlayer> fp;
        // A model that cannot be created ends the event with a counted failure.
        try{ fp=firstPersonModel(slim); }catch(Throwable ignored){ firstPersonFailures++; return; }
        inSleeve=true; try{ boolean right=e.getArm()==HumanoidArm.RIGHT;
            // The per-frame fields are reset and the animator prep runs before m_6973_ with
            // all-zero inputs.
            fp.f_102608_=0; fp.f_102817_=false; fp.f_102818_=0; prepFirstPerson(fp,p); fp.m_6973_(p,0,0,0,0,0);
            // src is forced visible with f_104203_ zeroed, whatever the setup step left.
            ModelPart src=right?fp.f_102811_:fp.f_102812_; src.f_104203_=0; src.f_104207_=true;
            try{ IBendHelper.INSTANCE.bend(src,null);}catch(Throwable ignored){}
            // When the Clark look reports it drew the arm, the generic pieces are skipped; finally
            // still clears inSleeve.
            if(superman&&ClarkHook45.look!=null&&ClarkHook45.state(p,Minecraft.m_91087_().m_91296_())!=0&&ClarkHook45.look.firstPerson(e.getPoseStack(),e.getMultiBufferSource(),e.getPackedLight(),p,src,right,slim)){ lastFirstPersonStyle="clark"; lastFirstPersonSlim=slim; lastFirstPersonRight=right; firstPersonSleeves++; return; }
            // A null glow texture turns off every glow step below.
            SuitStyle s=superman?SuitPieces.styleIn(p,1):SuitStyle.SHAZAM; ResourceLocation g=Suit2025.glowTexture(s,slim);
            // Glow is cleared before and after the part so no pending glow leaks into or out of
            // this draw.
            MultiBufferSource buffers=e.getMultiBufferSource(); SuitRelief26.clearGlow();
            SuitRelief26.renderPart(src,e.getPoseStack(),buffers.m_6299_(RenderType.m_110458_(Suit2025.pieceTexture(s,1,slim))),e.getPackedLight(),OverlayTexture.f_118083_,slim,1,false,s,g!=null);
            if(g!=null&&SuitRelief26.glowPending()){ SuitRelief26.drawGlow(buffers.m_6299_(RenderType.m_234338_(g)),true); if(s==SuitStyle.ABSOLUTE)AbsoluteBlast40.firstPersonHot(buffers,p,slim,Minecraft.m_91087_().m_91296_()); firstPersonGlowFrames++; }
            SuitRelief26.clearGlow();
            // Shazam adds gear and a hand overlay on top of the piece already drawn.
            if(shazam){ ShazamLook42.Gear.drawArm(e.getPoseStack(),buffers.m_6299_(RenderType.m_110458_(dev.brivilia.client.SuitHead40.ensure(ShazamLook42.GEAR))),src,right,slim,e.getPackedLight(),OverlayTexture.f_118083_); src.m_104301_(e.getPoseStack(),buffers.m_6299_(RenderType.m_110458_(dev.brivilia.client.SuitHead40.ensure(slim?ShazamLook42.HANDS_SLIM:ShazamLook42.HANDS))),e.getPackedLight(),OverlayTexture.f_118083_); ShazamLook42.handFrames++; }
            lastFirstPersonStyle=s==null?"none":s.id; lastFirstPersonSlim=slim; lastFirstPersonRight=right; firstPersonSleeves++; Suit2025.firstPersonFrames++;
        }catch(Throwable x){ firstPersonFailures++; } finally{ inSleeve=false; }
    }
    /**
     * Prep runs only when the current animation's first-person mode is off; any throwable stops
     * all later prep calls.
     */
    private static void prepFirstPerson(PlayerModel<AbstractClientPlayer> suit, AbstractClientPlayer player){ if(!paAvailable)return; try{ if(suit instanceof IPlayerModel model && player instanceof IAnimatedPlayer ap && !ap.playerAnimator_getAnimation().getFirstPersonMode().isEnabled()) model.playerAnimator_prepForFirstPersonRender(); }catch(Throwable ignored){ paAvailable=false; } }
}
