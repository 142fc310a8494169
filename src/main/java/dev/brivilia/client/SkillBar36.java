/*
 * Assembles the Superman ability bar each frame: render reads the player's power and ability
 * state, works out the laser mode, and rebuilds a list of SkillHud42 skills in a fixed order
 * before passing it to SkillHud42.render under the "superman" layout. Cooldown fractions are
 * scaled against per-skill maxima kept in LONGEST. Labels come from a translation cache that is
 * cleared when the game language changes. Optional textures and the combo wheel are probed once
 * and cached, and after drawing, the public last* fields copy the HUD layout so other code can
 * inspect what was drawn.
 */
package dev.brivilia.client;

import dev.brivilia.combo24.Combo24Client;
import dev.brivilia.cut25.Cut25Client;
import dev.brivilia.finisher40.client.Finisher40Client;
import dev.brivilia.ultimate26.Ultimate26Client;
import dev.brivilia.uplift37.Uplift37Client;

import java.lang.reflect.Method;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * Builds the Superman skill list every frame and hands it to SkillHud42. The
 * combo slot shows the selected combo wheel entry's icon, name and cooldown
 * when the wheel is available.
 */
public final class SkillBar36 {
    private static final ResourceLocation ICONS = new ResourceLocation("brivilia", "textures/gui/abilities.png");
    private static final ResourceLocation ICONS_EXTRA = new ResourceLocation("brivilia", "textures/gui/abilities_extra.png");
    private static final ResourceLocation LASER_MODES = new ResourceLocation("brivilia", "textures/gui/laser_modes.png");
    /**
     * Indexed by the laser mode 0–3 computed in render; the same index picks the frame in the
     * laser_modes atlas.
     */
    private static final String[] MODES = { "normal", "cut", "blast", "vaporize" };
    /**
     * Reused across frames and cleared at the start of each render, so SkillHud42 receives only
     * this frame's skills.
     */
    private static final java.util.List<SkillHud42.Skill> SKILLS = new java.util.ArrayList<>(20);
    /**
     * One single-element array per skill id, holding the largest remaining cooldown seen since
     * that cooldown last reached zero.
     */
    private static final java.util.Map<String, int[]> LONGEST = new java.util.HashMap<>();
    /**
     * Translation cache keyed by key and fallback; it is valid only for the language stored in
     * textLanguage.
     */
    private static final java.util.Map<String, String> TEXT = new java.util.HashMap<>();
    private static String textLanguage = "";

    /**
     * Snapshot of the last drawn frame, written at the end of render.
     */
    public static int frames, lastX, lastY, lastColumns;
    public static float lastScale;
    public static int lastSlots, lastRows;
    public static boolean lastUpliftActive;
    /** Diagnostics for whether the extra ability icon atlas was found. */
    public static boolean extraIconsPresent;
    public static int fallbackIconFrames;
    public static String lastComboSlotId = "";
    /**
     * 0 means not yet checked, 1 found and -1 missing; invalidateIcons resets both to 0 so the
     * next frame probes again.
     */
    private static int extraIconsState;
    private static int laserModesState;

    private SkillBar36() {
    }

    public static void invalidateIcons() {
        extraIconsState = 0;
        laserModesState = 0;
    }

    private record WheelSlot(ResourceLocation icon, String name, float cooldown, String id) {}

    /**
     * Reads the optional combo wheel's selected entry, icon and cooldown by
     * reflection; returns null when the wheel is missing or a call fails.
     */
    private static WheelSlot wheelSlot() {
        // The lookup runs at most once, because wheelLooked is set before trying, so a failed
        // lookup is not repeated every frame.
        if (!wheelLooked) {
            wheelLooked = true;
            try {
                Class<?> w = Class.forName("dev.brivilia.combo40.ComboWheel40");
                Class<?> e = Class.forName("dev.brivilia.combo40.ComboWheel40$Entry");
                wheelEntry = w.getMethod("entry", String.class);
                wheelCooldown = w.getMethod("cooldown", e);
                entryId = e.getMethod("id");
                entryName = e.getMethod("nameKey");
                entryIcon = e.getMethod("icon");
                wheelSelected = w.getMethod("selected");
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
                wheelSelected = null; // Baseline bars remain usable if the wheel is absent.
            }
        }
        // Only wheelSelected is cleared on failure, so it alone marks whether all six methods were
        // resolved.
        if (wheelSelected == null) return null;
        try {
            // An entry without a ResourceLocation icon counts as no wheel, so render falls back to
            // the plain combo icon.
            Object entry = wheelEntry.invoke(null, wheelSelected.invoke(null));
            if (entry == null || !(entryIcon.invoke(entry) instanceof ResourceLocation icon)) return null;
            String id = String.valueOf(entryId.invoke(entry));
            Object key = entryName.invoke(entry);
            String name = key == null ? id : text(String.valueOf(key), id);
            // A cooldown that is not a Number or is null throws a RuntimeException here, which the
            // catch turns into null.
            float cooldown = ((Number) wheelCooldown.invoke(null, entry)).floatValue();
            return new WheelSlot(icon, name, cooldown, id);
        } catch (ReflectiveOperationException | RuntimeException ex) {
            return null;
        }
    }
    private static Method wheelSelected, wheelEntry, wheelCooldown, entryId, entryName, entryIcon;
    private static boolean wheelLooked;

