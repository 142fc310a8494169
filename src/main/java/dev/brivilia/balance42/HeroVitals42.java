package dev.brivilia.balance42;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The hero's hunger and healing, pinned from the outside.
 *
 * <ul>
 *   <li>every tick a living hero's food is set to 17, with saturation and
 *       exhaustion at zero</li>
 *   <li>while the hero is wounded, 1.5 health is healed every 60 ticks; damage
 *       taken restarts that clock</li>
 *   <li>once the player is no longer a living hero, the lock is released and
 *       food is restored to 20 with 5 saturation</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class HeroVitals42 {
  public static final int FOOD_LOCK = 17;
  public static final int HEAL_TICKS = 60;
  public static final float HEAL_AMOUNT = 1.5F;
  // written once when the lock is released
  public static final int RESTORE_FOOD = 20;
  public static final float RESTORE_SATURATION = 5.0F;

  static final String LOCKED = "sr_vitals42_locked";
  static final String TIMER = "sr_vitals42_timer";

  public static int heals;
  public static int restores;
  public static long lockedTicks;
  public static float lastHealFrom;
  public static float lastHealTo;
  public static long lastHealTick;
  public static long prevHealTick;
  public static int healPauses;

  private HeroVitals42() {
  }

  // damage taken by the hero restarts the heal clock
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void heroHit(LivingDamageEvent e) {
    // LOWEST priority, so it reacts only when the final amount is still positive.
    if (!(e.getEntity() instanceof ServerPlayer p) || !(e.getAmount() > 0.0F) || Balance42Config.realOp()
        || !hero(p)) {
      return;
    }
    CompoundTag data = p.getPersistentData();
    // A pause is counted only when the clock had progress.
    if (data.m_128451_(TIMER) > 0) {
      healPauses++;
    }
    data.m_128405_(TIMER, 0);
  }

  public static boolean hero(Player p) {
    return dev.brivilia.power.PowerEvents.hasSuit(p)
        || dev.brivilia.shazam42.Shazam42.isTransformed(p);
  }

  @SubscribeEvent
  public static void heroVitals(TickEvent.PlayerTickEvent e) {
    if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) {
      return;
    }
    CompoundTag data = p.getPersistentData();
    if (!p.m_6084_() || p.m_5833_() || !hero(p)) {
      // the lock only holds for a living hero - release and restore
      if (data.m_128471_(LOCKED)) {
        data.m_128473_(LOCKED);
        data.m_128473_(TIMER);
        // Food is restored only for a living player, but the flags are cleared either way, so the
        // restore happens once per release.
        if (p.m_6084_()) {
          FoodData food = p.m_36324_();
          food.m_38705_(RESTORE_FOOD);
          food.m_38717_(RESTORE_SATURATION);
          food.m_150378_(0.0F);
          restores++;
        }
      }
      return;
    }
    FoodData food = p.m_36324_();
    // the food lock, every tick
    food.m_38705_(FOOD_LOCK);
    food.m_38717_(0.0F);
    food.m_150378_(0.0F);
    // LOCKED marks that a restore is owed once the hero state ends.
    data.m_128379_(LOCKED, true);
    lockedTicks++;

    if (!(p.m_21223_() < p.m_21233_())) {
      // Full health drops the clock, so the next wound starts counting from zero.
      if (data.m_128441_(TIMER)) {
        data.m_128473_(TIMER);
      }
      return;
    }
    // count up while wounded, heal once the clock runs out
    int t = data.m_128451_(TIMER) + 1;
    // For example, the first wounded tick stores 1. The heal lands on the 60th wounded tick, then
    // every 60 ticks while wounded.
    if (t >= HEAL_TICKS) {
      float before = p.m_21223_();
      p.m_5634_(HEAL_AMOUNT);
      t = 0;
      heals++;
      lastHealFrom = before;
      lastHealTo = p.m_21223_();
      // Together with lastHealTick, this shows the spacing between the last two heals.
      prevHealTick = lastHealTick;
      lastHealTick = p.m_9236_().m_46467_();
    }
    data.m_128405_(TIMER, t);
  }
}
