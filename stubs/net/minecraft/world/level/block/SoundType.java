// Stand-in for Minecraft's net.minecraft.world.level.block.SoundType, written for this mod from its callers; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** A block's sounds: pitch and the hit / break events, named block.NAME.hit / block.NAME.break. */
public class SoundType {
    public static final SoundType f_56736_ = new SoundType("wood");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType f_56742_ = new SoundType("stone");
    public static final SoundType f_56743_ = new SoundType("metal");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType f_56721_ = new SoundType("anvil");
    public static final SoundType f_56725_ = new SoundType("netherite_block");
    public static final SoundType f_56728_ = new SoundType("ancient_debris");
    public static final SoundType f_56749_ = new SoundType("nether_bricks");
    public static final SoundType f_56762_ = new SoundType("basalt");
    public static final SoundType f_154659_ = new SoundType("copper");
    public static final SoundType f_154660_ = new SoundType("deepslate");
    public static final SoundType f_154663_ = new SoundType("calcite");
    public static final SoundType f_154677_ = new SoundType("tuff");
    public static final SoundType f_154678_ = new SoundType("polished_deepslate");
    public static final SoundType f_154680_ = new SoundType("deepslate_bricks");
    public static final SoundType f_243772_ = new SoundType("bamboo_wood");
    public static final SoundType f_244244_ = new SoundType("nether_wood");
    public static final SoundType f_271497_ = new SoundType("cherry_wood");
    public static final SoundType SNOW = new SoundType("snow");
    public static final SoundType POWDER_SNOW = new SoundType("powder_snow");
    public static final SoundType SLIME_BLOCK = new SoundType("slime_block");
    public static final SoundType HONEY_BLOCK = new SoundType("honey_block");

    private final float pitch;
    private final SoundEvent breakSound;
    private final SoundEvent hitSound;

    /**
     * Only a break and a hit event are built, from the name, and the pitch is always 1. Vanilla
     * SoundType takes its events as arguments and also carries a volume and step, place and fall
     * sounds.
     */
    private SoundType(String name) {
        this.pitch = 1.0F;
        this.breakSound = event(name, "break");
        this.hitSound = event(name, "hit");
    }

    private static SoundEvent event(String name, String kind) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", "block." + name + "." + kind));
    }

    public float m_56774_() {
        return pitch;
    }

    public SoundEvent m_56775_() {
        return breakSound;
    }

    public SoundEvent m_56778_() {
        return hitSound;
    }
}
