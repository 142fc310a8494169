// Stand-in for brigadier's com.mojang.brigadier.arguments.IntegerArgumentType, written for this mod from its callers; not the real class.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** An integer within bounds. */
public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, int.class);
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int value = reader.readInt();
        if (value < minimum) {
            reader.setCursor(start);
            // Brigadier raises its built-in "integer too low" exception type here, while this stub
            // builds a plain exception from a string with the same wording.
            throw CommandSyntaxException.create("Integer must not be less than " + minimum + ", found " + value, reader);
        }
        if (value > maximum) {
            reader.setCursor(start);
            throw CommandSyntaxException.create("Integer must not be more than " + maximum + ", found " + value, reader);
        }
        return value;
    }
}
