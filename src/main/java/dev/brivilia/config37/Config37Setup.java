package dev.brivilia.config37;

import dev.brivilia.config37.client.ConfigScreen37;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/** Registers the common config once. */
public final class Config37Setup {
  private static boolean registered;

  private Config37Setup() {
  }

  public static void register() {
    // A repeated call returns here, so the config file and the screen are registered only once.
    if (registered)
      return;
    registered = true;
    // The file name matches the one in Config37's doc comment.
    ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, Config37.SPEC, "brivilia-common.toml");
    // Client-only config screen; DistExecutor keeps the server from loading
    // client classes.
    DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> ConfigScreen37::register);
  }
}
