/*
 * Builds a crack pattern as ground-plane segments from a scale and seed: 12 jittered spokes of 14
 * segments, four-twig branches from steps 6 and 10 of each spoke, and a ring of arcs near the
 * centre. One Random seeded from the seed drives every jitter in a fixed order, so the same seed
 * and scale always give the same list.
 */
package dev.brivilia.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Seed-deterministic crack pattern built as line segments on the ground plane: radial spokes with
 * secondary branches and a broken ring near the centre.
 */
public final class FractureMesh9 {
    private FractureMesh9() {
    }

    /** Local x/z endpoints. {@code progress} is the segment's distance relative to the crater radius. */
    public record Segment(double ax, double az, double bx, double bz, float width, float progress) {
    }

    public static List<Segment> build(float scale, int seed) {
        // Rejected scales give an empty list instead of throwing.
        if (!Float.isFinite(scale) || scale <= 0f || scale > 8f) {
            return List.of();
        }
        List<Segment> segments = new ArrayList<>();
        // Changing the order or number of nextDouble calls below changes every pattern for a given
        // seed.
        Random random = new Random(seed * 354871L + 9029L);
        int rays = 12;
        int run = 14;

        for (int ray = 0; ray < rays; ray++) {
            // Each spoke takes its even share of the circle, nudged by up to ±0.12 radians.
            double angle = ray * (Math.PI * 2d / rays) + (random.nextDouble() - 0.5d) * 0.24d;
            // Spoke length is 77 to 100 percent of scale.
            double length = scale * (0.77d + random.nextDouble() * 0.23d);
            double px = 0d;
            double pz = 0d;
            for (int step = 1; step <= run; step++) {
                double radius = length * step / run;
                // Sideways wobble grows from nothing at the centre to ±0.11 radians at the tip.
                double normal = (random.nextDouble() - 0.5d) * 0.22d * radius / length;
                double x = Math.cos(angle + normal) * radius;
                double z = Math.sin(angle + normal) * radius;
                // Width tapers from about 0.113 near the centre toward 0.018 at the tip.
                float width = (float) (0.095d * (1d - radius / length) + 0.018d);
                segments.add(new Segment(px, pz, x, z, width, (float) (radius / scale)));

                // Secondary branches at steps 6 and 10 of each spoke.
                if (step == 6 || step == 10) {
                    // Even spokes branch to one side and odd spokes to the other.
                    double branchAngle = angle + (ray % 2 == 0 ? 1d : -1d)
                            * (0.55d + random.nextDouble() * 0.45d);
                    double bx = x;
                    double bz = z;
                    for (int twig = 1; twig <= 4; twig++) {
                        // At step 6 each twig reaches (8/14) × scale × 0.0725; later branches are
                        // shorter.
                        double reach = (1d - radius / length) * scale * 0.29d / 4d;
                        double nx = bx + Math.cos(branchAngle) * reach;
                        double nz = bz + Math.sin(branchAngle) * reach;
                        // A twig beyond the crater radius is skipped, but the walk continues from
                        // its end.
                        if (nx * nx + nz * nz <= scale * scale) {
                            segments.add(new Segment(bx, bz, nx, nz, width * 0.45f,
                                    (float) Math.min(1d, radius / scale + twig * 0.025d)));
                        }
                        bx = nx;
                        bz = nz;
                        branchAngle += (random.nextDouble() - 0.5d) * 0.30d;
                    }
                }
                px = x;
                pz = z;
            }
        }

        // Broken concentric ring near the centre; every fifth arc is left out.
        for (int seam = 0; seam < 18; seam++) {
            if (seam % 5 == 0) {
                continue;
            }
            double a0 = seam * Math.PI / 9d;
            double a1 = (seam + 1) * Math.PI / 9d;
            // Both ends of an arc share one radius, between 0.76 and 1.0 times scale × 0.17, so
            // each arc is a straight chord.
            double radius = scale * 0.17d * (0.88d + 0.12d * Math.sin(seam * 3.4d));
            segments.add(new Segment(Math.cos(a0) * radius, Math.sin(a0) * radius,
                    Math.cos(a1) * radius, Math.sin(a1) * radius, 0.040f, 0.20f));
        }
        return List.copyOf(segments);
    }
}
