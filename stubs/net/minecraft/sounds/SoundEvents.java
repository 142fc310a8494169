// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents, written for this mod from its callers; not the real class.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The vanilla sounds the mod names (each id read from how its call site uses it), registered in SOUND_EVENT. */
public class SoundEvents {
    /**
     * Only these vanilla sounds are registered, unlike Minecraft, which registers every vanilla
     * sound, so any other vanilla sound id is absent from SOUND_EVENT here.
     */
    public static final SoundEvent f_11668_ = register("block.anvil.land");
    public static final SoundEvent f_11678_ = register("block.anvil.place");
    public static final SoundEvent f_11736_ = register("block.beacon.deactivate");
    public static final SoundEvent f_11737_ = register("block.beacon.ambient");
    public static final SoundEvent f_11739_ = register("block.beacon.activate");
    public static final SoundEvent f_11874_ = register("entity.blaze.shoot");
    public static final SoundEvent f_11886_ = register("item.elytra.flying");
    public static final SoundEvent f_11893_ = register("entity.ender_dragon.flap");
    public static final SoundEvent f_11913_ = register("entity.generic.explode");
    public static final SoundEvent f_11934_ = register("block.fire.ambient");
    public static final SoundEvent f_11937_ = register("entity.firework_rocket.blast");
    public static final SoundEvent f_11983_ = register("entity.hostile.big_fall");
    public static final SoundEvent f_12010_ = register("entity.iron_golem.attack");
    public static final SoundEvent f_12018_ = register("entity.item.break");
    public static final SoundEvent f_12089_ = register("entity.lightning_bolt.impact");
    public static final SoundEvent f_12090_ = register("entity.lightning_bolt.thunder");
    public static final SoundEvent f_12313_ = register("entity.player.attack.crit");
    public static final SoundEvent f_12314_ = register("entity.player.attack.knockback");
    public static final SoundEvent f_12315_ = register("entity.player.attack.nodamage");
    public static final SoundEvent f_12316_ = register("entity.player.attack.strong");
    public static final SoundEvent f_12317_ = register("entity.player.attack.sweep");
    public static final SoundEvent f_12322_ = register("entity.player.death");
    public static final SoundEvent f_12323_ = register("entity.player.hurt");
    public static final SoundEvent f_12384_ = register("entity.slime.attack");
    public static final SoundEvent f_12517_ = register("item.trident.riptide_1");
    public static final SoundEvent f_12541_ = register("weather.rain");
    public static final SoundEvent f_12542_ = register("weather.rain.above");
    public static final SoundEvent f_144200_ = register("block.powder_snow.break");
    public static final SoundEvent f_144243_ = register("block.amethyst_block.chime");
    public static final SoundEvent f_215771_ = register("entity.warden.sonic_boom");
    public static final Holder.Reference<SoundEvent> f_12170_ = registerForHolder("block.note_block.chime");
    public static final Holder.Reference<SoundEvent> f_12490_ = registerForHolder("ui.button.click");

    private static SoundEvent register(String id) {
        return registerForHolder(id).m_203334_();
    }

    private static Holder.Reference<SoundEvent> registerForHolder(String id) {
        ResourceLocation location = new ResourceLocation("minecraft", id);
        return ((MappedRegistry<SoundEvent>) BuiltInRegistries.SOUND_EVENT).register(
                ResourceKey.m_135785_(Registries.f_256840_, location), SoundEvent.m_262824_(location));
    }
}
