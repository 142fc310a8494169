/*
 * Carries one ability code from client to server. The code travels as a single byte and is decoded
 * as unsigned. On the server thread it is forwarded to Pvp26.networkAction together with the
 * sending player.
 */
package dev.brivilia.network;

import dev.brivilia.pvp26.Pvp26;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/** Client-to-server request for a Superman ability. */
public record PowerActionPacket(int action) {
    /**
     * Action codes: the numeric value is the wire format, so client and server must agree on each
     * one.
     */
    public static final int TOGGLE_FLIGHT = 0;
    public static final int HEAT_START = 1;
    public static final int HEAT_STOP = 2;
    public static final int COLD_BREATH = 3;
    public static final int SUPER_BREATH = 4;
    public static final int XRAY = 5;
    public static final int SUPER_PUNCH = 6;
    public static final int THUNDERCLAP = 7;
    public static final int GRAB = 8;
    public static final int ULTIMATE = 9;
    public static final int LASER_BLAST = 10;
    public static final int STOP_SUPER_BREATH = 11;
    public static final int SONIC_BOOM = 12;
    public static final int STOP_COLD_BREATH = 13;
    public static final int SONIC_HEARTBEAT8 = 14;
    public static final int SONIC_STOP8 = 15;
    public static final int TOGGLE_EYES8 = 16;

    /**
     * Only the low 8 bits are written, so a code must stay within 0–255 to round-trip unchanged.
     */
    public void encode(FriendlyByteBuf buffer) { buffer.writeByte(action); }
    public static PowerActionPacket decode(FriendlyByteBuf buffer) { return new PowerActionPacket(buffer.readUnsignedByte()); }

    public static void handle(PowerActionPacket packet, Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context context = supplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // Decoded codes are always 0–255, so only the upper bound filters: codes 0 to 21 are
            // forwarded, and a request with no sender is dropped.
            if (player != null && packet.action >= 0 && packet.action <= 21) {
                Pvp26.networkAction(player, packet.action);
            }
        });
        // Marked handled at once, while the queued work runs later on the main server thread.
        context.setPacketHandled(true);
    }
}