    /**
     * Any exception during the lookup is treated as the texture being absent.
     */
    private static boolean present(Minecraft mc, ResourceLocation texture) {
        try { return mc.m_91098_().m_213713_(texture).isPresent(); }
        catch (RuntimeException e) { return false; }
    }

    private static boolean extraIcons(Minecraft mc) {
        if (extraIconsState == 0) {
            boolean present = present(mc, ICONS_EXTRA);
            extraIconsState = present ? 1 : -1;
            extraIconsPresent = present;
        }
        return extraIconsState > 0;
    }

    private static boolean laserModes(Minecraft mc) {
        if (laserModesState == 0) laserModesState = present(mc, LASER_MODES) ? 1 : -1;
        return laserModesState > 0;
    }

    public static void render(GuiGraphics g) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        // Nothing is drawn without a player, while the checked option flag is set, or when the
        // player is not suited.
        if (p == null || mc.f_91066_.f_92062_ || !ClientPowers.suited(p)) return;

        ClientPowers.State s = ClientPowers.get(p);
        ClientPowers.AbilityState a = ClientPowers.getAbilities(p);
        // Ticks since the ability snapshot arrived; cooldown subtracts this from each stored
        // cooldown, and the clamp stops a world clock behind receivedAt from adding time.
        long age = Math.max(0L, p.m_9236_().m_46467_() - a.receivedAt());
        boolean blast = LaserType29.selectedBlast();
        // Blast with vapor gives 3 and blast alone gives 2; otherwise cut gives 1 and plain heat
        // gives 0.
        int mode = blast ? (Cut25Client.selectedBlastVapor() ? 3 : 2) : (Cut25Client.selectedCut() ? 1 : 0);

        SKILLS.clear();
        String beam = mode == 0 ? "heat" : mode == 1 ? "heat_cut" : mode == 2 ? "blast" : "blast_vapor";
        // The icon index moves from 1 to 2 in blast mode, and the cooldown applies only to blast,
        // since passing 0 otherwise resets its LONGEST entry.
        put(skill("heat", 0, blast ? 2 : 1, ClientEvents.HEAT, name(beam, "heat"), s.heating() || a.blastTicks() > 0)
                .cooldown(cooldown("blast", blast ? a.blastCooldown() : 0, age)));
        put(skill("punch", 0, 6, ClientEvents.PUNCH, name("punch", "punch"), a.punchTicks() > 0)
                .cooldown(cooldown("punch", a.punchCooldown(), age)));
        put(skill("cold", 0, 3, ClientEvents.COLD, name("cold", "cold"), a.coldTicks() > 0)
                .cooldown(cooldown("cold", a.coldCooldown(), age)));
        put(skill("breath", 0, 4, ClientEvents.BREATH, name("breath", "breath"), a.superBreathTicks() > 0)
                .cooldown(cooldown("breath", a.breathCooldown(), age)));
        put(skill("grab", 0, 8, ClientEvents.GRAB, name("grab", "grab"), a.grabbedEntityId() >= 0 || a.throwTicks() > 0)
                .cooldown(cooldown("grab", a.grabCooldown(), age)));
        put(skill("flight", 1, 0, ClientEvents.FLIGHT, name("flight", "flight"), s.flying()).toggle(true));
        put(skill("superrun", 1, 13, ExtraClient24.RUN, name("superrun", "superrun"), ExtraClient24.running(p)).toggle(true));
        // Sonic has no key mapping of its own; its label comes from CompactHud27.binding on an
        // options key.
        put(skill("sonic", 1, 10, null, name("sonic", "sonic"), FlightClient8.sonicActive(p.m_19879_()))
                .key(CompactHud27.binding(mc.f_91066_.f_92091_, true)));
        put(skill("clap", 2, 7, ClientEvents.CLAP, name("clap", "clap"), a.clapTicks() > 0)
                .cooldown(cooldown("clap", a.clapCooldown(), age)));
        put(skill("slowtime", 2, 12, ExtraClient24.SLOW, name("slowtime", "slowtime"), ExtraClient24.slow(p)).toggle(true));
        // The combo slot lights up while any of the three move clients reports the player as
        // active.
        boolean wheelRunning = Combo24Client.active(p) || Uplift37Client.active(p) || Finisher40Client.active(p);
        WheelSlot w = wheelSlot();
        if (w != null) {
            // Index 0 with texture width 16 treats the wheel icon as one 16-pixel image.
            // lastComboSlotId is only updated here, so it keeps the previous id when the wheel is
            // unavailable.
            SkillHud42.Skill slot = SkillHud42.skill("combo", 2, w.icon, 0, 16, Combo24Client.COMBO, w.name, wheelRunning);
            put(slot.cooldown(w.cooldown));
            lastComboSlotId = w.id;
        } else {
            put(skill("combo", 2, 14, Combo24Client.COMBO, name("combo", "combo"), wheelRunning));
        }
        boolean uplift = Uplift37Client.active(p);
        // The uplift slot is only shown while its key is bound.
        if (!Uplift37Client.KEY.m_90862_()) {
            boolean extra = extraIcons(mc);
            // Counts frames drawn with the fallback uplift icon from the main atlas.
            if (!extra) fallbackIconFrames++;
            put(SkillHud42.skill("uplift", 2, extra ? ICONS_EXTRA : ICONS, extra ? 0 : 6, 256,
                    Uplift37Client.KEY, name("uplift", "uplift"), uplift));
        }
        put(skill("ultimate", 2, 9, ClientEvents.ULTIMATE, name("ultimate", "ultimate"), Ultimate26Client.active(p))
                .cooldown(cooldown("ultimate", a.ultimateCooldown(), age)));
        put(skill("eyes", 3, 11, FlightClient8.EYES, name("eyes", "eyes"), FlightClient8.eyesActive(p)).toggle(true));
        put(skill("xray", 3, 5, ClientEvents.XRAY, name("xray", "xray"), a.xray()).toggle(true));
        // For example, mode 2 looks up "gui.brivilia.laser_wheel.blast" with fallback "blast",
        // giving "Laser: blast".
        String modeName = text("gui.brivilia.laser_wheel." + MODES[mode], MODES[mode]);
        String laser = formatted("hud.brivilia.skill42.lasermode", "Laser: %s", modeName);
        boolean modes = laserModes(mc);
        // With the laser_modes atlas present, index = mode in a 64-wide texture selects one of
        // four 16-pixel frames; otherwise index 15 of the main 256-wide atlas is used.
        put(SkillHud42.skill("lasermode", 3, modes ? LASER_MODES : ICONS, modes ? mode : 15, modes ? 64 : 256,
                ClientEvents.MENU, laser, false).toggle(true));

