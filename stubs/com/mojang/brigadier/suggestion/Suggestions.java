// Stand-in for brigadier's com.mojang.brigadier.suggestion.Suggestions, written for this mod from its callers; not the real class.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** Suggested completions. */
public record Suggestions(List<String> getList) {
}
