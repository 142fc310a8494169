// Stand-in for Minecraft's net.minecraft.server.level.ServerBossEvent, written for this mod from its callers; not the real class.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket;
import net.minecraft.network.protocol.game.ClientboundBossEventPacket.Operation;
import net.minecraft.world.BossEvent;

/**
 * A boss bar on the server: name, progress, visibility and the players who see it. While it is
 * visible, each of its players' clients is sent the bar (added, its progress, removed).
 */
public class ServerBossEvent extends BossEvent {
    private static long made;

    private final UUID id = new UUID(0L, ++made);
    private final Component name;
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private float progress = 1.0F;
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
    }

    private void send(ServerPlayer player, Operation operation) {
        player.f_8906_.m_9829_(new ClientboundBossEventPacket(operation, id, name, progress));
    }

    /** setProgress. */
    public void m_142711_(float progress) {
        if (progress == this.progress) return;
        this.progress = progress;
        if (visible) for (ServerPlayer p : players) send(p, Operation.UPDATE_PROGRESS);
    }

    /** setVisible. */
    public void m_8321_(boolean visible) {
        if (visible == this.visible) return;
        this.visible = visible;
        for (ServerPlayer p : players) send(p, visible ? Operation.ADD : Operation.REMOVE);
    }

    /** addPlayer. */
    public void m_6543_(ServerPlayer player) {
        if (players.add(player) && visible) send(player, Operation.ADD);
    }

    /** removePlayer. */
    public void m_6539_(ServerPlayer player) {
        if (players.remove(player) && visible) send(player, Operation.REMOVE);
    }

    /** removeAllPlayers. */
    public void m_7706_() {
        for (ServerPlayer p : List.copyOf(players)) m_6539_(p);
    }
}
