// Stand-in for Forge's net.minecraftforge.network.NetworkEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

public class NetworkEvent extends Event {
    /** What a message handler learns about the message: its direction and sender, and where work runs. */
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        /** The sending player on the server side; null on the client. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** Runs the work on the receiving side's next tick. */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            return NetworkLoopback.enqueue(direction.getReceptionSide(), runnable);
        }

        /** The loopback needs no reply, so this is not kept. */
        public void setPacketHandled(boolean packetHandled) {
        }
    }
}
