// Stand-in for Minecraft's net.minecraft.client.sounds.WeighedSoundEvents, written for this mod from its callers; not the real class.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;

/** The sounds one sound event may play (from a sounds.json entry). */
public class WeighedSoundEvents {
    private final ResourceLocation location;
    private final List<String> sounds = new ArrayList<>();

    public WeighedSoundEvents(ResourceLocation location, List<String> sounds) {
        this.location = location;
        this.sounds.addAll(sounds);
    }

    /** The sound names listed for the event. */
    public List<String> sounds() {
        return sounds;
    }

    @Override
    public String toString() {
        return location + sounds.toString();
    }
}
