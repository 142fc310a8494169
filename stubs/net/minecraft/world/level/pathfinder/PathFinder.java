// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.PathFinder, written for this mod from its callers; not the real class.
package net.minecraft.world.level.pathfinder;

public class PathFinder {
    public PathFinder(NodeEvaluator nodeEvaluator, int maxVisitedNodes) {
    }
}
