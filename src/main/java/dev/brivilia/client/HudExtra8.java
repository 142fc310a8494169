/*
 * Extends the HUD's parallel ability arrays (names, colors, key bindings, active flags) by EXTRA
 * entries in the same order, so index base.length + i means the same ability in all four. Base
 * entries are copied unchanged ahead of the new ones.
 */
package dev.brivilia.client;

import dev.brivilia.combo24.Combo24Client;
import dev.brivilia.cut25.LaserWheel26;
import dev.brivilia.uplift37.Uplift37Client;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Appends the extra HUD ability rows to the base lists. */
public final class HudExtra8 {
   /**
    * Must equal the number of slots each method fills after the base entries.
    */
   public static final int EXTRA = 6;

   private HudExtra8() {}

   public static String[] names(String[] base) {
      String[] names = Arrays.copyOf(base, base.length + EXTRA);
      names[base.length] = "eyes";
      names[base.length + 1] = "slowtime";
      names[base.length + 2] = "superrun";
      names[base.length + 3] = "combo";
      names[base.length + 4] = "lasermode";
      names[base.length + 5] = "uplift";
      return names;
   }

   public static int[] colors(int[] base) {
      int[] colors = Arrays.copyOf(base, base.length + EXTRA);
      colors[base.length] = 0xff3333;
      colors[base.length + 1] = 0x9CD8FF;
      colors[base.length + 2] = 0xFFDF6C;
      colors[base.length + 3] = 0xF0BE6B;
      colors[base.length + 4] = 0xFF8B82;
      colors[base.length + 5] = 0xFF7A2E;
      return colors;
   }

   public static KeyMapping[] bindings(KeyMapping[] base) {
      KeyMapping[] keys = Arrays.copyOf(base, base.length + EXTRA);
      keys[base.length] = FlightClient8.EYES;
      keys[base.length + 1] = ExtraClient24.SLOW;
      keys[base.length + 2] = ExtraClient24.RUN;
      keys[base.length + 3] = Combo24Client.COMBO;
      keys[base.length + 4] = LaserWheel26.SELECT_MODE;
      keys[base.length + 5] = Uplift37Client.KEY;
      return keys;
   }

   public static boolean[] active(boolean[] base) {
      // Extra slots stay false when there is no local player, since Arrays.copyOf pads with false.
      boolean[] state = Arrays.copyOf(base, base.length + EXTRA);
      LocalPlayer player = Minecraft.m_91087_().f_91074_;
      if (player != null) {
         state[base.length] = FlightClient8.eyesActive(player);
         state[base.length + 1] = ExtraClient24.slow(player);
         state[base.length + 2] = ExtraClient24.running(player);
         // The combo slot also lights while uplift is active.
         state[base.length + 3] = Combo24Client.active(player)
            || Uplift37Client.active(player);
         // The laser slot shows the persistent flag of whichever mode is currently selected.
         state[base.length + 4] = LaserType29.selectedBlast()
            ? player.getPersistentData().m_128471_("sr_laser26_vapor")
            : player.getPersistentData().m_128471_("sr_laser26_cut");
         state[base.length + 5] = Uplift37Client.active(player);
         // Index 10 is overwritten with the sonic state whenever the array reaches it, whether
         // that slot came from the base list or the extras.
         if (state.length > 10) {
            state[10] = FlightClient8.sonicActive(player.m_19879_());
         }
      }
      return state;
   }
}
