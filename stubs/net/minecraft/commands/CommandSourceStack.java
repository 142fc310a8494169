// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack, written for this mod from its callers; not the real class.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Who runs a command: the entity (a player here), its level, its permission level. */
public class CommandSourceStack implements SharedSuggestionProvider {
    private final Entity entity;
    private final ServerLevel level;
    private final int permission;
    private final MinecraftServer server;

    public CommandSourceStack(Entity entity, ServerLevel level, int permission, MinecraftServer server) {
        this.entity = entity;
        this.level = level;
        this.permission = permission;
        this.server = server;
    }

    /** hasPermission(level). */
    public boolean m_6761_(int level) {
        return permission >= level;
    }

    /** getEntity: the entity running the command, or null. */
    public Entity m_81373_() {
        return entity;
    }

    /** getPlayerOrException. */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** getLevel. */
    public ServerLevel m_81372_() {
        return level;
    }

    /** getServer. */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getPosition. */
    public Vec3 m_81371_() {
        return entity == null ? Vec3.f_82478_ : entity.m_20182_();
    }

    /** sendSuccess: the message to the source (the feedback flag only matters to other operators). */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) {
        if (entity instanceof ServerPlayer p) p.m_213846_(message.get());
    }

    /** sendFailure: the message in red. */
    public void m_81352_(Component message) {
        if (entity instanceof ServerPlayer p) p.m_213846_(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED));
    }
}
