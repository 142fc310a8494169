// Stand-in for brigadier's com.mojang.brigadier.tree.RootCommandNode, written for this mod from its callers; not the real class.
package com.mojang.brigadier.tree;

/** The tree's root. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true);
    }

    @Override
    public String getName() {
        return "";
    }
}
