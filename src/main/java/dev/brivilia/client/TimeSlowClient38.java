package dev.brivilia.client;

import dev.brivilia.network.ExtraNetwork24;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Client copy of the slow-time zones, filled from {@link ExtraNetwork24.TimeSync}. Every packet
 * carries the whole zone list, so each one replaces the last; a packet with no zones (the clear
 * packet) leaves the client outside any zone.
 */
public final class TimeSlowClient38 {
    /** Time rate inside a zone, as sent by the server (1 = normal speed). */
    public static float factor = 1F;
    private static float radius;
    private static ResourceLocation dimension;
    /** Zone centres, three doubles per zone. */
    private static double[] zones = new double[0];
    public static int packets;

    private TimeSlowClient38() {}

    public static void accept(ExtraNetwork24.TimeSync packet) {
        packets++;
        dimension = packet.dimension();
        factor = Float.isFinite(packet.factor()) ? Mth.m_14036_(packet.factor(), 0F, 1F) : 1F;
        radius = packet.radius();
        int count = Math.min(packet.zoneIds().length, packet.zonePos().length / 3);
        double[] next = new double[count * 3];
        System.arraycopy(packet.zonePos(), 0, next, 0, count * 3);
        zones = next;
    }

    /** True when the point lies within the radius of a zone in the level the client is in. */
    public static boolean cameraInZone(Vec3 point) {
        double[] z = zones;
        if (z.length == 0 || point == null) return false;
        Minecraft mc = Minecraft.m_91087_();
        // Zones of another dimension, or with no level loaded, never apply.
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().m_135782_().equals(dimension)) return false;
        // The same sphere test the server uses for entities.
        double r2 = (double) radius * radius;
        for (int i = 0; i + 2 < z.length; i += 3) {
            double dx = point.f_82479_ - z[i], dy = point.f_82480_ - z[i + 1], dz = point.f_82481_ - z[i + 2];
            if (dx * dx + dy * dy + dz * dz <= r2) return true;
        }
        return false;
    }

    /** Sound pitch multiplier for a time rate: slowed time plays lower, down to the 0.5 floor. */
    public static float pitchScale(float rate) {
        return Float.isFinite(rate) ? Mth.m_14036_(rate, 0.5F, 1F) : 1F;
    }
}
