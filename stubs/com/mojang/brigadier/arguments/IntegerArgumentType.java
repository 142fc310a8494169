// Stand-in for brigadier's com.mojang.brigadier.arguments.IntegerArgumentType, written for this mod from its callers; not the real class.
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}
