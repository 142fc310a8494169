// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.boss.enderdragon.phases;

import java.util.ArrayList;
import java.util.List;

/** A kind of dragon behaviour, known by its id. */
public class EnderDragonPhase<T extends DragonPhaseInstance> {
    private static final List<EnderDragonPhase<?>> PHASES = new ArrayList<>();

    public static final EnderDragonPhase<DragonPhaseInstance> f_31377_ = create("HoldingPattern");
    public static final EnderDragonPhase<DragonPhaseInstance> f_31386_ = create("Dying");
    public static final EnderDragonPhase<DragonPhaseInstance> f_31387_ = create("Hover");

    private final int id;
    private final String name;

    private EnderDragonPhase(int id, String name) {
        this.id = id;
        this.name = name;
    }

    private static EnderDragonPhase<DragonPhaseInstance> create(String name) {
        EnderDragonPhase<DragonPhaseInstance> p = new EnderDragonPhase<>(PHASES.size(), name);
        PHASES.add(p);
        return p;
    }

    public int m_31405_() { return id; }

    public static EnderDragonPhase<?> m_31398_(int id) {
        return id < 0 || id >= PHASES.size() ? f_31377_ : PHASES.get(id);
    }

    /**
     * Three here; Minecraft has eleven phases, where Dying is id 9 and Hover 10, not 1 and 2.
     */
    public static int m_31406_() { return PHASES.size(); }

    @Override
    public String toString() { return name + " (#" + id + ")"; }
}
