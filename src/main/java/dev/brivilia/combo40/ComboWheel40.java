package dev.brivilia.combo40;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The part of the combo wheel that has no Minecraft in it: the registered
 * entries and their order, the groups that share one slice, which entry is
 * selected, and the saved choice.
 *
 * <p>Client-side; reached through {@link ComboWheelClient40}.
 */
public final class ComboWheel40 {
    private static final Logger LOG = LogManager.getLogger("brivilia/combowheel40");

    /** The combo entry ({@code wheel.brivilia.combo}); also the fallback selection. */
    public static final String COMBO = "combo";
    /** The uplift entry ({@code wheel.brivilia.uplift}). */
    public static final String UPLIFT = "uplift";
    /** The uplift combo entry ({@code wheel.brivilia.uplift_combo}). */
    public static final String UPLIFT_COMBO = "uplift_combo";

    /** The order the default entries hold before anything else registers. */
    private static final String[] BUILTIN = {COMBO, UPLIFT, UPLIFT_COMBO};

    /** Hard cap on the entries and slices the wheel shows. */
    public static final int MAX_ENTRIES = 8;

    /**
     * Resolved against the Forge config directory by file(), so the saved choice lives beside the
     * other config files.
     */
    private static final String FILE = "brivilia-combo-wheel.properties";

    /** An entry: a name and an icon, both as data, both resolved where they are used. */
    public record Entry(String id, String nameKey, ResourceLocation icon,
                        BooleanSupplier available, Runnable trigger,
                        DoubleSupplier cooldown01, int order) {}

    /**
     * One slice at runtime. Ungrouped: a single entry. Grouped: every entry
     * sharing the group id, the group name and icon, and the member the slice
     * presents now.
     */
    public record Slice(String key, Entry shown, String groupId, String groupNameKey,
                        ResourceLocation groupIcon, List<Entry> members) {
        /** True when this slice is a group (one slice shared by several entries). */
        public boolean grouped() { return groupId != null; }
        /** True when {@code id} is one of the members this slice groups. */
        public boolean contains(String id) {
            for (Entry e : members) if (e.id().equals(id)) return true;
            return false;
        }
    }

    /** A group's display data plus its cursor. */
    private static final class Group {
        String nameKey;
        ResourceLocation icon;
        /**
         * A member id that may not be registered (yet) when it comes from the saved file; slices()
         * and cycle() fall back to the first member then.
         */
        String current;
    }

    /**
     * Kept sorted by Entry.order(); register() re-sorts after every append.
     */
    private static final List<Entry> ENTRIES = new ArrayList<>();
    /** Registration sequence for entries that are not built in, so they keep their order. */
    private static int sequence;

    /**
     * Set before the file is read, so a missing or unreadable file is not retried; only
     * reloadForQa() clears it.
     */
    private static boolean loaded;
    private static String saved = COMBO;
    private static boolean migratedKeys;

    /** Group id -> group data (name, icon, current member cursor). */
    private static final Map<String, Group> GROUPS = new LinkedHashMap<>();
    /** Entry id -> group id (absent when the entry is ungrouped). */
    private static final Map<String, String> GROUP_OF = new HashMap<>();
    /** Persisted group cursors, group id -> member id - see {@link #group}. */
    private static final Map<String, String> SAVED_GROUPS = new HashMap<>();

    /**
     * Event counters: incremented here, never reset or read.
     */
    public static int registrations;
    public static int performs;
    public static int selections;
    public static int saves;
    public static int loads;
    /** The id of the last performed entry. */
    public static String lastPerformed = "";
    public static int groupings;
    public static int cycles;

    private ComboWheel40() {}

