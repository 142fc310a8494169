// Stand-in for Minecraft's net.minecraft.network.chat.contents.TranslatableContents, written for this mod from its callers; not the real class.
package net.minecraft.network.chat.contents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.server.packs.resources.ClasspathPack;

/**
 * A translation key with arguments, resolved against the game's own en_us entries ({@link VanillaLanguage})
 * and, over them, assets/<ns>/lang/en_us.json on the classpath.
 */
public class TranslatableContents implements ComponentContents {
    private static volatile Map<String, String> language;

    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    /** The translation key. */
    public String m_237508_() {
        return key;
    }

    /** The en_us text of a key, or null when no language file has it. */
    public static String translation(String key) {
        Map<String, String> lang = language;
        if (lang == null) {
            synchronized (TranslatableContents.class) {
                if (language == null) language = load();
                lang = language;
            }
        }
        return lang.get(key);
    }

    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>(VanillaLanguage.entries());
        for (String path : ClasspathPack.list("assets/", "/lang/en_us.json")) {
            for (URL url : ClasspathPack.all(path)) {
                try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                    JsonObject json = JsonParser.parseReader(r).getAsJsonObject();
                    for (Map.Entry<String, JsonElement> e : json.entrySet()) map.put(e.getKey(), e.getValue().getAsString());
                } catch (Exception e) {
                    throw new IllegalStateException("bad language file " + url, e);
                }
            }
        }
        return map;
    }

    /**
     * The text: the translation with %s / %n$s filled from the arguments (%% is a percent); the key when no
     * language file has it; the translation as it stands when it asks for a missing argument or another format.
     */
    @Override
    public String text() {
        String format = translation(key);
        if (format == null) return key;
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%') {
                out.append(c);
                continue;
            }
            int j = i + 1;
            while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
            boolean indexed = j > i + 1 && j < format.length() && format.charAt(j) == '$';
            int typeAt = indexed ? j + 1 : i + 1;
            if (typeAt >= format.length()) return format;
            char type = format.charAt(typeAt);
            if (type == '%' && !indexed) {
                out.append('%');
            } else if (type == 's') {
                int index = indexed ? Integer.parseInt(format.substring(i + 1, j)) - 1 : next++;
                if (index < 0 || index >= args.length) return format;
                out.append(argText(args[index]));
            } else {
                return format;
            }
            i = typeAt;
        }
        return out.toString();
    }

    private static String argText(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
