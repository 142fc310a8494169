// Stand-in for Minecraft's net.minecraft.world.entity.animal.horse.Llama, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.animal.horse;

public class Llama extends AbstractHorse {
    public Llama(net.minecraft.world.entity.EntityType<? extends Llama> type, net.minecraft.world.level.Level level) { super(type, level); }
}
