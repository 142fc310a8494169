/*
 * Runs the finisher's own versioned SimpleChannel and its three record packets. Registration
 * happens once, deferred to the main thread during common setup, and assigns packet ids in a fixed
 * order. A client press travels as Action and is handled on the server thread by
 * Finisher40Server.action with the sending player. The server sends State and Fx to the players
 * tracking an entity, or to one player. On the client these are passed to Finisher40Client, and
 * the public counters record sends and received presses.
 */
package dev.brivilia.finisher40;

import dev.brivilia.finisher40.client.Finisher40Client;

import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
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
 * The finisher's own network channel with three record packets.
 *
 * <ul>
 *   <li>{@link Action} C&rarr;S - a finisher press: move, target entity id (-1 = none) and two
 *       face values (NaN = not sent).</li>
 *   <li>{@link State} S&rarr;C - a snapshot of a finisher sequence.</li>
 *   <li>{@link Fx} S&rarr;C - a one-shot effect.</li>
 * </ul>
 */
public final class Finisher40Net
{
    /**
     * The client and server predicates both require this exact string, so a peer with any other
     * version is refused on this channel.
     */
    public static final String PROTOCOL = "2";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("brivilia", "finisher40"),
            () -> PROTOCOL,
            v -> PROTOCOL.equals(v),
            v -> PROTOCOL.equals(v));

    /**
     * Guards register() so the packet ids are assigned only once.
     */
    private static boolean registered;

    /** Packet counters. */
    public static int sentStates;
    /**
     * Counts every Fx sent through broadcast() and every message sent through around(), whatever
     * its type.
     */
    public static int sentFx;
    /**
     * Counts only presses that arrived with a non-null sender; it is incremented on the server
     * thread.
     */
    public static int receivedActions;

    private Finisher40Net()
    {
    }

    public static void register()
    {
        if (registered) return;
        registered = true;

        // Ids follow registration order: Action 0, State 1, Fx 2. Both sides must register in the
        // same order, so inserting a packet before another shifts the later ids.
        int id = 0;
        CHANNEL.registerMessage(id++, Action.class, Action::encode, Action::decode,
                Action::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
        CHANNEL.registerMessage(id++, State.class, State::encode, State::decode,
                State::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
        CHANNEL.registerMessage(id++, Fx.class, Fx::encode, Fx::decode,
                Fx::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
    }

    public static boolean registered()
    {
        return registered;
    }

    // ---- Client -> Server ----

    /**
     * Send a press without face values (both sent as NaN).
     */
    public static void action(int move, int targetId)
    {
        // NaN never equals itself, so a receiver can only detect "not sent" with Float.isNaN.
        CHANNEL.sendToServer(new Action(move, targetId, Float.NaN, Float.NaN));
    }

    /**
     * Send a press with face values.
     */
    public static void action(int move, int targetId, float faceForward, float faceHeight)
    {
        CHANNEL.sendToServer(new Action(move, targetId, faceForward, faceHeight));
    }

    // ---- Server -> Client ----

    public static void broadcast(ServerPlayer caster, Object message)
    {
        // Any message that is not an Fx is counted as a state.
        if (message instanceof Fx) sentFx++;
        else sentStates++;
        // Reaches every player tracking the caster plus the caster itself.
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> caster), message);
    }

    public static void around(net.minecraft.world.entity.Entity entity, Object message)
    {
        // Counted as an effect whatever the message is; only players receive packets, so a
        // non-player entity gets nothing itself.
        sentFx++;
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), message);
    }

    public static void sendTo(ServerPlayer observer, Object message)
    {
        sentStates++;
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> observer), message);
    }

    // ---- Packets ----

    /**
     * C&rarr;S press, handed to {@link Finisher40Server} on the server thread.
     */
    public record Action(int move, int targetId, float faceForward, float faceHeight)
    {
        public void encode(FriendlyByteBuf buf)
        {
            // Only the low 8 bits go out and decode reads them unsigned, so move must stay within
            // 0 to 255; for example 300 arrives as 44.
            buf.writeByte(move);
            buf.m_130130_(Math.max(0, targetId + 1)); // 0 = no target, else entity id + 1
            buf.writeFloat(faceForward);
            buf.writeFloat(faceHeight);
        }

        public static Action decode(FriendlyByteBuf buf)
        {
            final int move = buf.readUnsignedByte();
            // The one-shift round trip gives 57 → 58 → 57; any targetId of -1 or below is sent as
            // 0 and always comes back as -1.
            final int targetId = buf.m_130242_() - 1;
            final float faceForward = buf.readFloat();
            final float faceHeight = buf.readFloat();
            return new Action(move, targetId, faceForward, faceHeight);
        }

        public static void handle(Action action, Supplier<NetworkEvent.Context> ctx)
        {
            final NetworkEvent.Context c = ctx.get();
            // Network handlers do not run on the server thread, so the game-state call is queued
            // there; the sender is read inside the queued task.
            c.enqueueWork(() ->
            {
                final ServerPlayer sender = c.getSender();
                if (sender != null)
                {
                    receivedActions++;
                    Finisher40Server.action(sender, action.move, action.targetId,
                            action.faceForward, action.faceHeight);
                }
            });
            // Marks the packet handled right away; the queued work runs later.
            c.setPacketHandled(true);
        }
    }

    /** S&rarr;C sequence snapshot. */
    public record State(int casterId, UUID casterUuid, int targetId, int move, int phase, int t,
                        int outcome, int flags, float frameYaw, float holdF, float holdR,
                        float holdU, float heroLift, double sx, double sy, double sz,
                        // the timeline's phase ticks (-1 = unknown)
                        int grabAt, int beatAt, int fireAt, int releaseAt, int hitAt,
                        int mode)
    {
        public void encode(FriendlyByteBuf buf)
        {
            // Field order here must match decode exactly, since the buffer carries no field tags.
            buf.writeInt(casterId);
            buf.m_130077_(casterUuid);
            buf.writeInt(targetId);
            buf.writeByte(move);
            buf.writeByte(phase);
            // Negative t is clamped and sent as 0, with no +1 shift like the timeline ticks below;
            // for example -3 arrives as 0.
            buf.m_130130_(Math.max(0, t));
            buf.writeByte(outcome);
            buf.writeByte(flags);
            buf.writeFloat(frameYaw);
            buf.writeFloat(holdF);
            buf.writeFloat(holdR);
            buf.writeFloat(holdU);
            buf.writeFloat(heroLift);
            buf.writeDouble(sx);
            buf.writeDouble(sy);
            buf.writeDouble(sz);
            // +1 so that -1 fits the var-int
            buf.m_130130_(Math.max(0, grabAt + 1));
            // Example: -1 → 0 → -1 and 10 → 11 → 10; values below -1 come back as -1.
            buf.m_130130_(Math.max(0, beatAt + 1));
            buf.m_130130_(Math.max(0, fireAt + 1));
            buf.m_130130_(Math.max(0, releaseAt + 1));
            buf.m_130130_(Math.max(0, hitAt + 1));
            // Like move, phase, outcome and flags, mode is one unsigned byte, so it is limited to
            // 0 to 255.
            buf.writeByte(mode);
        }

        /**
         * Reads exactly in encode's order; a reordered read would shift every later field.
         */
        public static State decode(FriendlyByteBuf buf)
        {
            final int casterId = buf.readInt();
            final UUID casterUuid = buf.m_130259_();
            final int targetId = buf.readInt();
            final int move = buf.readUnsignedByte();
            final int phase = buf.readUnsignedByte();
            final int t = buf.m_130242_();
            final int outcome = buf.readUnsignedByte();
            final int flags = buf.readUnsignedByte();
            final float frameYaw = buf.readFloat();
            final float holdF = buf.readFloat();
            final float holdR = buf.readFloat();
            final float holdU = buf.readFloat();
            final float heroLift = buf.readFloat();
            final double sx = buf.readDouble();
            final double sy = buf.readDouble();
            final double sz = buf.readDouble();
            final int grabAt = buf.m_130242_() - 1;
            final int beatAt = buf.m_130242_() - 1;
            final int fireAt = buf.m_130242_() - 1;
            final int releaseAt = buf.m_130242_() - 1;
            final int hitAt = buf.m_130242_() - 1;
            final int mode = buf.readUnsignedByte();
            return new State(casterId, casterUuid, targetId, move, phase, t, outcome, flags,
                    frameYaw, holdF, holdR, holdU, heroLift, sx, sy, sz,
                    grabAt, beatAt, fireAt, releaseAt, hitAt, mode);
        }

        public static void handle(State state, Supplier<NetworkEvent.Context> ctx)
        {
            final NetworkEvent.Context c = ctx.get();
            // Runs only on a physical client; the nested supplier keeps Finisher40Client from
            // being loaded on a dedicated server.
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> Finisher40Client.accept(state)));
            c.setPacketHandled(true);
        }
    }

    /** S&rarr;C one-shot effect. */
    public record Fx(int casterId, int targetId, int kind, float x, float y, float z,
                     float dx, float dy, float dz, float extra)
    {
        public void encode(FriendlyByteBuf buf)
        {
            buf.writeInt(casterId);
            buf.writeInt(targetId);
            buf.writeByte(kind);
            buf.writeFloat(x);
            buf.writeFloat(y);
            buf.writeFloat(z);
            buf.writeFloat(dx);
            buf.writeFloat(dy);
            buf.writeFloat(dz);
            buf.writeFloat(extra);
        }

        public static Fx decode(FriendlyByteBuf buf)
        {
            // Java evaluates arguments left to right, so these reads follow encode's field order.
            return new Fx(buf.readInt(), buf.readInt(), buf.readUnsignedByte(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(),
                    buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat());
        }

        public static void handle(Fx fx, Supplier<NetworkEvent.Context> ctx)
        {
            final NetworkEvent.Context c = ctx.get();
            c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                    () -> () -> Finisher40Client.acceptFx(fx)));
            c.setPacketHandled(true);
        }
    }

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class NetSetup
    {
        private NetSetup()
        {
        }

        @SubscribeEvent
        public static void finisherNetSetup(FMLCommonSetupEvent event)
        {
            // Deferred to the main thread because common setup handlers can run in parallel;
            // register() itself ignores repeat calls.
            event.enqueueWork(Finisher40Net::register);
        }
    }
}
