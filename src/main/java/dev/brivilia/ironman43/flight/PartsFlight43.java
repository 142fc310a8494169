package dev.brivilia.ironman43.flight;

import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.ironman43.sound.IronSoundEvents43;
import dev.brivilia.item.SuitPieces;
import dev.brivilia.power.GroundImpact9;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Flight driven by the suit's thruster pieces. Speed, air ceiling and air time scale with the number of
 * running thrusters (0–4); with all four the only limit is the absolute roof. Breaching the ceiling or
 * running out of air time sputters, then stalls the flight into a cooldown and a hard landing.
 *
 *   4/4 → full ~0.04 cruise, no ceiling;  fewer → slower cruise, ceiling of (3 + count) blocks above ground.
 *
 * A grounded toggle arms a launch that lifts a few ticks later; an airborne toggle lifts at once.
 * Lost thrusters are re-fielded automatically through NanoDamage43 while the suit is deployed.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class PartsFlight43 {

    private PartsFlight43() {}

    static final class FlightState {
        boolean granted, landing, stalled;
        int air;            // airborne ticks while granted, drained while grounded
        int over;           // ticks continuously above the ceiling
        /**
         * Long.MIN_VALUE means unset for every time field.
         */
        long stallAt = Long.MIN_VALUE;
        long cooldownUntil = Long.MIN_VALUE;
        long crouchAt = Long.MIN_VALUE;   // grounded toggle time; the launch fires 3 ticks later
        long autoNoneUntil = Long.MIN_VALUE; // auto-deploy found no thruster to field — skip rescans until then
        String why = "";    // reason of the pending stall ("time"/"ceiling")
    }

    /**
     * Per-player state. Entries are created by toggle or tick and removed on ineligibility,
     * handOver, logout or respawn.
     */
    static final Map<UUID, FlightState> STATES = new HashMap<>();

    // part index for each thruster bit (bit i == THRUSTER_PART[i])
    static final int[] THRUSTER_PART = {2, 3, 4, 5};
    /**
     * Must stay in step with THRUSTER_PART.
     */
    static final int LIMBS = 0b00111100; // part indices 2–5

    // ── tunables (blocks/tick) ───────────────────────────────────────────────────────────
    public static final float CRUISE_4 = 0.040f;    // full four-thruster cruise
    public static final float SPRINT_4 = 0.058f;    // full four-thruster sprint
    public static final double MAX_Y = 180.0;       // absolute flight roof
    public static final int OVER_GRACE = 3;         // ticks the ceiling may be breached before the sputter starts
    public static final int SPUTTER = 12;           // ticks from sputter to stall
    public static final int COOLDOWN = 60;          // ≈3 s before a stalled player may light again
    public static final double DESCENT = 0.16;

    // ── dev counters (console breadcrumb) ────────────────────────────────────────────────
    public static long toggles, starts, refusedCooldown, sputters, recovered, stalls, hardLandings, descents,
            pushedDown, autoCalls, handOvers, takeOvers, autoHoldTicks, flightRefusals,
            catches, crouches, launches;
    public static String lastWhy = "";
    public static double lastAgl;
    public static double maxAgl;
    public static double lastY;
    public static double maxY = -1_000_000_000.0;
    public static int lastCount;
    public static float lastSpeed;

    // cached reflection into NanoParts43; a failed lookup reads as no thrusters
    private static Method thrustersM;

    private static Method lostM;
    private static boolean looked;

    /** Bit mask (low four bits) of the running thrusters. */
    public static int thrusters(LivingEntity e) {
        // The flag is set before the lookup, so it is tried once per run. A failed lookup stays
        // null for good and every later call reads 0.
        if (!looked) {
            looked = true;
            try {
                thrustersM = Class.forName("dev.brivilia.ironman43.NanoParts43")
                        .getMethod("thrusters", LivingEntity.class);
            } catch (Throwable t) {
                thrustersM = null;
            }
            try {
                lostM = Class.forName("dev.brivilia.ironman43.NanoParts43")
                        .getMethod("lostThrusters", LivingEntity.class);
            } catch (Throwable t) {
                lostM = null;
            }
        }
        if (thrustersM == null || e == null) return 0;
        try {
            // Keeps only the four thruster bits. A non-Integer result throws and is caught as 0.
            return ((Integer) thrustersM.invoke(null, e)).intValue() & 0xF;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Bit mask (low four bits) of the lost thrusters. */
    public static int lostThrusters(LivingEntity e) {
        // Called only so that the shared lookup runs. Its result is discarded.
        thrusters(e);
        if (lostM == null || e == null) return 0;
        try {
            return ((Integer) lostM.invoke(null, e)).intValue() & 0xF;
        } catch (Throwable t) {
            return 0;
        }
    }

    // cached reflection into NanoDamage43 (need, transfer, optional needThruster); any failure
    // disables the auto-deploy instead of breaking the flight tick
    private static Method needM;
    private static Method needThrusterM;
    private static Method transferM;
    private static boolean needLooked;

    // piece mask required for flight
    static final int THRUSTER_PIECES = 0x2a8;

    private static Method piecesM;
    private static Method refuseM;
    private static boolean refuseLooked;

    static void refuseFlight(ServerPlayer sp) {
        flightRefusals++;
        if (!refuseLooked) {
            // A failure in either lookup leaves refuseM null, and refusal is then skipped.
            refuseLooked = true;
            try {
                piecesM = Class.forName("dev.brivilia.ironman43.NanoParts43").getMethod("formedPieces", LivingEntity.class);
                refuseM = Class.forName("dev.brivilia.ironman43.NanoDamage43").getMethod("refuse", ServerPlayer.class, int.class, String.class, int.class);
            } catch (Throwable t) { refuseM = null; }
        }
        if (refuseM == null) return;
        try {
            int formed = ((Integer) piecesM.invoke(null, sp)).intValue();
            // Only the required bits that are not formed are passed on. Nothing is reported when
            // all are formed.
            int missing = THRUSTER_PIECES & ~formed;
            if (missing != 0) refuseM.invoke(null, sp, missing, "flight", THRUSTER_PIECES);
        } catch (Throwable t) {}
    }

    /** Tries to re-field a lost thruster; true while one is being deployed. */
    static boolean autoThrusters(ServerPlayer sp) {
        int lost = lostThrusters(sp);
        if (lost == 0 || !IronMan43.deployed(sp)) return false;
        if (!needLooked) {
            needLooked = true;
            try {
                Class<?> clazz = Class.forName("dev.brivilia.ironman43.NanoDamage43");
                needM = clazz.getMethod("need", ServerPlayer.class, int.class, int.class);
                transferM = clazz.getMethod("transfer", LivingEntity.class, float.class, float[].class);
                // needThruster is optional, and failing to find it falls back to need without
                // disabling auto-deploy.
                try { needThrusterM = clazz.getMethod("needThruster", ServerPlayer.class, int.class); } catch (Throwable t) { needThrusterM = null; }
            } catch (Throwable t) { needM = null; }
        }
        if (needM == null) return false;
        try {
            // A transfer already in progress: report whether it targets one of the lost thrusters.
            int pre = ((Integer) transferM.invoke(null, sp, 0.0f, null)).intValue();
            if (pre != 0) {
                // Parsed as (pre - 1) & 7, since subtraction binds tighter than &. A nonzero
                // result is read as the target part plus one in its low three bits. For example,
                // pre 4 gives part 3, which is thruster bit 1.
                int to = pre - 1 & 7;
                for (int i = 0; i < 4; i++) {
                    if ((lost >> i & 1) != 0 && THRUSTER_PART[i] == to) return true;
                }
                return false;
            }
            FlightState fs = STATES.get(sp.m_20148_());
            long now = sp.m_9236_().m_46467_();
            // After a scan that fielded nothing, rescans are skipped for 10 ticks. Without a
            // FlightState there is no throttle.
            if (fs != null && now < fs.autoNoneUntil) return false;
            for (int i = 0; i < 4; i++) {
                if ((lost >> i & 1) == 0) continue;
                Object ok = needThrusterM != null
                        ? needThrusterM.invoke(null, sp, THRUSTER_PART[i])
                        : needM.invoke(null, sp, THRUSTER_PART[i], 60);
                // Fields at most one thruster per call, the lowest lost bit that is accepted.
                if (Boolean.TRUE.equals(ok)) { autoCalls++; return true; }
            }
            if (fs != null) fs.autoNoneUntil = now + 10;
        } catch (Throwable t) {}
        return false;
    }

    // ── public helpers ───────────────────────────────────────────────────────────────────
    /** Whether the player may use thruster flight right now. */
    public static boolean eligible(Player p) {
        if (p == null || !p.m_6084_() || p.m_5833_() || p.m_150110_().f_35937_) return false;
        if (!IronMan43.wearsHousing(p) || SuitPieces.full(p)) return false;
        // While deployed, this flight applies only when the suit is formed and at least one
        // thruster is lost.
        if (IronMan43.deployed(p) && (!IronFlight43.formed(p) || lostThrusters(p) == 0)) return false;
        return thrusters(p) != 0;
    }

    /** Running thrusters, 0–4. */
    public static int count(Player p) {
        return Integer.bitCount(thrusters(p));
    }

    /** Granted cruise speed: 4 → 0.04, otherwise 0.026 + 0.004 per thruster. */
    public static float cruise(int count) {
        // Count 0 gives 0.026 and count 2 gives 0.034. Counts above 4 are treated as 4.
        return count >= 4 ? CRUISE_4 : 0.026f + 0.004f * count;
    }

    /** Sprint speed: 4 → 0.058, otherwise cruise + 0.008. */
    public static float sprint(int count) {
        // Count 2 gives 0.042.
        return count >= 4 ? SPRINT_4 : cruise(count) + 0.008f;
    }

    /** Air ceiling above ground in blocks: unlimited with four thrusters, otherwise 3 + count. */
    public static double ceiling(int count) {
        // Count 0 gives 3 blocks and count 3 gives 6.
        return count >= 4 ? Double.POSITIVE_INFINITY : 3.0 + count;
    }

    /** Blocks left before the roof, or before the ceiling below four thrusters. */
    public static double headroom(Player p, int count) {
        double room = MAX_Y - p.m_20186_();
        // At Y 170 with count 2 and agl 1, this is min(10, 4) = 4. It can be negative.
        return count >= 4 ? room : Math.min(room, ceiling(count) - agl(p));
    }

    /** Max airborne ticks: unlimited with four thrusters, otherwise (3.5 + 1.5 · count) seconds. */
    public static int airLimit(int count) {
        // At 20 ticks per second, count 0 gives 70 ticks, 1 gives 100, 2 gives 130 and 3 gives
        // 160.
        return count >= 4 ? Integer.MAX_VALUE : (int) Math.round((3.5 + 1.5 * count) * 20.0);
    }

    /** Height above the nearest collider or fluid below (blocks), capped at 48. */
    public static double agl(Player p) {
        Vec3 pos = p.m_20182_();
        BlockHitResult hr = p.m_9236_().m_45547_(new ClipContext(pos,
                pos.m_82492_(0, 48, 0), ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
        // Fluids count as ground. A miss within 48 blocks reads as 48.
        return hr.m_6662_() == HitResult.Type.MISS ? 48.0 : pos.f_82480_ - hr.m_82450_().f_82480_;
    }

    public static boolean flying(ServerPlayer sp) {
        FlightState fs = STATES.get(sp.m_20148_());
        return fs != null && fs.granted && sp.m_150110_().f_35935_;
    }

    /** Client visual bits: 16 granted, 2 launch armed, 0x20 fewer than four thrusters, 0x40 sputtering. */
    static int flags(ServerPlayer sp) {
        FlightState fs = STATES.get(sp.m_20148_());
        if (fs == null) return 0;
        // An armed but ungranted player reports 18 (16 | 2), so the client sees the granted bit
        // before the lift has happened.
        if (!fs.granted) return fs.crouchAt != Long.MIN_VALUE ? 18 : 0;
        int f = 16;
        if (fs.crouchAt != Long.MIN_VALUE) f |= 2;
        if (count(sp) < 4) f |= 0x20;
        if (fs.stallAt != Long.MIN_VALUE) f |= 0x40;
        return f;
    }

    // ── toggle ───────────────────────────────────────────────────────────────────────────
    static void toggle(ServerPlayer sp, long now) {
        FlightState fs = STATES.computeIfAbsent(sp.m_20148_(), k -> new FlightState());
        Abilities ab = sp.m_150110_();
        toggles++;

        // Toggling off with all four thrusters while airborne gives a braked descent. Otherwise
        // the drop is immediate, with no stall and no cooldown.
        if (fs.granted && ab.f_35935_) {
            if (count(sp) >= 4 && !sp.m_20096_()) {
                fs.landing = true;   // braked descent to a touchdown
                descents++;
            } else {
                drop(sp, fs, false); // instant below four thrusters or on the ground
            }
            return;
        }
        // The cooldown set by a stalled drop blocks both arming and an airborne lift.
        if (now < fs.cooldownUntil) {
            refusedCooldown++;
            return;
        }
        if (fs.crouchAt != Long.MIN_VALUE) return; // a launch is already armed

        // Runs before arming or lifting so that a re-field can start right away. The result is not
        // needed here.
        autoThrusters(sp);

        if (sp.m_20096_()) {
            // armed launch: tick() lifts a few ticks later
            fs.crouchAt = now;
            crouches++;
            return;
        }
        lift(sp, fs);
    }

    static void lift(ServerPlayer sp, FlightState fs) {
        Abilities ab = sp.m_150110_();
        ab.f_35936_ = true;
        ab.f_35935_ = true;
        int n = count(sp);
        ab.m_35943_(cruise(n));
        fs.granted = true;
        fs.landing = false;
        fs.stallAt = Long.MIN_VALUE;
        fs.over = 0;
        sp.f_19789_ = 0f;
        if (sp.m_20096_()) {
            // From the ground: a modest upward push (≈0.32 b/t), then sync the motion to the client.
            Vec3 dv = sp.m_20184_();
            sp.m_20334_(dv.f_82479_ * 0.5, Math.max(dv.f_82480_, 0.32), dv.f_82481_ * 0.5);
            sp.m_6853_(false);
            sp.f_19864_ = true;
            sp.f_8906_.m_9829_((Packet) new ClientboundSetEntityMotionPacket(sp));
        }
        sp.m_6885_();
        starts++;
        lastCount = n;
    }

    // Takes over flight the player already has, without the lift impulse.
    static void takeOver(ServerPlayer sp, FlightState fs) {
        Abilities ab = sp.m_150110_();
        ab.f_35936_ = true;
        int n = count(sp);
        ab.m_35943_(cruise(n));
        sp.m_6885_();
        fs.granted = true;
        fs.landing = false;
        fs.stalled = false;
        fs.stallAt = Long.MIN_VALUE;
        fs.over = 0;
        // A full air budget on takeover, unlike lift, which keeps the accumulated air.
        fs.air = 0;
        fs.autoNoneUntil = Long.MIN_VALUE;
        sp.f_19789_ = 0f;
        takeOvers++;
        lastCount = n;
        autoThrusters(sp);
    }

    // Releases this player's state; a stalled, airborne, deployed player is caught by FootSave43.
    static void handOver(ServerPlayer sp) {
        // The state is removed first, so a later tick starts fresh.
        FlightState fs = STATES.remove(sp.m_20148_());
        if (fs == null) return;
        handOvers++;
        if (fs.stalled && !sp.m_20096_() && !sp.m_150110_().f_35935_ && IronMan43.deployed(sp)) {
            FootSave43.catchFall(sp);
            Abilities ab = sp.m_150110_();
            ab.m_35943_(0.065f);
            sp.m_6885_();
            catches++;
        }
    }

    static void drop(ServerPlayer sp, FlightState fs, boolean stalled) {
        Abilities ab = sp.m_150110_();
        ab.f_35935_ = false;
        ab.f_35936_ = false;
        ab.m_35943_(0.05f);
        sp.m_6885_();
        fs.granted = false;
        fs.landing = false;
        fs.stallAt = Long.MIN_VALUE;
        fs.over = 0;
        // The cooldown runs COOLDOWN ticks from the current game time. A non-stalled drop leaves
        // an earlier stalled flag as it is.
        if (stalled) {
            fs.stalled = true;
            fs.cooldownUntil = sp.m_9236_().m_46467_() + COOLDOWN;
            stalls++;
            sp.m_9236_().m_6269_(null, sp, IronSoundEvents43.THRUSTER_STALL,
                    SoundSource.PLAYERS, 0.8f, 0.75f);
        }
    }

    // ── per-tick state machine ───────────────────────────────────────────────────────────
    static boolean tick(ServerPlayer sp, long now) {
        FlightState fs = STATES.get(sp.m_20148_());
        boolean ok = eligible(sp);

        if (!ok) {
            if (fs != null) {
                fs.crouchAt = Long.MIN_VALUE;
                if (fs.granted) drop(sp, fs, false);
                // a stalled player keeps the state until the hard landing
                if (!fs.stalled) STATES.remove(sp.m_20148_());
            }
            // fs may already be out of STATES here. The local reference still carries a stalled
            // player through the hard landing.
            return fs != null && fs.stalled && landing(sp, fs);
        }
        if (fs == null) {
            fs = new FlightState();
            STATES.put(sp.m_20148_(), fs);
        }
        // Runs every tick so a stall clears on touchdown. Its result is ignored on this path.
        landing(sp, fs);

        // armed launch: lift once 3 ticks have passed
        if (fs.crouchAt != Long.MIN_VALUE && now - fs.crouchAt >= 3) {
            fs.crouchAt = Long.MIN_VALUE;
            lift(sp, fs);
            launches++;
            try { GroundImpact9.dust(sp, 1.5f, false); } catch (Throwable t) {}
        }

        Abilities ab = sp.m_150110_();
        // already flying while deployed without our grant: take it over
        if (!fs.granted && fs.crouchAt == Long.MIN_VALUE && IronMan43.deployed(sp)
                && ab.f_35935_ && !sp.m_20096_()) {
            takeOver(sp, fs);
        }

        if (!fs.granted) {
            if (fs.stalled && IronMan43.deployed(sp)) autoThrusters(sp);
            // Air drains 3 per tick when not airborne under the grant. For example, 90 airborne
            // ticks recover in 30 ticks.
            fs.air = Math.max(0, fs.air - 3);
            return true;
        }

        if (!ab.f_35935_) {
            // granted but not flying: the grant ends once the player is on the ground
            if (sp.m_20096_()) {
                fs.granted = false;
                fs.landing = false;
                ab.f_35936_ = false;
                ab.m_35943_(0.05f);
                sp.m_6885_();
            }
            fs.air = Math.max(0, fs.air - 3);
            return true;
        }

        // granted + flying
        int n = count(sp);
        lastCount = n;
        boolean autoBeat = autoThrusters(sp);

        float tgt = sp.m_20142_() ? sprint(n) : cruise(n);
        // The tolerance avoids resyncing abilities every tick over float noise.
        if (Math.abs(ab.m_35942_() - tgt) > 1.0E-4f) { ab.m_35943_(tgt); sp.m_6885_(); }
        lastSpeed = tgt;
        sp.f_19789_ = 0f; // no fall damage while flying

        double agl = agl(sp);
        lastAgl = agl;
        maxAgl = Math.max(maxAgl, agl);

        // landing: brake horizontally and sink at DESCENT until touchdown
        if (fs.landing) {
            Vec3 d = sp.m_20184_();
            sp.m_20334_(d.f_82479_ * 0.8, Math.min(d.f_82480_, -DESCENT), d.f_82481_ * 0.8);
            sp.f_19864_ = true;
            // Also ends within 0.15 blocks above a collider or fluid, before the ground flag is
            // set.
            if (sp.m_20096_() || agl < 0.15) drop(sp, fs, false);
            return true;
        }

        boolean grounded = sp.m_20096_();

        if (grounded) {
            fs.air = Math.max(0, fs.air - 3);
            fs.over = 0;
            return true;
        }

        // while a thruster is being re-fielded, the ceiling and air budget are suspended
        if (autoBeat && fs.stallAt == Long.MIN_VALUE) {
            fs.over = 0;
            autoHoldTicks++;
            lastY = sp.m_20186_();
            maxY = Math.max(maxY, lastY);
            return true;
        }

        // Counted even with four thrusters, where airLimit never ends the flight.
        fs.air++;
        double ceil = ceiling(n);
        lastY = sp.m_20186_();
        maxY = Math.max(maxY, lastY);

        if (n >= 4) {
            // above the roof: push back down
            if (sp.m_20186_() > MAX_Y + 1.5) {
                Vec3 d = sp.m_20184_();
                sp.m_20334_(d.f_82479_, Math.min(d.f_82480_, -0.12), d.f_82481_);
                sp.f_19864_ = true;
                pushedDown++;
            }
            return true;
        }

        // sputter when over the ceiling for more than OVER_GRACE ticks or out of air time; stall SPUTTER ticks later
        boolean breach = agl > ceil || sp.m_20186_() > MAX_Y;
        fs.over = breach ? fs.over + 1 : 0;
        boolean spent = fs.air > airLimit(n);
        // Once stallAt is set, nothing in tick clears it, so dropping back under the ceiling does
        // not cancel a sputter. Only lift, takeOver or drop reset it. For example, breaching from
        // tick 100 makes over reach 4 at tick 103, which sets stallAt to 115. When both causes
        // hold, "time" wins.
        if (fs.stallAt == Long.MIN_VALUE && (fs.over > OVER_GRACE || spent)) {
            fs.stallAt = now + SPUTTER;
            fs.why = spent ? "time" : "ceiling";
            lastWhy = fs.why;
            sputters++;
            sp.m_9236_().m_6269_(null, sp, IronSoundEvents43.THRUSTER_SPUTTER,
                    SoundSource.PLAYERS, 0.5f, 1.7f);
        }
        if (fs.stallAt != Long.MIN_VALUE && now >= fs.stallAt) drop(sp, fs, true);
        return true;
    }

    /** Hard landing after a stall: true while still falling; on ground or water applies slowness, sound and dust. */
    static boolean landing(ServerPlayer sp, FlightState fs) {
        if (!fs.stalled) return false;
        // Water counts as a landing as well as ground.
        if (!sp.m_20096_() && !sp.m_20069_()) return true;
        fs.stalled = false;
        hardLandings++;
        sp.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 30, 2, false, false, true));
        sp.m_9236_().m_6269_(null, sp, IronSoundEvents43.STALL_LANDING,
                SoundSource.PLAYERS, 1.0f, 0.6f);
        try { GroundImpact9.dust(sp, 1.2f, false); } catch (Throwable t) {}
        return false;
    }

    @SubscribeEvent
    public static void partsFlightLogout43(PlayerEvent.PlayerLoggedOutEvent e) {
        // Removes only the state, so any pending stall, cooldown or armed launch is forgotten.
        STATES.remove(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void partsFlightRespawn43(PlayerEvent.PlayerRespawnEvent e) {
        STATES.remove(e.getEntity().m_20148_());
    }

}
