// Stand-in for Forge's net.minecraftforge.network.NetworkHooks, written for this mod from its callers; not the real class.
package net.minecraftforge.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class NetworkHooks {
    /**
     * The packet that tells a client to add a mod entity. The client here mirrors the server's
     * entities itself, so the packet only names the entity.
     */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new SpawnEntity(entity.m_19879_(), entity.m_6095_());
    }

    public record SpawnEntity(int entityId, EntityType<?> type) implements Packet<ClientGamePacketListener> {
        /** Nothing to do on arrival: the client level already has the entity's twin. */
        @Override
        public void m_5797_(ClientGamePacketListener listener) {
        }
    }
}
