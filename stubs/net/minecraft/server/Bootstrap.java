// Stand-in for Minecraft's net.minecraft.server.Bootstrap, written for this mod from its callers; not the real class.
package net.minecraft.server;

/** Fills the built-in registries with the vanilla entries, as the game does once at start. */
public class Bootstrap {
    /** The classes that declare (and so register) vanilla entries. */
    private static final String[] VANILLA = {
        "net.minecraft.world.level.block.Blocks", "net.minecraft.world.level.material.Fluids",
        "net.minecraft.world.item.Items", "net.minecraft.world.entity.EntityType",
        "net.minecraft.world.effect.MobEffects", "net.minecraft.world.entity.ai.attributes.Attributes",
        "net.minecraft.sounds.SoundEvents", "net.minecraft.core.particles.ParticleTypes"};

    private static boolean done;

    /** bootStrap: initialises each declaring class once. */
    public static synchronized void m_135870_() {
        if (done) return;
        done = true;
        for (String name : VANILLA) {
            try {
                Class.forName(name, true, Bootstrap.class.getClassLoader());
            } catch (ClassNotFoundException absent) {
                // not part of this stand-in game
            }
        }
    }
}
