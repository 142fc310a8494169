package dev.brivilia.anim39;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.brivilia.client.ClientPowers;
import dev.brivilia.client.HeroInput9;
import dev.brivilia.common.GroundContact11;
import dev.brivilia.shazam42.Shazam42;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The hero moves that own the whole body (charge, launch, land, dive) as one blended pose stack,
 * plus the flip toward the landing brace before touching down.
 */
final class HeroMoves40 implements IAnimation
{
    // Phases. Order doubles as the kind index into CLIPS below.
    static final int NONE = 0, CHARGE = 1, LAUNCH = 2, LAND = 3, DIVE = 4, FROZEN = 5;

    /** Kind -> clip. */
    static final String[] CLIPS = {null, "charge_takeoff9", "charged_launch9", "hero_landing9",
        "dive9"};
    /** Fade-in ticks per kind when the phase starts. */
    static final float[] FADE_IN = {6f, 4f, 1f, 2f, 7f};
    /** Fade-out ticks per kind when the phase ends. */
    static final float[] FADE_OUT = {6f, 7f, 8f, 6f, 6f};

    static final float FLIP_START = 9f;
    static final float FLIP_FULL = 1.5f;

    /** The bones this layer answers for; any other bone passes through. */
    static final String[] BONES = {"body", "torso", "head", "rightArm", "leftArm", "rightLeg", "leftLeg"};

    /**
     * One layer of the blend stack. Its weight climbs from 0 to full over fade ticks counted from
     * since. NONE and FROZEN carry no clip, and only FROZEN reads held.
     */
    record Entry(int kind, ClipSampler39 clip, long since, float startTime, float fade,
        Map<String, Vec3f> held)
    {
        Entry(int kind, long since, float startTime, float fade)
        {
            this(kind, since, startTime, fade, null);
        }

        Entry(int kind, long since, float startTime, float fade, Map<String, Vec3f> held)
        {
            // FROZEN gets a near-zero fade, so it is at full weight at once. Other fades are
            // floored at one tick, which keeps the weight division from dividing by zero. CLIPS is
            // indexed only for kinds 1..4.
            this(kind, kind == NONE || kind == FROZEN ? null : new ClipSampler39(CLIPS[kind]), since,
                startTime, kind == FROZEN ? 0.001f : Math.max(1f, fade), held);
        }

        /** The clip time to sample at. */
        float time(long now, float pt)
        {
            // Example: startTime 0, since 100, now 103, pt 0.5 samples the clip at 3.5.
            return startTime + (now - since) + pt;
        }

        float weight(long now, float pt)
        {
            // Example: fade 4 with two ticks elapsed passes 0.5 to smooth.
            return Anim39.smooth((now - since + pt) / fade);
        }
    }

    private final AbstractClientPlayer player;
    /** The blend stack, oldest first. */
    private final List<Entry> stack = new ArrayList<>();
    /// The last composed pose per bone+"#"+type ("body#ROTATION"); a FROZEN entry holds a copy
    /// of it when a phase starts out of NONE.
    private final Map<String, Vec3f> lastOut = new HashMap<>();
    private long lastOutTime = Long.MIN_VALUE;
    /// The landing clip held at its first frame; the flip blends toward it.
    private final ClipSampler39 brace = new ClipSampler39(CLIPS[LAND]);

    private long now;
    private int lastAge;
    private float flip, oldFlip;
    /// Ticks on the ground before the flip starts easing out.
    private int groundTicks;
    /// The dive pitch in degrees, easing toward the direction of motion.
    private float diveAngle = 60f, oldDiveAngle = 60f;

    HeroMoves40(AbstractClientPlayer player)
    {
        this.player = player;
        // The base entry is dated far in the past, so it is at full weight from the start. The
        // pruning below always keeps index 0, so top() always has an entry.
        stack.add(new Entry(NONE, -2305843009213693952L, 0f, 1f));
    }

    /** Hero rig (Superman or Shazam). */
    static boolean heroFlight(Player player)
    {
        return ClientPowers.suited(player) || Shazam42.isTransformed(player);
    }

