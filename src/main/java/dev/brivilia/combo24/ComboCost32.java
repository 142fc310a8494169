/*
 * Puts an energy cost on starting a combo and changes the energy tick while a combo runs. start
 * checks the config and the player's energy, charges COST only after Combo24Server.startOriginal32
 * succeeds, and counts refused and free starts. energyTick hands every tick outside an active
 * server-side combo to the normal energy tick.
 */
package dev.brivilia.combo24;

import dev.brivilia.config37.Config37;
import dev.brivilia.energy26.Energy26Net;
import dev.brivilia.power.Energy26;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;

public final class ComboCost32 {
    public static final float COST = 35F;
    /**
     * Static running totals; this class never resets them.
     */
    public static int freeStarts, energyRefusals;

    private ComboCost32() {}

    public static boolean start(ServerPlayer player) {
        if (player == null || Combo24Server.active(player)) return false;
        boolean charge = Config37.consumeEnergy();
        // Refuses before trying to start, so a refused player loses no energy.
        if (charge && Energy26.energy(player) < COST) {
            energyRefusals++;
            player.m_5661_(Component.m_237110_("message.brivilia.combo.no_energy",
                    new Object[]{35}), true);
            return false;
        }
        // A failed start returns before anything is charged.
        if (!Combo24Server.startOriginal32(player)) return false;
        if (charge) {
            Energy26.setEnergy(player, Energy26.energy(player) - COST);
            Energy26Net.sync(player);
        } else {
            freeStarts++;
        }
        return true;
    }

    public static void energyTick(TickEvent.PlayerTickEvent event) {
        Player eventPlayer = event.player;
        boolean mobile = event.phase == TickEvent.Phase.END
                && eventPlayer instanceof ServerPlayer player && Combo24Server.active(player);
        // Outside an active combo, on the START phase, or on a client player, the regular energy
        // tick runs unchanged.
        if (!mobile) { Energy26.tickOriginal32(event); return; }
        ServerPlayer player = (ServerPlayer) eventPlayer;
        // During a combo the regular tick is skipped, and energy is synced only when f_19797_ is a
        // multiple of 5.
        if (player.f_19797_ % 5 == 0) Energy26Net.sync(player);
    }
}
