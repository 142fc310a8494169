// Stand-in for Minecraft's net.minecraft.server.level.ServerBossEvent, written for this mod from its callers; not the real class.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** A boss bar on the server: name, colour, progress, visibility and the players who see it. */
public class ServerBossEvent extends BossEvent {
    private final Component name;
    private final BossBarColor color;
    private final BossBarOverlay overlay;
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private float progress = 1.0F;
    private boolean visible = true;

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        this.name = name;
        this.color = color;
        this.overlay = overlay;
    }

    /** setProgress. */
    public void m_142711_(float progress) {
        this.progress = progress;
    }

    /** setVisible. */
    public void m_8321_(boolean visible) {
        this.visible = visible;
    }

    /** addPlayer. */
    public void m_6543_(ServerPlayer player) {
        players.add(player);
    }

    /** removePlayer. */
    public void m_6539_(ServerPlayer player) {
        players.remove(player);
    }

    /** removeAllPlayers. */
    public void m_7706_() {
        players.clear();
    }
}
