package dev.brivilia.solar26;

import dev.brivilia.item.SuitPieces;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Server side of the solar aura: advances the stored aura level each player tick
 * and syncs level and mode to the player and everyone tracking them.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class SolarAura {
    private SolarAura() {}

    /** Height at or above which a suited, non-absorbing player's aura holds instead of fading. */
    public static final double ALTITUDE = 250;
    public static final int GROW_TICKS = 100;
    public static final int FADE_TICKS = 200;
    public static final int DROP_TICKS = 20;
    public static final int HOLD = 0;
    public static final int GROW = 1;
    public static final int FADE = 2;
    public static final int DROP = 3;
    /** Persistent-data key of the aura level. */
    public static final String KEY = "sr_aura39";
    /** Persistent-data flag that is true while the player is absorbing sunlight. */
    static final String KEY_SOLAR = "sr_solar26";

    /** Ticks between resends while the aura is lit. */
    private static final int KEEPALIVE = 40;

    public static final String PROTOCOL = "1";
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("brivilia", "solar_aura39"), () -> PROTOCOL,
            NetworkRegistry.acceptMissingOr(PROTOCOL), NetworkRegistry.acceptMissingOr(PROTOCOL));
    private static boolean registered;
    private static final Map<UUID, int[]> SENT = new HashMap<>();
    public static int packetsSent, serverChanges, clonesKept;
    public static float lastServerLevel; public static int lastServerMode;

    /** The server-side mode. A player who cannot use the aura drops it; absorbing
     * grows it; otherwise it holds at altitude and fades below. */
    public static int mode(boolean able, boolean absorbing, double y, float level) {
        // Order matters: losing the suit overrides absorbing, and absorbing overrides altitude.
        if (!able) return level > 0 ? DROP : HOLD;
        if (absorbing) return level < 1 ? GROW : HOLD;
        if (y >= ALTITUDE) return HOLD;
        return level > 0 ? FADE : HOLD;
    }

    /** One server tick of the level for the given mode, clamped to [0, 1]. */
    public static float step(float level, int mode) {
        switch (mode) {
            // Per tick, 0.01 fills 0→1 in 100 ticks (GROW_TICKS), 0.005 empties it in 200
            // (FADE_TICKS) and 0.05 in 20 (DROP_TICKS).
            case GROW: level += 0.01F; break;
            case FADE: level -= 0.005F; break;
            case DROP: level -= 0.05F; break;
            default: break;
        }
        return level < 0 ? 0 : level > 1 ? 1 : level;
    }

    public static float ease(float level) {
        float t = level < 0 ? 0 : level > 1 ? 1 : level;
        // This is a smoothstep: 0.5 stays 0.5, and 0.25 becomes 0.15625.
        return t * t * (3 - 2 * t);
    }

    public static float level(ServerPlayer p) {
        float v = p.getPersistentData().m_128457_(KEY);
        // Non-finite stored values read as 0, and finite ones are clamped to [0, 1].
        return Float.isFinite(v) ? Math.max(0, Math.min(1, v)) : 0;
    }

    public static int sentMode(ServerPlayer p) {
        int[] sent = SENT.get(p.m_20148_());
        // -1 marks a mode not sent yet, which reads as HOLD.
        return sent == null || sent[0] < 0 ? HOLD : sent[0];
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer p)) return;
        update(p);
    }

    private static void update(ServerPlayer p) {
        CompoundTag tag = p.getPersistentData();
        float old = level(p);
        boolean suited = p.m_6084_() && !p.m_5833_()
                // the full set of suit pieces is required
                && SuitPieces.full(p);
        int want = mode(suited, tag.m_128471_(KEY_SOLAR), p.m_20186_(), old);
        float level = step(old, want);
        // The float comparison is exact. HOLD leaves the level untouched, so it writes nothing.
        if (level != old) {
            // a drained level removes the key instead of storing zero
            if (level <= 0) tag.m_128473_(KEY); else tag.m_128350_(KEY, level);
            serverChanges++; lastServerLevel = level; lastServerMode = want;
        }

        int[] sent = SENT.get(p.m_20148_());
        if (sent == null) {
            // nothing to tell clients about a player with no aura and nothing changing
            if (level <= 0 && want == HOLD) return;
            // Mode -1 never equals a real mode, so a new entry sends on this same tick.
            sent = new int[] {-1, 0}; SENT.put(p.m_20148_(), sent);
        }
        // This uses the server tick count, falling back to the player's own tick counter without a
        // server.
        int now = p.m_20194_() != null ? p.m_20194_().m_129921_() : p.f_19797_;
        // Ticks are counted since the last send. When a fade reaches 0, the mode changes from FADE
        // to HOLD on the next tick and one final packet goes out with level 0. After that, mode
        // and level stay put and nothing more is sent.
        if (want != sent[0] || (level > 0 && now - sent[1] >= KEEPALIVE)) {
            sent[0] = want; sent[1] = now;
            send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> p), p.m_19879_(), level, want);
        }
    }

    private static void send(PacketDistributor.PacketTarget target, int id, float level, int mode) {
        CHANNEL.send(target, new Aura(id, level, (byte) mode));
        packetsSent++; lastServerLevel = level; lastServerMode = mode;
    }

    /** A new observer gets the current aura without waiting for the next resend. */
    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer observer)
                || !(event.getTarget() instanceof ServerPlayer p)) return;
        float level = level(p);
        // This sends the last synced mode, not one recomputed here.
        if (level > 0) send(PacketDistributor.PLAYER.with(() -> observer), p.m_19879_(), level, sentMode(p));
    }

    /** SENT is cleared on login, respawn and dimension change so the state is sent again. */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) { SENT.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) { SENT.remove(event.getEntity().m_20148_()); }
    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { SENT.remove(event.getEntity().m_20148_()); }

    /** Keeps the aura level across clones that are not caused by death. */
    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        if (event.isWasDeath()) return;
        float v = event.getOriginal().getPersistentData().m_128457_(KEY);
        // Only a finite positive level is copied, capped at 1.
        if (Float.isFinite(v) && v > 0) { event.getEntity().getPersistentData().m_128350_(KEY, Math.min(1, v)); clonesKept++; }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { SENT.remove(event.getEntity().m_20148_()); }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) { SENT.clear(); }

    public static void register() {
        // This guard makes repeated calls register message id 0 only once.
        if (registered) return;
        registered = true;
        CHANNEL.registerMessage(0, Aura.class, Aura::encode, Aura::decode, Aura::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public record Aura(int id, float level, byte mode) {
        public void encode(FriendlyByteBuf b) { b.m_130130_(id); b.writeFloat(level); b.writeByte(mode); }
        public static Aura decode(FriendlyByteBuf b) { return new Aura(b.m_130242_(), b.readFloat(), b.readByte()); }
        /** Hands the aura to the client on its main thread; the client class is only
         * reached through the DistExecutor lambda. */
        public static void handle(Aura msg, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context ctx = context.get();
            // The work is queued so the client handler runs on the main thread, not the network
            // thread.
            ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () ->
                    () -> Solar26Client.acceptAura(msg.id, msg.level, msg.mode)));
            ctx.setPacketHandled(true);
        }
    }

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}
        @SubscribeEvent
        public static void setup(FMLCommonSetupEvent event) { event.enqueueWork(SolarAura::register); }
    }
}