    /**
     * Puts {@code id} into the group {@code groupId}: every member registered with
     * the same {@code groupId} shares one slice labelled {@code groupNameKey}. The
     * group remembers which member it currently shows; {@link #cycle} moves it.
     *
     * <p>The cursor starts on the saved member of this group when there is one,
     * otherwise on the first member grouped.
     */
    public static void group(String id, String groupId, String groupNameKey, ResourceLocation groupIcon) {
        if (id == null || id.isEmpty() || groupId == null || groupId.isEmpty()) {
            throw new IllegalArgumentException("ComboWheel40.group: empty id");
        }
        // Loads first so SAVED_GROUPS holds the persisted cursors before the cursor below is set.
        load();
        Group g = GROUPS.computeIfAbsent(groupId, k -> new Group());
        // A later call for the same group overwrites name and icon: the last caller wins.
        g.nameKey = groupNameKey;
        g.icon = groupIcon;
        GROUP_OF.put(id, groupId);
        // Set only once per group, so members grouped later never move an existing cursor.
        if (g.current == null) {
            // Shadows the saved selection field; this is the saved group cursor.
            String saved = SAVED_GROUPS.get(groupId);
            g.current = saved != null ? saved : id;
        }
        groupings++;
        LOG.info("Combo wheel: {} grouped in {}", id, groupId);
    }

    /** The group {@code id} belongs to, or null when it is not in one. */
    public static String groupOf(String id) {
        return id == null ? null : GROUP_OF.get(id);
    }

    /** Removes an entry; drops its group when it was the last member. */
    public static boolean unregister(String id) {
        // The group mapping is dropped even when no entry was removed. SAVED_GROUPS keeps its
        // cursor, so a re-registered group resumes where it was.
        boolean removed = ENTRIES.removeIf(e -> e.id().equals(id));
        String gid = GROUP_OF.remove(id);
        // containsValue scans every mapping; the group lives on while any other id still points at
        // it.
        if (gid != null && !GROUP_OF.containsValue(gid)) GROUPS.remove(gid);
        return removed;
    }

    /** Snapshot of every group's current member. */
    static Map<String, String> groupMembers() {
        // A detached copy: later cycles or selections do not change it.
        Map<String, String> out = new HashMap<>();
        for (Map.Entry<String, Group> en : GROUPS.entrySet()) {
            out.put(en.getKey(), en.getValue().current);
        }
        return out;
    }

    /** Restores group cursors taken with {@link #groupMembers}. */
    static void restoreGroupMembers(Map<String, String> members) {
        // Groups that no longer exist are skipped; values are not checked against the members.
        for (Map.Entry<String, String> en : members.entrySet()) {
            Group g = GROUPS.get(en.getKey());
            if (g != null) g.current = en.getValue();
        }
    }

    /**
     * The runtime slice list: ungrouped entries one per slice, grouped entries
     * collapsed into one slice per group, in entry order, capped at
     * {@link #MAX_ENTRIES}. With no groups this is one slice per entry.
     */
    public static List<Slice> slices() {
        List<Slice> out = new ArrayList<>();
        Set<String> done = new HashSet<>();
        for (Entry e : ENTRIES) {
            // Ids grouped but never registered have no entry here and never show up.
            String gid = GROUP_OF.get(e.id());
            if (gid == null) {
                out.add(new Slice(e.id(), e, null, null, null, List.of(e)));
            } else if (done.add(gid)) {
                Group g = GROUPS.get(gid);
                List<Entry> members = new ArrayList<>();
                for (Entry m : ENTRIES) {
                    if (gid.equals(GROUP_OF.get(m.id()))) members.add(m);
                }
                // Never empty: e itself is a member.
                Entry shown = members.get(0);
                for (Entry m : members) if (g != null && m.id().equals(g.current)) shown = m;
                // The "group:" prefix keeps a group's key apart from plain entry ids.
                out.add(new Slice("group:" + gid, shown, gid,
                        g == null ? null : g.nameKey, g == null ? null : g.icon,
                        List.copyOf(members)));
            }
            // The cap counts slices, not entries, so grouping lets more than MAX_ENTRIES entries
            // fit.
            if (out.size() >= MAX_ENTRIES) break;
        }
        return out;
    }

    /**
     * Advances a group's current member by {@code step}, wrapping around the
     * member list, and returns the newly shown member id. Null for an unknown
     * group or one without registered members.
     */
    public static String cycle(String groupId, int step) {
        Group g = GROUPS.get(groupId);
        if (g == null) return null;
        List<String> members = new ArrayList<>();
        // Members in entry order, registered ones only.
        for (Entry m : ENTRIES) if (groupId.equals(GROUP_OF.get(m.id()))) members.add(m.id());
        if (members.isEmpty()) return null;
        // A cursor naming no registered member starts from index 0.
        int i = Math.max(0, members.indexOf(g.current));
        int n = members.size();
        // The double modulo keeps negative steps in range: n = 3, i = 0, step = -1 gives ((-1 % 3)
        // + 3) % 3 = 2.
        g.current = members.get(((i + step) % n + n) % n);
        // Not persisted here; the cursor reaches the file on the next save().
        cycles++;
        return g.current;
    }

