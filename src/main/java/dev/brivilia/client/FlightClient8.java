/*
 * Tracks double presses of a client key binding to request sonic flight bursts, and keeps
 * per-entity sonic, gear and eye state from server updates to drive speed enforcement and eye glow
 * rendering. Input callbacks feed edge(), which times presses and queues up to three bursts;
 * tick() sends them, sends a heartbeat action every four ticks, and stops the request on idleness
 * or missing authorization. accept() stores updates by entity id stamped with world time, and an
 * entry counts as current for 40 ticks. All state is static and is wiped by clear() whenever the
 * world or local player object changes identity.
 */
package dev.brivilia.client;

import dev.brivilia.common.SonicTuning12;
import dev.brivilia.network.ModNetwork;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;

public final class FlightClient8 {
    private FlightClient8() {}

    /**
     * Registered through register(); tick() reads its held state, and only the press edge sends
     * action 16.
     */
    public static final KeyMapping EYES = new KeyMapping(
            "key.brivilia.eyes", 89, "key.categories.brivilia");

    private static final ResourceLocation RED_EYES = new ResourceLocation(
            "brivilia", "textures/entity/eyes_glow8.png");
    /**
     * Two presses no more than 450 ms apart, in nanoseconds, form a double press.
     */
    static final long DOUBLE_TAP_NANOS = 450_000_000L;
    /**
     * Entries are dropped in tick() once they are more than 80 ticks old and their glow has fully
     * faded.
     */
    private static final Map<Integer, Extra> EXTRA = new HashMap<>();

    /**
     * Identity of the world and local player the static state belongs to, compared by reference.
     */
    private static Object world;
    private static Object owner;
    /**
     * Long.MIN_VALUE marks that no first press is waiting for a partner.
     */
    private static long lastTap = Long.MIN_VALUE;
    private static boolean eyeWasDown;
    private static boolean pendingBurst;
    private static boolean physicalDown;
    private static boolean requested;
    private static boolean changedSpeed;
    private static boolean previousSprint;
    /**
     * Lets tick() do its work once per player tick even when it is called more often.
     */
    private static int lastTick = Integer.MIN_VALUE;
    private static int pendingBursts;
    private static int idleTicks;
    private static int started;
    private static int nextHeartbeat;
    private static float appliedSpeed;

    /**
     * seen holds the world time of the last update; previousGlow and glow are consecutive tick
     * values used for interpolation.
     */
    private static final class Extra {
        boolean sonic;
        boolean eyes;
        int gear;
        long seen;
        float previousGlow;
        float glow;
    }

    public static void register(RegisterKeyMappingsEvent event) {
        event.register(EYES);
    }

    /**
     * Passes presses and releases of option binding f_92091_ to edge() with the current nanosecond
     * clock.
     */
    public static void key(InputEvent.Key event) {
        if (Minecraft.m_91087_().f_91066_.f_92091_.m_90832_(
                event.getKey(), event.getScanCode())) {
            edge(event.getAction(), System.nanoTime());
        }
    }

    public static void mouse(InputEvent.MouseButton.Post event) {
        if (Minecraft.m_91087_().f_91066_.f_92091_.m_90830_(event.getButton())) {
            edge(event.getAction(), System.nanoTime());
        }
    }

    /**
     * Action 0 is a release and action 1 a press; other values are ignored, and physicalDown drops
     * a second press without a release between. Presses at t and t+300 ms give elapsed
     * 300,000,000, within the window, so a burst is queued and lastTap cleared so a third press
     * starts a new pair; a gap of 500 ms only records the new press.
     */
    static void edge(int action, long now) {
        if (action == 0) {
            physicalDown = false;
        } else if (action == 1 && !physicalDown) {
            physicalDown = true;
            if (!flightAllowed()) {
                lastTap = Long.MIN_VALUE;
            } else {
                // Without an earlier press, elapsed becomes Long.MAX_VALUE and fails the window;
                // the check for elapsed >= 0 rejects a negative difference.
                long elapsed = lastTap == Long.MIN_VALUE
                        ? Long.MAX_VALUE
                        : now - lastTap;
                if (elapsed >= 0L && elapsed <= DOUBLE_TAP_NANOS) {
                    pendingBurst = true;
                    // At most three bursts can be queued before tick() sends them.
                    pendingBursts = Math.min(3, pendingBursts + 1);
                    lastTap = Long.MIN_VALUE;
                } else {
                    lastTap = now;
                }
            }
        }
    }

