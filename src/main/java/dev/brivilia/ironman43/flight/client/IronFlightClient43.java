/*
 * Client side of the flight feature: key and mouse events feed edge(), which detects sprint double
 * taps and turns flight-key presses into IronFlightNet43.act requests. The client tick passes the
 * local player to input(), which retries deferred auto requests and runs the sonic request with
 * its periodic beat and stop. Incoming state and effect packets land in IronFlightVis43 entries
 * keyed by entity id; the tick advances those entries and the HUD event reads them to draw an
 * additive screen glow. All of this lives in static fields, and reset() clears them when the
 * client level object changes or goes away.
 */
package dev.brivilia.ironman43.flight.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.brivilia.client.ClientEvents;
import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.ironman43.flight.IronFlight43;
import dev.brivilia.ironman43.flight.IronFlightNet43;
import dev.brivilia.ironman43.flight.PartsFlight43;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class IronFlightClient43 {

    /**
     * Two sprint presses at most 350 ms apart, timed with System.nanoTime, count as one double
     * tap.
     */
    static final long DOUBLE_TAP_NANOS = 350_000_000L;

    /**
     * Compared by reference, so a new level object triggers reset() even if the old one looked the
     * same.
     */
    private static Object world;
    private static boolean sprintDown;
    private static long lastTap = Long.MIN_VALUE;
    /**
     * Double taps gathered since the last tick, capped at 3 and sent as the amount of the sonic
     * request.
     */
    private static int pendingTaps;
    private static boolean sonicRequested;
    /**
     * sonicStarted and sonicNextBeat are in the player's f_19797_ tick count; sonicIdle counts
     * consecutive ticks without movement input.
     */
    private static int sonicStarted;
    private static int sonicNextBeat;
    private static int sonicIdle;

    public static long toggleSent;
    public static long wingsSent;
    public static long sonicSent;
    public static long beatsSent;
    public static long stopsSent;
    public static long flightEdges;
    public static long sprintEdges;
    public static long statesIn;
    public static long fxIn;
    public static long doubleTaps;

    private IronFlightClient43() {
    }

    public static boolean sprintHeld() {
        return sprintDown;
    }

    @SubscribeEvent
    public static void ironFlightKey43(InputEvent.Key e) {
        Minecraft mc = Minecraft.m_91087_();
        int key = e.getKey();
        int scan = e.getScanCode();
        edge(ClientEvents.FLIGHT.m_90832_(key, scan),
                mc.f_91066_.f_92091_.m_90832_(key, scan), e.getAction());
    }

    @SubscribeEvent
    public static void ironFlightMouse43(InputEvent.MouseButton.Post e) {
        Minecraft mc = Minecraft.m_91087_();
        int b = e.getButton();
        edge(ClientEvents.FLIGHT.m_90830_(b),
                mc.f_91066_.f_92091_.m_90830_(b), e.getAction());
    }

    /**
     * The sprint part and the flight part are independent, so an input bound to both mappings runs
     * both.
     */
    static void edge(boolean flight, boolean sprint, int action) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (sprint) {
            // A repeat action changes nothing, and a press while sprintDown is already true is
            // ignored, so only a real down edge counts.
            if (action == InputConstants.RELEASE) {
                sprintDown = false;
            } else if (action == InputConstants.PRESS && !sprintDown) {
                sprintDown = true;
                sprintEdges++;
                // A press outside these conditions clears lastTap so that no later press can pair
                // with it. Example: presses at 0 ms and 300 ms make one double tap and clear
                // lastTap, so a third press at 500 ms starts a new pair.
                if (p != null && mc.f_91080_ == null && IronFlight43.hero(p)
                        && p.m_150110_().f_35935_ && !p.m_20096_()) {
                    long now = System.nanoTime();
                    if (lastTap != Long.MIN_VALUE && now - lastTap <= DOUBLE_TAP_NANOS) {
                        pendingTaps = Math.min(3, pendingTaps + 1);
                        lastTap = Long.MIN_VALUE;
                        doubleTaps++;
                    } else {
                        lastTap = now;
                    }
                } else {
                    lastTap = Long.MIN_VALUE;
                }
            }
        }
        // Flight key while sneaking toggles the wings instead of flight.
        if (flight && action == InputConstants.PRESS && p != null && mc.f_91080_ == null
                && mc.f_91073_ != null && (IronFlight43.hero(p) || IronFlight43.wingsWearer(p))
                && mc.f_91066_.f_92090_.m_90857_()) {
            IronFlightNet43.act(5, 0);
            wingsSent++;
            IronFlightVis43 v = IronFlightVis43.get(p.m_19879_());
            // When the wings are neither ready nor shown and autoState is nonzero, the world time
            // is stored so input() can repeat the wings request once wingsReady turns true;
            // otherwise any pending retry is cancelled.
            autoWingsAt = !IronFlight43.wingsReady(p) && (v == null || !v.wingsOn)
                    && IronFlight43.autoState(p) != 0 && mc.f_91073_ != null
                    ? mc.f_91073_.m_46467_() : Long.MIN_VALUE;
        } else if (flight && action == InputConstants.PRESS && p != null && mc.f_91080_ == null
                && mc.f_91073_ != null && !IronFlight43.hero(p) && PartsFlight43.eligible(p)) {
            flightEdges++;
            IronFlightNet43.act(1, 0);
            toggleSent++;
            if (!p.m_150110_().f_35935_ && p.m_20096_())
                IronFlightVis43.of(p.m_19879_()).crouchSeen = mc.f_91073_.m_46467_();
        } else if (flight && action == InputConstants.PRESS && p != null && mc.f_91080_ == null
                && mc.f_91073_ != null && !IronFlight43.hero(p) && IronFlight43.wingsWearer(p)) {
            flightEdges++;
            IronFlightNet43.act(1, 0);
            toggleSent++;
            // A wings wearer whose parts are not eligible also gets autoFlyAt set while autoState
            // is nonzero, so input() can send the toggle again later.
            flightRefusedLocal++;
            autoFlyAt = IronFlight43.autoState(p) != 0 ? mc.f_91073_.m_46467_() : Long.MIN_VALUE;
        } else if (flight && action == InputConstants.PRESS && p != null && mc.f_91080_ == null
                && mc.f_91073_ != null && IronFlight43.hero(p)) {
            flightEdges++;
            IronFlightNet43.act(1, 0);
            toggleSent++;
            if (!p.m_150110_().f_35935_ && p.m_20096_())
                IronFlightVis43.of(p.m_19879_()).crouchSeen = mc.f_91073_.m_46467_();
        }
    }

    /**
     * States that arrive while no level is loaded are dropped and not counted.
     */
    public static void acceptState(IronFlightNet43.State s) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        statesIn++;
        IronFlightVis43.of(s.id()).acceptState(s, mc.f_91073_.m_46467_());
    }

    public static void acceptFx(IronFlightNet43.Fx f) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        fxIn++;
        IronFlightVis43 v = IronFlightVis43.of(f.id());
        long now = mc.f_91073_.m_46467_();
        // Kind 1 records a launch and kind 2 a boom with its power rounded to a whole gear; any
        // other kind is only counted.
        if (f.kind() == 1) {
            v.launchAt = now;
            v.launchSeq++;
        } else if (f.kind() == 2) {
            v.boomAt = now;
            v.boomGear = Math.round(f.power());
            v.boomSeq++;
        }
    }

    @SubscribeEvent
    public static void ironFlightTick43(TickEvent.ClientTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) {
            if (world != null) {
                reset();
                world = null;
            }
            return;
        }
        // Entity ids from an old level no longer apply, so all per-entity visuals and input state
        // are dropped first.
        if (world != mc.f_91073_) {
            reset();
            world = mc.f_91073_;
        }
        long now = mc.f_91073_.m_46467_();

        LocalPlayer self = mc.f_91074_;
        if (self != null) input(mc, self);

        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            IronFlightVis43 v = IronFlightVis43.get(p.m_19879_());
            // An entry is created only when IronMan43.wearsHousing is true; once it exists the
            // player is ticked whether or not that still holds.
            if (v == null && !IronMan43.wearsHousing(p)) continue;
            if (v == null) v = IronFlightVis43.of(p.m_19879_());
            IronFlightPose43.install(p);
            v.tick(p, now);
            IronHands43.tick(p, v);
        }

        // Every 40 world ticks, entries whose id no longer resolves to an entity in the level are
        // removed.
        if (now % 40L == 0L) {
            IronFlightVis43.ALL.keySet().removeIf(id -> mc.f_91073_.m_6815_(id) == null);
        }
        IronThrustFx43.tick(mc, now);
        IronFlightSounds43.tick(mc, now);
    }

    static long autoWingsAt = Long.MIN_VALUE;
    public static long autoWings;
    static long autoFlyAt = Long.MIN_VALUE;
    public static long flightRefusedLocal;
    public static long autoFlights;

    /// Retries pending automatic flight and wing requests, then sends the
    /// sonic boost request and keeps its heartbeat going until it ends.
    static void input(Minecraft mc, LocalPlayer self) {
        // The deferred toggle is dropped after 80 ticks, when autoState is zero, when the player
        // is a hero or when the f_35935_ flag is already on. It is sent once PartsFlight43.count
        // reaches 4, or after 40 ticks with any eligible parts. Example: queued at time 1000 with
        // 2 eligible parts, it goes out at 1041, or is dropped at 1081. While mc.f_91080_ is
        // non-null it just waits.
        if (autoFlyAt != Long.MIN_VALUE && mc.f_91073_ != null) {
            long t = mc.f_91073_.m_46467_();
            boolean el = PartsFlight43.eligible(self);
            if (IronFlight43.autoState(self) == 0 || t - autoFlyAt > 80
                    || IronFlight43.hero(self) || self.m_150110_().f_35935_) {
                autoFlyAt = Long.MIN_VALUE;
            } else if (el && (PartsFlight43.count(self) >= 4 || t - autoFlyAt > 40)) {
                if (mc.f_91080_ == null) {
                    autoFlyAt = Long.MIN_VALUE;
                    IronFlightNet43.act(1, 0);
                    toggleSent++;
                    autoFlights++;
                    if (self.m_20096_()) IronFlightVis43.of(self.m_19879_()).crouchSeen = t;
                }
            }
        }
        // The wings retry ends after 80 ticks or when the player can no longer use wings; once
        // wingsReady is true it fires at most once, and not at all if the wings are already shown.
        if (autoWingsAt != Long.MIN_VALUE && mc.f_91073_ != null) {
            long t = mc.f_91073_.m_46467_();
            if (IronFlight43.autoState(self) == 0 || t - autoWingsAt > 80
                    || (!IronFlight43.hero(self) && !IronFlight43.wingsWearer(self))) {
                autoWingsAt = Long.MIN_VALUE;
            } else if (IronFlight43.wingsReady(self)) {
                autoWingsAt = Long.MIN_VALUE;
                IronFlightVis43 v = IronFlightVis43.get(self.m_19879_());
                if (v == null || !v.wingsOn) {
                    IronFlightNet43.act(5, 0);
                    wingsSent++;
                    autoWings++;
                }
            }
        }

        boolean hero = IronFlight43.hero(self);
        boolean flying = hero && self.m_150110_().f_35935_ && !self.m_20096_();
        if (!hero) {
            sprintDown = false;
            lastTap = Long.MIN_VALUE;
            pendingTaps = 0;
        }
        // Pending taps are used up every tick but are sent only while flying with mc.f_91080_
        // null. A new request schedules its first beat 4 ticks later.
        if (pendingTaps > 0) {
            if (flying && mc.f_91080_ == null) {
                IronFlightNet43.act(2, pendingTaps);
                sonicSent++;
                sonicRequested = true;
                sonicStarted = self.f_19797_;
                sonicNextBeat = self.f_19797_ + 4;
                sonicIdle = 0;
            }
            pendingTaps = 0;
        }
        if (!sonicRequested) return;

        boolean moving = self.f_108618_ != null && (Math.abs(self.f_108618_.f_108566_) + Math.abs(self.f_108618_.f_108567_) > 0.05F
                || self.f_108618_.f_108572_ || self.f_108618_.f_108573_);
        sonicIdle = moving ? 0 : sonicIdle + 1;
        int age = self.f_19797_ - sonicStarted;
        boolean released = !sprintHeld() && age > 13;
        // Example: a request started at tick 100 beats at 104, 108 and 112; if sprint is released
        // at 110, the stop goes out at 114, when age reaches 14.
        if (!flying || released
                || (age > 10 && sonicIdle >= 2)
                || age < 0) {
            IronFlightNet43.act(4, 0);
            stopsSent++;
            sonicRequested = false;
        } else if (self.f_19797_ >= sonicNextBeat) {
            IronFlightNet43.act(3, 0);
            beatsSent++;
            sonicNextBeat = self.f_19797_ + 4;
        }
    }

    static void reset() {
        IronFlightVis43.clear();
        IronThrustFx43.clear();
        IronFlightSounds43.clear();
        sprintDown = false;
        lastTap = Long.MIN_VALUE;
        pendingTaps = 0;
        sonicRequested = false;
    }

    @SubscribeEvent
    public static void ironFlightHud43(RenderGuiEvent.Pre e) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // Draws only when the local player is the camera entity and m_90612_ of
        // mc.f_91066_.m_92176_() is true.
        if (p == null || !mc.f_91066_.m_92176_().m_90612_() || mc.m_91288_() != p) return;
        IronFlightVis43 v = IronFlightVis43.get(p.m_19879_());
        if (v == null || !v.hero) return;
        float partial = e.getPartialTick();
        float hands = Math.max(v.thrust(0, partial), v.thrust(1, partial));
        float rocket = v.thrust(4, partial);
        // Strength is the larger of the two hand thrusts and 90 % of the rocket thrust; below 0.02
        // nothing is drawn.
        float k = Math.max(hands, rocket * 0.9F);
        if (k < 0.02F) return;
        double t = IronFlightVis43.time(partial);
        GuiGraphics g = e.getGuiGraphics();
        int w = g.m_280182_();
        int h = g.m_280206_();
        float boost = v.state == 7 || v.state == 11 ? 1f : 0f;
        float fl = 0.82f + 0.18f * IronThrustFx43.flicker(t, 3);
        float fr = 0.82f + 0.18f * IronThrustFx43.flicker(t, 7);
        // States 7 and 11 count as boost. Example: k = 1 gives alpha 0.32, or 0.48 when boosted; k
        // is clamped to 1.3 first.
        float a = Mth.m_14036_(k, 0f, 1.3f) * (0.32f + 0.16f * boost);
        lastHudGlow = a;
        RenderSystem.enableBlend();
        // Additive blending with the depth test off, so the quads only brighten the screen; the
        // render state is restored at the end.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::m_172820_);
        RenderSystem.setShaderTexture(0, IronThrustFx43.T_GLOW);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        Matrix4f m = g.m_280168_().m_85850_().m_252922_();
        // Example: at 1920 by 1080, size is 1080 × 0.55 = 594 px, or 810 when boosted.
        float size = Math.min(w, h) * (0.55f + 0.2f * boost);
        // A side's glow gets zero alpha while IronHands43.fpShown reports that hand as shown.
        float gl = IronHands43.fpShown(false) ? 0f : 1f;
        float gr = IronHands43.fpShown(true) ? 0f : 1f;
        glow(b, m, -size * 0.08f, h + size * 0.05f, size * fl, 1f, 0.55f, 0.2f, a * fl * gl);
        glow(b, m, w + size * 0.08f, h + size * 0.05f, size * fr, 1f, 0.55f, 0.2f, a * fr * gr);
        glow(b, m, size * 0.02f, h + size * 0.04f, size * 0.42f * fl, 1f, 0.85f, 0.6f, a * 0.8f * fl * gl);
        glow(b, m, w - size * 0.02f, h + size * 0.04f, size * 0.42f * fr, 1f, 0.85f, 0.6f, a * 0.8f * fr * gr);
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.setShaderTexture(0, IronThrustFx43.T_SMOKE);
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85819_);
        float sh = 0.035f * Mth.m_14036_(k, 0f, 1f) * (1f + boost);
        // Six smoke puffs spread across the bottom, drifting sideways by up to 4 % of the width
        // and sitting 3 to 13 % of the height above the bottom edge.
        for (int i = 0; i < 6; i++) {
            float x = (float) (i / 5f * w + Math.sin(t * 0.37 + i * 1.9) * w * 0.04);
            float y = h - (float) (0.08 + 0.05 * Math.sin(t * 0.53 + i)) * h;
            glow(b, m, x, y, h * 0.22f, 1f, 0.9f, 0.8f, sh);
        }
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.enableDepthTest();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        hudFrames++;
    }

    public static long hudFrames;
    public static float lastHudGlow;

    /**
     * Appends one quad of half-size r centred on cx, cy, with texture corners 0 to 1 and the same
     * color on all four vertices; positions go through m.
     */
    static void glow(BufferBuilder b, Matrix4f m, float cx, float cy, float r,
                     float red, float green, float blue, float a) {
        b.m_252986_(m, cx - r, cy + r, 0f).m_7421_(0f, 1f).m_85950_(red, green, blue, a).m_5752_();
        b.m_252986_(m, cx + r, cy + r, 0f).m_7421_(1f, 1f).m_85950_(red, green, blue, a).m_5752_();
        b.m_252986_(m, cx + r, cy - r, 0f).m_7421_(1f, 0f).m_85950_(red, green, blue, a).m_5752_();
        b.m_252986_(m, cx - r, cy - r, 0f).m_7421_(0f, 0f).m_85950_(red, green, blue, a).m_5752_();
    }

    /** Adds the thrust layer to every player skin renderer. */
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class IronFlightSetup43 {
        public static int layers;

        private IronFlightSetup43() {}

        @SubscribeEvent
        public static void addIronFlightLayers43(EntityRenderersEvent.AddLayers e) {
            // Each skin's renderer gets its own IronThrustLayer43; skins with no renderer are
            // skipped.
            for (String skin : e.getSkins()) {
                PlayerRenderer r = e.getSkin(skin);
                if (r != null) {
                    r.m_115326_(new IronThrustLayer43(r));
                    layers++;
                }
            }
        }
    }
}
