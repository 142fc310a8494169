package dev.brivilia.ironman43.skill;

/**
 * The holo shield's outline, a heater shape in the shield's own plane: x across (arc length along
 * the ring wall, blocks), y downward from the top edge, from 0 to {@link ShieldShape43#H}. The top
 * edge arches slightly, the sides reach {@link ShieldShape43#HALF_W} a quarter of the way down and
 * close to a point at the foot. Symmetric about x = 0; the last point joins the first.
 */
final class ShieldOutline43 {

    /** Right side from the top centre down to the foot, then the left side back up. */
    static final double[] X = {
            0.0, 0.18, 0.32, 0.41, 0.445, 0.452644, 0.447, 0.43, 0.395, 0.34, 0.27, 0.19, 0.10,
            0.0,
            -0.10, -0.19, -0.27, -0.34, -0.395, -0.43, -0.447, -0.452644, -0.445, -0.41, -0.32, -0.18};
    static final double[] Y = {
            0.0, 0.012, 0.04, 0.10, 0.20, 0.55, 0.80, 1.05, 1.30, 1.55, 1.78, 1.98, 2.14,
            2.25,
            2.14, 1.98, 1.78, 1.55, 1.30, 1.05, 0.80, 0.55, 0.20, 0.10, 0.04, 0.012};

    private ShieldOutline43() {}
}
