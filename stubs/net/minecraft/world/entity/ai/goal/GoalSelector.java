// Stand-in for Minecraft's net.minecraft.world.entity.ai.goal.GoalSelector, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs a mob's goals by priority (lower first): each tick running goals that can no longer
 * continue stop, then idle goals that can be used start when no running goal of a shared flag
 * has a better or equal priority (a worse one that is interruptable is stopped), then running
 * goals tick.
 */
public class GoalSelector {
    private final Set<WrappedGoal> goals = new LinkedHashSet<>();
    private final Map<Goal.Flag, WrappedGoal> locked = new EnumMap<>(Goal.Flag.class);
    private int tickCount;

    public void m_25352_(int priority, Goal goal) {
        goals.add(new WrappedGoal(priority, goal));
    }

    public Set<WrappedGoal> m_148105_() { return goals; }

    public void tick() {
        tickCount++;
        for (WrappedGoal w : sorted()) {
            if (w.isRunning() && !w.m_8045_()) w.m_8041_();
        }
        locked.entrySet().removeIf(e -> !e.getValue().isRunning());
        for (WrappedGoal w : sorted()) {
            if (w.isRunning() || !free(w) || !w.m_8036_()) continue;
            for (Goal.Flag f : w.getFlags()) {
                WrappedGoal other = locked.get(f);
                if (other != null) other.m_8041_();
                locked.put(f, w);
            }
            w.m_8056_();
        }
        for (WrappedGoal w : sorted()) {
            if (w.isRunning() && (w.m_183429_() || (tickCount & 1) == 0)) w.m_8037_();
        }
    }

    private boolean free(WrappedGoal w) {
        for (Goal.Flag f : w.getFlags()) {
            WrappedGoal other = locked.get(f);
            if (other != null && other.isRunning() && (other.getPriority() <= w.getPriority() || !other.isInterruptable())) return false;
        }
        return true;
    }

    private List<WrappedGoal> sorted() {
        List<WrappedGoal> out = new ArrayList<>(goals);
        out.sort((a, b) -> Integer.compare(a.getPriority(), b.getPriority()));
        return out;
    }
}
