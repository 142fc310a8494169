/*
 * Keeps a post-processing chain loaded while anti-aliasing is on in config and no shader pack is
 * in use, and unloads it otherwise, checking at the start of each render tick. A load that fails
 * waits 400 render ticks before the next attempt. After every load attempt or unload, the main
 * render target is bound again. active tells whether the loaded chain is this one.
 */
package dev.brivilia.ironman43.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class GraphicsPost43 {
    private GraphicsPost43() {}
    public static final ResourceLocation CHAIN =
            new ResourceLocation("brivilia", "shaders/post/aa43.json");
    public static long loads;
    public static long failures;
    public static long shutdowns;
    public static long rebinds;
    public static boolean active;
    public static String lastError = "";
    private static int retryIn;
    private static Boolean irisApi;
    @SubscribeEvent
    public static void graphicsPost43(TickEvent.RenderTickEvent e) {
        if (e.phase != TickEvent.Phase.START) return;
        Minecraft mc = Minecraft.m_91087_();
        // With no level or no game renderer, active is cleared and nothing loads.
        if (mc.f_91073_ == null || mc.f_91063_ == null) {
            active = false;
            return;
        }
        PostChain cur = mc.f_91063_.m_109149_();
        // A chain counts as ours only when its name equals CHAIN's string form; any other loaded
        // chain is neither replaced nor unloaded.
        boolean ours = cur != null && CHAIN.toString().equals(cur.m_110022_());
        boolean want = Mk85Config43.antiAliasing() && !shaderPackInUse();
        if (want && cur == null) {
            if (retryIn > 0) {
                retryIn--;
            } else {
                mc.f_91063_.m_109128_(CHAIN);
                cur = mc.f_91063_.m_109149_();
                ours = cur != null && CHAIN.toString().equals(cur.m_110022_());
                if (ours) {
                    loads++;
                } else {
                    failures++;
                    lastError = "post chain " + CHAIN + " did not load (see the log)";
                    // The delay counts render ticks, since only this handler decrements retryIn.
                    retryIn = 400;
                }
                rebindMain(mc);
            }
        } else if (!want && ours) {
            mc.f_91063_.m_109086_();
            ours = false;
            shutdowns++;
            rebindMain(mc);
        }
        active = ours;
    }
    private static void rebindMain(Minecraft mc) {
        mc.m_91385_().m_83947_(true);
        rebinds++;
    }
    static boolean shaderPackInUse() {
        // Once the lookup has failed, later calls skip reflection; after success the pack state is
        // asked on every call.
        if (Boolean.FALSE.equals(irisApi)) return false;
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object inst = api.getMethod("getInstance").invoke(null);
            irisApi = Boolean.TRUE;
            return Boolean.TRUE.equals(inst.getClass().getMethod("isShaderPackInUse").invoke(inst));
        } catch (Throwable t) {
            irisApi = Boolean.FALSE;
            return false;
        }
    }
}
