/*
 * Static rules that switch combo timing between airborne and grounded play. In air mode several
 * values are fixed (3 beats, last beat at 69, watchdog 97), and times are capped at AIR_END. The
 * air flag can ride in the sign of the altitude: encodeAltitude writes it and negative() reads it
 * back.
 */
package dev.brivilia.combo24;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Shared Air35 predicates and timing clamps. */
public final class ComboRules35 {
    public static final int AIR_END = 87;

    private ComboRules35() {}

    public static boolean isAir(ServerPlayer player) {
        // Airborne only if not on ground and the box 0.12 below is still free.
        return player != null && !player.m_20096_()
                && player.m_9236_().m_45756_(player, player.m_20191_().m_82383_(new Vec3(0.0, -0.12, 0.0)));
    }

    public static boolean selectStart(ServerPlayer player) {
        // A null player never starts; otherwise the air check chooses which server start runs.
        return player != null && (isAir(player) ? Combo24Server.startAir35(player) : Combo24Server.startGround35(player));
    }

    public static Vec3 airGround(ServerLevel level, Vec3 pos, int index, Entity caster) {
        // Only the position is checked. It is rejected when any component is NaN or infinite, or
        // when the sum of the components overflows.
        return pos != null && Double.isFinite(pos.f_82479_ + pos.f_82480_ + pos.f_82481_) ? pos : null;
    }

    public static int beatLimit(int ground, boolean air) {
        // Air mode allows 3 beats, indices 0 to 2, which is why finalBeat expects index 2 in the
        // air.
        return air ? 3 : ground;
    }

    public static int lastBeatTick(int lastTick, boolean air) {
        return air ? 69 : lastTick;
    }

    public static int endTick(int lastTick, boolean air) {
        return air ? AIR_END : lastTick;
    }

    public static int placeTime(int gameTime, boolean air) {
        return air ? Math.min(AIR_END, gameTime) : gameTime;
    }

    public static double visualTime(double raw, boolean air) {
        return air ? Math.min((double) AIR_END, raw) : raw;
    }

    public static double watchdogTime(double gameTime, boolean air) {
        return air ? 97.0 : gameTime;
    }

    public static double lastBeatTime(double gameTime, boolean air) {
        return air ? 69.0 : gameTime;
    }

    public static boolean finalBeat(int beatIndex, boolean air) {
        return beatIndex == (air ? 2 : 3);
    }

    public static float encodeAltitude(float altitude, boolean air) {
        // A zero altitude encodes as -0.0F in air mode, which negative() still reads as air.
        return air ? -Math.abs(altitude) : Math.abs(altitude);
    }

    /** Sign-bit test; -0.0F counts as negative. */
    public static boolean negative(float x) {
        return Float.floatToRawIntBits(x) < 0;
    }
}
