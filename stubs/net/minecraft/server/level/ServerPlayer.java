// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer, written for this mod from its callers; not the real class.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/** The player on the integrated server. */
public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode();
    public ServerGamePacketListenerImpl f_8906_;
    private boolean disconnected;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.f_8906_ = new ServerGamePacketListenerImpl(new Connection(), this);
    }

    /** serverLevel. */
    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    /** hasDisconnected. */
    public boolean m_9232_() {
        return disconnected;
    }

    /** disconnect: the player has left the server. */
    public void m_9230_() {
        disconnected = true;
    }

    /** The client moves this player (its move packets set the position here), so the server runs no walk physics. */
    @Override
    public boolean m_6109_() {
        return false;
    }

    public boolean m_7500_() {
        return f_8941_.m_9290_() == GameType.CREATIVE;
    }

    @Override
    public boolean m_5833_() {
        return f_8941_.m_9290_() == GameType.SPECTATOR;
    }

    /** setGameMode: the abilities follow the mode. */
    public boolean m_143403_(GameType type) {
        if (!f_8941_.change(type)) return false;
        type.m_46398_(m_150110_());
        m_6885_();
        return true;
    }

    /** The command permission level: 4, the host of a world with cheats on. */
    public int permissionLevel() {
        return 4;
    }

    /** A command source for this player at its position. */
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_284548_(), permissionLevel(), f_8924_);
    }

    /** die: as a living entity's, and the death message goes to every player's chat. */
    @Override
    public void m_6667_(DamageSource source) {
        boolean alive = !f_20890_;
        super.m_6667_(source);
        if (!alive || !f_20890_) return;
        Component message = m_21231_().m_19293_();
        for (ServerPlayer p : f_8924_.m_6846_().m_11314_()) p.m_213846_(message);
    }

    /** sendSystemMessage: to the player's chat. */
    public void m_213846_(Component message) {
        deliver(message, false);
    }

    /** displayClientMessage: to the chat, or to the action bar. */
    public void m_5661_(Component message, boolean actionBar) {
        deliver(message, actionBar);
    }

    /** Hands the message to this player's client, as the chat packet would. */
    private void deliver(Component message, boolean actionBar) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc == null || mc.f_91074_ == null || mc.f_91074_.m_19879_() != m_19879_()) return;
        if (mc.m_91403_() != null) mc.m_91403_().systemChat(message, actionBar);
    }
}
