package dev.brivilia.item;

/**
 * The suit catalogue's styles. Each names a registry-id stem:
 * chest = {@code <stem>}, legs = {@code <stem>_legs}, boots = {@code <stem>_boots}.
 *
 * <p>{@link #SHAZAM} is the one style that is not a Superman suit.
 */
public enum SuitStyle {
    /**
     * The stem gives every id. For example, BLACK gives black_suit, black_suit_legs,
     * black_suit_boots and black_suit_head.
     */
    S2025("2025", "solar_suit", "", false),
    ABSOLUTE("absolute", "absolute_suit", "_absolute", true),
    BLACK("black", "black_suit", "_black", false),
    SHAZAM("shazam", "shazam_suit", "_shazam", true);

    /**
     * Declaration order sets the column order of the creative-tab grid.
     */
    public static final SuitStyle[] VALUES = values();

    /**
     * SHAZAM is the only style for which this is false.
     */
    public boolean superman() { return this != SHAZAM; }
    public final String id;
    /** Registry-id stem (chest piece id); legs/boots/head derive from it. */
    public final String itemId;
    /** Style suffix, e.g. {@code _black}. */
    public final String suffix;
    /** Whether the style's pieces glow. */
    public final boolean glow;

    SuitStyle(String id, String itemId, String suffix, boolean glow) {
        this.id = id;
        this.itemId = itemId;
        this.suffix = suffix;
        this.glow = glow;
    }

    public String chestId() { return itemId; }
    public String legsId() { return itemId + "_legs"; }
    public String bootsId() { return itemId + "_boots"; }
    public String headId() { return itemId + "_head"; }

    public static SuitStyle byId(String id) {
        for (SuitStyle s : VALUES) {
            // Matches the short id, not itemId, ignoring case. A null or unknown id gives null.
            if (s.id.equalsIgnoreCase(id)) {
                return s;
            }
        }
        return null;
    }
}
