/*
 * Keeps the blast flag in a static field even without a player, and with a local player also
 * stores it in persistent data under "sr_laser29_blast" and calls HeroInput9.legacyAction(2).
 */
package dev.brivilia.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Explicit beam-family selection. */
public final class LaserType29 {
    private static boolean blast;

    private LaserType29() {}

    public static boolean selectedBlast() {
        return blast;
    }

    public static void select(boolean blastSelected) {
        blast = blastSelected;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player != null) {
            player.getPersistentData().m_128379_("sr_laser29_blast", blastSelected);
            HeroInput9.legacyAction(2);
        }
    }
}
