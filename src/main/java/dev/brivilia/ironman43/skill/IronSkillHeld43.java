package dev.brivilia.ironman43.skill;

import dev.brivilia.ironman43.skill.client.RepulsorVis43;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Whether the local client's player is holding an Iron Man skill pose.
 *
 * Probes each skill's held-state predicate by name through reflection and folds them into one
 * boolean. A skill whose class or method is missing from the build contributes nothing.
 * The probes are resolved on the first call and cached.
 */
public final class IronSkillHeld43 {

    /** Class name and static predicate name, separated by '#'. */
    static final String[] PROBES = {
            "dev.brivilia.ironman43.unibeam.Unibeam43#holdsSkillPose",
            "dev.brivilia.ironman43.cannon.IronManCannon43#holdsSkillPose",
            "dev.brivilia.ironman43.weapons.IronManWeapons43#holdsSkillPose",
            "dev.brivilia.ironman43.laser.IronManLaser43#holdsSkillPose",
    };

    /** Null until resolved; then the probes that were found. */
    private static Method[] probes;

    /** Call counters, for instrumentation only. */
    public static long calls, heldTrue;

    /** Probes that actually bound to the build; -1 before resolution. */
    public static int probesFound;
    static { probesFound = -1; }

    private IronSkillHeld43() {}

    /** @return true when the repulsor visual is active or ANY skill probe reports the player is holding its pose. */
    public static boolean held(AbstractClientPlayer p) {
        calls++;
        // A null player still counts in calls but returns before the probes are resolved, so
        // probesFound can stay -1.
        if (p == null) return false;
        // an active repulsor visual for this player counts as a held pose
        RepulsorVis43 v = RepulsorVis43.get(p.m_19879_());
        // The repulsor visual is checked first; when it is active, no probe is resolved or
        // invoked.
        if (v != null && v.active(RepulsorVis43.time(0f))) { heldTrue++; return true; }
        // Probes run in PROBES order and stop at the first true answer.
        for (Method m : probes()) {
            try {
                // A null or non-Boolean result counts as not held.
                if (Boolean.TRUE.equals(m.invoke(null, p))) { heldTrue++; return true; }
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // a skill whose state we can't read is treated as not-held, never as a crash
            }
        }
        return false;
    }

    /** Resolve the probes once and only once. */
    private static Method[] probes() {
        // An empty array is still non-null, so a build with none of the skills is not looked up
        // again.
        if (probes != null) return probes;
        List<Method> found = new ArrayList<>();
        for (String spec : PROBES) {
            int hash = spec.indexOf('#');
            // Skips specs with no '#' (-1) or with an empty class name (0).
            if (hash <= 0) continue;
            Method m = lookup(spec.substring(0, hash), spec.substring(hash + 1));
            if (m != null) found.add(m);
        }
        probes = found.toArray(new Method[0]);
        probesFound = probes.length;
        return probes;
    }

    /**
     * Finds a public static boolean predicate with the given name, trying the most specific
     * parameter type first.
     */
    private static Method lookup(String cls, String name) {
        Class<?> c;
        try {
            c = Class.forName(cls);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            return null; // the skill isn't on this build
        }
        // getMethod matches parameter types exactly, so a predicate declared for Player is not
        // found by the AbstractClientPlayer lookup; hence the walk up the hierarchy.
        for (Class<?> arg : new Class<?>[]{AbstractClientPlayer.class, Player.class,
                LivingEntity.class, Entity.class}) {
            try {
                Method m = c.getMethod(name, arg);
                // A non-static match is passed over because held invokes it with a null receiver.
                if (Modifier.isStatic(m.getModifiers())
                        && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) return m;
            } catch (NoSuchMethodException | RuntimeException | LinkageError ignored) {
                // not present at this signature; try the next, then give up
            }
        }
        return null;
    }
}
