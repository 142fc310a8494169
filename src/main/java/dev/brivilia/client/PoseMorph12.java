/*
 * Wraps a target animation and, for its first length ticks, replaces the transforms of seven named
 * parts with a blend from a pose taken earlier by capture(); tick and setup pass straight to the
 * target. get3DTransform asks the target for its value, turns age plus the partial tick into a
 * 0..1 fraction, eases it per part through progress(), and mixes the two with blend(), which turns
 * rotations the short way round. Once age reaches length, or for a part outside PARTS, the
 * target's value passes through unchanged.
 */
package dev.brivilia.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

/**
 * Blends a captured pose of seven parts into another animation over a fixed number of ticks,
 * optionally letting arms, legs and body move over different parts of that time.
 */
public final class PoseMorph12 implements IAnimation {

    /**
     * capture() fills rows in this order and get3DTransform finds a part's row by its index here,
     * so a from array must come from this same list.
     */
    static final String[] PARTS = {"body", "torso", "head", "rightArm", "leftArm", "rightLeg", "leftLeg"};

    private final Vec3f[][] from;
    private final IAnimation to;
    private final int length;
    /** Arms, legs and body each move over their own part of the blend instead of all together. */
    private final boolean staged;
    /** Selects the staging order used for a blend into the prone pose. */
    private final boolean toProne;
    private int age;

    public PoseMorph12(Vec3f[][] from, IAnimation to, int length, boolean staged, boolean toProne) {
        this.from = from;
        this.to = to;
        // Clamped to at least 1 so the division in get3DTransform never divides by zero; zero or
        // negative lengths blend in one tick.
        this.length = Math.max(1, length);
        this.staged = staged;
        this.toProne = toProne;
    }

    /** Vanilla rest position of each part; rotations and scales rest at zero. */
    static Vec3f rest(String part, TransformType type) {
        if (type != TransformType.POSITION) return Vec3f.ZERO;
        return switch (part) {
            case "rightArm" -> new Vec3f(-5f, 2f, 0f);
            case "leftArm" -> new Vec3f(5f, 2f, 0f);
            case "rightLeg" -> new Vec3f(-1.9f, 12f, 0.1f);
            case "leftLeg" -> new Vec3f(1.9f, 12f, 0.1f);
            default -> Vec3f.ZERO;
        };
    }

    /**
     * Samples the source at tick 0 with each part's rest value as the default, indexed
     * [part][TransformType ordinal].
     */
    static Vec3f[][] capture(IAnimation from) {
        Vec3f[][] pose = new Vec3f[PARTS.length][TransformType.values().length];
        for (int i = 0; i < PARTS.length; i++) {
            for (TransformType type : TransformType.values()) {
                pose[i][type.ordinal()] = from.get3DTransform(PARTS[i], type, 0f, rest(PARTS[i], type));
            }
        }
        return pose;
    }

    @Override
    public void tick() {
        // Counting stops at length + 1, so age cannot overflow however long the morph stays in
        // use.
        if (age < length + 1) age++;
        to.tick();
    }

    @Override
    public boolean isActive() {
        return to.isActive();
    }

    @Override
    public void setupAnim(float partial) {
        to.setupAnim(partial);
    }

    /**
     * 0..1 over the blend, eased.  Staged: arms 0.14..0.98 (0..0.8 toward prone), legs 0..0.84
     * (0.23..1 toward prone), everything else 0.06..0.96.
     */
    public static float progress(String part, float progress, boolean staged, boolean toProne) {
        double a = 0.0, b = 1.0;
        if (staged) {
            if (part.endsWith("Arm")) {
                a = toProne ? 0.0 : 0.14;
                b = toProne ? 0.80 : 0.98;
            } else if (part.endsWith("Leg")) {
                a = toProne ? 0.23 : 0.0;
                b = toProne ? 1.0 : 0.84;
            } else {
                a = 0.06;
                b = 0.96;
            }
        }
        // Example: staged, a leg toward prone (a 0.23, b 1.0) at overall 0.5 gives (0.5 - 0.23) /
        // 0.77 ≈ 0.351; below 0.23 the leg has not started moving.
        double local = Math.max(0.0, Math.min(1.0, (progress - a) / (b - a)));
        // Smootherstep 6t^5 - 15t^4 + 10t^3: flat at both ends, and 0.5 maps to 0.5.
        return (float) (local * local * local * (local * (local * 6.0 - 15.0) + 10.0));
    }

    static float angularDelta(float from, float to) {
        // Java's % keeps the dividend's sign, so both corrections are needed. Example: 3.0 to -3.0
        // gives -6.0, then +2π ≈ 0.283, a short turn instead of six radians back.
        float delta = (float) ((to - from) % (2.0 * Math.PI));
        if (delta >= Math.PI) delta -= (float) (2.0 * Math.PI);
        if (delta < -Math.PI) delta += (float) (2.0 * Math.PI);
        return delta;
    }

    static Vec3f blend(Vec3f from, Vec3f to, float progress, TransformType type) {
        if (progress <= 0f) return from;
        if (progress >= 1f) return to;
        boolean rotation = type == TransformType.ROTATION;
        return new Vec3f(
                from.getX() + (rotation ? angularDelta(from.getX(), to.getX()) : to.getX() - from.getX()) * progress,
                from.getY() + (rotation ? angularDelta(from.getY(), to.getY()) : to.getY() - from.getY()) * progress,
                from.getZ() + (rotation ? angularDelta(from.getZ(), to.getZ()) : to.getZ() - from.getZ()) * progress
        );
    }

    @Override
    public Vec3f get3DTransform(String part, TransformType type, float tick, Vec3f value) {
        Vec3f target = to.get3DTransform(part, type, tick, value);
        if (age >= length) return target;
        for (int i = 0; i < PARTS.length; i++) {
            if (PARTS[i].equals(part)) {
                // Example: length 10, age 4, partial tick 0.5 gives 0.45 before easing.
                float progress = (age + Math.max(0f, Math.min(1f, tick))) / length;
                return blend(from[i][type.ordinal()], target, progress(part, progress, staged, toProne), type);
            }
        }
        return target;
    }
}
