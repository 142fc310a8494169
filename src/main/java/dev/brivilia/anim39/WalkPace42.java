package dev.brivilia.anim39;

import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A calmer walking pace for the suit.
 *
 * <p>While the suit's +0.4 MULTIPLY_TOTAL speed modifier is on and the player
 * is neither sprinting, flying nor super running, a transient -2/7
 * MULTIPLY_TOTAL modifier is added to the movement speed; it is removed as
 * soon as any of those conditions no longer holds.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class WalkPace42 {
  /**
   * Matched against the suit's own modifier and the super run modifier; PACE is the only modifier
   * this class adds or removes.
   */
  static final java.util.UUID SUIT_SPEED = java.util.UUID.fromString("4b0e7c57-207e-49a7-9118-437b299abcf2");
  static final java.util.UUID SUPER_RUN = java.util.UUID.fromString("7dadf3e1-9ef4-46eb-91b4-1fd4d8242401");
  public static final java.util.UUID PACE = java.util.UUID.fromString("3f42a7d1-5c2e-4b8a-9e61-0d4a42c0f7a1");

  // (1 + 0.4) * (1 - 2/7) = 1: with the suit bonus on, the walk falls back to the bare speed
  public static final double PACE_AMOUNT = -2.0 / 7.0;

  public static long paceTicks;
  public static long paceToggles;

  private WalkPace42() {}

  @SubscribeEvent
  public static void tick(TickEvent.PlayerTickEvent event) {
    // Runs at the start of the player tick, so the modifier is in place before that tick's
    // movement.
    if (event.phase != TickEvent.Phase.START) {
      return;
    }
    Player p = event.player;
    if (p.m_9236_().f_46443_ && !p.m_7578_()) {
      return;
    }
    AttributeInstance speed = p.m_21051_(Attributes.f_22279_);
    if (speed == null) {
      return;
    }
    // only the plain suit walk: no sprint, no flight, no super run
    AttributeModifier suit = speed.m_22111_(SUIT_SPEED);
    // The suit amount is matched with a small tolerance, not exact double equality. Any other
    // amount or operation leaves the pace off.
    boolean want = suit != null
        && Math.abs(suit.m_22218_() - 0.4D) < 1.0E-6D
        && suit.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL
        && !p.m_20142_()
        && !p.m_150110_().f_35935_
        && speed.m_22111_(SUPER_RUN) == null;
    AttributeModifier mine = speed.m_22111_(PACE);
    if (want) {
      synchronized (WalkPace42.class) {
        paceTicks++;
      }
      // Added only when absent, since adding a modifier whose UUID is already applied throws.
      if (mine == null) {
        speed.m_22118_(new AttributeModifier(PACE,
            "Superman walking pace", PACE_AMOUNT, AttributeModifier.Operation.MULTIPLY_TOTAL));
        // Toggles count on and off transitions alike; paceTicks counts every tick the pace is
        // wanted.
        synchronized (WalkPace42.class) {
          paceToggles++;
        }
      }
    } else if (mine != null) {
      speed.m_22120_(PACE);
      synchronized (WalkPace42.class) {
        paceToggles++;
      }
    }
  }
}
