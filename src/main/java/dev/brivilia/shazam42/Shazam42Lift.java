package dev.brivilia.shazam42;

import dev.brivilia.power.Energy26;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundTeleportEntityPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Super Lift: picks a living target in range, moves the hero behind it, grabs and raises it,
 * strikes it with a series of lightning bolts and then releases it.
 */
public final class Shazam42Lift {
    private Shazam42Lift() {}

    public static final class Session {
        public int phase = Shazam42Lift.NONE;
        public long phaseAt;
        public long startAt;
        public int targetId;
        public LivingEntity target;
        public float frameYaw;
        //: height gained during LIFT — 3 for big targets, 0 otherwise
        public float rise;
        //: target size relative to a baseline mob, clamped to 1..5
        public float size = 1;
        //: target taller than 2.7 or wider than 1.5
        public boolean big;
        //: the hero was flying when the lift started
        public boolean flew;
        //: the approach went around the target's side
        public boolean viaSide;
        public double heroBaseY;
        public double targetBaseY;
        public float dealt;
        public int strikesDone;
        //: last position the target was held at
        public net.minecraft.world.phys.Vec3 hold = net.minecraft.world.phys.Vec3.f_82478_;
        /**
         * Flags saved at grab time; each taken flag marks that its value must be restored by free.
         */
        public boolean hadNoGravity;
        public boolean gravityTaken;
        public boolean hadNoAi;
        public boolean aiTaken;
    }

    public static final int NONE = 0;
    public static final int APPROACH = 1;
    public static final int GRAB = 2;
    public static final int LIFT = 3;
    public static final int SUMMON = 4;
    public static final int RELEASE = 5;

    public static final int GRAB_TICKS = 7;
    public static final int LIFT_TICKS = 16;
    public static final int SUMMON_TICKS = 44;
    public static final int RELEASE_TICKS = 16;
    public static final int APPROACH_MAX = 70;
    //: SUMMON-phase ticks at which the bolts strike
    public static final int[] STRIKES = {10, 17, 24, 33};
    //: per-strike share of the total lift damage; the four add up to 1
    private static final float[] SHARE = {0.20f, 0.20f, 0.25f, 0.35f};

    static final double CRATER_REACH = 10;

    /**
     * Fixed id, so the step modifier can be looked up and removed again in any later call.
     */
    private static final java.util.UUID STEP = java.util.UUID.fromString("5a7a3420-42f1-4c2b-9d6e-0b0c42a1f010");
    /**
     * At most one session per player UUID; a new start replaces the old entry.
     */
    private static final Map<java.util.UUID, Session> SESSIONS = new HashMap<>();

    //: counters over all lifts: started, grabbed, bolts struck, completed and aborted
    public static int starts, grabs, boltHits, completes, aborts;
    //: values from the most recent lift: damage dealt, target size and the hero's flight state
    public static float lastTotal;
    public static boolean lastBig;
    public static boolean lastFlew;
    //: at the last grab: +1 = hero straight behind the target, negative = in front of it
    public static double lastBehindDot;

    public static Session session(Player p) { return SESSIONS.get(p.m_20148_()); }

    public static boolean active(Player p) {
        Session s = SESSIONS.get(p.m_20148_());
        return s != null && s.phase != NONE;
    }

    //: true if the entity is the target of any live lift session
    public static boolean isTarget(Entity e) {
        for (Session s : SESSIONS.values()) if (s.target == e) return true;
        return false;
    }

    static void clear() { SESSIONS.clear(); }