    /** The phase the player wants right now (0: locomotion owns the body). */
    static int phase(AbstractClientPlayer player)
    {
        if (!heroFlight(player) || !player.m_6084_() || player.m_5833_()
            || player.m_20159_() || player.m_5803_() || player.m_6069_()
            || player.m_21255_())
        {
            return NONE;
        }
        ClientPowers.AbilityState ab = ClientPowers.getAbilities(player);
        boolean busy = ClientPowers.get(player).heating() || ab.blastTicks() > 0
            || ab.ultimatePhase() == 3;
        if (busy || HeroInput9.priority(player))
        {
            return NONE;
        }
        int p = HeroInput9.phase(player);
        // Only 1..4 map to clips. Any other value reads as NONE, so FROZEN is never a wanted
        // phase.
        return p >= 1 && p <= 4 ? p : NONE;
    }

    Entry top()
    {
        return stack.get(stack.size() - 1);
    }

    /** Push a phase entry onto the blend stack. */
    private void push(int kind, float startTime, float fade)
    {
        // Leaving NONE freezes the last composed pose underneath the new entry, if it is fresh.
        if (kind != NONE && top().kind == NONE && !lastOut.isEmpty() && lastOutTime >= now - 1)
        {
            // The pose is copied because lastOut is overwritten on every frame. It is held only if
            // it was composed this tick or the one before, so the new phase fades in from the pose
            // actually shown.
            stack.add(new Entry(FROZEN, now, 0f, 0f, new HashMap<>(lastOut)));
        }
        stack.add(new Entry(kind, now, startTime, fade));
        // At most 8 entries are kept, and the oldest go first.
        while (stack.size() > 8)
        {
            stack.remove(0);
        }
        if (kind == LAND)
        {
            Anim39.heroLandings++;
            Anim39.lastLandingFlip = flip;
        }
    }

    /** Drive the stack from the current phase and its age. */
    void update(long now)
    {
        this.now = now;
        AbstractClientPlayer player = this.player;
        int phase = phase(player);
        int age = Math.max(0, HeroInput9.age(player));
        Entry top = top();
        if (phase != top.kind)
        {
            if (phase == NONE)
            {
                // Fading back to locomotion uses the fade-out of the kind being left.
                push(NONE, 0f, FADE_OUT[top.kind]);
            }
            else
            {
                if (phase == DIVE)
                {
                    // The dive pitch restarts from the current motion, so it does not ease in from
                    // a stale angle.
                    diveAngle = oldDiveAngle = motionAngle(60f);
                }
                /// Dives always start at 0; launch and land start at 0 within their first ticks,
                /// otherwise the clip picks up at the phase's age.
                float start = phase == DIVE ? 0f
                    : phase == LAUNCH && age <= 3 || phase == LAND && age <= 4 ? 0f : age;
                float fade = FADE_IN[phase];
                if (phase == LAUNCH && top.kind != CHARGE)
                {
                    // A launch with no charge before it fades in over 3 ticks instead of 4.
                    fade = 3f;
                }
                else if (phase == LAND && start == 0f && flip >= 0.95f)
                {
                    // The flip has already brought the pose close to the brace, so one tick of
                    // fade is enough.
                    fade = 1f;
                }
                push(phase, start, fade);
            }
        }
        else if (phase != NONE && phase != DIVE)
        {
            float curT = top.time(now, 0f);
            boolean reset = age + 3 < lastAge; // the phase restarted
            // A clip that drifts more than 6 ticks from the phase's age is pushed again at that
            // age with a 3-tick fade.
            boolean miss = Math.abs(curT - age) > 6f
                && (top.startTime != 0f
                || !(age - curT <= 6f && age - curT >= -6f));
            if (reset || miss)
            {
                push(phase, phase == LAUNCH && age <= 3 || phase == LAND && age <= 4
                    ? 0f : age, 3f);
            }
        }
        lastAge = age;
        /// An entry at full weight hides everything below it: drop those.
        for (int i = stack.size() - 1; i > 0; i--)
        {
            // Only entries above index 0 are tested, so the clear always leaves at least one
            // entry.
            if (stack.get(i).weight(now, 0f) >= 1f)
            {
                stack.subList(0, i).clear();
                break;
            }
        }
        updateDive(phase);
        updateFlip(phase);
    }

