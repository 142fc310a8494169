/*
 * Builds a kneeling or standing figure's skeleton for a form number and a time value. rig() turns
 * the form and time into a kneel weight, moves the neck, chest lean, hand and elbow targets and
 * foot and knee targets between a standing and a posed set by that weight, and passes each limb to
 * solve(), which places a two-bone joint with fixed bone lengths. Legs then go through
 * kneeClearance() so the knee stays above a floor height. Form 2 replaces the arm targets with a
 * swing of its own.
 */
package dev.brivilia.client;

import dev.brivilia.client.GroundPoseMesh12.V;

/**
 * The figure's bone lengths and its joint solve.
 */
public final class PoseProportions14 {
    private PoseProportions14() {}

    public static final double UPPER_ARM = 0.290;
    public static final double FOREARM = 0.270;
    public static final double THIGH = 0.335;
    public static final double SHIN = 0.340;
    public static final double SPINE = 0.710;
    private static final V UP = new V(0, 1, 0);
    private static final V X = new V(1, 0, 0);
    private static final V Z = new V(0, 0, 1);

    private static V vec(double x, double y, double z) {
        return new V(x, y, z);
    }

    private static double smooth(double value) {
        return GroundPoseMesh12.smooth(value);
    }

    /**
     * Two-bone solve: the end is moved along the root-to-target line into reach, and the joint is
     * bent toward {@code preferredElbow}.
     */
    public static Chain solve(V root, V wrist, V preferredElbow, double first, double second) {
        V vector = wrist.sub(root);
        double distance = vector.len();
        // A zero-length vector has no direction, so straight down stands in for it.
        V direction = distance > 1e-10 ? vector.mul(1.0 / distance) : vec(0, -1, 0);
        // Clamping reach between the bone difference and the bone sum keeps the triangle solvable
        // and the square root below non-negative; bones 0.29 and 0.27 with a target 1.0 away give
        // reach 0.55999.
        double reach = Math.max(Math.abs(first - second) + 1e-6, Math.min(first + second - 1e-5, distance));
        V end = root.add(direction.mul(reach));
        V side = preferredElbow.sub(root);
        // Drops the part of side along the limb so it is perpendicular; if the preferred joint
        // lies on the line, the X axis, then Z, are used instead.
        side = side.sub(direction.mul(side.dot(direction)));
        if (side.len() < 1e-7) {
            side = X.sub(direction.mul(X.dot(direction)));
            if (side.len() < 1e-7) side = Z.sub(direction.mul(Z.dot(direction)));
        }
        side = side.norm();
        // Law of cosines: first = second = 0.3 and reach 0.4 give along 0.2 and height √(0.09 -
        // 0.04) ≈ 0.224.
        double along = (first * first - second * second + reach * reach) / (2.0 * reach);
        double height = Math.sqrt(Math.max(0.0, first * first - along * along));
        return new Chain(root.add(direction.mul(along)).add(side.mul(height)), end);
    }

    /**
     * Keeps the knee at or above a minimum height by turning it about the hip-to-ankle line; the
     * hip, the ankle and both bone lengths stay as they are.
     */
    private static Chain kneeClearance(V originalHip, Chain leg, double first, double second) {
        double floor = 0.148;
        if (leg.joint().y() >= floor) return leg;
        V axis = leg.end().sub(originalHip);
        double span = axis.len();
        V direction = axis.mul(1.0 / span);
        double along = (first * first - second * second + span * span) / (2.0 * span);
        // Not the hip itself but the centre of the circle, radius height, on which the knee can
        // lie with both bone lengths kept.
        V hip = originalHip.add(direction.mul(along));
        double height = Math.sqrt(Math.max(0.0, first * first - along * along));
        // Up projected into that circle's plane; a vertical leg leaves it zero and the leg is
        // returned unchanged.
        V side = UP.sub(direction.mul(direction.dot(UP)));
        double sideLen = side.len();
        if (height * sideLen < 1e-8) return leg;
        side = side.mul(1.0 / sideLen);
        V down = direction.cross(side).norm();
        // Sine of the angle above the centre that brings the knee to the floor height, clamped to
        // the top or bottom of the circle when that height cannot be reached.
        double lift = Math.max(-1.0, Math.min(1.0, (floor - hip.y()) / (height * sideLen)));
        double forward = Math.sqrt(Math.max(0.0, 1.0 - lift * lift));
        // Keeps the knee on the side of the hip-to-ankle line it was already on.
        if (leg.joint().sub(hip).dot(down) < 0.0) forward = -forward;
        V joint = hip.add(side.mul(height * lift)).add(down.mul(height * forward));
        return new Chain(joint, leg.end());
    }

