package dev.brivilia.ironman43.cannon;

import dev.brivilia.clash43.BeamClash43;
import dev.brivilia.ironman43.IronMan43;

import java.lang.reflect.Method;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class IronManCannon43 {
    // Heavy weapon identifiers: ARRAY, FIN and CLAW.
    public static final String
            ARRAY = "ARRAY",
            FIN = "FIN",
            CLAW = "CLAW";

    // Form, dissolve, charge, raise and lower durations, in seconds (_S) and
    // ticks (_T).
    public static final float FORM_S = 1.3F, DISSOLVE_S = 1.6F, FAST_DISSOLVE_S = 0.35F, CHARGE_S = 0.5F;
    public static final int FORM_T = 26, CHARGE_T = 10;
    public static final float RAISE_S = 0.75F, LOWER_S = 0.6F;
    public static final int RAISE_T = 15;
    // The claw sequences: form and dissolve durations.
    public static final float CLAW_FORM_S = 1.0F, CLAW_DISSOLVE_S = 0.6F;
    public static final int CLAW_FORM_T = 20;

    public static final ResourceKey<DamageType>
            DAMAGE = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("brivilia", "fin_cannon")),
            DAMAGE_CLAW = ResourceKey.m_135785_(Registries.f_268580_,
            new ResourceLocation("brivilia", "claw_blaster"));

    // Client-side answers, installed by client code. Defaults are false.
    public static volatile Predicate<Player>
            clientTakesFire = p -> false, clientPose = p -> false;
    // Client-side answers for the selected heavy weapon and weapon style;
    // default ARRAY.
    public static volatile Function<Player, String>
            clientHeavy = p -> ARRAY, clientWeapon = p -> ARRAY;

    private static Method formed;
    private static boolean formedLooked;

    public static String heavySelected(Player p) {
        if (p == null) return ARRAY;
        if (p.m_9236_().m_5776_()) {
            // The volatile field is read once, so replacing it concurrently cannot change it
            // between the null check and the call.
            Function<Player, String> f = clientHeavy;
            return f == null ? ARRAY : f.apply(p);
        }
        return CannonServer43.selected(p);
    }
    public static String heavyWeapon(Player p) {
        if (p == null) return ARRAY;
        if (p.m_9236_().m_5776_()) {
            Function<Player, String> f = clientWeapon;
            return f == null ? ARRAY : f.apply(p);
        }
        return CannonServer43.weapon(p);
    }
    // Model-clock time at which the charge windup starts: at the fire time
    // for the claws, otherwise no earlier than 15 after the fire time and
    // 26 after the form start.
    public static double chargeStart(boolean claw, double at, double fireAt) {
        // Example: form start 100, fire at 105, non-claw gives max(120, 126) = 126.
        return claw ? fireAt : Math.max(fireAt + RAISE_T, at + FORM_T);
    }

    // Whether the heavy weapon claims the fire key for this player.
    public static long fireKeyAsks, fireKeyTaken; // counters for the gate

    public static boolean consumesFireKey(Player p) {
        // Every call is counted, including a null player, while fireKeyTaken counts only true
        // answers. Their ratio is the take rate.
        fireKeyAsks++;
        if (p == null) return false;
        // The player's world decides which side answers.
        boolean actual;
        if (p.m_9236_().m_5776_()) {
            Predicate<Player> c = clientTakesFire;
            actual = c != null && c.test(p);
        } else actual = CannonServer43.takesFire(p);
        if (actual) fireKeyTaken++;
        return actual;
    }

    // Whether the arms are busy; the client answer comes from clientArmsBusy.
    public static volatile Predicate<Player> clientArmsBusy = p -> false;

    public static boolean armsBusy(Player p) {
        if (p == null) return false;
        if (p.m_9236_().m_5776_()) {
            Predicate<Player> c = clientArmsBusy;
            return c != null && c.test(p);
        }
        return CannonServer43.armsBusy(p);
    }

    // Whether the player is firing; the client answer comes from clientFiring.
    public static volatile Predicate<Player> clientFiring = p -> false;
    // Fire bits.
    public static final int FIRE_CANNON = 8, FIRE_MISSILES = 4;

    private static java.lang.reflect.Method firingMethod;
    private static boolean firingLooked;
    public static long firingRefusals;

    public static boolean firing(Player p) {
        if (p == null) return false;
        if (p.m_9236_().m_5776_()) {
            Predicate<Player> c = clientFiring;
            return c != null && c.test(p);
        }
        return CannonServer43.firing(p);
    }
    // Whether any fire bit other than `except` is set, via the weapons class
    // when present.
    public static boolean othersFiring(Player p, int except) {
        if (p == null) return false;
        if (!firingLooked) {
            // The flag is set before the lookup, so a missing class is tried once and never again.
            firingLooked = true;
            try {
                firingMethod = Class.forName("dev.brivilia.ironman43.weapons.IronManWeapons43")
                        .getMethod("firing", Player.class, int.class);
            } catch (Throwable t) {
                firingMethod = null;
            }
        }
        if (firingMethod != null) {
            try {
                // A nonzero bit result means some other weapon is firing. If the call throws, the
                // cannon-only answer below is used instead.
                return ((Integer) firingMethod.invoke(null, p, except)) != 0;
            } catch (Throwable ignored) {
            }
        }
        // without the weapons class: the cannon's own firing state
        return (except & FIRE_CANNON) == 0 && firing(p);
    }
    // Arm mask: bit0 and bit1 for the two arms. The client answer comes from
    // clientArmsMask, or from armsBusy when none is installed.
    public static volatile java.util.function.ToIntFunction<Player> clientArmsMask;
    public static final int P_CHEST = 1 << 1, P_R_HAND = 1 << 3, P_L_HAND = 1 << 5, P_HANDS = P_R_HAND | P_L_HAND;

    public static int armsMask(Player p) {
        if (p == null) return 0;
        if (p.m_9236_().m_5776_()) {
            ToIntFunction<Player> c = clientArmsMask;
            // With no mask function installed, a busy answer means both arms (3). An installed
            // answer is cut to the two arm bits.
            return c == null ? armsBusy(p) ? 3 : 0 : c.applyAsInt(p) & 3;
        }
        return CannonServer43.armsMask(p);
    }

    public static boolean holdsSkillPose(Player p) {
        if (p == null) return false;
        if (p.m_9236_().m_5776_()) {
            Predicate<Player> c = clientPose;
            return c != null && c.test(p);
        }
        return CannonServer43.holdsPose(p);
    }

    private static java.lang.reflect.Method piecesM, refuseM;
    private static boolean zonesLooked;
    public static long zoneRefusals, zoneMelts;
    public static String lastZoneRefusal = "";

    private static synchronized void zonesLookup() {
        if (zonesLooked) return;
        zonesLooked = true;
        try {
            piecesM = Class.forName("dev.brivilia.ironman43.NanoParts43")
                    .getMethod("formedPieces", LivingEntity.class);
        } catch (Throwable t) {
            piecesM = null;
        }
        try {
            refuseM = Class.forName("dev.brivilia.ironman43.NanoDamage43")
                    .getMethod("refuse", ServerPlayer.class, int.class, String.class, int.class);
        } catch (Throwable t) {
            refuseM = null;
        }
    }

    // The body's formed-piece bits (reflective); without the parts class a
    // suited body reports all bits, otherwise none.
    public static int pieces(LivingEntity e) {
        zonesLookup();
        // -1 sets every bit, so has() holds for any need when suited.
        if (piecesM == null || e == null) return suited(e) ? -1 : 0;
        try {
            return (int) piecesM.invoke(null, e);
        } catch (Throwable t) {
            return suited(e) ? -1 : 0;
        }
    }

    public static boolean has(LivingEntity e, int need) {
        // need 0 is always satisfied.
        return (pieces(e) & need) == need;
    }

    // The auto-manage state, read reflectively; 0 when unavailable.
    private static java.lang.reflect.Method autoStateM;
    private static boolean autoLooked;

    public static final int BOLT_TAP = 6, BOLT_GAP = 5;
    public static final double BOLT_SPEED = 3.0;
    public static final float LEVEL_BAND = 20f;

    public static int autoState(LivingEntity e) {
        if (!autoLooked) {
            autoLooked = true;
            try {
                autoStateM = Class.forName("dev.brivilia.ironman43.NanoDamage43")
                        .getMethod("autoState", LivingEntity.class);
            } catch (Throwable t) {
                autoStateM = null;
            }
        }
        if (autoStateM == null || e == null) return 0;
        try {
            return (int) autoStateM.invoke(null, e);
        } catch (Throwable t) {
            return 0;
        }
    }

    // Which hands are formed (bit0 right, bit1 left).
    public static int handsMask(LivingEntity e) {
        int f = pieces(e);
        // Example: pieces holding P_R_HAND (8) only gives 1, and both hands give 3.
        return ((f & P_R_HAND) != 0 ? 1 : 0) | ((f & P_L_HAND) != 0 ? 2 : 0);
    }

    // hand bits to piece bits
    public static int handPieces(int arms) {
        // Inverse of handsMask: arms 3 gives P_HANDS (8 | 32 = 40). Bits above 1 are ignored.
        return ((arms & 1) != 0 ? P_R_HAND : 0) | ((arms & 2) != 0 ? P_L_HAND : 0);
    }

    // Gate for a piece-requiring skill: when pieces are missing, counts the
    // refusal, records the skill and reports it to the damage class.
    public static boolean zoneOk(ServerPlayer p, int need, String skill) {
        // pieces() runs zonesLookup first, so refuseM has been looked up before it is read below.
        int missing = need & ~pieces(p);
        if (missing == 0) return true;
        zoneRefusals++;
        lastZoneRefusal = skill;
        // The refusal is still counted and recorded when the damage class is absent or its call
        // throws.
        if (refuseM != null) {
            try {
                refuseM.invoke(null, p, missing, skill, need);
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    // Whether a living, non-spectator body has any formed piece (or is
    // suited, when the parts class is absent).
    public static boolean armed(LivingEntity e) {
        if (e == null || !e.m_6084_() || e.m_5833_()) return false;
        zonesLookup();
        // With the parts class present, a failed call still counts a suited body as armed, because
        // pieces() then returns -1.
        return piecesM == null ? suited(e) : pieces(e) != 0;
    }

    // Whether a living, non-spectator body has the suit deployed and formed;
    // true when the suit class cannot answer.
    public static boolean suited(LivingEntity e) {
        if (e == null || !e.m_6084_() || e.m_5833_()) return false;
        if (!IronMan43.deployed(e)) return false;
        if (!formedLooked) {
            formedLooked = true;
            try {
                formed = Class.forName("dev.brivilia.ironman43.NanoSuit43")
                        .getMethod("formed", LivingEntity.class);
            } catch (Throwable t) {
                formed = null;
            }
        }
        Method m = formed;
        // When the suit class or its formed method is absent, or the call throws, a deployed body
        // counts as suited.
        if (m == null) return true;
        try {
            // Only a Boolean TRUE result counts; null or any other value gives false.
            return java.lang.Boolean.TRUE.equals(m.invoke(null, e));
        } catch (Throwable t) {
            return true;
        }
    }

    // Shot pitch from look pitch: level within 20 degrees, then scaled so
    // 90 degrees of look maps to 90 degrees of shot.
    public static float shotPitch(float lookPitch) {
        float a = Math.abs(lookPitch);
        if (a <= 20f) return 0;
        // Example: look 55 gives (55 - 20) * 90 / 70 = 45, look 90 stays 90, and look -30 gives
        // about -12.9.
        return Math.signum(lookPitch) * (a - 20f) * 90f / 70f;
    }

    // The beam trace: a locked clash endpoint if any, otherwise the look ray
    // clipped by blocks and then tested against bodies; without a body hit,
    // retried along the levelled shot pitch.
    public static Vec3 shot(Entity p, float partial, double range, double radius, Predicate<LivingEntity> ok,
            LivingEntity[] body, BlockHitResult[] block) {
        Vec3 lock = BeamClash43.lockedEnd(p);
        if (lock != null) {
            // A locked clash endpoint replaces the trace, so both outputs are cleared and stale
            // hits never leak out.
            if (body != null && body.length > 0) body[0] = null;
            if (block != null && block.length > 0) block[0] = null;
            return lock;
        }

        Vec3 eye = p.m_20299_(partial), look = p.m_20252_(partial);
        LivingEntity[] b = new LivingEntity[1];
        BlockHitResult[] hit = new BlockHitResult[1];

        Vec3 to = blockEnd(p, eye, look, range, hit);
        Vec3 at = beamEnd(p, eye, look, to, radius, ok, b);
        float pitch = p.m_5686_(partial), level = shotPitch(pitch);
        // The retry happens only when the look ray hit no body and the levelled pitch actually
        // differs. Inside the 20-degree band the level is 0, so a look pitch of 0 is never
        // retried.
        if (b[0] == null && Math.abs(level - pitch) > 0.01f) {
            Vec3 dir = Vec3.m_82498_(level, p.m_5675_(partial));
            to = blockEnd(p, eye, dir, range, hit);
            at = beamEnd(p, eye, dir, to, radius, ok, b);
        }
        if (body != null && body.length > 0) body[0] = b[0];
        // A block is reported only when no body was hit, so the caller gets at most one of the
        // two.
        if (block != null && block.length > 0) block[0] = b[0] == null ? hit[0] : null;
        return at;
    }

    // Clips the ray against block colliders (fluids ignored); stores the hit
    // block, returns the end point.
    static Vec3 blockEnd(Entity p, Vec3 eye, Vec3 dir, double range, BlockHitResult[] hit) {
        Vec3 end = eye.m_82549_(dir.m_82490_(range));
        BlockHitResult r = p.m_9236_().m_45547_(new ClipContext(eye, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // Only a real block hit is stored. A miss leaves null.
        hit[0] = r.m_6662_() == HitResult.Type.BLOCK ? r : null;
        // On a miss, the full-range end is returned, so the trace length equals range times the
        // length of dir.
        return r.m_6662_() == HitResult.Type.MISS ? end : r.m_82450_();
    }

    public static Vec3 beamEnd(Entity shooter, Vec3 eye, Vec3 look, Vec3 to, double radius,
            Predicate<LivingEntity> ok, LivingEntity[] body) {
        LivingEntity first = null;
        double best = Double.MAX_VALUE, max = eye.m_82554_(to);
        for (LivingEntity t : shooter.m_9236_().m_6443_(LivingEntity.class,
                new AABB(eye, to).m_82400_(radius + 1), x -> x != shooter && ok.test(x))) {
            AABB bb = t.m_20191_().m_82400_(radius);
            // 0 means the eye is already inside the widened box, and -1 means the ray misses it.
            // Candidates come from a box widened by radius + 1, and this test uses only radius.
            double d = bb.m_82390_(eye) ? 0 : bb.m_82371_(eye, to).isEmpty() ? -1
                    : bb.m_82371_(eye, to).get().m_82554_(eye);
            if (d >= 0 && d < best) {
                best = d;
                first = t;
            }
        }
        if (body != null && body.length > 0) body[0] = first;
        if (first == null) return to;
        // The entry point is taken on the unwidened box. A ray that only grazed the radius margin
        // has none here.
        Optional<Vec3> in = first.m_20191_().m_82371_(eye, to);
        if (in.isPresent()) return in.get();
        // no entry point on the box: project its centre onto the look ray
        double along = first.m_20191_().m_82399_().m_82546_(eye).m_82526_(look);
        // The projected distance is clamped to [0, max], so the end never goes behind the eye or
        // past the traced end.
        return eye.m_82549_(look.m_82490_(Math.max(0, Math.min(max, along))));
    }

    // Clamped cubic smoothstep.
    public static float smooth(float v) {
        v = v < 0 ? 0 : v > 1 ? 1 : v;
        // Example: 0.25 gives 0.15625, and 0.5 gives 0.5. Inputs outside [0, 1] clamp to 0 or 1.
        return v * v * (3 - 2 * v);
    }

    public static float smooth(float e0, float e1, float x) {
        // Maps x from [e0, e1] onto [0, 1] before easing.
        return smooth((x - e0) / (e1 - e0));
    }
}
