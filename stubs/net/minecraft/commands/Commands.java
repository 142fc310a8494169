// Stand-in for Minecraft's net.minecraft.commands.Commands, written for this mod from its callers; not the real class.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import net.minecraft.client.main.GameLog;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;

/**
 * The server's commands: the dispatcher with the vanilla commands the start uses (effect, weather, gamemode,
 * gamerule, difficulty), and running a typed line the way the game reports its outcome.
 */
public class Commands {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public Commands() {
        ArgumentType<EntitySelector> targets = EntitySelector::parse;
        ArgumentType<MobEffect> effect = reader -> {
            int start = reader.getCursor();
            String id = reader.readUnquotedString();
            MobEffect found = null;
            try {
                found = BuiltInRegistries.MOB_EFFECT.m_7745_(new ResourceLocation(id));
            } catch (IllegalArgumentException e) {
                // not an id: unknown below
            }
            if (found == null) {
                reader.setCursor(start);
                throw CommandSyntaxException.create("Unknown effect: " + id, reader);
            }
            return found;
        };
        // The vanilla effect command: give <targets> <effect> [seconds] [amplifier], clear [targets].
        dispatcher.register(m_82127_("effect").requires(s -> s.m_6761_(2))
                .then(m_82127_("give").then(m_82129_("targets", targets).then(m_82129_("effect", effect)
                        .executes(c -> give(c, 30, 0))
                        .then(m_82129_("seconds", IntegerArgumentType.integer(1, 1000000))
                                .executes(c -> give(c, IntegerArgumentType.getInteger(c, "seconds"), 0))
                                .then(m_82129_("amplifier", IntegerArgumentType.integer(0, 255))
                                        .executes(c -> give(c, IntegerArgumentType.getInteger(c, "seconds"),
                                                IntegerArgumentType.getInteger(c, "amplifier"))))))))
                .then(m_82127_("clear").executes(c -> clear(c.getSource(), Collections.singletonList(c.getSource().m_81373_())))
                        .then(m_82129_("targets", targets)
                                .executes(c -> clear(c.getSource(), c.getArgument("targets", EntitySelector.class).findEntities(c.getSource()))))));
        // The vanilla weather command: clear|rain|thunder [seconds]; without seconds it holds until changed.
        LiteralArgumentBuilder<CommandSourceStack> weather = m_82127_("weather").requires(s -> s.m_6761_(2));
        for (String kind : new String[] {"clear", "rain", "thunder"}) {
            weather.then(m_82127_(kind).executes(c -> weather(c.getSource(), kind, 0))
                    .then(m_82129_("seconds", IntegerArgumentType.integer(1, 1000000))
                            .executes(c -> weather(c.getSource(), kind, IntegerArgumentType.getInteger(c, "seconds")))));
        }
        dispatcher.register(weather);
        // The vanilla gamemode command, for the source's own game mode.
        LiteralArgumentBuilder<CommandSourceStack> gamemode = m_82127_("gamemode").requires(s -> s.m_6761_(2));
        // Each branch takes only the mode and changes the source's own player. The game's gamemode
        // command also takes optional targets, to set another player's mode.
        for (GameType type : GameType.values()) {
            gamemode.then(m_82127_(type.name().toLowerCase(Locale.ROOT)).executes(c -> gameMode(c.getSource(), type)));
        }
        dispatcher.register(gamemode);
        // The vanilla gamerule command, for the rules the stand-in holds: <rule> answers it, <rule> <value> sets it.
        ArgumentType<Boolean> bool = reader -> {
            int start = reader.getCursor();
            String value = reader.readUnquotedString();
            if (value.equals("true") || value.equals("false")) return value.equals("true");
            reader.setCursor(start);
            throw CommandSyntaxException.create(value.isEmpty() ? "Expected bool"
                    : "Invalid bool, expected true or false but found '" + value + "'", reader);
        };
        LiteralArgumentBuilder<CommandSourceStack> gamerule = m_82127_("gamerule").requires(s -> s.m_6761_(2));
        for (GameRules.Key<GameRules.BooleanValue> rule : GameRules.keys()) {
            gamerule.then(m_82127_(rule.toString()).executes(c -> rule(c.getSource(), rule, null))
                    .then(m_82129_("value", bool).executes(c -> rule(c.getSource(), rule, c.getArgument("value", Boolean.class)))));
        }
        dispatcher.register(gamerule);
        // The vanilla difficulty command: alone it answers the difficulty, with one it sets it.
        LiteralArgumentBuilder<CommandSourceStack> difficulty = m_82127_("difficulty").requires(s -> s.m_6761_(2))
                .executes(c -> {
                    Difficulty now = c.getSource().m_81372_().m_46791_();
                    c.getSource().m_288197_(() -> Component.m_237113_("The difficulty is " + title(now.name())), false);
                    return now.ordinal();
                });
        for (Difficulty d : Difficulty.values()) {
            difficulty.then(m_82127_(d.name().toLowerCase(Locale.ROOT)).executes(c -> difficulty(c.getSource(), d)));
        }
        dispatcher.register(difficulty);
    }

