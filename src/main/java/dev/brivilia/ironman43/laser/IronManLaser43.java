package dev.brivilia.ironman43.laser;

import dev.brivilia.item.SuitPieces;
import dev.brivilia.shazam42.Shazam42;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Shared gates and geometry for the forearm lasers. Other suit parts are
 *  reached by reflection; a missing class or method falls back to a
 *  default instead of failing. */
public final class IronManLaser43 {
    private IronManLaser43() {}

    /**
     * Registry key for the laser damage type, built once when the class loads.
     */
    public static final ResourceKey<DamageType> DAMAGE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("brivilia", "ironman_laser"));

    public static final int FORM_TICKS = 14;
    public static final int MIN_BEAM_TICKS = 4;
    public static final int PULSE_TICKS = 2;
    public static final int HEARTBEAT = 5;

    public static final int TIMEOUT = 7 * 2;

    /** Model scale applied to the authored emitter heights. */
    public static final double SCALE = 0.9375;

    /** Lens offset from the shoulder along the aim and across it. */
    public static final double LENS_ALONG = 0.54609375;   // from shoulder
    public static final double LENS_UP = 0.08144531249999999;

    /** Client-side test whether the wearer holds the skill pose; set by the client. */
    public static volatile Predicate<Player> clientPose;

    /** Both gauntlet piece bits. */
    public static final int P_HANDS = 40;

    private static Method deployedM;
    private static Method formedM;
    private static boolean deployedLooked;
    private static boolean formedLooked;

    /** Absent reads false. */
    public static boolean deployed(LivingEntity e) {
        // The flag is set before the lookup, so a missing class or method is cached as null and
        // never looked up again.
        if (!deployedLooked) {
            deployedLooked = true;
            try {
                deployedM = Class.forName("dev.brivilia.ironman43.IronMan43")
                        .getMethod("deployed", LivingEntity.class);
            } catch (Throwable t) { deployedM = null; }
        }
        // A null entity reads as not deployed, without calling out.
        if (deployedM == null || e == null) return false;
        try { return Boolean.TRUE.equals(deployedM.invoke(null, e)); }
        catch (Throwable t) { return false; }
    }

    /** Absent reads formed. */
    public static boolean formed(LivingEntity e) {
        if (!formedLooked) {
            formedLooked = true;
            try {
                formedM = Class.forName("dev.brivilia.ironman43.NanoSuit43")
                        .getMethod("formed", LivingEntity.class);
            } catch (Throwable t) { formedM = null; }
        }
        // Unlike deployed(), a null entity is still passed to the method; any failure reads as
        // formed.
        if (formedM == null) return true;
        try { return Boolean.TRUE.equals(formedM.invoke(null, e)); }
        catch (Throwable t) { return true; }
    }

    private static Method piecesM;
    private static Method refuseM;
    public static String lastZoneRefusal = "";
    public static long zoneRefusals;
    private static boolean zonesLooked;

    private static Method autoStateM;
    private static boolean autoLooked;
    static final String TWO_KEY = "sr_irm43_rep_two";
    static final String LEFT_KEY = "sr_irm43_rep_left";

    /**
     * Both methods are resolved once. A failure leaves that method null for good.
     */
    private static synchronized void zonesLookup() {
        if (zonesLooked) return;
        try {
            piecesM = Class.forName("dev.brivilia.ironman43.NanoParts43")
                    .getMethod("formedPieces", LivingEntity.class);
        } catch (Throwable t) { piecesM = null; }
        try {
            refuseM = Class.forName("dev.brivilia.ironman43.NanoDamage43")
                    .getMethod("refuse", ServerPlayer.class, int.class, String.class, int.class);
        } catch (Throwable t) { refuseM = null; }
        zonesLooked = true;
    }

    /** Formed suit pieces as a bit mask. Without NanoParts43 a deployed and
     *  formed suit counts as every piece. */
    public static int pieces(LivingEntity e) {
        zonesLookup();
        if (piecesM != null && e != null) {
            try {
                // A null result fails when unboxed, and the catch turns that, like any other
                // failure, into no pieces.
                return (Integer) piecesM.invoke(null, e);
            } catch (Throwable t) { return 0; }
        }
        // -1 sets every bit, so every piece mask check passes.
        return e != null && deployed(e) && formed(e) ? -1 : 0;
    }

    /** A living, non-spectator player wearing some of this suit, and not
     *  wearing a full other suit or transformed as Shazam. */
    public static boolean wearer(LivingEntity e) {
        if (!(e instanceof Player p) || !p.m_6084_() || p.m_5833_()) return false;
        try {
            // A failing check of another suit is ignored rather than blocking the wearer.
            if (SuitPieces.full(p)) return false;
        } catch (Throwable ignored) {}
        try {
            if (Shazam42.isTransformed(p)) return false;
        } catch (Throwable ignored) {}
        return pieces(p) != 0;
    }

    /** Players are checked against the hands they would fire; other
     *  entities need both gauntlets. */
    public static boolean armed(LivingEntity e) {
        // Players are checked only against the hands zoneHands would pick, not always both
        // gauntlets.
        if (e instanceof Player p) return armed(p, zoneHands(p));
        return wearer(e) && (pieces(e) & P_HANDS) == P_HANDS;
    }

    /** Every requested hand must have its gauntlet formed. */
    public static boolean armed(LivingEntity e, int hands) {
        // For example, hands 3 with only bit 1 formed leaves bit 2 missing, so this is false. An
        // empty request is never armed.
        return hands != 0 && wearer(e) && (hands & ~handsOk(e)) == 0;
    }

    /** Hand bits (1, 2) whose gauntlet piece (8, 0x20) is formed. */
    public static int handsOk(LivingEntity e) {
        int pc = pieces(e);
        return (((pc & 8) != 0) ? 1 : 0)
                | (((pc & 0x20) != 0) ? 2 : 0);
    }

    /** Hand bits 1/2 to gauntlet piece bits 8/0x20. */
    static int handPieces(int hands) {
        return (((hands & 1) != 0) ? 8 : 0)
                | (((hands & 2) != 0) ? 32 : 0);
    }

    /** The hands to fire; with both wanted, narrowed to the formed ones
     *  when any are. */
    public static int zoneHands(Player p) {
        int m = hands(p);
        // With none formed, both stay wanted so refuse() reports both gauntlets missing.
        if (m == 3) { int ok = handsOk(p); if (ok != 0) m &= ok; }
        return m;
    }

    /** Reports missing gauntlet pieces for the hands the player would fire. */
    public static void refuse(ServerPlayer p) {
        // For example, hands 3 needs 8|0x20 = 40. With 8 formed, missing is 0x20.
        int need = handPieces(zoneHands(p));
        int missing = need & ~pieces(p);
        if (missing == 0) return;
        // Counted even when NanoDamage43 is absent.
        zoneRefusals++;
        lastZoneRefusal = "lasers";
        // refuseM is resolved by zonesLookup(), which the pieces() call above has already run.
        if (refuseM != null) try {
            refuseM.invoke(null, p, missing, "lasers", P_HANDS);
        } catch (Throwable ignored) {}
    }

    /** Absent reads 0. */
    public static int autoState(LivingEntity e) {
        if (!autoLooked) {
            autoLooked = true;
            try {
                autoStateM = Class.forName("dev.brivilia.ironman43.NanoDamage43")
                        .getMethod("autoState", LivingEntity.class);
            } catch (Throwable t) { autoStateM = null; }
        }
        if (autoStateM == null || e == null) return 0;
        try { return (Integer) autoStateM.invoke(null, e); }
        catch (Throwable t) { return 0; }
    }

    /** Other features using the arms, as "Class#method" taking a Player;
     *  a missing class or method is skipped. */
    static final String[] BUSY = {
            "dev.brivilia.ironman43.weapons.IronManWeapons43#holdsSkillPose",
            "dev.brivilia.ironman43.weapons.IronManWeapons43#arrayOut",
            "dev.brivilia.ironman43.cannon.IronManCannon43#armsBusy",
            "dev.brivilia.ironman43.unibeam.Unibeam43#holdsSkillPose",
    };
    private static Method[] busyM;

    public static boolean busy(Player p) {
        // Built once. Entries that cannot be resolved stay null and are skipped on every call.
        if (busyM == null) {
            Method[] m = new Method[BUSY.length];
            for (int i = 0; i < BUSY.length; i++) {
                // An entry without '#' throws on s[1], and the catch leaves that slot null.
                String[] s = BUSY[i].split("#");
                try { m[i] = Class.forName(s[0]).getMethod(s[1], Player.class); }
                catch (Throwable t) { m[i] = null; }
            }
            busyM = m;
        }
        for (Method m : busyM) {
            if (m == null) continue;
            try { if (Boolean.TRUE.equals(m.invoke(null, p))) return true; }
            catch (Throwable ignored) {}
        }
        return false;
    }

    public static int lastHands = 3;
    public static long firingRefusals;

    /**
     * Remembers the last pick. lastHands reads 3 until the first call.
     */
    public static int pickHands(Player p) {
        int m = zoneHands(p);
        lastHands = m;
        return m;
    }

    static int hands(Player p) {
        // For example, want 1 with busy 1 falls to 3 & ~1 = 2. Want 3 with busy 3 falls back to 3,
        // so the result is never 0 when something is wanted.
        int want = wantHands(p);
        int busy = busyHands(p);
        int m = want & ~busy;
        if (m == 0) m = 3 & ~busy; // wanted hands busy: take any free one
        if (m == 0) m = want; // all busy: fall back to the wanted hands
        return m;
    }

    static Method busyHandsM, firingM;
    private static Field localTwo, localLeft;
    private static boolean skillsLooked, skillsThere, localLooked, weaponsLooked;

    /** Hand bits the wearer wants from the repulsor settings: 3 for both,
     *  2 for left, 1 otherwise; 3 when the repulsor skill is absent. */
    static int wantHands(Player p) {
        // The presence of Repulsor43 is checked once. Without it, both hands are wanted.
        if (!skillsLooked) {
            skillsLooked = true;
            try { Class.forName("dev.brivilia.ironman43.skill.Repulsor43"); skillsThere = true; }
            catch (Throwable t) { skillsThere = false; }
        }
        if (!skillsThere || p == null) return 3;
        boolean two, left;
        // The client reads the local settings; the server reads the player's persistent data.
        if (p.m_9236_().m_5776_()) {
            if (!localLooked) {
                localLooked = true;
                try {
                    Class<?> c = Class.forName("dev.brivilia.ironman43.skill.client.RepulsorClient43");
                    localTwo = c.getField("localTwo");
                    localLeft = c.getField("localLeft");
                } catch (Throwable t2) { localTwo = null; }
            }
            if (localTwo == null) return 3;
            try { two = localTwo.getBoolean(null); left = localLeft.getBoolean(null); }
            catch (Throwable t) { return 3; }
        } else {
            // Missing keys read false, which gives hand 1.
            two = p.getPersistentData().m_128471_(TWO_KEY);
            left = p.getPersistentData().m_128471_(LEFT_KEY);
        }
        return two ? 3 : (left ? 2 : 1);
    }

    /** Hand bits the repulsor is using; absent reads 0. */
    static int busyHands(Player p) {
        lookWeapons();
        if (busyHandsM == null) return 0;
        // Only the two hand bits are kept from whatever the method returns.
        try { return (Integer) busyHandsM.invoke(null, p) & 3; }
        catch (Throwable t) { return 0; }
    }

    private static void lookWeapons() {
        if (weaponsLooked) return;
        weaponsLooked = true;
        try {
            busyHandsM = Class.forName("dev.brivilia.ironman43.skill.Repulsor43")
                    .getMethod("busyHands", LivingEntity.class);
        } catch (Throwable t) { busyHandsM = null; }
        try {
            firingM = Class.forName("dev.brivilia.ironman43.weapons.IronManWeapons43")
                    .getMethod("firing", Player.class, int.class);
        } catch (Throwable t) { firingM = null; }
    }

    /**
     * Passed to firing() as the weapon to leave out of the check.
     */
    public static final int FIRE_LASER = 16;

    /** Whether another weapon is firing, excluding the laser; absent reads false. */
    public static boolean othersFiring(Player p) {
        lookWeapons();
        if (firingM == null || p == null) return false;
        try { return (Integer) firingM.invoke(null, p, FIRE_LASER) != 0; }
        catch (Throwable t) { return false; }
    }

    /** Client-side hand bits currently firing; set by the client. */
    public static volatile ToIntFunction<Player> clientHands;

    public static int activeHands(Player p) {
        if (p == null) return 0;
        if (p.m_9236_().m_5776_()) {
            ToIntFunction<Player> c = clientHands;
            // Without a client hook, the pose decides between both hands and none.
            return c == null ? (holdsSkillPose(p) ? 3 : 0) : (c.applyAsInt(p) & 3);
        }
        return LaserServer43.hands(p);
    }

    /** Hand bits of a reason; none means both. */
    public static int mask(int reason) {
        // For example, mask(0) = 3, mask(5) = 1, mask(6) = 2.
        int m = reason & 3;
        return m == 0 ? 3 : m;
    }

    public static boolean holdsSkillPose(Player p) {
        if (p == null) return false;
        if (p.m_9236_().m_5776_()) {
            Predicate<Player> c = clientPose;
            return c != null && c.test(p);
        }
        return LaserServer43.active(p);
    }

    /** A model-pixel point (x, y, z) relative to the feet, rotated by the
     *  body yaw into world space. */
    public static Vec3 point(Vec3 feet, float bodyYawDeg, double x, double y, double z) {
        // Degrees to radians.
        float yaw = bodyYawDeg * 0.017453292F;
        double fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);   // forward
        double rx = -Mth.m_14089_(yaw), rz = -Mth.m_14031_(yaw);  // wearer's right
        double s = 0.05859375;   // model px -> feet: 1/16 px * 0.9375 scale
        // Model x is negated, so x = -5 lands 0.293 to the wearer's right and x = 5 lands to the
        // left.
        double rightOffset = -x * s;
        // Model y grows downward. For example, y = 2 gives (1.501 - 0.125) * 0.9375 = 1.29 above
        // the feet.
        double up = (1.501 - y / 16.0) * SCALE;
        double fwd = -z * s;
        return new Vec3(feet.f_82479_ + rx * rightOffset + fx * fwd, feet.f_82480_ + up,
                feet.f_82481_ + rz * rightOffset + fz * fwd);
    }

    /** The shoulder joint for a hand, at model x -5 for hand 0 and 5
     *  otherwise, lowered while crouching. */
    public static Vec3 shoulder(Player p, int hand, float partial) {
        Vec3 f = p.m_20318_(partial);
        // Crouching drops the feet 0.125 and moves the joint to y 5.2, giving 0.9775 above the
        // true feet instead of 1.29.
        if (p.m_6047_()) f = f.m_82520_(0, -0.125, 0);
        float py = p.m_6047_() ? 5.2F : 2.0F;
        // Body yaw is interpolated between the previous and the current tick by partial.
        return point(f, Mth.m_14189_(partial, p.f_20884_, p.f_20883_),
                hand == 0 ? -5.0 : 5.0, py, 0);
    }

    /** World direction to body-relative {right, up, forward}. */
    public static double[] body(float bodyYawDeg, Vec3 d) {
        float yaw = bodyYawDeg * 0.017453292F;
        double fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);
        double rx = -Mth.m_14089_(yaw), rz = -Mth.m_14031_(yaw);
        // Projects onto the same right and forward axes point() uses. These are orthonormal, so
        // this inverts that rotation.
        return new double[] { d.f_82479_ * rx + d.f_82481_ * rz, d.f_82480_, d.f_82479_ * fx + d.f_82481_ * fz };
    }

    /** Arm rotations {xRot, yRot} pointing along a body-relative direction. */
    public static float[] armAngles(double[] rightUpForward) {
        // Clamped so rounding past ±1 cannot make acos return NaN.
        double du = Mth.m_14008_(rightUpForward[1], -1.0, 1.0);
        // Straight down gives 0, horizontal gives -π/2, straight up gives -π.
        float theta = (float) -Math.acos(-du);
        // Straight ahead gives 0. Positive values lean to the wearer's right.
        float phi = (float) Math.atan2(rightUpForward[0], rightUpForward[2]);
        return new float[] { theta, phi };
    }

    /** A unit vector perpendicular to a unit vector, leaning up. */
    public static Vec3 upAcross(Vec3 a) {
        // Removes the part of world up that lies along a. When a is vertical nothing is left, so
        // +z is used instead.
        Vec3 u = new Vec3(0, 1, 0).m_82546_(a.m_82490_(a.f_82480_));
        return u.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : u.m_82541_();
    }

    /** The lens position for a hand aiming at `at`; falls back to the look
     *  direction when `at` is on the shoulder. */
    public static Vec3 lens(Player p, int hand, Vec3 at, float partial) {
        Vec3 s = shoulder(p, hand, partial);
        Vec3 d = at.m_82546_(s);
        // An aim point within 0.01 of the shoulder falls back to the look vector.
        if (d.m_82556_() < 1.0e-4) d = p.m_20252_(partial);
        d = d.m_82541_();
        return s.m_82549_(d.m_82490_(LENS_ALONG)).m_82549_(upAcross(d).m_82490_(LENS_UP));
    }

    /**
     * Smoothstep clamped to [0,1]. For example, 0.25 gives 0.15625 and 0.5 gives 0.5.
     */
    public static float smooth(float x) {
        float t = Mth.m_14036_(x, 0, 1);
        return t * t * (3 - 2 * t);
    }

    /** Stateless noise in [0,1) from a seed and an index, using a
     *  splitmix64-style finaliser. */
    public static float hash(long seed, int i) {
        // i is widened to long before the multiply, so the product is not cut to 32 bits.
        long h = seed * -7046029254386353131L + i * -4417276706812531889L;
        h ^= h >>> 33; h *= -49064778989728563L;
        h ^= h >>> 33; h *= -4265267296055464877L;
        h ^= h >>> 33;
        // The top 24 bits fit a float exactly, so the largest value is (2^24 - 1) / 2^24, which is
        // below 1.
        return (h >>> 40) / (float) (1L << 24);
    }

}
