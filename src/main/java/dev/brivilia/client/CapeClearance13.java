/*
 * Pushes points out of body capsules along z only, toward the side given by sign. bound intersects
 * the vertical line through (x, y) with a capsule and returns the lowest (sign < 0) or highest z
 * of the overlap, or NaN on a miss; project applies it to every capsule.
 */
package dev.brivilia.client;

import java.util.List;

/** Continuous cape clearance: signed push reacts to the enter/exit side. */
public final class CapeClearance13 {
    private CapeClearance13() {}
    public record Capsule(GroundPoseMesh12.V a, GroundPoseMesh12.V b, double radius) {}

    public static double bound(double x, double y, Capsule c, int sign) {
        double ax = c.a.x(), ay = c.a.y(), az = c.a.z();
        double dx = c.b.x() - ax, dy = c.b.y() - ay, dz = c.b.z() - az;
        double px = x - ax, py = y - ay, a2 = dx * dx + dy * dy;
        double b = px * dx + py * dy;
        // Roots of a2 t² - 2bt + |p|² - r² = 0 are the axis parameters where the xy distance to
        // the axis equals the radius.
        double disc = b * b - a2 * (px * px + py * py - c.radius * c.radius);
        if (a2 < 1e-14) {
            // With a=(0,0,0), b=(0,0,1), r=0.5 and point (0.3,0), h is 0.4, giving -0.4 for sign
            // -1 and 1.4 otherwise.
            if (px * px + py * py > c.radius * c.radius) return Double.NaN;
            double h = Math.sqrt(Math.max(0, c.radius * c.radius - px * px - py * py));
            return sign < 0 ? Math.min(az, az + dz) - h : Math.max(az, az + dz) + h;
        }
        if (disc < 0) return Double.NaN;
        double root = Math.sqrt(Math.max(0, disc));
        double t0 = Math.max(0, (b - root) / a2), t1 = Math.min(1, (b + root) / a2);
        if (t0 > t1) return Double.NaN;
        double t = Math.max(t0, Math.min(t1, b / a2 + sign * dz * root / (a2 * Math.sqrt(a2 + dz * dz))));
        return az + dz * t + sign * Math.sqrt(Math.max(0, c.radius * c.radius - a2 * t * t + 2 * b * t - (px * px + py * py)));
    }

    public static GroundPoseMesh12.V project(GroundPoseMesh12.V p, List<Capsule> capsules, int sign, double margin) {
        double z = p.z();
        for (Capsule c : capsules) {
            double bound = bound(p.x(), p.y(), new Capsule(c.a, c.b, c.radius + margin), sign);
            // The radius is inflated by margin and the bound offset by margin again; z only moves
            // toward sign, so points already clear stay put.
            if (Double.isFinite(bound)) z = sign < 0 ? Math.min(z, bound - margin) : Math.max(z, bound + margin);
        }
        return new GroundPoseMesh12.V(p.x(), p.y(), z);
    }

    public static double distance(GroundPoseMesh12.V p, Capsule c) {
        GroundPoseMesh12.V ab = c.b.sub(c.a);
        // The 1e-14 floor makes a zero-length axis measure distance to a.
        double t = Math.max(0, Math.min(1, p.sub(c.a).dot(ab) / Math.max(1e-14, ab.dot(ab))));
        return p.sub(c.a.add(ab.mul(t))).len();
    }
}
