/*
 * Turns an eligible laser hit into a one-hit vapor blast: eligible accepts only non-ultimate hits
 * on Mob targets passing m_6084_(), with m_21223_() under 50 and not boss; apply substitutes
 * Float.MAX_VALUE damage and records successful kills.
 */
package dev.brivilia.vapor26;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

public final class Vapor26 {
    private Vapor26() { }
    public static int vaporCount;
    /**
     * Stays -1 until the first recorded vapor kill.
     */
    public static int lastTargetId = -1;

    public static boolean eligible(LivingEntity target, boolean ultimate) {
        return !ultimate && target instanceof Mob && target.m_6084_() && target.m_21223_() < 50
            && !dev.brivilia.cut25.Cut25Server.boss(target);
    }

    public static boolean apply(ServerPlayer player, LivingEntity target, float damage, boolean ignoreHurtTimer, boolean ultimate) {
        boolean vapor = dev.brivilia.cut25.Cut25Server.selectedBlastVapor(player)
            && eligible(target, ultimate);
        // A vapor blast deals overwhelming damage so the target dies in one hit
        boolean hurt = dev.brivilia.power.AdvancedPowers.applyLaserDamage(
            player, target, vapor ? Float.MAX_VALUE : damage, ignoreHurtTimer);
        // Records a kill only when vapor was chosen, damage landed and m_6084_() now fails.
        if (vapor && hurt && !target.m_6084_()) {
            vaporCount++;
            lastTargetId = target.m_19879_();
            dev.brivilia.cut25.Cut25Net.vapor(target);
        }
        return hurt;
    }
}