    /** Downward pitch of the motion in degrees, clamped to 15..90; the fallback while nearly still. */
    private float motionAngle(float fallback)
    {
        AbstractClientPlayer player = this.player;
        double vx = player.m_20185_() - player.f_19854_, vy = player.m_20186_() - player.f_19855_, vz = player.m_20189_() - player.f_19856_;
        double h = Math.sqrt(vx * vx + vz * vz);
        // Nearly still means falling slower than 0.05 per tick and moving less than 0.05 per tick
        // horizontally.
        if (vy > -0.05 && h < 0.05)
        {
            return fallback;
        }
        // Example: vy -1 with h 1 gives 45; a level flight would give 0 and is clamped to 15.
        return Mth.m_14036_((float) Math.toDegrees(Math.atan2(-vy, h)), 15f, 90f);
    }

    private void updateDive(int phase)
    {
        oldDiveAngle = diveAngle;
        if (phase != DIVE)
        {
            return;
        }
        float target = motionAngle(diveAngle);
        // Each tick closes 40% of the remaining gap, so 60 toward 90 becomes 72.
        diveAngle += (target - diveAngle) * 0.4f;
    }

    private void updateFlip(int phase)
    {
        AbstractClientPlayer player = this.player;
        oldFlip = flip;
        boolean supported = GroundContact11.supported(player);
        if (phase == LAND)
        {
            // During LAND the flip holds until the landing entry reaches full weight or is no
            // longer on top. This lets the brace blend carry into the landing fade-in.
            if (stack.size() <= 1 || top().kind != LAND || top().weight(now, 0f) >= 1f)
            {
                flip = oldFlip = 0f;
            }
            groundTicks = 0;
            return;
        }
        if (supported)
        {
            // On the ground the flip waits 4 ticks, then drops by 1/6 per tick, going from 1 to 0
            // in 6 ticks.
            if (flip > 0f && ++groundTicks > 4)
            {
                flip = Math.max(0f, flip - 1f / 6f);
            }
            return;
        }
        groundTicks = 0;
        float target = 0f;
        double vx = player.m_20185_() - player.f_19854_, vy = player.m_20186_() - player.f_19855_, vz = player.m_20189_() - player.f_19856_;
        if (phase != CHARGE && phase != LAUNCH && heroFlight(player) && player.m_6084_() && vy < -1.0
            && player.m_20154_().f_82480_ <= -0.5)
        {
            /// Look 11 ticks of motion ahead for solid ground to brace against.
            Vec3 from = player.m_20182_(), vel = new Vec3(vx, vy, vz);
            Vec3 future = from.m_82549_(vel.m_82490_(11));
            BlockHitResult hit = player.m_9236_().m_45547_(new ClipContext(from,
                future, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, player));
            if (hit.m_6662_() == HitResult.Type.BLOCK
                && player.m_9236_().m_6425_(hit.m_82425_()).m_76178_())
            {
                // Ticks until contact are distance over speed per tick. Contact 9 ticks away gives
                // input 0, 1.5 ticks gives 1, and 5.25 ticks gives smooth(0.5).
                float ticks = (float) (hit.m_82450_().m_82554_(from) / vel.m_82553_());
                target = Anim39.smooth((9f - ticks) / 7.5f);
            }
        }
        /// Ease in by up to 0.34 per tick, out by up to 0.2 per tick.
        flip = target > flip ? Math.min(target, flip + 0.34f) : Math.max(target, flip - 0.20f);
        if (flip > 0f)
        {
            Anim39.maxFlip = Math.max(Anim39.maxFlip, flip);
        }
    }

