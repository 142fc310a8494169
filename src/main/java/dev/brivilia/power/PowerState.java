/*
 * Mutable per-player record kept in the STATES map of PowerEvents and read or written by the power
 * classes in this package. The defaults matter: previousFlySpeed starts at 0.05, grabbedId at -1,
 * and ultimateStart at -1, which PowerEvents reads as no ultimate running.
 */
package dev.brivilia.power;

import java.util.UUID;

import net.minecraft.world.phys.Vec3;

final class PowerState {
    boolean powered;
    boolean previousMayFly;
    float previousFlySpeed = 0.05F;
    boolean wantsHeat;
    boolean heating;
    boolean lastFlying;
    boolean landingPending;
    int heatHeartbeat;
    int nextHeatDamage;
    int landingProtectionUntil;
    Vec3 beamEnd = Vec3.f_82478_;
    int coldUntil;
    int breathUntil;
    boolean wantsBreath;
    boolean breathBurstPending;
    int lastBreathSignal;
    int blastUntil;
    int punchAt;
    int clapAt;
    int punchUntil;
    int clapUntil;
    UUID punchTarget;
    UUID clapTarget;
    boolean xray;
    UUID grabbed;
    int grabbedId = -1;
    int grabExpires;
    int throwAt;
    int throwUntil;
    int ultimateStart = -1;
    boolean ultimateWasFlying;
    double ultimateTargetY;
    int sonicBoostUntil;
    boolean eyeGlow8;
    boolean fxSynced8;
    boolean sonicSent8;
    boolean eyeSent8;
    int nextFxSync8;
}
