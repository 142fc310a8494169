/*
 * Keeps suit wearers free of mob effects: applicable denies new effects to an active player, and
 * tick removes every effect still present at the end of each server player tick. Both rely on
 * active, and tick also clears the MARKER flag from the player's persistent data whenever it finds
 * it set. When the player is not active, tick removes an f_19611_ effect only if that player was
 * marked and the effect matches signature.
 */
package dev.brivilia.power;

import dev.brivilia.pvp26.Pvp26;

import java.util.ArrayList;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;

/** Suit wearers refuse every mob effect; each tick their effects are stripped, fire is cleared and air refilled. */
public final class NightVision9 {
    /**
     * Key of a boolean flag in the player's persistent data, which tick reads and removes on the
     * first tick that sees it set.
     */
    static final String MARKER = "brivilia_natural_vision9";

    private record Application(ServerPlayer player, MobEffectInstance effect) {}

    private NightVision9() {}

    static boolean active(ServerPlayer player) { return player.m_6084_() && !player.m_5833_() && PowerEvents.hasSuit(player); }

    public static void applicable(MobEffectEvent.Applicable event) {
        if (Pvp26.allowFrozen(event)) return;
        if (event.getEntity() instanceof ServerPlayer player && active(player)) event.setResult(Event.Result.DENY);
    }

    /**
     * A null instance fails at once, so tick can pass the lookup result straight in; otherwise the
     * effect must be f_19611_ with m_19564_ of zero, m_19557_ from 1 to 600, and the three flag
     * checks as written.
     */
    static boolean signature(MobEffectInstance effect) {
        return effect != null && effect.m_19544_() == MobEffects.f_19611_ && effect.m_19564_() == 0 && effect.m_19557_() > 0
                && effect.m_19557_() <= 600 && effect.m_19571_() && !effect.m_19572_() && !effect.m_19575_();
    }

    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        boolean marked = event.player.getPersistentData().m_128471_(MARKER);
        // An inactive player is touched only when marked: the f_19611_ effect is removed only on a
        // signature match, but the flag is dropped either way.
        if (!active(player)) {
            if (marked && signature(player.m_21124_(MobEffects.f_19611_))) Pvp26.removeEffect(player, MobEffects.f_19611_);
            if (marked) event.player.getPersistentData().m_128473_(MARKER);
            return;
        }
        // Loops over a copy so removeEffect calls cannot change the collection being iterated.
        for (MobEffectInstance effect : new ArrayList<>(player.m_21220_())) Pvp26.removeEffect(player, effect.m_19544_());
        if (marked) event.player.getPersistentData().m_128473_(MARKER);
        player.m_20095_();
        player.m_20301_(player.m_6062_());
    }
}
