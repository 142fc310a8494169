/*
 * Readies a player and an enemy for a combo. It cancels the player's ultimate, punch, cut and hero
 * power, resets advanced power state while keeping x-ray, removes FROZEN from the enemy and clears
 * the player's flight lock flag.
 */
package dev.brivilia.power;

import dev.brivilia.BriviLia;
import dev.brivilia.cut25.Cut25Server;
import dev.brivilia.punch24.Punch24Server;
import dev.brivilia.ultimate26.Ultimate26;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class ComboPrepare32 {
    private ComboPrepare32() {}
    public static boolean notBusy(ServerPlayer player) { return false; }
    public static boolean noTransportBlock(Entity entity) { return false; }
    public static boolean noFreezeBlock(LivingEntity entity, MobEffect effect) { return false; }

    /**
     * Requires a non-null, living player that passes two more state checks and wears the suit.
     */
    public static boolean usable(ServerPlayer player) {
        return player != null && player.m_6084_() && !player.m_213877_() && !player.m_5833_() && PowerEvents.hasSuit(player);
    }
    public static void prepare(ServerPlayer player, LivingEntity enemy) {
        Ultimate26.cancel32(player); Punch24Server.cancel(player); Cut25Server.stop(player); HeroPower9.disable(player);
        PowerState state = Energy26.state32(player);
        if (state != null) {
            // cleanup may reset xray, so its value is saved before the call and restored after it.
            boolean xray = state.xray; AdvancedPowers.cleanup(player, state); state.xray = xray;
            state.heating = false; state.wantsHeat = false;
        }
        player.m_8127_(); enemy.m_8127_(); enemy.m_21195_(BriviLia.FROZEN.get());
        // Writes the same persistent key that Energy26 uses for its flight lock, which lifts any
        // lock.
        player.getPersistentData().m_128379_("sr_flight26_locked", false);
    }
}