        SkillHud42.render(g, "superman", SKILLS);
        frames++;
        lastX = Math.round(SkillHud42.lastX);
        lastY = Math.round(SkillHud42.lastY);
        lastColumns = SkillHud42.lastColumns;
        lastScale = SkillHud42.lastScale;
        lastSlots = SKILLS.size();
        // Counts rows as the slot count for a single column and as one for any other column count.
        lastRows = SkillHud42.lastColumns == 1 ? SKILLS.size() : 1;
        lastUpliftActive = uplift;
    }

    private static SkillHud42.Skill skill(String id, int group, int index, KeyMapping binding, String name, boolean active) {
        // Every skill built this way uses the 256-wide main ICONS atlas.
        return SkillHud42.skill(id, group, ICONS, index, 256, binding, name, active);
    }

    private static void put(SkillHud42.Skill s) { SKILLS.add(s); }

    /** Remaining cooldown as a fraction of the longest value seen since it last ran out. */
    private static float cooldown(String id, int ticks, long age) {
        // Example: ticks 100 at age 20 leaves 80, which becomes the new maximum and gives 1.0; at
        // age 60, 40 is left and 40/80 gives 0.5. Once nothing is left, the maximum is reset so
        // the next cooldown scales from its own start.
        int left = (int) Math.max(0L, ticks - age);
        int[] longest = LONGEST.computeIfAbsent(id, k -> new int[1]);
        if (left <= 0) { longest[0] = 0; return 0.0F; }
        if (left > longest[0]) longest[0] = left;
        return (float) left / longest[0];
    }

    /** Prefers the skill42 key, falling back to the compact key and then the plain name. */
    private static String name(String key, String compact) {
        // The compact translation, or the plain name, becomes the fallback for the skill42 key.
        String old = text("hud.brivilia.compact." + compact, compact);
        return text("hud.brivilia.skill42." + key, old);
    }

    private static String text(String key, String fallback) {
        Minecraft mc = Minecraft.m_91087_();
        String language = mc.f_91066_.f_92075_;
        // A language change drops every cached string, so labels are translated again in the new
        // language.
        if (!language.equals(textLanguage)) { TEXT.clear(); textLanguage = language; }
        // The NUL separator keeps distinct key and fallback pairs from producing the same cache
        // key.
        return TEXT.computeIfAbsent(key + "\0" + fallback, k -> {
            // A missing translation comes back as the key itself.
            String s = Component.m_237115_(key).getString();
            return s.equals(key) ? fallback : s;
        });
    }

    private static String formatted(String key, String pattern, String arg) {
        String format = text(key, pattern);
        // If the translated pattern is invalid for the argument, only the argument is shown.
        try { return String.format(format, arg); }
        catch (RuntimeException ignored) { return arg; }
    }
}
