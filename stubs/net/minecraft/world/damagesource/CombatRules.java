// Stand-in for Minecraft's net.minecraft.world.damagesource.CombatRules, written for this mod from its callers; not the real class.
package net.minecraft.world.damagesource;

public final class CombatRules {
    private CombatRules() {
    }

    /**
     * Damage left after armour: armour points reduce damage by 4% each, weakened by big hits and
     * strengthened by toughness, between a fifth of the armour and 20 points.
     */
    public static float m_19272_(float damage, float armor, float toughness) {
        float t = 2.0F + toughness / 4.0F;
        float effective = Math.max(armor / 5.0F, Math.min(20.0F, armor - damage / t));
        return damage * (1.0F - effective / 25.0F);
    }

}