    /** Re-reads the properties file and re-applies the saved group cursors. */
    public static void reloadForQa() {
        loaded = false;
        load();
        // load() never touches GROUPS, so live cursors are overwritten here from the file.
        for (Map.Entry<String, Group> en : GROUPS.entrySet()) {
            String saved = SAVED_GROUPS.get(en.getKey());
            if (saved != null) en.getValue().current = saved;
        }
    }

    /**
     * Registers (or replaces, by id) an entry. A team that wants to appear here
     * registers at client setup.
     */
    public static void register(String id, String nameKey, ResourceLocation icon,
                                BooleanSupplier available, Runnable trigger) {
        register(id, nameKey, icon, available, trigger, null);
    }

    /**
     * Registers (or replaces) an entry with its cooldown read:
     * {@code cooldown01} is 0 = ready .. 1 = fresh, null for "no cooldown".
     */
    public static void register(String id, String nameKey, ResourceLocation icon,
                                BooleanSupplier available, Runnable trigger, DoubleSupplier cooldown01) {
        if (id == null || id.isEmpty()) throw new IllegalArgumentException("ComboWheel40.register: empty id");
        int builtin = builtinIndex(id);
        for (int i = 0; i < ENTRIES.size(); i++) {
            Entry old = ENTRIES.get(i);
            if (old.id().equals(id)) {
                // Replacing keeps the old position in the order.
                ENTRIES.set(i, new Entry(id, nameKey, icon, available, trigger, cooldown01, old.order()));
                registrations++;
                return;
            }
        }
        // Built-ins own their slot so load order cannot move them around; anyone
        // else appends after them, in the order they registered.
        int order = builtin >= 0 ? builtin : BUILTIN.length + sequence++;
        ENTRIES.add(new Entry(id, nameKey, icon, available, trigger, cooldown01, order));
        ENTRIES.sort((a, b) -> Integer.compare(a.order(), b.order()));
        registrations++;
        LOG.info("Combo wheel: registered {} ({} entries)", id, ENTRIES.size());
    }

    private static int builtinIndex(String id) {
        for (int i = 0; i < BUILTIN.length; i++) if (BUILTIN[i].equals(id)) return i;
        return -1;
    }

    /** The selected entry id, falling back to the combo when the saved one is gone. */
    public static String selected() {
        load();
        return entry(saved) != null ? saved : COMBO;
    }

    /**
     * Selects an entry by id. False for an unknown id, and then nothing changes.
     * Persists immediately.
     *
     * <p>Selecting a grouped entry also makes it the member its group's slice
     * shows.
     */
    public static boolean select(String id) {
        load();
        // Unknown ids leave both the selection and the file untouched.
        if (entry(id) == null) return false;
        saved = id;
        String gid = GROUP_OF.get(id);
        if (gid != null && GROUPS.containsKey(gid)) GROUPS.get(gid).current = id;
        selections++;
        // save() also copies the updated group cursor into SAVED_GROUPS.
        save();
        return true;
    }

    /**
     * Every entry, not capped like entries().
     */
    public static List<String> ids() {
        List<String> out = new ArrayList<>(ENTRIES.size());
        for (Entry e : ENTRIES) out.add(e.id());
        return out;
    }

    /** The entries in order, unmodifiable, capped at {@link #MAX_ENTRIES}. */
    public static List<Entry> entries() {
        // A view, not a copy: it follows ENTRIES, and the capped subList view is invalidated by a
        // later register or unregister.
        return Collections.unmodifiableList(ENTRIES.size() > MAX_ENTRIES ? ENTRIES.subList(0, MAX_ENTRIES) : ENTRIES);
    }

    public static Entry entry(String id) {
        if (id == null) return null;
        for (Entry e : ENTRIES) if (e.id().equals(id)) return e;
        return null;
    }

