// Stand-in for Forge's net.minecraftforge.common.ForgeConfigSpec, written for this mod from its callers; not the real class.
package net.minecraftforge.common;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * A config: values by dotted path, each with a default (and a range or validator). The loader loads
 * the spec from its file (config/&lt;file&gt; under the run directory); {@code set} changes a value,
 * {@code save} writes the file.
 */
public class ForgeConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private boolean loaded;
    private Path file;
    /** The file's last-modified time and size when the loader last read or wrote it. */
    private String seen = "";

    private ForgeConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = values;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Every value, keyed by its dotted path ("section.key"). */
    public Map<String, Object> getValues() {
        // Gives a flat map keyed by dotted path, unlike Forge, whose getValues returns a nested
        // UnmodifiableConfig with one subconfig per section.
        return Collections.unmodifiableMap(values);
    }

    /**
     * Loader side: each value takes what the file holds (the TOML that save writes), or its default where
     * the file has none or one its range or validator refuses. The loader then writes the file back.
     */
    public void load(Path file) {
        this.file = file;
        Map<String, String> read = new HashMap<>();
        if (Files.exists(file)) {
            String section = "";
            try {
                for (String line : Files.readAllLines(file)) {
                    line = line.strip();
                    int eq = line.indexOf('=');
                    // Reads only [section] headers and plain key = value lines, unlike the full
                    // TOML parser Forge loads configs with; a trailing comment stays in the value,
                    // so "size = 5 # note" gives "5 # note", which Integer.valueOf refuses, and
                    // the default is used.
                    if (line.startsWith("[") && line.endsWith("]")) section = line.substring(1, line.length() - 1).strip() + ".";
                    else if (!line.startsWith("#") && eq > 0) read.put(section + line.substring(0, eq).strip(), line.substring(eq + 1).strip());
                }
            } catch (IOException e) {
                throw new IllegalStateException("reading " + file, e);
            }
        }
        for (Map.Entry<String, ConfigValue<?>> e : values.entrySet()) e.getValue().load(read.get(e.getKey()));
        loaded = true;
    }

    /** Loader side: the file is as the loader last read or wrote it. */
    public void fileSeen() {
        seen = stamp();
    }

    /** Loader side: the file changed since the loader last saw it (an edit on disk, or a save through the spec). */
    public boolean fileChanged() {
        return file != null && !stamp().equals(seen);
    }

    /** The file's last-modified time and size, or "" when it cannot be read. */
    private String stamp() {
        try {
            return Files.getLastModifiedTime(file) + " " + Files.size(file);
        } catch (IOException e) {
            return "";
        }
    }

    /** Writes every value as TOML sections. */
    public void save() {
        if (!loaded) throw new IllegalStateException("Cannot save config value before config is loaded");
        if (file == null) return;
        StringBuilder out = new StringBuilder();
        String section = null;
        for (ConfigValue<?> v : values.values()) {
            List<String> p = v.getPath();
            String sec = String.join(".", p.subList(0, p.size() - 1));
            if (!sec.equals(section)) {
                section = sec;
                if (!sec.isEmpty()) out.append('\n').append('[').append(sec).append("]\n");
            }
            for (String c : v.comment) out.append("# ").append(c).append('\n');
            Object val = v.get();
            out.append(p.get(p.size() - 1)).append(" = ")
                    .append(val instanceof String || val instanceof Enum<?> ? "\"" + val + "\"" : String.valueOf(val))
                    .append('\n');
        }
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, out.toString());
        } catch (IOException e) {
            throw new IllegalStateException("writing " + file, e);
        }
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private List<String> comment = List.of();

        public Builder comment(String... comment) {
            this.comment = Arrays.asList(comment);
            return this;
        }

        public Builder push(String path) {
            this.path.addAll(Arrays.asList(path.split("\\.")));
            // A comment set before push is dropped here, so a section never gets a comment in the
            // saved file; in Forge that comment becomes the section's comment.
            comment = List.of();
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > path.size()) throw new IllegalArgumentException("Attempted to pop " + count + " elements when only " + path.size() + " exist");
            for (int i = 0; i < count; i++) path.remove(path.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(String name, V made) {
            ConfigValue<?> value = made;
            List<String> full = new ArrayList<>(path);
            full.addAll(Arrays.asList(name.split("\\.")));
            String key = String.join(".", full);
            if (values.containsKey(key)) throw new IllegalArgumentException("Config value " + key + " defined twice");
            value.path = List.copyOf(full);
            value.comment = comment;
            comment = List.of();
            values.put(key, value);
            return made;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return define(path, defaultValue, o -> o != null && defaultValue.getClass().isInstance(o));
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return add(path, new ConfigValue<>(defaultValue, validator));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, new BooleanValue(defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(path, new IntValue(defaultValue, min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(path, new DoubleValue(defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(path, new EnumValue<>(defaultValue));
        }

        public ForgeConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("Unclosed config section " + String.join(".", path));
            ForgeConfigSpec spec = new ForgeConfigSpec(new LinkedHashMap<>(values));
            for (ConfigValue<?> v : values.values()) v.spec = spec;
            return spec;
        }
    }

    public static class ConfigValue<T> {
        private final T defaultValue;
        private final Predicate<Object> validator;
        private List<String> path = List.of();
        private List<String> comment = List.of();
        private ForgeConfigSpec spec;
        private T value;

        ConfigValue(T defaultValue, Predicate<Object> validator) {
            this.defaultValue = defaultValue;
            this.validator = validator;
            if (!validator.test(defaultValue)) throw new IllegalArgumentException("Default " + defaultValue + " is not valid");
        }

        /** The value as the file writes it, or the default when it is missing, unreadable or refused. */
        @SuppressWarnings({"unchecked", "rawtypes"})
        void load(String text) {
            Object read = null;
            if (text != null) {
                String s = text.length() > 1 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text;
                try {
                    if (defaultValue instanceof Boolean) read = s.equals("true") ? Boolean.TRUE : s.equals("false") ? Boolean.FALSE : null;
                    else if (defaultValue instanceof Integer) read = Integer.valueOf(s);
                    else if (defaultValue instanceof Double) read = Double.valueOf(s);
                    else if (defaultValue instanceof Enum<?> e) read = Enum.valueOf((Class) e.getDeclaringClass(), s);
                    else read = s;
                } catch (IllegalArgumentException e) {
                    // unreadable: the default
                }
            }
            // A value outside an IntValue or DoubleValue range falls back to the default here,
            // whereas Forge clamps it to the nearer bound: with range 1..10 and default 4, a file
            // value of 20 gives 4 here and 10 in Forge.
            value = read != null && validator.test(read) ? (T) read : defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public T get() {
            if (spec == null || !spec.loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded");
            }
            return value;
        }

        public void set(T value) {
            if (spec == null || !spec.loaded) {
                throw new IllegalStateException("Cannot set config value before config is loaded");
            }
            this.value = value;
        }

        public void save() {
            spec.save();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue, o -> o instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(int defaultValue, int min, int max) {
            super(defaultValue, o -> o instanceof Integer i && i >= min && i <= max);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(double defaultValue, double min, double max) {
            super(defaultValue, o -> o instanceof Double d && d >= min && d <= max);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(T defaultValue) {
            super(defaultValue, o -> o != null && defaultValue.getDeclaringClass().isInstance(o));
        }
    }
}