    /**
     * Target order: the hinted entity id first (negative means no hint), then the aim ray, then
     * the nearest valid entity in a view cone. A hinted entity may be up to 2 blocks beyond the
     * range and must be in line of sight. If nothing is found, the method returns before any
     * energy is spent or state changes.
     */
    static void start(ServerPlayer p, Shazam42.St st, int hint) {
        double range = Shazam42Config.liftRange();
        LivingEntity t = null;
        Entity e = hint >= 0 ? p.m_9236_().m_6815_(hint) : null;
        if (e instanceof LivingEntity le && Shazam42Server.valid(p, le)
                && le.m_20270_(p) <= range + 2.0 && p.m_142582_(le)) t = le;
        if (t == null) {
            HitResult hit = Shazam42Server.aim(p, range, 0.8);
            if (hit instanceof EntityHitResult eh && eh.m_82443_() instanceof LivingEntity le) t = le;
        }
        if (t == null) {
            Vec3 eye = p.m_146892_();
            Vec3 look = p.m_20154_();
            double best = Double.MAX_VALUE;
            for (LivingEntity c : p.m_9236_().m_6443_(LivingEntity.class,
                    p.m_20191_().m_82400_(range), x -> Shazam42Server.valid(p, x))) {
                Vec3 d = c.m_20191_().m_82399_().m_82546_(eye);
                double len = d.m_82553_();
                // Skips candidates closer than 0.5, which keeps the normalize away from a
                // near-zero vector. A dot product of at least 0.77 with the look vector keeps only
                // entities within about 40 degrees of the view line.
                if (len > range || len < 0.5 || d.m_82541_().m_82526_(look) < 0.77 || !p.m_142582_(c)) continue;
                if (len < best) { best = len; t = c; }
            }
        }
        if (t == null) return;

        Session s = new Session();
        s.target = t;
        s.targetId = t.m_19879_();
        s.startAt = p.m_9236_().m_46467_();
        s.flew = p.m_150110_().f_35935_ && !p.m_20096_();
        float h = t.m_20206_();
        float w = t.m_20205_();
        //: size follows the larger extent over a baseline mob (1.8h/0.9w)
        s.size = Mth.m_14036_(Math.max(h / 1.8f, w / 0.9f), 1f, 5f);
        // Size and big use separate thresholds. A 2.9 tall, 1.4 wide target is big with size
        // max(1.61, 1.56) = 1.61, and a 1.8 by 0.6 target is size 1.
        s.big = h > 2.7f || w > 1.5f;
        s.frameYaw = bodyYaw(t);
        s.rise = s.big ? 3.0f : 0.0f;
        enter(p, s, APPROACH);
        SESSIONS.put(p.m_20148_(), s);
        st.lifting = true;

        // Energy is charged once, and only after a target was found.
        Energy26.setEnergy(p, Energy26.energy(p) - Shazam42Config.liftEnergy());
        starts++; lastBig = s.big; lastFlew = s.flew; lastTotal = 0f;
        // Only a grounded approach gets the step bonus, and flight is switched off so the run
        // happens on foot.
        stepAssist(p, !s.flew);
        if (!s.flew) { p.m_150110_().f_35935_ = false; p.m_6885_(); }
        p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(), Shazam42Server.SND_ZAP,
                SoundSource.PLAYERS, 1.0f, 0.6f);
    }

    //: players use their view yaw, everything else its body yaw
    static float bodyYaw(LivingEntity t) {
        return !(t instanceof net.minecraft.world.entity.Mob) && t instanceof Player
                ? t.m_146908_() : t.f_20883_;
    }

    static void enter(ServerPlayer p, Session s, int phase) {
        s.phase = phase;
        s.phaseAt = p.m_9236_().m_46467_();
        Shazam42Server.markDirty(p);
    }

    //: adds or removes the +0.75 step-height bonus used while running to the target
    static void stepAssist(net.minecraft.server.level.ServerPlayer p, boolean on) {
        var inst = p.m_21051_(net.minecraftforge.common.ForgeMod.STEP_HEIGHT_ADDITION.get());
        if (inst == null) return;
        // The presence check matters because adding a transient modifier whose UUID is already
        // applied is rejected.
        if (on && inst.m_22111_(STEP) == null) {
            inst.m_22118_(new net.minecraft.world.entity.ai.attributes.AttributeModifier(
                    STEP, "Shazam super-speed run", 0.75,
                    net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation.ADDITION));
        } else if (!on && inst.m_22111_(STEP) != null) {
            inst.m_22120_(STEP);
        }
    }

    /**
     * Can be called with no session. Only a lift cut short before RELEASE counts as aborted.
     * RELEASE has already freed the target, and freeing during APPROACH restores nothing because
     * no flags were taken yet.
     */
    static void cancel(ServerPlayer p, Shazam42.St st) {
        Session s = SESSIONS.remove(p.m_20148_());
        st.lifting = false;
        stepAssist(p, false);
        if (s != null && s.phase != NONE && s.phase != RELEASE) {
            aborts++;
            free(s);
        }
        //: a hero who was not flying at the start is taken out of flight again
        if (s != null && !s.flew && p.m_150110_().f_35935_ && p.m_6084_()) {
            p.m_150110_().f_35935_ = false; p.m_6885_();
        }
    }

    /**
     * Does not call free, because release has already restored the target.
     */
    static void finish(ServerPlayer p, Shazam42.St st, Session s) {
        SESSIONS.remove(p.m_20148_());
        st.lifting = false;
        stepAssist(p, false);
        completes++;
        Shazam42Server.markDirty(p);
    }

    /**
     * The taken flags make this idempotent, so a second call restores nothing twice.
     */
    static void free(Session s) {
        LivingEntity t = s.target;
        if (t != null && s.gravityTaken) { t.m_20242_(s.hadNoGravity); s.gravityTaken = false; }
        if (t instanceof net.minecraft.world.entity.Mob m && s.aiTaken) {
            m.m_21557_(s.hadNoAi); s.aiTaken = false;
            //: the saved hold tag stays while another grab still holds the mob
            if (!dev.brivilia.power.GrabHold33.held(m)) t.getPersistentData().m_128473_("sr_hold37");
        }
        //: no fall damage from the time spent held
        if (t != null && t.m_6084_()) t.f_19789_ = 0;
    }

    static void tick(ServerPlayer p, Shazam42.St st, long now) {
        Session s = SESSIONS.get(p.m_20148_());
        if (s == null) { st.lifting = false; return; }
        LivingEntity t = s.target;
        boolean targetOk = t != null && t.m_6084_() && !t.m_213877_() && t.m_9236_() == p.m_9236_();
        //: the hero dying or leaving the Shazam form cancels; losing the target cancels only before SUMMON
        if (!p.m_6084_() || !Shazam42.isShazamSet(p) || !st.transformed) { cancel(p, st); return; }
        // Relies on the phase constants rising in phase order. A lost target during SUMMON or
        // RELEASE lets the sequence run out.
        if (!targetOk && s.phase < SUMMON) { cancel(p, st); return; }
        long age = now - s.phaseAt;
        switch (s.phase) {
            case APPROACH -> approach(p, st, s, t, age);
            case GRAB -> {
                // While grabbing, the base heights are re-captured on every tick.
                hold(p, s, t, 0f, true);
                if (age >= GRAB_TICKS) {
                    enter(p, s, LIFT);
                    // Base heights are re-taken at LIFT start, so the rise is measured from this
                    // point.
                    s.heroBaseY = p.m_20186_();
                    s.targetBaseY = t.m_20186_();
                    //: the hero has to fly to rise alongside a big target
                    if (s.big && !p.m_150110_().f_35935_) {
                        p.m_150110_().f_35936_ = true; p.m_150110_().f_35935_ = true; p.m_6885_();
                    }
                }
            }
            case LIFT -> {
                // Example: age 8 gives 8/16 = 0.5 and smoothstep 0.5. With rise 3 that is 1.5
                // blocks up.
                float k = Shazam42.smooth(age / (float) LIFT_TICKS);
                hold(p, s, t, k, false);
                // The exact-age test plays the sound once.
                if (age == 2) {
                    p.m_9236_().m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                            SoundEvents.f_11893_, SoundSource.PLAYERS, 0.5f, 1.4f);
                }
                if (age >= LIFT_TICKS) { enter(p, s, SUMMON); st.summonAt = now; }
            }
            case SUMMON -> {
                //: without a valid target the hero just hovers in place
                if (targetOk) hold(p, s, t, 1f, false); else hover(p, s, 1f);
                summon(p, st, s, t, targetOk, age);
                // The transition runs release exactly once; an invalid target is passed as null so
                // only the hero is handled.
                if (age >= SUMMON_TICKS) { enter(p, s, RELEASE); release(p, s, targetOk ? t : null); }
            }
            case RELEASE -> {
                if (age >= RELEASE_TICKS) {
                    //: a hero who was not flying at the start lands again
                    if (!s.flew && p.m_150110_().f_35935_) {
                        p.m_150110_().f_35935_ = false; p.m_6885_();
                    }
                    finish(p, st, s);
                }
            }
            // NONE or an unknown phase ends the session.
            default -> cancel(p, st);
        }
    }

    //: point just behind the target along its body yaw; for big targets one block below its mid-height
    static net.minecraft.world.phys.Vec3 behind(Session s, LivingEntity t) {
        // Half the target width plus a margin. A 0.6 wide small target gives 0.3 + 0.42 = 0.72.
        double gap = t.m_20205_() * 0.5 + (s.big ? 0.55 : 0.42);
        float yaw = bodyYaw(t);
        // Degrees to radians. This is the forward unit vector of the yaw: yaw 0 gives (0, 1),
        // facing +Z.
        double fx = -Mth.m_14031_(yaw * 0.017453292F), fz = Mth.m_14089_(yaw * 0.017453292F);
        double y = s.big ? t.m_20186_() + t.m_20206_() * 0.5 - 1.0 : t.m_20186_();
        return new net.minecraft.world.phys.Vec3(t.m_20185_() - fx * gap, y, t.m_20189_() - fz * gap);
    }

    static void approach(ServerPlayer p, Shazam42.St st, Session s, LivingEntity t, long age) {
        net.minecraft.world.phys.Vec3 goal = behind(s, t);
        net.minecraft.world.phys.Vec3 pos = p.m_20182_();
        float yaw = bodyYaw(t);
        double fx = -Mth.m_14031_(yaw * 0.017453292F), fz = Mth.m_14089_(yaw * 0.017453292F);
        net.minecraft.world.phys.Vec3 rel = pos.m_82546_(t.m_20182_());
        // Projection of the hero's offset onto the target's forward vector; positive means in
        // front. side picks which flank to go around.
        double front = rel.f_82479_ * fx + rel.f_82481_ * fz;
        double side = rel.f_82479_ * fz - rel.f_82481_ * fx;
        //: while the hero is not yet behind the target, aim at a point beside it so the path goes around the body
        double radius = t.m_20205_() * 0.5 + 1.4;
        net.minecraft.world.phys.Vec3 aim = goal;
        // The detour applies only within 12 blocks horizontally and while the hero is not clearly
        // behind (front above -0.2).
        if (front > -0.2 && new net.minecraft.world.phys.Vec3(rel.f_82479_, 0, rel.f_82481_).m_82553_() < 12.0) {
            double sgn = side >= 0 ? 1 : -1;
            aim = new net.minecraft.world.phys.Vec3(
                    t.m_20185_() + fz * sgn * radius - fx * 0.3, goal.f_82480_,
                    t.m_20189_() - fx * sgn * radius - fz * 0.3);
            // Once set, viaSide is never cleared within the session.
            s.viaSide = true;
        }
        net.minecraft.world.phys.Vec3 d = aim.m_82546_(pos);
        double dist = d.m_82553_();
        double toGoal = goal.m_82546_(pos).m_82553_();
        boolean flying = s.flew || s.big;
        //: grab at the point behind the target; after APPROACH_MAX grab anyway unless still more than 2.5 away
        if (toGoal < (flying ? 0.55 : 0.6) && aim == goal || age >= APPROACH_MAX) {
            if (age >= APPROACH_MAX && toGoal > 2.5) { cancel(p, st); return; }
            s.frameYaw = yaw;
            // Uses the offset from before this tick's movement. The max(0.001) guards a zero
            // horizontal distance.
            lastBehindDot = -(rel.f_82479_ * fx + rel.f_82481_ * fz)
                    / Math.max(0.001, new net.minecraft.world.phys.Vec3(rel.f_82479_, 0, rel.f_82481_).m_82553_());
            enter(p, s, GRAB);
            grabs++;
            Shazam42Server.zap(p, t, Shazam42Config.squeezeDamage(), 0, Shazam42Server.PUNCH, null, "lift-squeeze");
            //: impact at the back of the target's body, where the hero grabs it
            Shazam42Server.impact(p, t, t.m_20191_().m_82399_().m_82549_(
                            new net.minecraft.world.phys.Vec3(-fx, 0, -fz).m_82490_(t.m_20205_() * 0.5)),
                    new net.minecraft.world.phys.Vec3(fx, 0, fz), 0.45f);
            // Original flags are read before they are overwritten, so free can put them back.
            s.hadNoGravity = t.m_20068_();
            s.gravityTaken = true;
            t.m_20242_(true);
            if (t instanceof net.minecraft.world.entity.Mob m) {
                s.hadNoAi = m.m_21525_();
                s.aiTaken = true;
                m.m_21557_(true);
                m.m_6710_(null);
                //: the original flags are saved on the entity; an earlier record is left as it is
                var data = t.getPersistentData();
                if (!data.m_128441_("sr_hold37")) {
                    CompoundTag tag = new CompoundTag();
                    tag.m_128379_("NoGravity", s.hadNoGravity);
                    tag.m_128379_("NoAI", s.hadNoAi);
                    data.m_128365_("sr_hold37", tag);
                }
            }
            // The hero is stopped and loses the step bonus as soon as the grab lands.
            p.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
            p.f_19864_ = true;
            stepAssist(p, false);
            p.m_9236_().m_6263_(null, t.m_20185_(), t.m_20186_(), t.m_20189_(),
                    SoundEvents.f_12314_, SoundSource.PLAYERS, 1.0f, 0.7f);
            return;
        }
        //: flying: head straight for the aim point
        if (flying) {
            if (!p.m_150110_().f_35935_) {
                p.m_150110_().f_35936_ = true; p.m_150110_().f_35935_ = true; p.m_6885_();
            }
            // Speed grows with distance and is capped at 1.7 from 3 blocks away (0.35 + 3 * 0.45).
            double sp = Math.min(1.7, 0.35 + dist * 0.45);
            net.minecraft.world.phys.Vec3 v = d.m_82490_(sp / Math.max(0.001, dist));
            p.m_20256_(v);
        } else {
            //: on foot: horizontal run, with a jump when blocked on the ground
            double sp = Math.min(1.05, 0.3 + dist * 0.4);
            net.minecraft.world.phys.Vec3 flat = new net.minecraft.world.phys.Vec3(d.f_82479_, 0, d.f_82481_);
            double fl = flat.m_82553_();
            net.minecraft.world.phys.Vec3 v = fl < 0.001
                    ? net.minecraft.world.phys.Vec3.f_82478_ : flat.m_82490_(sp / fl);
            double vy = p.m_20184_().f_82480_;
            // Jump velocity of 0.42, applied only when pushing into a wall while standing.
            if (p.f_19862_ && p.m_20096_()) vy = 0.42;
            p.m_20334_(v.f_82479_, vy, v.f_82481_);
        }
        p.f_19864_ = true;
        p.f_19789_ = 0;
    }

    static void hold(ServerPlayer p, Session s, LivingEntity t, float lift, boolean first) {
        float yaw = s.frameYaw;
        double fx = -Mth.m_14031_(yaw * 0.017453292F), fz = Mth.m_14089_(yaw * 0.017453292F);
        double gap = t.m_20205_() * 0.5 + (s.big ? 0.55 : 0.42);
        // A base height of 0 is treated as not yet captured.
        if (s.heroBaseY == 0 || first) { s.heroBaseY = p.m_20186_(); s.targetBaseY = t.m_20186_(); }
        double up = s.rise * lift;
        double heroY = s.heroBaseY + up;
        //: big targets: the hero stays behind the target and both rise;
        //: other targets: the hero holds position and carries the target in front of him
        net.minecraft.world.phys.Vec3 heroGoal = s.big
                ? new net.minecraft.world.phys.Vec3(t.m_20185_() - fx * gap, s.heroBaseY + up, t.m_20189_() - fz * gap)
                : new net.minecraft.world.phys.Vec3(p.m_20185_(), heroY, p.m_20189_());
        net.minecraft.world.phys.Vec3 dv = heroGoal.m_82546_(p.m_20182_());
        // Steers by velocity toward the goal: half the horizontal gap per tick, vertical clamped
        // to ±0.6.
        p.m_20334_(dv.f_82479_ * 0.5, Mth.m_14008_(dv.f_82480_ * 0.6, -0.6, 0.6), dv.f_82481_ * 0.5);
        p.f_19864_ = true;
        p.f_19789_ = 0;
        if (!s.big) {
            //: placed along the yaw fixed at the grab, not the target's current yaw
            double tx = p.m_20185_() + fx * gap, tz = p.m_20189_() + fz * gap;
            // The small target sits 0.28 above the hero's feet and reaches 0.60 at full lift. Its
            // rise is 0, so the hero stays level.
            double ty = p.m_20186_() + 0.28 + 0.32 * lift;
            place(t, tx, ty, tz, s.frameYaw);
        } else {
            double ty = s.targetBaseY + up;
            // Big targets keep their own x/z; only the height is forced.
            place(t, t.m_20185_(), ty, t.m_20189_(), bodyYaw(t));
        }
        s.hold = t.m_20182_();
        t.f_19789_ = 0;
    }

    //: keeps the hero still in the air
    static void hover(ServerPlayer p, Session s, float lift) {
        p.m_20334_(0, 0, 0);
        p.f_19864_ = true;
        p.f_19789_ = 0;
    }

    //: moves the held target: players through their connection's teleport, other entities
    //: directly with a broadcast teleport packet
    static void place(LivingEntity t, double x, double y, double z, float yaw) {
        t.m_20256_(net.minecraft.world.phys.Vec3.f_82478_);
        t.f_19789_ = 0;
        if (t instanceof ServerPlayer sp) {
            // Rotation is passed as relative, so a held player keeps their own view direction.
            sp.f_8906_.m_9780_(x, y, z, sp.m_146908_(), sp.m_146909_(),
                    EnumSet.of(RelativeMovement.X_ROT, RelativeMovement.Y_ROT));
            return;
        }
        t.m_7678_(x, y, z, yaw, 0);
        t.m_5618_(yaw);
        t.m_5616_(yaw);
        t.f_20886_ = t.f_20885_;
        t.f_20884_ = t.f_20883_;
        t.f_19860_ = 0.0F;
        t.f_19864_ = true;
        //: drop any path so the navigator does not pull the mob back
        if (t instanceof net.minecraft.world.entity.Mob m) m.m_21573_().m_26573_();
        // Sent to everyone tracking the target, so clients see the forced position at once.
        if (t.m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)
            sl.m_7726_().m_8445_(t, new ClientboundTeleportEntityPacket(t));
    }

    static void summon(ServerPlayer p, Shazam42.St st, Session s, LivingEntity t, boolean targetOk, long age) {
        for (int i = 0; i < STRIKES.length; i++) {
            //: telegraph effect three ticks before each strike
            int lead = STRIKES[i] - 3;
            if (age == lead && targetOk) {
                net.minecraft.world.phys.AABB bb = t.m_20191_();
                Shazam42Net.around(p, new Shazam42Net.Fx(1,
                        t.m_19879_(), p.m_19879_(), (float) t.m_20185_(), (float) bb.f_82292_, (float) t.m_20189_(),
                        0f, 0f, 0f, p.m_217043_().m_188505_(), i == STRIKES.length - 1 ? 1.25f : 0.9f, 3f));
            }
            if (age == STRIKES[i]) {
                boltHits++;
                ServerLevel level = p.m_284548_();
                //: without a valid target the strike only plays its sounds
                if (targetOk) {
                    // Example: a lift damage of 40 splits into 8, 8, 10 and 14.
                    float pve = Shazam42Config.liftDamage() * SHARE[i];
                    float pvp = Shazam42Config.liftPvp() * SHARE[i];
                    // Set just before the zap so the hit uses this strike's share.
                    Shazam42Server.hitCharge = SHARE[i];
                    Shazam42Server.impact(p, t, t.m_20191_().m_82399_(),
                            new net.minecraft.world.phys.Vec3(0, -1, 0), i == STRIKES.length - 1 ? 0.8f : 0.5f);
                    if (Shazam42Server.zap(p, t, pve, pvp, Shazam42Server.LIGHTNING, null, "lift")) {
                        // Counts only hits that zap reports as landed, using the PvP or PvE amount
                        // as the target requires.
                        lastTotal += Shazam42Server.pvpTarget(t) ? pvp : pve;
                    }
                    // Applied on every strike for 40 ticks at amplifier 4.
                    t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 4, false, false));
                    Shazam42Net.around(t, new Shazam42Net.Fx(2,
                            t.m_19879_(), p.m_19879_(), (float) t.m_20185_(), (float) t.m_20186_(), (float) t.m_20189_(),
                            0f, 0f, 0f, p.m_217043_().m_188505_(), 1.0f, 24f));
                    if (i == STRIKES.length - 1) {
                        //: last strike: crater on the ground up to 10 blocks below the target
                        Vec3 from = t.m_20182_();
                        // The ray ignores fluids. If no block is within 10 below, there is no
                        // crater.
                        var ground = level.m_45547_(new ClipContext(from, from.m_82520_(0, -10, 0),
                                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
                        if (ground.m_6662_() == HitResult.Type.BLOCK) {
                            Shazam42Server.crater(p, ground.m_82450_(), new Vec3(0, -1, 0), "lift");
                        }
                    }
                }
                // Pitches rise per strike; the first sound goes 0.8, 0.9, 1.0, 1.1.
                level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                        SoundEvents.f_12090_, SoundSource.WEATHER, 4.0f, 0.8f + 0.1f * i);
                level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                        SoundEvents.f_12089_, SoundSource.PLAYERS, 2.0f, 0.8f + 0.08f * i);
                level.m_6263_(null, p.m_20185_(), p.m_20186_(), p.m_20189_(),
                        Shazam42Server.SND_STRIKE, SoundSource.PLAYERS, 1.6f, 0.95f + 0.05f * i);
                Shazam42Server.markDirty(p);
            }
        }
    }

    /**
     * Frees the target before setting its velocity; a null target leaves only the hero to handle.
     */
    static void release(ServerPlayer p, Session s, LivingEntity t) {
        if (t != null) {
            float yaw = s.frameYaw;
            double fx = -Mth.m_14031_(yaw * 0.017453292F), fz = Mth.m_14089_(yaw * 0.017453292F);
            free(s);
            if (!s.big) {
                //: small targets are tossed forward along the hold frame
                t.m_20334_(fx * 0.9, 0.3, fz * 0.9);
                t.f_19864_ = true;
            }
            t.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 3, false, false));
        }
        // A small upward nudge instead of a dead stop.
        p.m_20334_(0, 0.05, 0);
        p.f_19864_ = true;
        //: a hero who was not flying at the start stops flying
        var a = p.m_150110_();
        if (!s.flew && a.f_35935_) { a.f_35935_ = false; p.m_6885_(); }
    }
}
