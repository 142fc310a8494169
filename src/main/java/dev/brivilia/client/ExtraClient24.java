/*
 * Keeps per-entity slow-time and super-run flags received through accept, keyed by entity id.
 * Entries expire after 60 client ticks without a refresh, and everything is cleared when the
 * client level object changes. Each client tick, tickStart drains both key mappings and sends
 * toggles through ExtraNetwork24 (0 for slow, 1 for run). fov caps the FOV modifier at 1.15 for
 * running players. Setup registers the two mappings on the mod bus.
 */
package dev.brivilia.client;

import dev.brivilia.network.ExtraNetwork24;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client side of slow-time and super-run: key input, received states and the running FOV cap. */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class ExtraClient24 {
    public static final KeyMapping SLOW = new KeyMapping(
            "key.brivilia.slowtime", 90, "key.categories.brivilia");
    public static final KeyMapping RUN = new KeyMapping(
            "key.brivilia.superrun", 78, "key.categories.brivilia");
    /**
     * receivedAt is the clientTick at which the state arrived and drives expiry.
     */
    private record State(boolean slow, boolean run, int receivedAt, long serverTick) {}
    private static final Map<Integer, State> STATES = new HashMap<>();
    /**
     * The level is compared by identity, so any new level object, null included, clears all states
     * and counters.
     */
    private static Object lastLevel;
    private static int clientTick;
    public static int lastClientSkipped;
    public static long totalClientSkipped;

    private ExtraClient24() {}

    public static void accept(int entityId, boolean slow, boolean run, long serverTick) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (lastLevel != minecraft.f_91073_) { clear(); lastLevel = minecraft.f_91073_; }
        // A packet with both flags false removes the entry instead of storing it.
        if (slow || run) STATES.put(entityId, new State(slow, run, clientTick, serverTick));
        else STATES.remove(entityId);
    }
    public static boolean slow(Player player) {
        State state = STATES.get(player.m_19879_());
        return state != null && state.slow;
    }
    public static boolean running(Player player) {
        State state = STATES.get(player.m_19879_());
        return state != null && state.run;
    }
    public static void clear() { STATES.clear(); clientTick = 0; lastClientSkipped = 0; totalClientSkipped = 0L; }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void tickStart(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.START) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (lastLevel != minecraft.f_91073_) { clear(); lastLevel = minecraft.f_91073_; }
        // While paused or without a level or player, clientTick does not advance, so entries do
        // not expire.
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.m_91104_()) return;
        clientTick++;
        // Drop states not refreshed within 60 client ticks
        STATES.entrySet().removeIf(entry -> clientTick - entry.getValue().receivedAt > 60);
        // Toggling is allowed only with no screen open, a living player and a suited player.
        boolean canToggle = minecraft.f_91080_ == null
                && minecraft.f_91074_.m_6084_() && ClientPowers.suited(minecraft.f_91074_);
        // The loops drain every queued click even when toggling is not allowed, so presses made
        // with a screen open are dropped rather than sent later.
        while (SLOW.m_90859_()) {
            if (canToggle) ExtraNetwork24.toggle(0);
        }
        while (RUN.m_90859_()) {
            if (canToggle) ExtraNetwork24.toggle(1);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void fov(ComputeFovModifierEvent event) {
        // LOWEST priority runs after other listeners, and Math.min only lowers the modifier; the
        // cap is skipped when the player's abilities flag is set.
        if (running(event.getPlayer()) && !event.getPlayer().m_150110_().f_35935_)
            event.setNewFovModifier(Math.min(event.getNewFovModifier(), 1.15F));
    }

    @Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT,
            bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        @SubscribeEvent
        public static void extraKeys(RegisterKeyMappingsEvent event) {
            event.register(SLOW); event.register(RUN);
        }
    }
}
