/*
 * Declares the mod's sound event constants; event builds each one from a name under the "brivilia"
 * namespace, and the client sound code plays them.
 */
package dev.brivilia.ironman43.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** The mod's own Iron Man sound events. */
public final class IronSoundEvents43 {
    /**
     * Holder of constants only; never instantiated.
     */
    private IronSoundEvents43() {}

    /**
     * The ids are "brivilia:" plus the given name, so changing a string changes which sound
     * entry the event refers to.
     */
    public static final SoundEvent ARMOR_SHOT = event("ironsnd.p.armor_shot");
    public static final SoundEvent ARMOR_BLUNT = event("ironsnd.p.armor_blunt");
    public static final SoundEvent ARMOR_THROUGH = event("ironsnd.p.armor_through");
    public static final SoundEvent PART_LOST = event("ironsnd.p.part_lost");
    public static final SoundEvent PART_CRITICAL = event("ironsnd.p.part_critical");
    public static final SoundEvent SKILL_REFUSED = event("ironsnd.p.skill_refused");
    public static final SoundEvent NANITE_TRANSFER = event("ironsnd.p.nanite_transfer");
    public static final SoundEvent PART_RESTORED = event("ironsnd.p.part_restored");
    public static final SoundEvent AUTO_TOGGLE = event("ironsnd.p.auto_toggle");
    public static final SoundEvent THRUSTER_STALL = event("ironsnd.p.thruster_stall");
    public static final SoundEvent THRUSTER_SPUTTER = event("ironsnd.p.thruster_sputter");
    public static final SoundEvent STALL_LANDING = event("ironsnd.p.stall_landing");
    public static final SoundEvent FLARE_LAUNCH = event("ironsnd.p.flare_launch");
    public static final SoundEvent FLARE_BURST = event("ironsnd.p.flare_burst");
    public static final SoundEvent MISSILE_LOCK = event("ironsnd.p.missile_lock");
    /**
     * The warning that IronSound43.lowEnergy plays, and only while the IronmanV pack is selected.
     */
    public static final SoundEvent LOW_ENERGY = event("ironsnd.p.low_energy");

    /**
     * Passes the namespaced id to SoundEvent.m_262824_; each constant is created once, when the
     * class initialises.
     */
    static SoundEvent event(String name) {
        return SoundEvent.m_262824_(new ResourceLocation("brivilia", name));
    }
}
