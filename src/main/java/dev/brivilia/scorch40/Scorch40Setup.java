package dev.brivilia.scorch40;

import com.mojang.logging.LogUtils;

import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;

import org.slf4j.Logger;

/** Đăng ký config của tia nhiệt sớm và ghi log các giá trị lúc khởi tạo chung. */
@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class Scorch40Setup {

    private static final Logger LOG = LogUtils.getLogger();

    static {
        // Runs when Forge loads this class to subscribe it. Registration therefore happens before
        // common setup fires.
        Scorch40Config.register();
    }

    private Scorch40Setup() {
    }

    @SubscribeEvent
    public static void scorch40CommonSetup(final FMLCommonSetupEvent event) {
        // If the config file is not loaded yet, these calls log the fallback defaults.
        LOG.info("Scorch40: heat vision dwell fire {} after {} ticks, scorch marks {}",
                Scorch40Config.laserIgnitesBlocks(), Scorch40Config.igniteDwellTicks(),
                Scorch40Config.scorchMarks());
    }
}
