// Stand-in for Minecraft's net.minecraft.commands.arguments.EntityArgument, written for this mod from its callers; not the real class.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.world.entity.Entity;

/** An entity argument: a selector (@s, @p, @e[...], ...), a player name or a UUID. */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    /** entity(): exactly one entity. */
    public static EntityArgument m_91449_() {
        return new EntityArgument(true);
    }

    /** getEntity. */
    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121139_(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        EntitySelector selector = EntitySelector.parse(reader);
        if (single && selector.maxResults() > 1) {
            reader.setCursor(0);
            throw CommandSyntaxException.create("Only one entity is allowed, but the provided selector allows more than one", reader);
        }
        return selector;
    }
}
