// Stand-in for Minecraft's net.minecraft.world.level.pathfinder.NodeEvaluator, written for this mod from its callers; not the real class.
package net.minecraft.world.level.pathfinder;

public abstract class NodeEvaluator {
    /** Whether paths may pass through doors (the stand-in world has no doors). */
    public void m_77351_(boolean canPassDoors) {
    }
}