    private static boolean inputAllowed() {
        Minecraft client = Minecraft.m_91087_();
        LocalPlayer player = client.f_91074_;
        return player != null && client.f_91073_ != null && client.f_91080_ == null
                && !client.m_91104_()
                && ClientPowers.suited(player)
                && player.m_6084_() && !player.m_5833_()
                && !player.m_20159_() && !player.m_5803_();
    }

    /**
     * Adds player conditions to inputAllowed(), including ultimate phase 0; both edge() and tick()
     * depend on it.
     */
    private static boolean flightAllowed() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        return inputAllowed() && player.m_150110_().f_35935_ && !player.m_20096_()
                && ClientPowers.getAbilities(player).ultimatePhase() == 0;
    }

    /**
     * Action 12 is never forwarded here, so bursts are sent only by tick().
     */
    public static void legacyAction(int action) {
        if (action != 12) {
            ColdInput7.sendLegacyAction(action);
        }
    }

    /**
     * Reapplies the forced speed at the start of the client tick, before movement, while a request
     * is active and authorized.
     */
    public static void beforeTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START || !requested || !flightAllowed()) return;
        if (authorized()) enforceSpeed();
    }

    public static void tick(boolean renderFrame) {
        Minecraft client = Minecraft.m_91087_();
        if (world != client.f_91073_ || owner != client.f_91074_) {
            clear();
            world = client.f_91073_;
            owner = client.f_91074_;
        }
        LocalPlayer player = client.f_91074_;
        if (player == null || client.f_91073_ == null) return;
        int playerTick = player.f_19797_;
        if (lastTick == playerTick) return;
        lastTick = playerTick;
        long time = client.f_91073_.m_46467_();
        for (Extra extra : EXTRA.values()) {
            extra.previousGlow = extra.glow;
            // Glow rises 0.25 per tick (0 to 1 in four ticks) and falls 0.22 per tick (1 to 0 in
            // five: 0.78, 0.56, 0.34, 0.12, 0) toward 1 while eyes are on and the update is within
            // 40 ticks.
            float target = time - extra.seen <= 40L && extra.eyes ? 1.0F : 0.0F;
            extra.glow = target > extra.glow
                    ? Math.min(target, extra.glow + 0.25F)
                    : Math.max(target, extra.glow - 0.22F);
        }
        EXTRA.entrySet().removeIf(entry ->
                time - entry.getValue().seen > 80L && entry.getValue().glow <= 0.0F);

        while (EYES.m_90859_()) {
            // Queued clicks are discarded; only the held state is used.
        }
        // Action 16 goes out once per press, on the tick the held state turns true.
        boolean eyeDown = renderFrame && inputAllowed() && EYES.m_90857_();
        if (eyeDown && !eyeWasDown) {
            ModNetwork.sendAction(16);
        }
        eyeWasDown = eyeDown;

        // Clears tap state too, so a press from before flight became disallowed cannot pair with a
        // later one.
        if (!renderFrame || !flightAllowed()) {
            stop(true);
            pendingBurst = false;
            pendingBursts = 0;
            physicalDown = false;
            lastTap = Long.MIN_VALUE;
            return;
        }

        if (pendingBurst) {
            pendingBurst = false;
            // The sprint state is captured on the first burst of a request so stop() can restore
            // it.
            if (!requested) {
                requested = true;
                previousSprint = player.m_20142_();
            }
            started = playerTick;
            nextHeartbeat = playerTick + 4;
            idleTicks = 0;
            // Between one and three action 12 messages are sent, one per queued double press.
            int count = Math.max(1, pendingBursts);
            pendingBursts = 0;
            for (int i = 0; i < count; i++) {
                ModNetwork.sendAction(12);
            }
        }
        if (!requested) return;

        boolean moved = player.f_108618_ != null && Math.abs(player.f_108618_.f_108566_)
                + Math.abs(player.f_108618_.f_108567_) > 0.05F;
        boolean vertical = player.f_108618_ != null
                && (client.f_91066_.f_92089_.m_90857_()
                || client.f_91066_.f_92090_.m_90857_());
        // Counts consecutive ticks with combined horizontal input at most 0.05 and neither
        // vertical key held.
        idleTicks = moved || vertical ? 0 : idleTicks + 1;

        // After a 10-tick grace, two idle ticks stop the request; a tick counter lower than
        // started also stops it, as does passing 16 ticks without authorization. With started 100,
        // idle ticks at 111 stop it, and an unauthorized state at 117 stops it.
        if (playerTick - started > 10
                && idleTicks >= 2
                || playerTick < started
                || playerTick - started > 16 && !authorized()) {
            stop(true);
            return;
        }
        if (playerTick >= nextHeartbeat) {
            ModNetwork.sendAction(14);
            nextHeartbeat = playerTick + 4;
        }
        if (authorized()) enforceSpeed();
    }

    /**
     * Records appliedSpeed so stop() can tell whether the flying speed is still the value set
     * here.
     */
    private static void enforceSpeed() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        Extra extra = extra(player);
        if (extra == null || !extra.sonic) return;

        // Sonic flight forces sprinting and the current gear's flying speed.
        appliedSpeed = SonicTuning12.speed(extra.gear);
        player.m_6858_(true);
        player.m_150110_().m_35943_(appliedSpeed);
        changedSpeed = true;
    }

    /**
     * Action 15 is sent only when a request was active and the caller asks to notify; sprint is
     * kept only if it was on before and binding f_92091_ is still held. Flying speed is reset to
     * 0.13 or 0.065 only when it still matches appliedSpeed within 0.0001, leaving a value changed
     * elsewhere alone.
     */
    private static void stop(boolean notifyServer) {
        Minecraft client = Minecraft.m_91087_();
        LocalPlayer player = client.f_91074_;
        if (requested && notifyServer && player != null && client.f_91073_ != null) {
            ModNetwork.sendAction(15);
        }
        if (changedSpeed && player != null && player == owner) {
            boolean keptSprint = previousSprint && client.f_91066_.f_92091_.m_90857_();
            player.m_6858_(keptSprint);
            if (ClientPowers.suited(player)
                    && ClientPowers.getAbilities(player).ultimatePhase() == 0
                    && Math.abs(player.m_150110_().m_35942_() - appliedSpeed) < 0.0001F) {
                player.m_150110_().m_35943_(player.m_150110_().f_35935_ && keptSprint
                        ? 0.13F
                        : 0.065F);
            }
        }
        requested = false;
        changedSpeed = false;
        idleTicks = 0;
    }

    public static void clear() {
        // stop runs before owner is cleared, since it restores speed only for the player that
        // still equals owner.
        stop(false);
        EXTRA.clear();
        owner = null;
        world = null;
        lastTap = Long.MIN_VALUE;
        eyeWasDown = false;
        pendingBurst = false;
        physicalDown = false;
        requested = false;
        lastTick = Integer.MIN_VALUE;
        pendingBursts = 0;
        idleTicks = 0;
        nextHeartbeat = 0;
        started = 0;
        appliedSpeed = 0.0F;
    }

    /**
     * Without a gear, sonic updates use gear 1 and others gear 0.
     */
    public static void accept(int id, boolean sonic, boolean eyes) {
        accept(id, sonic, eyes, sonic ? 1 : 0);
    }

    public static void accept(int id, boolean sonic, boolean eyes, int gear) {
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91073_ == null) return;
        if (world != client.f_91073_ || owner != client.f_91074_) {
            clear();
            world = client.f_91073_;
            owner = client.f_91074_;
        }
        Extra extra = EXTRA.computeIfAbsent(id, ignored -> new Extra());
        extra.sonic = sonic;
        // Gear is clamped by SonicTuning12 and kept at least 1 while sonic, 0 otherwise.
        extra.gear = sonic ? Math.max(1, SonicTuning12.clamp(gear)) : 0;
        extra.eyes = eyes;
        extra.seen = client.f_91073_.m_46467_();
        // A non-sonic update for the local player after the 10-tick grace ends the request without
        // messaging the server.
        if (client.f_91074_ != null && id == client.f_91074_.m_19879_()
                && requested && !sonic && client.f_91074_.f_19797_ - started > 10) {
            stop(false);
        }
    }

    /**
     * Returns null when the player's level is not the tracked world or the entry is more than 40
     * ticks old, so stale entries read as inactive before tick() removes them.
     */
    private static Extra extra(Player player) {
        Extra extra = EXTRA.get(player.m_19879_());
        return extra != null && player.m_9236_() == world
                && player.m_9236_().m_46467_() - extra.seen <= 40L
                ? extra : null;
    }

    static boolean authorized() {
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        Extra extra = player == null ? null : extra(player);
        return extra != null && extra.sonic;
    }

    /**
     * Same freshness test as extra(), keyed by entity id against the client's current world.
     */
    public static boolean sonicActive(int entityId) {
        Minecraft client = Minecraft.m_91087_();
        Extra extra = EXTRA.get(entityId);
        return extra != null
                && client.f_91073_ != null && client.f_91073_ == world
                && client.f_91073_.m_46467_() - extra.seen <= 40L
                && extra.sonic;
    }

    /**
     * Raw press state from edge(), regardless of whether flight is allowed.
     */
    public static boolean boostHeld9() {
        return physicalDown;
    }
    public static int sonicGear(int entityId) {
        return sonicActive(entityId) ? Math.max(1, EXTRA.get(entityId).gear) : 0;
    }

    public static boolean eyesActive(Player player) {
        Extra extra = extra(player);
        return extra != null && extra.eyes && ClientPowers.suited(player);
    }

    /**
     * The red eye texture replaces the fallback only while eyes are active, not heating,
     * blastTicks is 0 and ultimate phase is not 3.
     */
    public static ResourceLocation eyeTexture(
            ResourceLocation fallback, AbstractClientPlayer player) {
        ClientPowers.AbilityState state = ClientPowers.getAbilities(player);
        if (eyesActive(player) && !ClientPowers.get(player).heating()
                && state.blastTicks() == 0 && state.ultimatePhase() != 3) {
            return RED_EYES;
        }
        return fallback;
    }

    public static float eyeIntensity(float fallback,
            AbstractClientPlayer player, float partialTick) {
        if (!player.m_6084_() || !ClientPowers.suited(player)) return fallback;
        Extra extra = extra(player);
        if (extra == null) return fallback;

        // Glow is interpolated between the last two ticks, and the pulse multiplier stays between
        // 0.95 and 1.0; glow 0.5 to 0.75 at partial tick 0.5 gives 0.625 before the pulse.
        float transition = Math.max(0.0F, Math.min(1.0F, partialTick));
        float eased = extra.previousGlow
                + (extra.glow - extra.previousGlow) * transition;
        float heartbeat = 0.975F + 0.025F
                * (float) Math.sin((player.f_19797_ + partialTick) * 0.2D);

        // Interpolated glow with a slight pulse, never below the given intensity.
        return Math.max(fallback, eased * heartbeat);
    }
}
