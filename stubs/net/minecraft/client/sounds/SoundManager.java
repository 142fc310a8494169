// Stand-in for Minecraft's net.minecraft.client.sounds.SoundManager, written for this mod from its callers; not the real class.
package net.minecraft.client.sounds;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.minecraft.client.main.GameLog;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.resources.sounds.TickableSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ClasspathPack;
import net.minecraftforge.client.event.sound.PlaySoundSourceEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * Plays sounds: the stand-in has no audio, so a sound that starts is recorded (GameLog `sound`) and kept
 * as active while it lasts: a tickable sound until it stops, a looping one until stopped, any other for
 * the tick it started in (no sound lengths are known). The events' sound lists are read from every
 * assets/<namespace>/sounds.json on the classpath; the log names the first sound the event would play.
 */
public class SoundManager {
    /** Sound event id to the sounds it plays. */
    private final Map<ResourceLocation, WeighedSoundEvents> registry = new HashMap<>();
    private final List<SoundInstance> active = new ArrayList<>();
    private final Map<SoundInstance, Integer> delayed = new IdentityHashMap<>();
    private final List<TickableSoundInstance> queuedTicking = new ArrayList<>();
    private final Map<SoundInstance, Boolean> playedThisTick = new IdentityHashMap<>();

    public SoundManager() {
        for (String path : ClasspathPack.list("assets/", "/sounds.json")) {
            String[] parts = path.split("/");
            if (parts.length != 3) continue;
            try (InputStream in = ClasspathPack.open(path)) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> e : root.entrySet()) {
                    List<String> sounds = new ArrayList<>();
                    JsonObject entry = e.getValue().getAsJsonObject();
                    if (entry.has("sounds")) {
                        for (JsonElement s : entry.getAsJsonArray("sounds")) {
                            sounds.add(s.isJsonObject() ? s.getAsJsonObject().get("name").getAsString() : s.getAsString());
                        }
                    }
                    ResourceLocation id = new ResourceLocation(parts[1], e.getKey());
                    registry.put(id, new WeighedSoundEvents(id, sounds));
                }
            } catch (Exception ex) {
                GameLog.error("sounds: cannot read " + path, ex);
            }
        }
    }

    /** play */
    public void m_120367_(SoundInstance sound) {
        if (sound == null || !sound.m_7784_()) return;
        if (sound instanceof TickableSoundInstance t) {
            if (t.m_7801_()) return;
        }
        if (active.contains(sound)) return;
        active.add(sound);
        playedThisTick.put(sound, Boolean.TRUE);
        WeighedSoundEvents events = registry.get(sound.location());
        String plays = events == null || events.sounds().isEmpty() ? "" : " -> " + events.sounds().get(0);
        GameLog.add("sound", sound.location() + plays + String.format(Locale.ROOT, " at %.2f %.2f %.2f vol %.2f pitch %.2f",
                sound.x(), sound.y(), sound.z(), sound.volume(), sound.pitch()) + (sound.looping() ? " looping" : ""));
        MinecraftForge.EVENT_BUS.post(new PlaySoundSourceEvent(sound));
    }

    /** playDelayed: starts after the given ticks. */
    public void m_120369_(SoundInstance sound, int delayTicks) {
        if (delayTicks <= 0) m_120367_(sound);
        else delayed.put(sound, delayTicks);
    }

    /** queueTickingSound: starts on the next tick. */
    public void m_120372_(TickableSoundInstance sound) {
        queuedTicking.add(sound);
    }

    /** stop */
    public void m_120399_(SoundInstance sound) {
        active.remove(sound);
        delayed.remove(sound);
        queuedTicking.remove(sound);
    }

    /** isActive */
    public boolean m_120403_(SoundInstance sound) {
        return active.contains(sound);
    }

    /** One client tick: ticking sounds tick, finished ones end, delayed ones come due. */
    public void tick(boolean paused) {
        if (paused) return;
        for (SoundInstance s : new ArrayList<>(active)) {
            if (s instanceof TickableSoundInstance t) {
                if (!t.m_7801_()) t.m_7788_();
                if (t.m_7801_()) active.remove(s);
            } else if (!s.looping() && !playedThisTick.containsKey(s)) {
                active.remove(s);
            }
        }
        playedThisTick.clear();
        for (TickableSoundInstance t : new ArrayList<>(queuedTicking)) m_120367_(t);
        queuedTicking.clear();
        for (Map.Entry<SoundInstance, Integer> e : new ArrayList<>(delayed.entrySet())) {
            int left = e.getValue() - 1;
            if (left <= 0) {
                delayed.remove(e.getKey());
                m_120367_(e.getKey());
            } else {
                delayed.put(e.getKey(), left);
            }
        }
    }
}
