/*
 * Client-side Forge event handlers that turn key state into numbered action codes for HeroInput9
 * and pass per-tick and per-frame work on to renderers and animation helpers. At the END phase,
 * the tick handler first resets all edge and timing state whenever f_91073_ differs from
 * lastLevel. It then works out whether input is allowed, drains queued key clicks, and detects
 * double taps and holds for sprint, heat and breath. Last, it ticks visuals for every player in
 * the m_6907_ list. Static fields carry the previous tick's key state, so the detection only works
 * across consecutive tick calls. The nested Setup class registers keys, shaders, model layers and
 * the suit layer on the mod bus.
 */
package dev.brivilia.client;

import dev.brivilia.shazam42.Shazam42;

import java.io.IOException;
import java.lang.reflect.Method;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class ClientEvents {
    public static final KeyMapping FLIGHT = new KeyMapping("key.brivilia.flight", GLFW.GLFW_KEY_G, "key.categories.brivilia");
    public static final KeyMapping HEAT = new KeyMapping("key.brivilia.heat", GLFW.GLFW_KEY_R, "key.categories.brivilia");
    public static final KeyMapping COLD = key("cold", GLFW.GLFW_KEY_C);
    public static final KeyMapping BREATH = key("breath", GLFW.GLFW_KEY_B);
    public static final KeyMapping XRAY = key("xray", GLFW.GLFW_KEY_X);
    public static final KeyMapping PUNCH = key("punch", GLFW.GLFW_KEY_V);
    public static final KeyMapping CLAP = key("clap", GLFW.GLFW_KEY_H);
    public static final KeyMapping GRAB = key("grab", GLFW.GLFW_KEY_J);
    public static final KeyMapping ULTIMATE = key("ultimate", GLFW.GLFW_KEY_U);
    public static final KeyMapping MENU = key("menu", GLFW.GLFW_KEY_O);
    public static final ModelLayerLocation SUIT =
        new ModelLayerLocation(new ResourceLocation("brivilia", "suit"), "main");
    public static final ModelLayerLocation SUIT_SLIM =
        new ModelLayerLocation(new ResourceLocation("brivilia", "suit_slim"), "main");
    public static final ModelLayerLocation EYE_GLOW =
        new ModelLayerLocation(new ResourceLocation("brivilia", "eye_glow"), "main");
    /**
     * Heat key state between ticks: lastHeat holds the previous tick's hold, heartbeat counts held
     * ticks between resends, and lastHeatTap records the f_19797_ value of the last counted press.
     */
    private static boolean lastHeat;
    private static int heartbeat;
    private static boolean blastHeld;
    /**
     * -1000 acts as "no recent tap": f_19797_ minus it is far above 7, so the next press cannot
     * count as a double tap.
     */
    private static int lastHeatTap = -1000;
    private static boolean lastBreath;
    private static int breathHeartbeat;
    private static Object lastLevel;
    /// Sprint key state of the previous tick, for double-tap detection.
    private static boolean sprintWasDown;
    /**
     * Same sentinel as lastHeatTap. It is restored after a double tap fires, so a third press
     * opens a new window instead of firing again.
     */
    private static int lastSprintTap = -1000;
    /// Counts, per tick and per player, every player in Shazam flight
    /// without the Superman suit.
    public static int shazamFlightTicks;
    /**
     * sonicWas holds the previous sonicActive result, so a true-to-false change can be seen.
     * sonicSprintResends counts the STOP_SPRINTING packets sent, and it is never reset.
     */
    private static boolean sonicWas;
    public static long sonicSprintResends;
    // Optional Iron Man integration, looked up reflectively once.
    private static Method ironDeployed43;
    /**
     * Set on the first call whether or not the lookup succeeds. After a failed lookup,
     * ironDeployed43 stays null and ironMan43 returns false without retrying.
     */
    private static boolean ironLooked43;

    private ClientEvents() {
    }

    /**
     * For example, "cold" becomes "key.brivilia.cold" in the shared brivilia category, which
     * matches the two mappings built by hand above.
     */
    private static KeyMapping key(String name, int code) {
        return new KeyMapping("key.brivilia." + name, code, "key.categories.brivilia");
    }

    /**
     * Requires being transformed and not suited, so one player is never counted as both suited and
     * in Shazam flight.
     */
    private static boolean shazamFlight(AbstractClientPlayer player) {
        return Shazam42.isTransformed(player) && !ClientPowers.suited(player);
    }

    /** Whether the optional Iron Man suit is deployed on a player not wearing the Superman suit. */
    static boolean ironMan43(Player p) {
        if (!ironLooked43) {
            ironLooked43 = true;
            try {
                ironDeployed43 = Class
                    .forName("dev.brivilia.ironman43.IronMan43")
                    .getMethod("deployed", LivingEntity.class);
                // Only a presence check. If this class fails to load, the catch clears the method,
                // which disables the integration even when IronMan43 loaded.
                Class.forName("dev.brivilia.ironman43.flight.IronFlight43");
            } catch (Throwable t) {
                ironDeployed43 = null;
            }
        }
        // Any Throwable from invoke, including one thrown by the target, gives false. So does a
        // result that is not Boolean.TRUE.
        try {
            return ironDeployed43 != null && p != null
                && !ClientPowers.suited(p)
                && Boolean.TRUE.equals(ironDeployed43.invoke(null, p));
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * When a sonic boom ends while the local player is not sprinting, tells
     * the server to stop sprinting as well.
     */
    static void sonicSprint(LocalPlayer p) {
        boolean sonic = FlightClient8.sonicActive(p.m_19879_());
        // Fires only on the tick the boom turns off, and only while m_20142_ is false, so one
        // packet is sent per boom end.
        if (sonicWas && !sonic && !p.m_20142_()) {
            p.f_108617_.m_104955_(new ServerboundPlayerCommandPacket(
                p, ServerboundPlayerCommandPacket.Action.STOP_SPRINTING));
            sonicSprintResends++;
        }
        // Updated after the check so the next call compares against this tick.
        sonicWas = sonic;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs for every phase, ahead of the END-phase work below.
        HeroInput9.beforeTick(event);
        // HeroInput9.beforeTick above has already seen this phase; everything below runs once per
        // tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        // A reference comparison. On a change, all client power caches and edge state are cleared
        // so no tap window or held key carries over. shazamFlightTicks and sonicSprintResends are
        // kept.
        if (lastLevel != minecraft.f_91073_) {
            ClientPowers.clear();
            HeatVisionRenderer.clear();
            PowerVisuals.clear();
            lastHeat = false;
            heartbeat = 0;
            blastHeld = false;
            lastHeatTap = -1000;
            lastBreath = false;
            breathHeartbeat = 0;
            lastLevel = minecraft.f_91073_;
            SonicBoomRenderer.clear();
            FlightVfxRenderer.clear();
            sprintWasDown = false;
            lastSprintTap = -1000;
            sonicWas = false;
        }
        // Placed after the reset so that a change to null still clears state.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null) return;
        // Needs f_91080_ null, m_91104_ false, a suited local player and m_6084_ true.
        // FlightClient8 and ColdInput7 get only this flag, while HeroInput9 gets the wider one
        // below.
        boolean canInput = minecraft.f_91080_ == null && !minecraft.m_91104_()
            && ClientPowers.suited(minecraft.f_91074_)
            && minecraft.f_91074_.m_6084_();
        FlightClient8.tick(canInput);
        sonicSprint(minecraft.f_91074_);
        boolean shazamInput = minecraft.f_91080_ == null && !minecraft.m_91104_()
            && minecraft.f_91074_.m_6084_() && shazamFlight(minecraft.f_91074_);
        // Hero input is allowed for the suit, Shazam flight or a deployed Iron Man suit.
        HeroInput9.tick(canInput || shazamInput || (minecraft.f_91080_ == null
            && !minecraft.m_91104_() && minecraft.f_91074_.m_6084_()
            && ironMan43(minecraft.f_91074_)));
        ColdInput7.tick(canInput);
        // Double-tap sprint is only armed while canInput holds, f_35935_ is set, m_20096_ is false
        // and no ultimate is running.
        boolean flying = canInput && minecraft.f_91074_.m_150110_().f_35935_
            && !minecraft.f_91074_.m_20096_()
            && ClientPowers.getAbilities(minecraft.f_91074_).ultimatePhase() == 0;
        // A second sprint press within 7 ticks while flying sends action 12.
        boolean sprintDown = minecraft.f_91066_.f_92091_.m_90857_();
        if (flying) {
            // Rising edge only. For example, a press at tick 200 and another at tick 205 gives
            // ticksSince 5, which falls in 1..7, so action 12 is sent.
            if (sprintDown && !sprintWasDown) {
                int ticksSince = minecraft.f_91074_.f_19797_ - lastSprintTap;
                if (ticksSince > 0 && ticksSince <= 7) {
                    HeroInput9.legacyAction(12);
                    lastSprintTap = -1000;
                } else {
                    lastSprintTap = minecraft.f_91074_.f_19797_;
                }
            }
        } else {
            // Leaving the flying condition cancels a pending first tap.
            lastSprintTap = -1000;
        }
        sprintWasDown = sprintDown;
        SonicBoomRenderer.tick();
        // Clicks are always drained; actions are only sent while input is allowed.
        while (FLIGHT.m_90859_()) {
            if (canInput) HeroInput9.legacyAction(0);
        }
        // These arrays are paired by index and must keep equal length: COLD sends 3, XRAY 5, PUNCH
        // 6, CLAP 7, GRAB 8 and ULTIMATE 9.
        KeyMapping[] actionKeys = {COLD, XRAY, PUNCH, CLAP, GRAB, ULTIMATE};
        int[] actionCodes = {3, 5, 6, 7, 8, 9};
        for (int index = 0; index < actionKeys.length; index++) {
            while (actionKeys[index].m_90859_()) {
                if (canInput) HeroInput9.legacyAction(actionCodes[index]);
            }
        }
        // Heat is handled as a hold below; queued clicks are discarded.
        while (HEAT.m_90859_()) {
        }
        boolean heatDown = canInput && minecraft.f_91080_ == null && HEAT.m_90857_();
        // On the press tick, blast mode sends 2 and then 10 and clears lastHeatTap, so blast
        // presses never open a tap window. Beam mode sends 1.
        if (heatDown && !lastHeat) {
            // A second press within 7 ticks marks the blast as held.
            int sinceTap = minecraft.f_91074_.f_19797_ - lastHeatTap;
            blastHeld = sinceTap > 0 && sinceTap <= 7;
            lastHeatTap = LaserType29.selectedBlast() ? -1000 : minecraft.f_91074_.f_19797_;
            heartbeat = 0;
            if (LaserType29.selectedBlast()) {
                HeroInput9.legacyAction(2);
                HeroInput9.legacyAction(10);
            } else {
                HeroInput9.legacyAction(1);
            }
        } else if (heatDown && ++heartbeat >= 10) {
            heartbeat = 0;
            HeroInput9.legacyAction(LaserType29.selectedBlast()
                ? 10 : 1);
        }
        // Release edge: action 2 is sent once, including when the hold ended because canInput
        // dropped.
        if (!heatDown && lastHeat) {
            HeroInput9.legacyAction(2);
            blastHeld = false;
        }
        lastHeat = heatDown;
        if (!heatDown) heartbeat = 0;
        // Losing the local precondition also closes an unconfirmed tap window.
        if (!canInput || minecraft.f_91080_ != null) lastHeatTap = -1000;
        // Breath, like heat, is read as a hold, so queued clicks are thrown away.
        while (BREATH.m_90859_()) {
        }
        boolean breathDown = canInput && BREATH.m_90857_();
        // The || short-circuits on the press tick, so the counter stays 0. It sends then, sends
        // again on the next tick (0 % 10), and then on every tenth held tick after that.
        if (breathDown && (!lastBreath || breathHeartbeat++ % 10 == 0)) {
            HeroInput9.legacyAction(4);
        }
        // Release edge: action 11 is sent once.
        if (!breathDown && lastBreath) {
            HeroInput9.legacyAction(11);
        }
        lastBreath = breathDown;
        if (!breathDown) breathHeartbeat = 0;
        for (AbstractClientPlayer player : minecraft.f_91073_.m_6907_()) {
            ClientPowers.State state = ClientPowers.get(player);
            ClientPowers.AbilityState abilities = ClientPowers.getAbilities(player);
            // A player counts as heating when its state says so, when a blast is running, or
            // during ultimate phase 3.
            boolean heating = state.heating() || abilities.blastTicks() > 0
                || abilities.ultimatePhase() == 3;
            boolean suited = ClientPowers.suited(player);
            boolean shazam = !suited && shazamFlight(player);
            // Counts once per player per tick, so two players in Shazam flight add 2 each tick.
            if (shazam) shazamFlightTicks++;
            // Heat vision is only shown for suited players.
            HeatVisionRenderer.tick(player, suited && heating);
            // Shazam players get hero animations, but the heating pose is passed only for suited
            // players.
            HeroAnimations.tick(player, suited || shazam, state.flying(),
                suited && heating);
            FlightVfxRenderer.tick(player, state.flying(),
                abilities.ultimatePhase() > 0);
            HeroAnimations.tickCombat(player, abilities.ultimatePhase(), abilities.punchTicks(),
                abilities.clapTicks(), abilities.blastTicks(),
                abilities.grabbedEntityId(), abilities.throwTicks());
            PowerVisuals.tick(player, abilities);
        }
        // Pruning runs on ticks where f_19797_ is a multiple of 40.
        if (minecraft.f_91074_.f_19797_ % 40 == 0) ClientPowers.prune();
    }

    @SubscribeEvent public static void hud(RenderGuiEvent.Post event) {
        AbilityHud.render(event.getGuiGraphics());
    }

    /**
     * && binds tighter than ||, so the instanceof pattern covers only the Shazam term. Suited and
     * Iron Man players are checked on any Player.
     */
    @SubscribeEvent public static void fov(ComputeFovModifierEvent event) {
        boolean hero = ClientPowers.suited(event.getPlayer())
            || event.getPlayer() instanceof AbstractClientPlayer shazam && shazamFlight(shazam)
            || ironMan43(event.getPlayer());
        if (hero && ClientPowers.get(event.getPlayer()).flying()
            && event.getPlayer().m_20142_()) {
            // ~4.5% wider only while flying AND sprinting.
            event.setNewFovModifier(event.getNewFovModifier() * 1.045F);
        }
    }

    /**
     * No stage filtering happens here: every stage event goes unchanged to each renderer in this
     * order.
     */
    @SubscribeEvent public static void beams(RenderLevelStageEvent event) {
        CapeFlow6.captureView(event);
        HeatVisionRenderer.render(event);
        PowerVisuals.render(event);
        XrayRenderer.render(event);
        dev.brivilia.client.SonicBoomRenderer.render(event);
        dev.brivilia.client.FlightVfxRenderer.render(event);
        GroundCracks9.render(event);
    }

    @SubscribeEvent public static void flightKey8(InputEvent.Key event) {
        FlightClient8.key(event);
    }

    @SubscribeEvent public static void flightMouse8(InputEvent.MouseButton.Post event) {
        FlightClient8.mouse(event);
    }

    /**
     * Forwards movement input so HeroInput9 can change it before the player moves.
     */
    @SubscribeEvent public static void groundInput9(MovementInputUpdateEvent event) {
        HeroInput9.movement(event);
    }

    /**
     * Listens on the mod bus, unlike the outer class, which receives game-bus events.
     */
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {
        @SubscribeEvent public static void setup(FMLClientSetupEvent event) {
            // Initialized on the main thread through the setup work queue.
            event.enqueueWork(HeroAnimations::initialize);
        }

        /**
         * An IOException from shader registration is passed on to the event bus.
         */
        @SubscribeEvent public static void shaders(RegisterShadersEvent event) throws IOException {
            HeatVisionRenderer.register(event);
        }

        /**
         * Registers all ten KeyMapping fields. MENU is registered here but is not read in the tick
         * handler; FlightClient8 adds its own mappings.
         */
        @SubscribeEvent public static void keys(RegisterKeyMappingsEvent event) {
            event.register(FLIGHT);
            event.register(HEAT);
            for (KeyMapping key : new KeyMapping[]{COLD, BREATH, XRAY, PUNCH, CLAP,
                GRAB, ULTIMATE, MENU}) event.register(key);
            FlightClient8.register(event);
        }

        /**
         * SUIT and SUIT_SLIM differ only in the slim arm flag. EYE_GLOW uses a larger 0.53
         * inflation and the wide-arm mesh, and all three use 64 by 64 texture size.
         */
        @SubscribeEvent public static void models(EntityRenderersEvent.RegisterLayerDefinitions event) {
            event.registerLayerDefinition(SUIT, () -> LayerDefinition.m_171565_(
                PlayerModel.m_170825_(new CubeDeformation(0.32F), false), 64, 64));
            event.registerLayerDefinition(SUIT_SLIM, () -> LayerDefinition.m_171565_(
                PlayerModel.m_170825_(new CubeDeformation(0.32F), true), 64, 64));
            event.registerLayerDefinition(EYE_GLOW, () -> LayerDefinition.m_171565_(
                PlayerModel.m_170825_(new CubeDeformation(0.53F), false), 64, 64));
        }

        /**
         * Each skin type gets its own SuperSuitLayer, with slim set only for "slim"; missing
         * renderers are skipped.
         */
        @SubscribeEvent public static void layers(EntityRenderersEvent.AddLayers event) {
            for (String type : event.getSkins()) {
                PlayerRenderer renderer = event.getSkin(type);
                if (renderer != null) {
                    renderer.m_115326_(new SuperSuitLayer(renderer, event.getEntityModels(), type.equals("slim")));
                }
            }
        }
    }
}