    /**
     * Runs the selected entry's trigger. False when no entry carries the
     * selection. A failing trigger is logged, not thrown.
     */
    public static boolean perform() {
        // selected() may fall back to COMBO; when even that is unregistered there is nothing to
        // run.
        Entry e = entry(selected());
        if (e == null) return false;
        // Counted and recorded even when the trigger is null or throws. Availability is not
        // checked here.
        performs++;
        lastPerformed = e.id();
        if (e.trigger() != null) {
            try {
                e.trigger().run();
            } catch (RuntimeException ex) {
                LOG.error("Combo wheel: trigger of {} failed", e.id(), ex);
            }
        }
        return true;
    }

    /**
     * Whether the entry may be performed right now. An entry with no
     * availability rule is always available; a rule that throws reads false.
     */
    public static boolean available(Entry e) {
        // Null entry reads false; an entry without a rule reads true.
        if (e == null || e.available() == null) return e != null;
        try {
            return e.available().getAsBoolean();
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * The entry's cooldown progress, clamped to 0 = ready .. 1 = just used.
     * Entries without a cooldown, or whose read fails, read 0.
     */
    public static double cooldown(Entry e) {
        if (e == null || e.cooldown01() == null) return 0.0;
        try {
            double v = e.cooldown01().getAsDouble();
            // NaN and infinities read 0; finite values are clamped, e.g. 1.4 -> 1.0 and -0.2 ->
            // 0.0.
            return Double.isFinite(v) ? Math.max(0.0, Math.min(1.0, v)) : 0.0;
        } catch (RuntimeException ex) {
            return 0.0;
        }
    }

    private static Path file() {
        return FMLPaths.CONFIGDIR.get().resolve(FILE);
    }

    private static void load() {
        if (loaded) return;
        loaded = true;
        Properties p = new Properties();
        Path f = file();
        if (Files.isRegularFile(f)) {
            try (Reader r = Files.newBufferedReader(f, StandardCharsets.UTF_8)) {
                p.load(r);
            } catch (IOException | RuntimeException e) {
                LOG.warn("Combo wheel: could not read {} ({})", f, e.toString());
            }
        }
        // Defaults apply when the file is missing or unreadable. The id may name an entry not
        // registered; selected() falls back.
        saved = p.getProperty("selected", COMBO).trim();
        // Anything other than "true" (case ignored) reads false.
        migratedKeys = Boolean.parseBoolean(p.getProperty("migratedKeys", "false").trim());
        SAVED_GROUPS.clear();
        for (String key : p.stringPropertyNames()) {
            // "group.x" restores the cursor of group "x".
            if (key.startsWith("group.")) SAVED_GROUPS.put(key.substring("group.".length()), p.getProperty(key).trim());
        }
        loads++;
    }

    private static void save() {
        Properties p = new Properties();
        p.setProperty("selected", saved);
        p.setProperty("migratedKeys", Boolean.toString(migratedKeys));
        // Persisted cursors first, so groups not currently registered keep theirs in the rewritten
        // file.
        for (String gid : SAVED_GROUPS.keySet()) {
            p.setProperty("group." + gid, SAVED_GROUPS.get(gid));
        }
        for (Map.Entry<String, Group> en : GROUPS.entrySet()) {
            if (en.getValue().current != null) {
                // Live cursors override the persisted ones and are copied back into SAVED_GROUPS.
                p.setProperty("group." + en.getKey(), en.getValue().current);
                SAVED_GROUPS.put(en.getKey(), en.getValue().current);
            }
        }
        Path f = file();
        try {
            // The whole file is rewritten each time; a failed write is logged and leaves the
            // in-memory state as it is.
            Files.createDirectories(f.getParent());
            try (Writer w = Files.newBufferedWriter(f, StandardCharsets.UTF_8)) {
                p.store(w, "Superman Rise combo wheel (M): the selected move, and whether the old K binding was migrated");
            }
            saves++;
        } catch (IOException | RuntimeException e) {
            LOG.warn("Combo wheel: could not write {} ({})", f, e.toString());
        }
    }

    /** Whether the old K binding has already been dealt with. */
    public static boolean keysMigrated() {
        load();
        return migratedKeys;
    }

    /** Marks the migration done and persists it. */
    public static void markKeysMigrated() {
        load();
        migratedKeys = true;
        save();
    }
}
