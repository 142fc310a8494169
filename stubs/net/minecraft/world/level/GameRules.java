// Stand-in for Minecraft's net.minecraft.world.level.GameRules, written for this mod from its callers; not the real class.
package net.minecraft.world.level;

/** The rule values: the game's defaults (nothing here changes a rule). */
public class GameRules {
    /** mobGriefing */
    public static final Key<BooleanValue> f_46132_ = new Key<>("mobGriefing", true);
    /** doMobSpawning */
    public static final Key<BooleanValue> f_46134_ = new Key<>("doMobSpawning", true);
    /** mobExplosionDropDecay */
    public static final Key<BooleanValue> f_254692_ = new Key<>("mobExplosionDropDecay", true);
    public static final Key<BooleanValue> TNT_EXPLOSION_DROP_DECAY = new Key<>("tntExplosionDropDecay", false);
    public static final Key<BooleanValue> BLOCK_EXPLOSION_DROP_DECAY = new Key<>("blockExplosionDropDecay", true);
    public static final Key<BooleanValue> DO_DAYLIGHT_CYCLE = new Key<>("doDaylightCycle", true);
    public static final Key<BooleanValue> DO_TILE_DROPS = new Key<>("doTileDrops", true);

    public boolean m_46207_(Key<BooleanValue> key) {
        return key.defaultValue;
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