    private static int give(CommandContext<CommandSourceStack> c, int seconds, int amplifier) throws CommandSyntaxException {
        MobEffect effect = c.getArgument("effect", MobEffect.class);
        int applied = 0;
        for (Entity e : c.getArgument("targets", EntitySelector.class).findEntities(c.getSource())) {
            if (e instanceof LivingEntity living
                    && living.m_147207_(new MobEffectInstance(effect, seconds * 20, amplifier), c.getSource().m_81373_())) applied++;
        }
        if (applied == 0) throw new CommandSyntaxException("Unable to apply this effect (target is either immune to effects, or has something stronger)");
        int n = applied;
        c.getSource().m_288197_(() -> Component.m_237113_("Applied effect " + BuiltInRegistries.MOB_EFFECT.m_7981_(effect) + " to " + n + " target(s)"), true);
        return applied;
    }

    /**
     * Each target loses every effect it has. The game's effect clear also takes one effect, to
     * remove only that effect, but this stub's command tree has no branch for that.
     */
    private static int clear(CommandSourceStack source, List<Entity> targets) throws CommandSyntaxException {
        int cleared = 0;
        for (Entity e : targets) {
            if (!(e instanceof LivingEntity living)) continue;
            boolean any = false;
            for (MobEffect effect : new ArrayList<>(living.m_21221_().keySet())) any |= living.m_21195_(effect);
            if (any) cleared++;
        }
        if (cleared == 0) throw new CommandSyntaxException("Target has no effects to remove");
        int n = cleared;
        source.m_288197_(() -> Component.m_237113_("Removed every effect from " + n + " target(s)"), true);
        return cleared;
    }

    /** The game mode set on the source's player; 1 when it changed, 0 (and no message) when it was that mode already. */
    private static int gameMode(CommandSourceStack source, GameType type) throws CommandSyntaxException {
        if (!source.m_81375_().m_143403_(type)) return 0;
        source.m_288197_(() -> Component.m_237113_("Set own game mode to " + title(type.name()) + " Mode"), true);
        return 1;
    }

    /** A rule answered (value null) or set; the result is the rule's value, 1 or 0. */
    private static int rule(CommandSourceStack source, GameRules.Key<GameRules.BooleanValue> rule, Boolean value) {
        GameRules rules = source.m_81372_().m_46469_();
        if (value != null) rules.set(rule, value);
        boolean now = rules.m_46207_(rule);
        source.m_288197_(() -> Component.m_237113_("Gamerule " + rule + (value != null ? " is now set to: " : " is currently set to: ") + now),
                value != null);
        return now ? 1 : 0;
    }

    private static int difficulty(CommandSourceStack source, Difficulty difficulty) throws CommandSyntaxException {
        ServerLevel level = source.m_81372_();
        if (level.m_46791_() == difficulty) {
            throw new CommandSyntaxException("The difficulty did not change; it is already set to " + difficulty.name().toLowerCase(Locale.ROOT));
        }
        level.setDifficulty(difficulty);
        source.m_288197_(() -> Component.m_237113_("The difficulty has been set to " + title(difficulty.name())), true);
        return 0;
    }

    /** An enum constant's name as the game shows it: "CREATIVE" -> "Creative". */
    private static String title(String name) {
        return name.charAt(0) + name.substring(1).toLowerCase(Locale.ROOT);
    }

    /** Sets the server level's weather (the client's level shares it). */
    private static int weather(CommandSourceStack source, String kind, int seconds) {
        source.m_81372_().setWeather(kind.equals("rain"), kind.equals("thunder"), seconds * 20);
        String name = kind.equals("thunder") ? "rain & thunder" : kind;
        source.m_288197_(() -> Component.m_237113_("Set the weather to " + name), true);
        return 1;
    }

    /** literal. */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** argument. */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** getDispatcher. */
    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    /**
     * performPrefixedCommand: runs the line (a leading '/' is dropped). A syntax error is told to the
     * source in red with the place it went wrong; any other failure as the game's generic failure line.
     * Returns the command's result, 0 when it failed.
     */
    public int m_230957_(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getRawMessage()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int at = Math.min(e.getInput().length(), e.getCursor());
                source.m_81352_(Component.m_237113_((at > 10 ? "..." : "") + e.getInput().substring(Math.max(0, at - 10), at)
                        + e.getInput().substring(at) + "<--[HERE]"));
            }
            return 0;
        } catch (RuntimeException e) {
            GameLog.error("command '" + command + "'", e);
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command"));
            return 0;
        }
    }
}