    public static GroundPoseMesh12.Rig rig(int form, double second) {
        // Non-finite or negative time values count as 0.
        if (!Double.isFinite(second)) second = 0.0;
        second = Math.max(0.0, second);
        boolean air = form == 1 || form == 2;
        // Form 3 starts at 0.82 plus 0.18 times smooth(second / 2) up to 2, holds 1 up to 42, then
        // falls by smooth over the next 8; form 2 falls over 7, form 1 rises over 9, other forms
        // stay 0.
        double kneel = form == 3 ? (second <= 2.0 ? 0.82 + 0.18 * smooth(second / 2.0)
                : second <= 42.0 ? 1.0 : 1.0 - smooth((second - 42.0) / 8.0))
                : form == 2 ? 1.0 - smooth(second / 7.0)
                : form == 1 ? smooth(second / 9.0) : 0.0;
        kneel = Math.max(0.0, Math.min(1.0, kneel));
        V neck0 = vec(0.0, 0.790, 0.0);
        V neck1 = vec(0.0, air ? 0.370 : 0.365, air ? -0.130 : -0.170);
        V neck = neck0.lerp(neck1, kneel);
        double chestDeg = air ? 64.0 : 61.0;
        double chestAngle = Math.toRadians(chestDeg) * kneel;
        V chestAxis = vec(0.0, Math.cos(chestAngle), Math.sin(chestAngle));
        // The chest sits one spine length from the neck along an axis leaning back by up to 64 or
        // 61 degrees, scaled by kneel.
        V chest = neck.add(chestAxis.mul(SPINE));
        V[] shoulders = new V[2];
        V[] elbows = new V[2];
        V[] hands = new V[2];
        V[] hips = new V[2];
        V[] knees = new V[2];
        V[] feet = new V[2];
        for (int side = 0; side < 2; side++) {
            double sign = side == 0 ? -1.0 : 1.0;
            // Shoulders sit 0.125 back down the spine from the chest and 0.3125 to each side; side
            // 0 is negative x.
            shoulders[side] = chest.sub(chestAxis.mul(0.125)).add(vec(sign * 0.3125, 0.0, 0.0));
            V hand0 = vec(sign * 0.3125, 0.815, 0.0);
            V hand1 = air ? vec(sign * 0.300, 0.105, 0.540)
                    : side == 0 ? vec(-0.260, 0.100, 0.425) : vec(0.530, 0.940, 0.230);
            V hand = hand0.lerp(hand1, kneel);
            V elbow0 = vec(sign * 0.33, 1.08, 0.01);
            V elbow1 = air ? vec(sign * 0.38, 0.38, 0.47)
                    : side == 0 ? vec(-0.320, 0.380, 0.340) : vec(0.530, 1.000, -0.300);
            V elbow = elbow0.lerp(elbow1, kneel);
            if (form == 2) {
                // Form 2 swings the arm from the air pose up to 176 degrees while its reach grows,
                // measured from the shoulder of the full 64-degree lean.
                double t = smooth(second / 7.0);
                V leanAxis = vec(0.0, Math.cos(Math.toRadians(64.0)), Math.sin(Math.toRadians(64.0)));
                // Shoulder under the full air lean: the air neck plus 0.585, which is SPINE minus
                // the 0.125 shoulder drop, along the 64-degree axis.
                V joint = vec(0.0, 0.370, -0.130).add(leanAxis.mul(0.585)).add(vec(sign * 0.3125, 0.0, 0.0));
                V toHand = vec(sign * 0.300, 0.105, 0.540).sub(joint);
                double reach0 = toHand.len();
                // Angle of the hand in the y-z plane, measured from straight down toward +z.
                double la0 = Math.atan2(toHand.z(), -toHand.y());
                double la1 = Math.toRadians(176.0);
                double la = la0 + (la1 - la0) * t;
                // The sideways part shrinks to zero as t reaches 1, and remainder keeps bent a
                // unit vector.
                double bx = toHand.x() / reach0 * (1.0 - t);
                double remainder = Math.sqrt(1.0 - bx * bx);
                V bent = vec(bx, -Math.cos(la) * remainder, Math.sin(la) * remainder);
                // Just 0.0001 short of the arm's full length of 0.56, so the arm ends nearly
                // straight.
                double reach1 = 0.5599000000000001;
                double reach = reach0 + (reach1 - reach0) * t;
                hand = shoulders[side].add(bent.mul(reach));
                V elbowTarget = shoulders[side].add(vec(sign * 0.16, -Math.cos(la - 0.18) * 0.23,
                        Math.sin(la - 0.18) * 0.23));
                // The elbow hint moves from the air elbow to a point that turns with the arm, 0.18
                // radians behind it.
                elbow = vec(sign * 0.38, 0.38, 0.47).lerp(vec(elbowTarget.x(), elbowTarget.y(), elbowTarget.z()), t);
            }
            Chain arm = solve(shoulders[side], hand, elbow, UPPER_ARM, FOREARM);
            elbows[side] = arm.joint();
            hands[side] = arm.end();
            hips[side] = neck.add(vec(sign * 0.120, 0.0, 0.0));
            V foot0 = vec(sign * 0.120, 0.115, 0.0);
            V foot1 = side == 0 ? vec(-0.350, 0.115, -0.370) : vec(0.400, 0.115, 0.290);
            V knee0 = vec(sign * 0.120, 0.445, 0.010);
            V knee1 = side == 0 ? vec(-0.290, 0.130, -0.040) : vec(0.370, air ? 0.460 : 0.480, 0.180);
            Chain leg = kneeClearance(hips[side], solve(hips[side], foot0.lerp(foot1, kneel),
                    knee0.lerp(knee1, kneel), THIGH, SHIN), THIGH, SHIN);
            knees[side] = leg.joint();
            feet[side] = leg.end();
        }
        return new GroundPoseMesh12.Rig(neck, chest, shoulders, elbows, hands, hips, knees, feet, kneel, form);
    }

    public record Chain(V joint, V end) {}
}
