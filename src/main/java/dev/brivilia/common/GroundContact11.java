package dev.brivilia.common;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Checks whether a player stands on solid ground in loaded chunks, outside water and lava. */
public final class GroundContact11 {
  /**
   * Equals (0 - 0.08) * 0.98, the speed after one tick of gravity and drag from rest, the same
   * step HeroTuning9.apex uses.
   */
  public static final double REST_Y = -0.0784;

  private GroundContact11() {
  }

  public static boolean supported(Player player) {
    Vec3 v = player.m_20184_();
    // Any upward speed above 0.08 returns false, as does a NaN or infinite vertical speed.
    if (player.m_20069_() || player.m_20077_() || !Double.isFinite(v.f_82480_) || v.f_82480_ > 0.08)
      return false;
    Level level = player.m_9236_();
    double x = player.m_20185_(), y = player.m_20186_(), z = player.m_20189_();
    if (!Double.isFinite(x + y + z))
      return false;
    // All four corners, 0.31 out and 0.07 below the feet, must be loaded; any unloaded one makes
    // the result false.
    for (double ox : new double[] { -0.31, 0.31 })
      for (double oz : new double[] { -0.31, 0.31})
        if (!level.m_46805_(BlockPos.m_274446_(new Vec3(x + ox, y - 0.07, z + oz))))
          return false;
    // Free where it stands, but blocked just below: resting on ground.
    AABB body = player.m_20191_();
    return level.m_45756_(player, body)
        && !level.m_45756_(player, body.m_82386_(0, -0.06, 0));
  }

  /**
   * Stops horizontal motion. On supported ground the vertical speed is set to the
   * resting value; otherwise the current vertical speed is kept.
   */
  public static void brace(Player player) {
    double y = supported(player) ? REST_Y : player.m_20184_().f_82480_;
    player.m_20256_(new Vec3(0, y, 0));
  }
}
