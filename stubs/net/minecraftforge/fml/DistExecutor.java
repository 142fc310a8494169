// Stand-in for Forge's net.minecraftforge.fml.DistExecutor, written for this mod from its callers; not the real class.
package net.minecraftforge.fml;

import java.util.function.Supplier;
import net.minecraftforge.api.distmarker.Dist;

public class DistExecutor {
    /** The distribution this process is: the game runs with its client. */
    public static final Dist DIST = Dist.CLIENT;

    /** Runs the supplied code when this is the given distribution. */
    public static void unsafeRunWhenOn(Dist dist, Supplier<Runnable> toRun) {
        if (dist == DIST) toRun.get().run();
    }
}
