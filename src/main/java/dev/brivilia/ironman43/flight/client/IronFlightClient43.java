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
     * Maximum gap between the two presses of a double tap, 350 ms, timed with System.nanoTime.
     */
    static final long DOUBLE_TAP_NANOS = 350_000_000L;

    private static Object world;
    private static boolean sprintDown;
    /**
     * Long.MIN_VALUE marks that no first tap is waiting.
     */
    private static long lastTap = Long.MIN_VALUE;
    private static int pendingTaps;
    private static boolean sonicRequested;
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
        Minecraft mc = Minecraft.getInstance();
        int key = e.getKey();
        int scan = e.getScanCode();
        edge(ClientEvents.FLIGHT.matches(key, scan),
                mc.options.keySprint.matches(key, scan), e.getAction());
    }

    @SubscribeEvent
    public static void ironFlightMouse43(InputEvent.MouseButton.Post e) {
        Minecraft mc = Minecraft.getInstance();
        int b = e.getButton();
        edge(ClientEvents.FLIGHT.matchesMouse(b),
                mc.options.keySprint.matchesMouse(b), e.getAction());
    }

    /**
     * Handles one key or mouse action. For sprint, only a PRESS after a RELEASE counts, because
     * repeats and further presses find sprintDown already set. The flight branches below are
     * checked in order, so one press sends at most one request, and sneaking wins over toggling
     * flight.
     */
    static void edge(boolean flight, boolean sprint, int action) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        if (sprint) {
            if (action == InputConstants.RELEASE) {
                sprintDown = false;
            } else if (action == InputConstants.PRESS && !sprintDown) {
                sprintDown = true;
                sprintEdges++;
                // A tap can start or finish a double tap only while a hero is airborne and flying
                // with no screen open. Any other press clears the waiting first tap, so a tap from
                // before takeoff never pairs with one after it.
                if (p != null && mc.screen == null && IronFlight43.hero(p)
                        && p.getAbilities().flying && !p.onGround()) {
                    long now = System.nanoTime();
                    // The second press clears lastTap, so a third press starts a new pair. For
                    // example, presses at 0, 200 and 400 ms give one double tap at 200 ms, and 400
                    // ms becomes a new first tap. Queued taps are capped at 3.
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
        if (flight && action == InputConstants.PRESS && p != null && mc.screen == null
                && mc.level != null && (IronFlight43.hero(p) || IronFlight43.wingsWearer(p))
                && mc.options.keyShift.isDown()) {
            IronFlightNet43.act(5, 0);
            wingsSent++;
            IronFlightVis43 v = IronFlightVis43.get(p.getId());
            // The wing request is retried from input() only when wings are not ready, not already
            // shown on, and autoState is nonzero. Otherwise any pending retry is cleared.
            autoWingsAt = !IronFlight43.wingsReady(p) && (v == null || !v.wingsOn)
                    && IronFlight43.autoState(p) != 0 && mc.level != null
                    ? mc.level.getGameTime() : Long.MIN_VALUE;
        } else if (flight && action == InputConstants.PRESS && p != null && mc.screen == null
                && mc.level != null && !IronFlight43.hero(p) && PartsFlight43.eligible(p)) {
            // A player who is both eligible and a wings wearer takes this branch, so no local
            // refusal is counted for them.
            flightEdges++;
            IronFlightNet43.act(1, 0);
            toggleSent++;
            // Stamps crouchSeen only when toggling from the ground.
            if (!p.getAbilities().flying && p.onGround())
                IronFlightVis43.of(p.getId()).crouchSeen = mc.level.getGameTime();
        } else if (flight && action == InputConstants.PRESS && p != null && mc.screen == null
                && mc.level != null && !IronFlight43.hero(p) && IronFlight43.wingsWearer(p)) {
            flightEdges++;
            IronFlightNet43.act(1, 0);
            toggleSent++;
            // The toggle is still sent. autoFlyAt arms a retry in input() for when the parts make
            // the player eligible.
            flightRefusedLocal++;
            autoFlyAt = IronFlight43.autoState(p) != 0 ? mc.level.getGameTime() : Long.MIN_VALUE;
        } else if (flight && action == InputConstants.PRESS && p != null && mc.screen == null
                && mc.level != null && IronFlight43.hero(p)) {
            flightEdges++;
            IronFlightNet43.act(1, 0);
            toggleSent++;
            if (!p.getAbilities().flying && p.onGround())
                IronFlightVis43.of(p.getId()).crouchSeen = mc.level.getGameTime();
        }
    }

    public static void acceptState(IronFlightNet43.State s) {
        Minecraft mc = Minecraft.getInstance();
        // Packets are dropped while no level is loaded. of() creates the entry when the id is new.
        if (mc.level == null) return;
        statesIn++;
        IronFlightVis43.of(s.id()).acceptState(s, mc.level.getGameTime());
    }

    public static void acceptFx(IronFlightNet43.Fx f) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        fxIn++;
        IronFlightVis43 v = IronFlightVis43.of(f.id());
        long now = mc.level.getGameTime();
        // Kinds other than 1 and 2 are counted but change nothing. power is rounded, so 2.6 gives
        // boomGear 3.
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
        Minecraft mc = Minecraft.getInstance();
        // Leaving or switching levels clears all per-id state, because ids from the previous level
        // do not apply to the new one.
        if (mc.level == null) {
            if (world != null) {
                reset();
                world = null;
            }
            return;
        }
        if (world != mc.level) {
            reset();
            world = mc.level;
        }
        long now = mc.level.getGameTime();

        LocalPlayer self = mc.player;
        if (self != null) input(mc, self);

        for (AbstractClientPlayer p : mc.level.players()) {
            IronFlightVis43 v = IronFlightVis43.get(p.getId());
            // Only players already tracked, or wearing the housing, get an entry. Once tracked, a
            // player keeps ticking until pruned.
            if (v == null && !IronMan43.wearsHousing(p)) continue;
            if (v == null) v = IronFlightVis43.of(p.getId());
            IronFlightPose43.install(p);
            v.tick(p, now);
            IronHands43.tick(p, v);
        }

        // Every 40 game ticks, entries whose entity is no longer in the level are dropped.
        if (now % 40L == 0L) {
            IronFlightVis43.ALL.keySet().removeIf(id -> mc.level.getEntity(id) == null);
        }
        IronThrustFx43.tick(mc, now);
        IronFlightSounds43.tick(mc, now);
    }

    /**
     * Long.MIN_VALUE means no automatic request is pending.
     */
    static long autoWingsAt = Long.MIN_VALUE;
    public static long autoWings;
    static long autoFlyAt = Long.MIN_VALUE;
    public static long flightRefusedLocal;
    public static long autoFlights;

    /// Retries pending automatic flight and wing requests, then sends the
    /// sonic boost request and keeps its heartbeat going until it ends.
    static void input(Minecraft mc, LocalPlayer self) {
        if (autoFlyAt != Long.MIN_VALUE && mc.level != null) {
            long t = mc.level.getGameTime();
            boolean el = PartsFlight43.eligible(self);
            // The retry is abandoned after 80 ticks, when auto is off, or when the player is a
            // hero or already flying. It is sent once the player is eligible and has at least 4
            // parts or 40 ticks have passed. While a screen is open it waits, still within the
            // 80-tick limit.
            if (IronFlight43.autoState(self) == 0 || t - autoFlyAt > 80
                    || IronFlight43.hero(self) || self.getAbilities().flying) {
                autoFlyAt = Long.MIN_VALUE;
            } else if (el && (PartsFlight43.count(self) >= 4 || t - autoFlyAt > 40)) {
                if (mc.screen == null) {
                    autoFlyAt = Long.MIN_VALUE;
                    IronFlightNet43.act(1, 0);
                    toggleSent++;
                    autoFlights++;
                    if (self.onGround()) IronFlightVis43.of(self.getId()).crouchSeen = t;
                }
            }
        }
        if (autoWingsAt != Long.MIN_VALUE && mc.level != null) {
            long t = mc.level.getGameTime();
            if (IronFlight43.autoState(self) == 0 || t - autoWingsAt > 80
                    || (!IronFlight43.hero(self) && !IronFlight43.wingsWearer(self))) {
                autoWingsAt = Long.MIN_VALUE;
            } else if (IronFlight43.wingsReady(self)) {
                // The pending mark clears once wings are ready, even when wings are already on and
                // nothing is sent.
                autoWingsAt = Long.MIN_VALUE;
                IronFlightVis43 v = IronFlightVis43.get(self.getId());
                if (v == null || !v.wingsOn) {
                    IronFlightNet43.act(5, 0);
                    wingsSent++;
                    autoWings++;
                }
            }
        }

        boolean hero = IronFlight43.hero(self);
        boolean flying = hero && self.getAbilities().flying && !self.onGround();
        // Non-heroes lose sprint tracking and queued taps, so nothing fires when they become a
        // hero.
        if (!hero) {
            sprintDown = false;
            lastTap = Long.MIN_VALUE;
            pendingTaps = 0;
        }
        // Queued taps are sent only while flying with no screen open. Otherwise they are
        // discarded, not kept. The first heartbeat is due 4 ticks after the start.
        if (pendingTaps > 0) {
            if (flying && mc.screen == null) {
                IronFlightNet43.act(2, pendingTaps);
                sonicSent++;
                sonicRequested = true;
                sonicStarted = self.tickCount;
                sonicNextBeat = self.tickCount + 4;
                sonicIdle = 0;
            }
            pendingTaps = 0;
        }
        if (!sonicRequested) return;

        // Moving means combined strafe and forward input above 0.05, or jump or sneak held.
        boolean moving = self.input != null && (Math.abs(self.input.leftImpulse) + Math.abs(self.input.forwardImpulse) > 0.05F
                || self.input.jumping || self.input.shiftKeyDown);
        sonicIdle = moving ? 0 : sonicIdle + 1;
        int age = self.tickCount - sonicStarted;
        boolean released = !sprintHeld() && age > 13;
        // The request ends when flight stops, when sprint is up after tick 13, or when the player
        // is idle for 2 ticks in a row after tick 10. It also ends when tickCount has dropped
        // below the start value. Clearing sonicRequested makes this stop request go out once.
        if (!flying || released
                || (age > 10 && sonicIdle >= 2)
                || age < 0) {
            IronFlightNet43.act(4, 0);
            stopsSent++;
            sonicRequested = false;
        } else if (self.tickCount >= sonicNextBeat) {
            IronFlightNet43.act(3, 0);
            beatsSent++;
            // While the request lasts, a heartbeat is sent every 4 ticks.
            sonicNextBeat = self.tickCount + 4;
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
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Drawn only in first person with the local player as the camera.
        if (p == null || !mc.options.getCameraType().isFirstPerson() || mc.getCameraEntity() != p) return;
        IronFlightVis43 v = IronFlightVis43.get(p.getId());
        if (v == null || !v.hero) return;
        float partial = e.getPartialTick();
        float hands = Math.max(v.thrust(0, partial), v.thrust(1, partial));
        float rocket = v.thrust(4, partial);
        // Example: hands 0.5 and rocket 1.0 give k 0.9. Below 0.02 nothing is drawn.
        float k = Math.max(hands, rocket * 0.9F);
        if (k < 0.02F) return;
        double t = IronFlightVis43.time(partial);
        GuiGraphics g = e.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        float boost = v.state == 7 || v.state == 11 ? 1f : 0f;
        float fl = 0.82f + 0.18f * IronThrustFx43.flicker(t, 3);
        float fr = 0.82f + 0.18f * IronThrustFx43.flicker(t, 7);
        // With k of 1, alpha is 0.32, or 0.48 in states 7 and 11. Since k is clamped to 1.3, alpha
        // peaks at 0.624.
        float a = Mth.clamp(k, 0f, 1.3f) * (0.32f + 0.16f * boost);
        lastHudGlow = a;
        RenderSystem.enableBlend();
        // Additive blending with depth test off, so the glow only brightens the screen. Both are
        // restored after the second draw.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::getPositionTexColorShader);
        RenderSystem.setShaderTexture(0, IronThrustFx43.T_GLOW);
        BufferBuilder b = Tesselator.getInstance().getBuilder();
        b.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        Matrix4f m = g.pose().last().pose();
        float size = Math.min(w, h) * (0.55f + 0.2f * boost);
        // A side's glow alpha is 0 while fpShown reports true for it: false is the left side, true
        // the right.
        float gl = IronHands43.fpShown(false) ? 0f : 1f;
        float gr = IronHands43.fpShown(true) ? 0f : 1f;
        glow(b, m, -size * 0.08f, h + size * 0.05f, size * fl, 1f, 0.55f, 0.2f, a * fl * gl);
        glow(b, m, w + size * 0.08f, h + size * 0.05f, size * fr, 1f, 0.55f, 0.2f, a * fr * gr);
        glow(b, m, size * 0.02f, h + size * 0.04f, size * 0.42f * fl, 1f, 0.85f, 0.6f, a * 0.8f * fl * gl);
        glow(b, m, w - size * 0.02f, h + size * 0.04f, size * 0.42f * fr, 1f, 0.85f, 0.6f, a * 0.8f * fr * gr);
        BufferUploader.drawWithShader(b.end());
        RenderSystem.setShaderTexture(0, IronThrustFx43.T_SMOKE);
        b.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX_COLOR);
        // Six smoke puffs are spread evenly across the width, since i / 5 runs from 0 to 1. Alpha
        // is at most 0.035, or 0.07 when boosted.
        float sh = 0.035f * Mth.clamp(k, 0f, 1f) * (1f + boost);
        for (int i = 0; i < 6; i++) {
            float x = (float) (i / 5f * w + Math.sin(t * 0.37 + i * 1.9) * w * 0.04);
            float y = h - (float) (0.08 + 0.05 * Math.sin(t * 0.53 + i)) * h;
            glow(b, m, x, y, h * 0.22f, 1f, 0.9f, 0.8f, sh);
        }
        BufferUploader.drawWithShader(b.end());
        RenderSystem.enableDepthTest();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        hudFrames++;
    }

    public static long hudFrames;
    public static float lastHudGlow;

    /**
     * Emits one QUADS quad centred on (cx, cy) with half-size r, mapping the whole texture.
     */
    static void glow(BufferBuilder b, Matrix4f m, float cx, float cy, float r,
                     float red, float green, float blue, float a) {
        b.vertex(m, cx - r, cy + r, 0f).uv(0f, 1f).color(red, green, blue, a).endVertex();
        b.vertex(m, cx + r, cy + r, 0f).uv(1f, 1f).color(red, green, blue, a).endVertex();
        b.vertex(m, cx + r, cy - r, 0f).uv(1f, 0f).color(red, green, blue, a).endVertex();
        b.vertex(m, cx - r, cy - r, 0f).uv(0f, 0f).color(red, green, blue, a).endVertex();
    }

    /** Adds the thrust layer to every player skin renderer. */
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class IronFlightSetup43 {
        public static int layers;

        private IronFlightSetup43() {}

        @SubscribeEvent
        public static void addIronFlightLayers43(EntityRenderersEvent.AddLayers e) {
            // Null renderers are skipped. Every other skin gets exactly one layer.
            for (String skin : e.getSkins()) {
                PlayerRenderer r = e.getSkin(skin);
                if (r != null) {
                    r.addLayer(new IronThrustLayer43(r));
                    layers++;
                }
            }
        }
    }
}
