package dev.brivilia.ironman43.flight;

import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.item.SuitPieces;

import java.lang.reflect.Method;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Suit flight constants and gates. The optional suit systems are looked up by reflection
    and cached; a missing class never breaks a gate. */
public final class IronFlight43 {

    /** Ticks of the crouch brace before launch. */
    public static final int CROUCH_TICKS = 3;

    /** Launch velocity. */
    public static final double LAUNCH_VY = 0.62;

    /** Reactor fuse: ticks between the brace and the climb. */
    public static final int FUSE_TICKS = 7;

    /** Ticks a failed fuse takes to dissolve. */
    public static final int DISSOLVE_TICKS = 6;

    /** Server lease length per launch (ticks). */
    public static final long SONIC_LEASE = 16L;

    /** Flying speeds: cruise and boost. */
    public static final float CRUISE = 0.065f;
    /**
     * Boost is exactly twice cruise.
     */
    public static final float BOOST = 0.13f;

    /** Launch-board phases. */
    public static final int B_NONE = 0, B_FUSE = 1, B_ON = 2, B_DISSOLVE = 3;

    private IronFlight43() {}

    public static boolean hero(LivingEntity e) {
        if (!(e instanceof Player p) || !p.m_6084_() || p.m_5833_()
            || !dev.brivilia.ironman43.IronMan43.deployed(p)) return false;
        // a full piece set does not fly through this gate
        if (SuitPieces.full(p)) return false;
        return formed(p) && PartsFlight43.lostThrusters(p) == 0;
    }

    private static Method formed;
    private static boolean formedLooked;

    /** The formed gate, cached; fails open when the suit class is absent. */
    static boolean formed(LivingEntity e) {
        if (!formedLooked) {
            // Marked before the try so a missing class is looked up only once.
            formedLooked = true;
            try { formed = Class.forName("dev.brivilia.ironman43.NanoSuit43")
                .getMethod("formed", LivingEntity.class); }
            catch (Throwable t) { formed = null; }
        }
        // Fails open: a missing class or a failed call both count as formed.
        if (formed == null) return true;
        try { return Boolean.TRUE.equals(formed.invoke(null, e)); }
        catch (Throwable t) { return true; }
    }
    // ---- suit zones: cached reflection, same shape as formed ----

    /** The formed-pieces lookup; null when no pieces system is installed. */
    private static Method piecesM;
    public static final int P_CHEST = 2;

    private static synchronized void zonesLookup() {
        if (zonesLooked) return;
        // One pass caches both the pieces and the refuse lookups; neither is retried after
        // failing.
        zonesLooked = true;
        try { piecesM = Class.forName("dev.brivilia.ironman43.NanoParts43")
            .getMethod("formedPieces", LivingEntity.class); } catch (Throwable t) { piecesM = null; }
        try { refuseM = Class.forName("dev.brivilia.ironman43.NanoDamage43")
            .getMethod("refuse", ServerPlayer.class, int.class, String.class); }
        catch (Throwable t) { refuseM = null; }
    }
    private static boolean zonesLooked;

    /** Is the chest piece formed? Fails open. */
    public static boolean wingsReady(LivingEntity e) {
        zonesLookup();
        if (piecesM == null || e == null) return true;
        // Tests the P_CHEST bit of the formed-pieces mask; other bits are ignored here.
        try { return (((Integer) piecesM.invoke(null, e)) & IronFlight43.P_CHEST) != 0; }
        catch (Throwable t) { return true; }
    }
    private static Method refuseM;

    /** Does this living, non-spectator player without the full piece set wear any formed
        pieces? False when no pieces system is installed. */
    public static boolean wingsWearer(LivingEntity e) {
        if (!(e instanceof Player p) || !p.m_6084_() || p.m_5833_()
            || SuitPieces.full(p)) return false;
        zonesLookup();
        // Fails closed, unlike wingsReady, so piecesWings is always false without a pieces system.
        if (piecesM == null) return false;             // no pieces in this install
        try { return ((Integer) piecesM.invoke(null, e)) != 0; }
        catch (Throwable t) { return false; }
    }

    /** Does the wearer hold a usable set of wings? */
    public static boolean piecesWings(LivingEntity e) {
        return wingsWearer(e) && wingsReady(e);
    }

    private static Method autoStateM;
    private static boolean autoLooked;

    /** The suit's auto state; 0 when unavailable. */
    public static int autoState(LivingEntity e) {
        if (!autoLooked) {
            autoLooked = true;
            try { autoStateM = Class.forName("dev.brivilia.ironman43.NanoDamage43")
                .getMethod("autoState", LivingEntity.class); }
            catch (Throwable t) { autoStateM = null; }
        }
        if (autoStateM == null || e == null) return 0;
        try { return ((Integer) autoStateM.invoke(null, e)).intValue(); }
        catch (Throwable t) { return 0; }
    }

    /** Report a refused wing climb to the suit's damage system, when present. */
    static void refuseWings(ServerPlayer p) {
        // Counted even when no damage system is present to receive the report.
        wingRefusals++;
        if (refuseM == null) return;
        try { refuseM.invoke(null, p, 2, "wings"); } catch (Throwable t) { /* optional */ }
    }

    /** Counters: refused wing climbs. */
    public static long wingRefusals;

    /** Counters: wing drops. */
    public static long wingDrops;
}
