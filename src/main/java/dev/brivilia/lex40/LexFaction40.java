package dev.brivilia.lex40;

import dev.brivilia.power.PowerEvents;
import dev.brivilia.shazam42.Shazam42;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Who is allied with whom, and what bullets bounce off.
 *
 * A LexCorp soldier, a LexCorp mech and the Superman Rise clone are one side.
 * Robbers are not members of it, but they and the LexCorp side stay calm with each other.
 */
public final class LexFaction40 {

    public static final ResourceLocation SOLDIER = new ResourceLocation("brivilia", "lexcorp_soldier");
    public static final ResourceLocation MECH = new ResourceLocation("brivilia", "lexcorp_mech");
    public static final ResourceLocation CLONE = new ResourceLocation("brivilia", "superman_clone");

    /** Cướp: không thuộc phe LexCorp, nhưng không đánh nhau với phe đó (xem calm). */
    public static final ResourceLocation ROBBER = new ResourceLocation("brivilia", "robber");

    private LexFaction40() {}

    /**
     * A null entity or type yields a null id. The constant-first equals checks then return false.
     */
    public static ResourceLocation id(Entity e) {
        return e == null ? null : id(e.m_6095_());
    }

    public static ResourceLocation id(EntityType<?> type) {
        return type == null ? null : ForgeRegistries.ENTITY_TYPES.getKey(type);
    }

    /** One of the LexCorp side: soldier, mech or clone. */
    public static boolean member(Entity e) {
        ResourceLocation id = id(e);
        return SOLDIER.equals(id) || MECH.equals(id) || CLONE.equals(id);
    }

    /**
     * Robbers never count as allies. They are only calm with the LexCorp side.
     */
    public static boolean allies(Entity a, Entity b) {
        return a != null && b != null && member(a) && member(b);
    }

    public static boolean soldier(Entity e) {
        return SOLDIER.equals(id(e));
    }

    public static boolean clone(Entity e) {
        return CLONE.equals(id(e));
    }

    // Robbers

    public static boolean robber(Entity e) {
        return ROBBER.equals(id(e));
    }

    /** Kẻ cầm súng: lính LexCorp hoặc cướp. */
    public static boolean gunman(Entity e) {
        ResourceLocation id = id(e);
        return SOLDIER.equals(id) || ROBBER.equals(id);
    }

    /** Cả hai bên đều thuộc phe LexCorp hoặc là cướp: không tự đánh nhau. */
    public static boolean calm(Entity a, Entity b) {
        // Also true robber to robber and robber to LexCorp.
        return a != null && b != null && (member(a) || robber(a)) && (member(b) || robber(b));
    }

    // ---- the hero ----

    public static boolean shazam(Entity e) {
        // If the Shazam42 class cannot be linked at run time, the player counts as not
        // transformed.
        try {
            return e instanceof Player && Shazam42.isTransformed(e);
        } catch (LinkageError err) {
            return false;
        }
    }

    public static boolean hero(Player p) {
        return PowerEvents.hasSuit(p) || shazam(p);
    }

    /** The things bullets bounce off: hero players, the clone and the mech. */
    public static boolean bulletproof(Entity e) {
        if (e instanceof Player p) return hero(p);
        ResourceLocation id = id(e);
        return CLONE.equals(id) || MECH.equals(id);
    }

    /**
     * Players only. Unlike bulletproof, the clone does not count.
     */
    public static boolean superman(Entity e) {
        return e instanceof Player p && hero(p);
    }
}
