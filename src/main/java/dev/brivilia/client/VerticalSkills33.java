/*
 * Draws a column of COUNT ability slots at the right screen edge, each with a coloured frame, an
 * icon and a label with its key binding to the left. Eleven base active flags and key mappings go
 * through HudExtra8, which must return at least COUNT of each or nothing is drawn. The column is
 * scaled to the screen height. The chosen position, scale, names and key texts are stored in
 * public statics after each frame.
 */
package dev.brivilia.client;

import dev.brivilia.ultimate26.Ultimate26Client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** Right-side vertical ability list with coloured slots and icons. */
public final class VerticalSkills33 {
    private static final ResourceLocation ICONS=new ResourceLocation("brivilia","textures/gui/abilities.png");
    /**
     * Index i names the slot's translation key and selects icon column i*16 in the 256x16 sheet.
     */
    private static final String[] NAMES={"flight","heat","blast","cold","breath","xray","punch","clap","grab","ultimate","sonic","eyes","slowtime","superrun","combo","lasermode"};
    public static final int ROW=20, COUNT=16;
    public static int frames,lastX,lastY,lastHeight; public static float lastScale; public static String[] lastNames=new String[0], lastKeys=new String[0];
    /**
     * Scale fits 320 units into the height less 30. At height 240 it is 210/320 = 0.656; at 480 it
     * clamps to 0.78 and at 100 to 0.30.
     */
    public static float scale(int screenH){ int available=screenH-30; int base=ROW*COUNT; return Math.max(.30f,Math.min(.78f,available/(float)base)); }
    /**
     * Slot 9 is recomputed after HudExtra8. At height 240 the scale gives width 14 and height 210,
     * so y = max(4, 240-24-210) = 6 and x sits 4 pixels in from the right edge.
     */
    public static void render(GuiGraphics graphics){ Minecraft client=Minecraft.m_91087_(); if(client.f_91074_==null||client.f_91066_.f_92062_||!ClientPowers.suited(client.f_91074_))return; LocalPlayer player=client.f_91074_; ClientPowers.State state=ClientPowers.get(player); ClientPowers.AbilityState ability=ClientPowers.getAbilities(player); boolean[] base=new boolean[]{state.flying(),state.heating(),ability.blastTicks()>0,ability.coldTicks()>0,ability.superBreathTicks()>0,ability.xray(),ability.punchTicks()>0,ability.clapTicks()>0,ability.grabbedEntityId()>=0||ability.throwTicks()>0,Ultimate26Client.active(player),dev.brivilia.client.SonicBoomRenderer.isActiveFor(player.m_19879_())}; boolean[] active=HudExtra8.active(base); KeyMapping[] baseKeys=new KeyMapping[]{ClientEvents.FLIGHT,ClientEvents.HEAT,ClientEvents.HEAT,ClientEvents.COLD,ClientEvents.BREATH,ClientEvents.XRAY,ClientEvents.PUNCH,ClientEvents.CLAP,ClientEvents.GRAB,ClientEvents.ULTIMATE,client.f_91066_.f_92091_}; KeyMapping[] keys=HudExtra8.bindings(baseKeys); if(active.length<COUNT||keys.length<COUNT)return; active[9]=Ultimate26Client.active(player); float scale=scale(graphics.m_280206_()); int width=(int)Math.ceil(20f*scale); int height=(int)Math.ceil(ROW*COUNT*scale); int x=graphics.m_280182_()-width-4; int y=Math.max(4,graphics.m_280206_()-24-height);
        // Fresh arrays each frame, so readers never see a half-filled previous frame.
        lastNames=new String[COUNT]; lastKeys=new String[COUNT];
        graphics.m_280168_().m_85836_(); try{graphics.m_280168_().m_252880_(x,y,0); graphics.m_280168_().m_85841_(scale,scale,1);
            // A power name that still begins with hud. falls back to the compact key. Labels start
            // at 0.85 scale and shrink, down to 0.5, to fit the space between the screen's left
            // edge and the column.
            for(int i=0;i<COUNT;i++){int rowY=i*ROW;boolean on=active[i];graphics.m_280509_(0,rowY,20,rowY+20,on?0xFFF5D372:0xFF929292);graphics.m_280509_(1,rowY+1,19,rowY+19,0xFF262626);graphics.m_280509_(2,rowY+2,18,rowY+18,on?0xC93D3426:0xB51A2025);graphics.m_280509_(2,rowY+2,18,rowY+3,on?0xFFAA8A40:0xFF616161);graphics.m_280509_(17,rowY+3,18,rowY+18,0xFF101010);graphics.m_280246_(1,1,1,1);graphics.m_280163_(ICONS,2,rowY+2,i*16,0,16,16,256,16); String name=Component.m_237115_("hud.brivilia.power."+NAMES[i]).getString(); if(name.startsWith("hud."))name=Component.m_237115_("hud.brivilia.compact."+NAMES[i]).getString(); String binding=CompactHud27.binding(keys[i],i==10); lastNames[i]=name; lastKeys[i]=binding; String line=name+" ["+binding+"]"; float small=.85f; int measured=(int)Math.ceil(client.f_91062_.m_92895_(line)*small); int max=(int)(x/scale)-4; if(measured>max&&max>0){small=Math.max(.5f,max/(float)Math.max(1,client.f_91062_.m_92895_(line)));measured=(int)Math.ceil(client.f_91062_.m_92895_(line)*small);} graphics.m_280509_(-measured-7,rowY+4,-3,rowY+16,on?0xA0433020:0x700E141B); text(graphics,client.f_91062_,line,-measured-5,rowY+7,on?0xFFFFE3A3:0xfff0f0f0,small); }
        }finally{graphics.m_280246_(1,1,1,1); graphics.m_280168_().m_85849_();} frames++; lastX=x; lastY=y; lastHeight=height; lastScale=scale; }
    /**
     * Scales the text about its own origin so the caller's coordinates stay unscaled.
     */
    private static void text(GuiGraphics graphics,Font font,String value,float x,float y,int color,float scale){ graphics.m_280168_().m_85836_(); try{graphics.m_280168_().m_252880_(x,y,0); graphics.m_280168_().m_85841_(scale,scale,1); graphics.m_280056_(font,value,0,0,color,true);}finally{graphics.m_280168_().m_85849_();} }
    private VerticalSkills33(){}
}
