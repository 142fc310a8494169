package dev.brivilia.ironman43.unibeam;

import dev.brivilia.item.SuitPieces;
import dev.brivilia.shazam42.Shazam42;

import java.lang.reflect.Method;
import java.util.function.Predicate;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Shared unibeam state for server and client. No client classes are linked from here; the client's
 *  pose check is registered through {@link #clientPose} or absent. */
public final class Unibeam43 {
  /**
   * Registry key for the beam's damage type, in the "brivilia" namespace.
   */
  public static final ResourceKey<DamageType> DAMAGE = ResourceKey.m_135785_(
      Registries.f_268580_, new ResourceLocation("brivilia", "unibeam"));

  public static final int CHARGE_TICKS = 33;
  public static final int MIN_BEAM_TICKS = 6;
  /** Length of the trigger pulse, in ticks. */
  public static final int PULSE_TICKS = 4;
  /** Re-send interval, in ticks, while held. */
  public static final int HEARTBEAT = 5;
  public static final int TIMEOUT = 14;

  /** The reactor, in mesh pixel space (1px = 1/16), on the front of the chest. */
  public static final float REACTOR_X = 0f, REACTOR_Y = 3.888f, REACTOR_Z = -2.75f;
  /** Client-side pose check; null unless the client registered one. */
  public static volatile Predicate<Player> clientPose;

  private static Method deployedM;
  private static volatile boolean deployedLooked;
  /** Reflected IronMan43.deployed(); false when absent, when e is null or when the call fails. */
  public static boolean deployed(LivingEntity e) {
    // The flag is set after the lookup, so another thread never sees it set while the method is
    // still null; a missing class or method is not retried.
    if (!deployedLooked) {
      try { deployedM = Class.forName("dev.brivilia.ironman43.IronMan43")
          .getMethod("deployed", LivingEntity.class); } catch (Throwable t) { deployedM = null; }
      deployedLooked = true;
    }
    if (deployedM == null || e == null) return false;
    try { return Boolean.TRUE.equals(deployedM.invoke(null, e)); } catch (Throwable t) { return false; }
  }

  private static Method formedM;
  private static volatile boolean formedLooked;
  /** Reflected NanoSuit43.formed(); true when the method is absent or the call fails. */
  public static boolean formed(LivingEntity e) {
    if (!formedLooked) {
      try { formedM = Class.forName("dev.brivilia.ironman43.NanoSuit43")
          .getMethod("formed", LivingEntity.class); } catch (Throwable t) { formedM = null; }
      formedLooked = true;
    }
    // Without NanoSuit43, or when the call throws, every entity counts as formed, so this check
    // never blocks on its own.
    if (formedM == null) return true;
    try { return Boolean.TRUE.equals(formedM.invoke(null, e)); } catch (Throwable t) { return true; }
  }

  // ── which suit pieces are formed, the refusal hook and the housing check, each looked up once.
  private static Method piecesM, refuseM, wearsM;
  private static boolean zonesLooked;
  /** Number of refusals since launch. */
  public static long zoneRefusals;
  private static synchronized void zonesLookup() {
    if (zonesLooked) return;
    try { piecesM = Class.forName("dev.brivilia.ironman43.NanoParts43")
        .getMethod("formedPieces", LivingEntity.class); } catch (Throwable t) { piecesM = null; }
    try { refuseM = Class.forName("dev.brivilia.ironman43.NanoDamage43")
        .getMethod("refuse", ServerPlayer.class, int.class, String.class); } catch (Throwable t) { refuseM = null; }
    try { wearsM = Class.forName("dev.brivilia.ironman43.IronMan43")
        .getMethod("wearsHousing", LivingEntity.class); } catch (Throwable t) { wearsM = null; }
    zonesLooked = true;
  }
  /** formedPieces bits; without NanoParts43, -1 when deployed and formed, else 0. */
  public static final int P_CHEST = 2;
  public static int pieces(LivingEntity e) {
    zonesLookup();
    // -1 has every bit set, so any piece test such as P_CHEST passes whenever the fallback sees a
    // deployed and formed suit.
    if (piecesM == null) return deployed(e) && formed(e) ? -1 : 0;
    try { return (Integer) piecesM.invoke(null, e); } catch (Throwable t) { return deployed(e) && formed(e) ? -1 : 0; }
  }

  /** True for a living, non-spectating player with formed suit pieces who wears the housing (when that
   *  check exists), is not in a full suit and is not Shazam-transformed. */
  public static boolean wearer(LivingEntity e) {
    zonesLookup();
    // pieces() == 0 means no piece is formed; that also covers the fallback's "not deployed or not
    // formed".
    if (!(e instanceof Player p) || !p.m_6084_() || p.m_5833_() || pieces(p) == 0) return false;
    try {
      if (wearsM != null && !Boolean.TRUE.equals(wearsM.invoke(null, p))) return false;
      if (SuitPieces.full(p) || Shazam42.isTransformed(p)) return false;
    } catch (Throwable ignored) {}
    return true;
  }

  private static Method autoStateM;
  private static boolean autoLooked;
  /** Reflected NanoDamage43.autoState(); 0 when absent, when e is null or when the call fails. */
  public static int autoState(LivingEntity e) {
    if (!autoLooked) {
      autoLooked = true;
      try { autoStateM = Class.forName("dev.brivilia.ironman43.NanoDamage43")
          .getMethod("autoState", LivingEntity.class); } catch (Throwable t) { autoStateM = null; }
    }
    if (autoStateM == null || e == null) return 0;
    try { return (Integer) autoStateM.invoke(null, e); } catch (Throwable t) { return 0; }
  }

  static final int FIRE_UNIBEAM = 32;
  static final int FIRE_MISSILES = 4;

  private static Method firingM;
  private static volatile boolean firingLooked;
  /** True when IronManWeapons43 reports a weapon other than the unibeam and the missiles firing
   *  for p; false when the method is absent or the call fails. */
  public static boolean othersFiring(Player p) {
    if (!firingLooked) {
      try { firingM = Class.forName("dev.brivilia.ironman43.weapons.IronManWeapons43")
          .getMethod("firing", Player.class, int.class); } catch (Throwable t) { firingM = null; }
      firingLooked = true;
    }
    if (firingM == null || p == null) return false;
    // The mask 32 | 4 = 36 leaves the unibeam and missile bits out, so a nonzero result means
    // another weapon is firing.
    try { return ((Integer) firingM.invoke(null, p, FIRE_UNIBEAM | FIRE_MISSILES)) != 0; }
    catch (Throwable t) { return false; }
  }

  /** Counts the refusal and reports the missing chest piece to NanoDamage43.refuse() when present. */
  static void refuse(ServerPlayer p) {
    zonesLookup();
    zoneRefusals++;
    if (refuseM == null) return;
    // P_CHEST & ~pieces is 2 when the chest piece is missing and 0 when it is formed; the -1
    // fallback always gives 0.
    try { refuseM.invoke(null, p, P_CHEST & ~pieces(p), "unibeam"); } catch (Throwable ignored) {}
  }

  /** A living, non-spectating player with the chest piece formed, not in a full suit and not
   *  Shazam-transformed. */
  public static boolean armed(LivingEntity e) {
    if (!(e instanceof Player p) || !p.m_6084_() || p.m_5833_() || (pieces(p) & P_CHEST) == 0) return false;
    try { if (SuitPieces.full(p)) return false; } catch (Throwable ignored) {}
    // If the Shazam check throws, the player counts as not transformed, so the beam stays armed.
    try { return !Shazam42.isTransformed(p); } catch (Throwable t) { return true; }
  }

  /** Whether p holds the beam pose. Client: the registered {@link #clientPose} check.
   *  Server: {@link UniServer43#active}. */
  public static boolean holdsSkillPose(Player p) {
    if (p == null) return false;
    // The predicate is read once into a local, so a concurrent change cannot null it between the
    // check and the call.
    if (p.m_9236_().m_5776_()) { Predicate<Player> c = clientPose; return c != null && c.test(p); }
    return UniServer43.active(p);
  }

  /** Beam origin at chest height in world space, pushed forward along the head yaw; lowered by 0.32
   *  while crouching. */
  public static Vec3 chestOrigin(Player p, float partial) {
    Vec3 feet = p.m_20318_(partial);
    // Interpolated head yaw in degrees, times pi/180 to get radians.
    float yaw = Mth.m_14189_(partial, p.f_20886_, p.f_20885_) * 0.017453292F;
    double fx = -Mth.m_14031_(yaw), fz = Mth.m_14089_(yaw);
    // For yaw 0, fx = 0 and fz = 1, so a standing player's origin is feet + (0, 1.1794, 0.1611);
    // crouching gives y + 0.8594.
    double up = 1.1793749993294476 - (p.m_6047_() ? 0.32 : 0.0), fwd = 0.1611328125;
    return new Vec3(feet.f_82479_ + fx * fwd, feet.f_82480_ + up, feet.f_82481_ + fz * fwd);
  }

  /** Smoothstep of x clamped to [0, 1]. */
  public static float smooth(float x) { x = Mth.m_14036_(x, 0f, 1f); return x * x * (3f - 2f * x); }

  /** Deterministic noise in [0, 1) per (seed, i). */
  public static float hash(long seed, int i) {
    long h = seed * 0x9E3779B97F4A7C15L + i * 0xC2B2AE3D27D4EB4FL;
    h ^= h >>> 33; h *= 0xFF51AFD7ED558CCDL; h ^= h >>> 33; h *= 0xC4CEB9FE1A85EC53L; h ^= h >>> 33;
    // The top 24 bits divided by 2^24 fit a float exactly, so the largest value is (2^24 - 1) /
    // 2^24, always below 1.
    return (h >>> 40) / (float) (1 << 24);
  }
}