    @Override
    public boolean isActive()
    {
        // The layer stays active while a flip is still fading, even after the phases end.
        if (flip > 0f || oldFlip > 0f || heroFlight(player))
        {
            return true;
        }
        for (Entry e : stack)
        {
            if (e.kind != NONE)
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setupAnim(float pt)
    {
        for (Entry e : stack)
        {
            if (e.clip != null)
            {
                e.clip.seek(e.time(now, pt));
            }
        }
        // The brace is always sampled at its first frame.
        brace.seek(0f);
    }

    @Override
    public Vec3f get3DTransform(String boneName, TransformType type, float pt, Vec3f value)
    {
        boolean ours = false;
        for (String s : BONES)
        {
            ours |= s.equals(boneName);
        }
        if (!ours)
        {
            return value;
        }
        Vec3f out = null;
        for (Entry e : stack)
        {
            Vec3f sample = sample(e, boneName, type, pt, value);
            // The oldest entry is the base. Each newer entry blends over the composite so far by
            // its own weight.
            out = out == null ? sample : lerp(out, sample, e.weight(now, pt));
        }
        if (out == null)
        {
            return value;
        }
        lastOut.put(boneName + '#' + type.name(), out);
        lastOutTime = now;
        if ("body".equals(boneName) && type == TransformType.ROTATION)
        {
            sampleHeroBody(out, pt);
        }
        return out;
    }

    private Vec3f sample(Entry e, String bone, TransformType type, float pt, Vec3f value)
    {
        // A FROZEN entry falls back to the incoming value for any bone and type it did not
        // capture.
        Vec3f s = e.kind == FROZEN ? e.held.getOrDefault(bone + '#' + type.name(), value)
            : e.kind == NONE ? value : e.clip.get(bone, type, value);
        /// The dive sets the body pitch from the motion angle and blends the head halfway
        /// toward the live look, clamped to -90..-30 degrees.
        if (e.kind == DIVE && type == TransformType.ROTATION)
        {
            // Example: a dive angle of 60 gives 150 degrees, stored as -2.618 radians.
            float body = 90f + Mth.m_14179_(pt, oldDiveAngle, diveAngle);
            if ("body".equals(bone))
            {
                s = new Vec3f(-body * 0.017453292F, s.getY(), s.getZ());
            }
            else if ("head".equals(bone))
            {
                float look = Mth.m_14179_(pt, player.f_19860_, player.m_146909_());
                float clipPitch = s.getX() * 57.295776F;
                // The head's clip pitch and the look relative to the body are averaged, then
                // clamped to -90..-30 degrees.
                float angle = Mth.m_14036_(Mth.m_14179_(0.5f, clipPitch, look - body), -90f, -30f);
                s = new Vec3f(angle * 0.017453292F, s.getY(), s.getZ());
            }
        }
        /// The flip blends NONE and DIVE poses toward the landing brace.
        if ((e.kind == NONE || e.kind == DIVE) && (flip > 0f || oldFlip > 0f))
        {
            float bank = Mth.m_14179_(pt, oldFlip, flip);
            if (bank > 0.0005f)
            {
                s = lerp(s, brace.get(bone, type, s), bank);
            }
        }
        return s;
    }

    static Vec3f lerp(Vec3f a, Vec3f b, float w)
    {
        // Weights outside 0..1 return an endpoint itself, not a copy.
        if (w <= 0f)
        {
            return a;
        }
        if (w >= 1f)
        {
            return b;
        }
        return new Vec3f(Mth.m_14179_(w, a.getX(), b.getX()), Mth.m_14179_(w, a.getY(), b.getY()),
            Mth.m_14179_(w, a.getZ(), b.getZ()));
    }

    /** Report the blended hero body state to Anim39. */
    private void sampleHeroBody(Vec3f chosen, float pt)
    {
        Entry top = top();
        // With NONE on top, the reported weight is what remains of the hero pose: 1 minus NONE's
        // weight.
        float weight = top.kind == NONE ? 1f - top.weight(now, pt) : top.weight(now, pt);
        int kind = top.kind;
        if (kind == NONE && stack.size() > 1)
        {
            kind = stack.get(stack.size() - 2).kind; // the phase just left
        }
        float flipReal = Mth.m_14179_(pt, oldFlip, flip);
        // A clip time of -1 is reported when no phase is on top.
        Anim39.sampleHero(player, kind, top.kind == NONE ? -1f : top.time(now, pt), weight,
            flipReal, chosen.getX() * 57.295776F, Mth.m_14179_(pt, oldDiveAngle, diveAngle));
    }
}
