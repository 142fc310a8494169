// Stand-in for brigadier's com.mojang.brigadier.CommandDispatcher, written for this mod from its callers; not the real class.
package com.mojang.brigadier;

public class CommandDispatcher<T> {
}
