// Stand-in for brigadier's com.mojang.brigadier.CommandDispatcher, written for this mod from its callers; not the real class.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

/** The command tree: registers literal commands, parses a line against the tree and runs the command. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Parses the line word by word down the tree (only nodes the source may use; a matching literal
     * first, else the first argument that reads), then runs the command of the last node.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') {
                    throw CommandSyntaxException.create("Expected whitespace to end one argument, but found trailing data", reader);
                }
                reader.skip();
            }
            int start = reader.getCursor();
            CommandNode<S> next = null;
            CommandSyntaxException error = null;
            String word = reader.readUnquotedString();
            reader.setCursor(start);
            CommandNode<S> literal = node.getChild(word);
            // When a literal of that name exists but the source may not use it, this stub goes on
            // to try the argument children, whereas brigadier then tries nothing else at that
            // level.
            if (literal instanceof LiteralCommandNode<S> && literal.canUse(source)) {
                reader.setCursor(start + word.length());
                next = literal;
            } else {
                // The first argument that parses wins, with no backtracking; brigadier parses
                // every usable child and keeps the best result.
                for (CommandNode<S> child : node.getChildren()) {
                    if (!(child instanceof ArgumentCommandNode<S, ?> argument) || !child.canUse(source)) continue;
                    try {
                        Object value = argument.getType().parse(reader);
                        if (reader.canRead() && reader.peek() != ' ') {
                            throw CommandSyntaxException.create("Expected whitespace to end one argument, but found trailing data", reader);
                        }
                        context.putArgument(argument.getName(), value);
                        next = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        error = e;
                        reader.setCursor(start);
                    }
                }
            }
            if (next == null) {
                if (error != null) throw error;
                reader.setCursor(start);
                throw CommandSyntaxException.create(node == root ? "Unknown or incomplete command, see below for error"
                        : "Incorrect argument for command", reader);
            }
            node = next;
        }
        if (node.getCommand() == null) {
            // Brigadier's own message for a line with no command at its end is "Unknown command".
            throw CommandSyntaxException.create("Unknown or incomplete command, see below for error", reader);
        }
        return node.getCommand().run(context);
    }
}
