/*
 * Keeps the SoundManager's sound registry serving the configured pack for each alias event, and
 * plays a low-energy warning as the formed suit's energy falls. Each client tick, apply reaches
 * the registry map by reflection. On the first run or after a reload it records each alias event's
 * candidate sets in SETS. On that rebuild or on a pack change it writes the chosen set back under
 * the event's key. A reload shows up when the registry no longer holds the exact sentinel value
 * last written.
 */
package dev.brivilia.ironman43.sound.client;

import dev.brivilia.energy26.Energy26Client;
import dev.brivilia.ironman43.NanoSuit43;
import dev.brivilia.ironman43.sound.IronSoundEvents43;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Swaps the Iron Man sound events to the configured pack and plays the low-energy warning. */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class IronSound43 {

    private static final Logger LOG = LogManager.getLogger("brivilia/ironsound43");

    /**
     * Per alias event: index 0 is the set found in the registry at rebuild, 1 the IronmanV variant
     * and 2 the original variant; 1 and 2 may be null.
     */
    private static final Map<ResourceLocation, WeighedSoundEvents[]> SETS = new HashMap<>();
    private static Field registryField;
    private static boolean fieldFailed;
    private static IronSoundConfig43.Pack applied;
    /**
     * Key and value of the first entry apply wrote; reloads are detected by identity of that
     * value, not equality.
     */
    private static ResourceLocation sentinel;
    private static WeighedSoundEvents sentinelPut;

    /**
     * Each warning fires once per crossing and stays off until energy climbs back to its re-arm
     * level.
     */
    private static boolean lowArmed20 = true;
    private static boolean lowArmed10 = true;

    private IronSound43() {}

    public static IronSoundConfig43.Pack pack() {
        return IronSoundConfig43.pack();
    }

    public static boolean ironmanV() {
        return pack() == IronSoundConfig43.Pack.IRONMANV;
    }

    @SubscribeEvent
    public static void ironSoundTick43(TickEvent.ClientTickEvent e) {
        // Only the END phase runs, so the work happens once per client tick.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        try {
            apply(mc.m_91106_());
        } catch (Throwable t) {
            // One failure also stops apply for good, because apply returns at once while
            // fieldFailed is set.
            if (!fieldFailed) { // warn once, not per tick
                fieldFailed = true;
                LOG.warn("Iron Man sounds: pack switch off ({})", t.toString());
            }
        }
        lowEnergy(mc);
    }

    static Map<ResourceLocation, WeighedSoundEvents> registry(SoundManager sm) throws ReflectiveOperationException {
        if (registryField == null) {
            // The registry is the Map field of SoundManager holding WeighedSoundEvents;
            // resolving by type survives obfuscation renames.
            for (Field f : SoundManager.class.getDeclaredFields()) {
                // The first declared Map field whose generic type name mentions WeighedSoundEvents
                // is cached, so the scan repeats only until it succeeds.
                if (Map.class.isAssignableFrom(f.getType())
                        && f.getGenericType().getTypeName().contains("WeighedSoundEvents")) {
                    f.setAccessible(true);
                    registryField = f;
                    break;
                }
            }
            // ironSoundTick43 catches this, logs it and turns pack switching off.
            if (registryField == null) throw new NoSuchFieldException("SoundManager.registry");
        }
        @SuppressWarnings("unchecked")
        Map<ResourceLocation, WeighedSoundEvents> reg = (Map<ResourceLocation, WeighedSoundEvents>) registryField.get(sm);
        return reg;
    }

    static void apply(SoundManager sm) throws ReflectiveOperationException {
        if (fieldFailed || sm == null) return;
        Map<ResourceLocation, WeighedSoundEvents> reg = registry(sm);
        IronSoundConfig43.Pack pack = pack();
        // The first run has no sentinel, so it counts as a reload and builds SETS.
        boolean reloaded = sentinel == null || reg.get(sentinel) != sentinelPut;
        if (!reloaded && pack == applied) return; // steady state: nothing to do
        if (reloaded) {
            SETS.clear();
            MISSING.clear();
            aliasesV = 0;
            aliasesOriginal = 0;
            // Each row holds the event name, the IronmanV variant name and an optional original
            // variant name, each looked up as its own brivilia event.
            for (String[] a : IronSoundTable43.ALIASES) {
                ResourceLocation ev = new ResourceLocation("brivilia", a[0]);
                WeighedSoundEvents fh = reg.get(ev);
                WeighedSoundEvents ironmanV = reg.get(new ResourceLocation("brivilia", a[1]));
                WeighedSoundEvents orig = a[2] == null ? null
                        : reg.get(new ResourceLocation("brivilia", a[2]));
                // Listed as missing when its own entry, its IronmanV variant or a named original
                // is absent; it still joins SETS if its own entry exists.
                if (fh == null || ironmanV == null || (a[2] != null && orig == null)) MISSING.add(a[0]);
                if (fh != null) {
                    SETS.put(ev, new WeighedSoundEvents[] {fh, ironmanV, orig});
                    aliasesV += ironmanV == null ? 0 : 1;
                    aliasesOriginal += orig == null ? 0 : 1;
                }
            }
            // The initial build is not counted.
            if (sentinel != null) reloadsSeen++;
            if (!MISSING.isEmpty()) {
                LOG.warn("Iron Man sounds: {} events without their variants: {}", MISSING.size(), MISSING);
            }
        }
        // The sentinel is re-chosen after every write, since a pack switch changes the value under
        // the old key.
        sentinel = null;
        for (Map.Entry<ResourceLocation, WeighedSoundEvents[]> en : SETS.entrySet()) {
            WeighedSoundEvents[] set = en.getValue();
            // Set 0 is the fallback when the pack lacks a variant, so ORIGINAL with no original
            // name keeps the FH set; FH always uses set 0.
            WeighedSoundEvents use = pack == IronSoundConfig43.Pack.IRONMANV && set[1] != null ? set[1]
                    : pack == IronSoundConfig43.Pack.ORIGINAL && set[2] != null ? set[2] : set[0];
            reg.put(en.getKey(), use);
            if (sentinel == null) {
                sentinel = en.getKey();
                sentinelPut = use;
            }
        }
        // With SETS empty, the first alias name and its current value, possibly null, serve as
        // sentinel until that entry changes.
        if (sentinel == null) {
            sentinel = new ResourceLocation("brivilia", IronSoundTable43.ALIASES[0][0]);
            sentinelPut = reg.get(sentinel);
        }
        applied = pack;
        applies++;
        LOG.info("Iron Man sounds: pack {} ({} IronmanV / {} original variants)",
                pack, aliasesV, aliasesOriginal);
    }

    /** Which source serves {@code event} right now ("ironmanv"/"original"/"fh"). */
    public static String resolvedTo(String event) {
        try {
            Map<ResourceLocation, WeighedSoundEvents> reg =
                    registry(Minecraft.m_91087_().m_91106_());
            ResourceLocation ev = new ResourceLocation("brivilia", event);
            WeighedSoundEvents now = reg.get(ev);
            WeighedSoundEvents[] s = SETS.get(ev);
            // The label comes from identity against SETS. "?" means the registry holds a set SETS
            // does not know.
            return now == null || s == null ? "none"
                    : now == s[1] ? "ironmanv"
                    : now == s[2] ? "original"
                    : now == s[0] ? "fh" : "?";
        } catch (Throwable t) {
            return "none"; // registry unreachable
        }
    }

    static void lowEnergy(Minecraft mc) {
        if (mc.f_91074_ == null || mc.f_91073_ == null || !NanoSuit43.formed(mc.f_91074_)) {
            // No formed suit: re-arm both warnings.
            lowArmed20 = true;
            lowArmed10 = true;
            return;
        }
        float energy = Energy26Client.displayedEnergy(mc.f_91074_);
        lastEnergy = energy;
        boolean fire = false;
        // Energy 25 then 19 fires the 20 warning, and then 9 fires the 10 warning. Back at 16 only
        // the 10 warning re-arms, so a new drop to 9 fires it again. The 20 warning needs 30
        // first.
        if (energy >= 30f) lowArmed20 = true;
        if (energy >= 15f) lowArmed10 = true; // hysteresis band: re-arm only once at 15 or above
        // The fire flag merges both crossings, so falling from 25 to 8 in one tick plays one
        // sound.
        if (energy < 20f && lowArmed20) {
            lowArmed20 = false;
            fire = true;
        }
        if (energy < 10f && lowArmed10) {
            lowArmed10 = false;
            lowArmed20 = false; // this crossing covers the 20 one
            fire = true;
        }
        // Thresholds are tracked for every pack, but the sound plays only with IRONMANV.
        if (fire && ironmanV()) {
            try {
                mc.m_91106_().m_120367_(
                        new SimpleSoundInstance(IronSoundEvents43.LOW_ENERGY.m_11660_(),
                                SoundSource.PLAYERS, 1f, 1f, RandomSource.m_216327_(),
                                false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true));
                lowEnergyPlays++;
            } catch (Throwable t) {
                // No sound is not a crash.
            }
        }
    }

    // ---- Counters --------------------

    /** Successful reapplies, pack switch or registry reload. */
    public static long applies;

    /** Sound registry reloads observed. */
    public static long reloadsSeen;

    /** Alias events with an IronmanV variant, and with an original variant. */
    public static int aliasesV;

    public static int aliasesOriginal;

    /** Alias events missing their base sound or one of their variants. */
    public static final List<String> MISSING = new ArrayList<>();

    /** Low-energy warnings played. */
    public static long lowEnergyPlays;

    /** Last displayed energy seen while the suit was formed. */
    public static float lastEnergy = -1f;
}
