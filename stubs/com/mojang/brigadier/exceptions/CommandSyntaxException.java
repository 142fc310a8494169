// Stand-in for brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException, written for this mod from its callers; not the real class.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException {
}
