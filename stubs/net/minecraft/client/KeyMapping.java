// Stand-in for Minecraft's net.minecraft.client.KeyMapping, written for this mod from its callers; not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.settings.IKeyConflictContext;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.client.settings.KeyModifier;

/**
 * A named binding of one key or mouse button. Typed input (the start's press/hold/release/click) reaches
 * every mapping bound to the key through {@link #click} and {@link #set}; the mod reads it back with
 * isDown / consumeClick.
 */
public class KeyMapping implements Comparable<KeyMapping> {
    /** Every mapping made, by name. */
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();
    /** Key (type and code) to the mappings bound to it, rebuilt by {@link #m_90854_()}. */
    private static final Map<String, List<KeyMapping>> BY_KEY = new LinkedHashMap<>();

    private final String name;
    private final InputConstants.Key defaultKey;
    private final String category;
    private final IKeyConflictContext context;
    private InputConstants.Key key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.category = category;
        this.context = context;
        this.defaultKey = keyCode == -1 ? InputConstants.f_84822_ : type.m_84895_(keyCode);
        this.key = defaultKey;
        ALL.put(name, this);
        bind(this);
    }

    private static String keyId(InputConstants.Key key) {
        return key.m_84868_() + ":" + key.m_84873_();
    }

    private static void bind(KeyMapping mapping) {
        if (mapping.key == InputConstants.f_84822_) return;
        BY_KEY.computeIfAbsent(keyId(mapping.key), k -> new ArrayList<>()).add(mapping);
    }

    /** The mapping registered under this name (e.g. key.jump), or null. */
    public static KeyMapping byName(String name) {
        return ALL.get(name);
    }

    /** A press of the key: each mapping bound to it counts one click. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping m : BY_KEY.getOrDefault(keyId(key), List.of())) m.clickCount++;
    }

    /** The key went down or up: each mapping bound to it follows. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping m : BY_KEY.getOrDefault(keyId(key), List.of())) m.m_7249_(down);
    }

    /** Rebuilds the key-to-mapping table after a binding changed. */
    public static void m_90854_() {
        BY_KEY.clear();
        for (KeyMapping m : ALL.values()) bind(m);
    }

    /** Puts every mapping up (window lost focus, screen opened). */
    public static void releaseAll() {
        for (KeyMapping m : ALL.values()) m.m_7249_(false);
    }

    /** Name, e.g. key.brivilia.heat. */
    public String m_90860_() {
        return name;
    }

    /** isDown */
    public boolean m_90857_() {
        return down;
    }

    public void m_7249_(boolean down) {
        this.down = down;
    }

    /** consumeClick: true once for each press not yet consumed. */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** matches(keyCode, scanCode): a keyboard mapping on this key. */
    public boolean m_90832_(int keyCode, int scanCode) {
        return key.m_84868_() == InputConstants.Type.KEYSYM && keyCode != -1 && key.m_84873_() == keyCode;
    }

    /** matchesMouse(button) */
    public boolean m_90830_(int button) {
        return key.m_84868_() == InputConstants.Type.MOUSE && key.m_84873_() == button;
    }

    /** isUnbound */
    public boolean m_90862_() {
        return key == InputConstants.f_84822_;
    }

    /** setKey; call {@link #m_90854_()} afterwards. */
    public void m_90848_(InputConstants.Key key) {
        this.key = key;
    }

    /** Forge: this key, with its context active (and no modifier needed). */
    public boolean isActiveAndMatches(InputConstants.Key key) {
        return key != InputConstants.f_84822_ && !m_90862_() && key.m_84868_() == this.key.m_84868_()
                && key.m_84873_() == this.key.m_84873_() && context.isActive() && getKeyModifier().isActive(context);
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public IKeyConflictContext getKeyConflictContext() {
        return context;
    }

    public KeyModifier getKeyModifier() {
        return KeyModifier.NONE;
    }

    /** The bound key's display name as a component (getTranslatedKeyMessage). */
    public Component m_90863_() {
        return Component.m_237113_(keyName(key));
    }

    /** A plain display name for a key: the printable character, or a short word. */
    public static String keyName(InputConstants.Key key) {
        if (key == InputConstants.f_84822_) return "Not bound";
        int code = key.m_84873_();
        if (key.m_84868_() == InputConstants.Type.MOUSE) {
            return switch (code) {
                case 0 -> "Left Button";
                case 1 -> "Right Button";
                case 2 -> "Middle Button";
                default -> "Button " + (code + 1);
            };
        }
        if (code == 32) return "Space";
        if (code > 32 && code < 97) return String.valueOf((char) code);
        return switch (code) {
            case 340 -> "Left Shift";
            case 341 -> "Left Control";
            case 342 -> "Left Alt";
            case 258 -> "Tab";
            case 256 -> "Escape";
            case 257 -> "Enter";
            default -> code >= 290 && code <= 314 ? "F" + (code - 289) : "Key " + code;
        };
    }

    @Override
    public int compareTo(KeyMapping o) {
        int c = category.compareTo(o.category);
        return c != 0 ? c : name.compareTo(o.name);
    }

    @Override
    public String toString() {
        return name + "=" + keyName(key) + (down ? " (down)" : "");
    }
}
