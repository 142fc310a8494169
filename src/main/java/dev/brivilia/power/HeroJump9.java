/*
 * Raises a suited player's upward jump speed to a fixed value while keeping horizontal motion.
 */
package dev.brivilia.power;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;

/** Raises the jump height of suited players. */
public final class HeroJump9 {

    private HeroJump9() {}

    /** Handles {@link net.minecraftforge.event.entity.living.LivingEvent.LivingJumpEvent}. */
    public static void jump(LivingEvent.LivingJumpEvent event) {
        // Skips non-players, unsuited or dead players, and any player for whom one of the listed
        // state checks is true.
        if (!(event.getEntity() instanceof Player player)
                || !PowerEvents.hasSuit(player)
                || !player.m_6084_() || player.m_5833_() || player.m_150110_().f_35935_
                || player.m_20159_() || player.m_5803_()
                || player.m_20069_() || player.m_20077_()) {
            return;
        }
        var velocity = player.m_20184_();
        // Keep horizontal motion; raise only a weaker upward jump.
        if (Double.isFinite(velocity.f_82480_)
                && velocity.f_82480_ > 0.0
                && velocity.f_82480_ < 0.776070327558015) {
            player.m_20256_(new Vec3(velocity.f_82479_,
                    0.776070327558015, velocity.f_82481_));
            player.f_19864_ = true;
        }
    }
}
