// Stand-in for Minecraft's net.minecraft.world.level.GameRules, written for this mod from its callers; not the real class.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rule values: the game's defaults until the gamerule command sets one. */
public class GameRules {
    /** Every rule held here, in order (the gamerule command's rules). */
    private static final List<Key<BooleanValue>> KEYS = new ArrayList<>();
    /** mobGriefing */
    public static final Key<BooleanValue> f_46132_ = rule("mobGriefing", true);
    /** doMobSpawning */
    public static final Key<BooleanValue> f_46134_ = rule("doMobSpawning", true);
    /** mobExplosionDropDecay */
    public static final Key<BooleanValue> f_254692_ = rule("mobExplosionDropDecay", true);
    public static final Key<BooleanValue> TNT_EXPLOSION_DROP_DECAY = rule("tntExplosionDropDecay", false);
    public static final Key<BooleanValue> BLOCK_EXPLOSION_DROP_DECAY = rule("blockExplosionDropDecay", true);
    public static final Key<BooleanValue> DO_DAYLIGHT_CYCLE = rule("doDaylightCycle", true);
    public static final Key<BooleanValue> DO_TILE_DROPS = rule("doTileDrops", true);

    private static Key<BooleanValue> rule(String id, boolean defaultValue) {
        Key<BooleanValue> key = new Key<>(id, defaultValue);
        KEYS.add(key);
        return key;
    }

    private final Map<Key<BooleanValue>, Boolean> values = new HashMap<>();

    /** getBoolean. */
    public boolean m_46207_(Key<BooleanValue> key) {
        return values.getOrDefault(key, key.defaultValue);
    }

    /** Sets an on/off rule, as the gamerule command does. */
    public void set(Key<BooleanValue> key, boolean value) {
        values.put(key, value);
    }

    public static List<Key<BooleanValue>> keys() {
        return KEYS;
    }

    public static final class Key<T> {
        private final String id;
        private final boolean defaultValue;

        Key(String id, boolean defaultValue) {
            this.id = id;
            this.defaultValue = defaultValue;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    /** The value kind of an on/off rule. */
    public static class BooleanValue {
    }
}
