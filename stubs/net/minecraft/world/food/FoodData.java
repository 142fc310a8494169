// Stand-in for Minecraft's net.minecraft.world.food.FoodData, written for this mod from its callers; not the real class.
package net.minecraft.world.food;

import net.minecraft.world.entity.player.Player;

/**
 * Hunger: food level 0-20, saturation, exhaustion. Exhaustion over 4 eats saturation, then food;
 * a fed player (18+) heals 1 every 80 ticks, a starving one takes 1 damage every 80 ticks.
 */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int tickTimer;

    public int m_38702_() { return foodLevel; }
    public void m_38705_(int food) { this.foodLevel = food; }
    public void m_38717_(float saturation) { this.saturationLevel = saturation; }
    public void m_150378_(float exhaustion) { this.exhaustionLevel = exhaustion; }

    public void addExhaustion(float exhaustion) {
        this.exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0F);
    }

    public void tick(Player player) {
        if (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        boolean hurt = player.m_21223_() > 0.0F && player.m_21223_() < player.m_21233_();
        if (foodLevel >= 18 && hurt) {
            if (++tickTimer >= 80) {
                player.m_5634_(1.0F);
                addExhaustion(6.0F);
                tickTimer = 0;
            }
        } else if (foodLevel <= 0) {
            if (++tickTimer >= 80) {
                if (player.m_21223_() > 10.0F) {
                    player.m_6469_(player.m_269291_().source(net.minecraft.world.damagesource.DamageTypes.STARVE), 1.0F);
                }
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }
}
