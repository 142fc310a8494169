/*
 * Plays looping sound effects for every player in the loaded world, keyed by entity id: a crackle
 * while firing and a charge loop while charging, plus a hum for the local player alone while
 * transformed. Each client tick, tick reads each player's Shazam42 state and queues a new Loop
 * only when the condition holds and no live loop exists for that player. After that each Loop
 * checks the same conditions on its own every tick, eases its volume toward a target, fades out
 * and stops when the condition lapses, and follows the player. Stopped loops are purged from the
 * maps, and clear ends everything once no world is loaded.
 */
package dev.brivilia.shazam42.client;

import dev.brivilia.shazam42.Shazam42;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side looping sounds for Shazam 42: a crackle while firing, a charge
 * loop while charging and a quiet hum for the local transformed player, all
 * driven by the replicated player state.
 */
public final class Shazam42Sounds {
    private Shazam42Sounds() { }

    static final SoundEvent CRACKLE = SoundEvent.m_262824_(new ResourceLocation("brivilia", "shazam42.crackle"));
    static final SoundEvent CHARGE = SoundEvent.m_262824_(new ResourceLocation("brivilia", "shazam42.charge"));
    static final SoundEvent HUM = SoundEvent.m_262824_(new ResourceLocation("brivilia", "shazam42.hum"));

    /**
     * One entry per player entity id; a stopped entry is replaced when the condition holds again,
     * otherwise it is purged at the end of tick.
     */
    private static final Map<Integer, Loop> CRACKLES = new HashMap<>();
    private static final Map<Integer, Loop> CHARGES = new HashMap<>();
    /**
     * Only for the local player; it is never stored in a map, only replaced once it has stopped.
     */
    private static Loop hum;

    /** Number of crackle and charge loops started. */
    public static int started;

    /**
     * Ends every loop and empties both maps so the next tick starts fresh; started is not reset.
     */
    static void clear() {
        for (Loop l : CRACKLES.values()) l.end();
        for (Loop l : CHARGES.values()) l.end();
        CRACKLES.clear();
        CHARGES.clear();
        if (hum != null) {
            hum.end();
            hum = null;
        }
    }

    static void tick(Minecraft mc) {
        if (mc.f_91073_ == null) {
            clear();
            return;
        }
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            Shazam42.St st = Shazam42.state(p);
            // Players without state get no new loops, but loops already playing keep ticking and
            // decide on their own.
            if (st == null) continue;
            boolean firing = st.firing && st.transformed;
            Loop c = CRACKLES.get(p.m_19879_());
            // A loop that is still fading out is reused rather than duplicated, because its own
            // tick sees the condition again and ramps the volume back up.
            if (firing && (c == null || c.m_7801_())) {
                c = new Loop(CRACKLE, p, Kind.CRACKLE);
                CRACKLES.put(p.m_19879_(), c);
                mc.m_91106_().m_120367_(c);
                started++;
            }
            // A chargeAt of Long.MIN_VALUE or a chargeKind of 0 means no charge; this test must
            // match the CHARGE case in Loop's tick.
            boolean charging = st.transformed && st.chargeAt != Long.MIN_VALUE && st.chargeKind != 0;
            Loop g = CHARGES.get(p.m_19879_());
            if (charging && (g == null || g.m_7801_())) {
                g = new Loop(CHARGE, p, Kind.CHARGE);
                CHARGES.put(p.m_19879_(), g);
                mc.m_91106_().m_120367_(g);
                started++;
            }
        }
        // Purging after the player loop also drops loops of players who have left, since their
        // loops stop themselves once the player is removed.
        CRACKLES.values().removeIf(AbstractTickableSoundInstance::m_7801_);
        CHARGES.values().removeIf(AbstractTickableSoundInstance::m_7801_);
        Player self = mc.f_91074_;
        // Unlike crackle and charge, the hum is not counted in started.
        boolean idle = self != null && Shazam42.isTransformed(self) && self.m_6084_();
        if (idle && (hum == null || hum.m_7801_())) {
            hum = new Loop(HUM, self, Kind.HUM);
            mc.m_91106_().m_120367_(hum);
        }
    }

    enum Kind { CRACKLE, CHARGE, HUM }

    static final class Loop extends AbstractTickableSoundInstance {
        final Player player;
        final Kind kind;
        int age;
        boolean ending;

        /**
         * Starts at volume 0.01 so it fades in on the first ticks; the hum has no attenuation and
         * is listener-relative at the origin, while the others sit at the player's position.
         */
        Loop(SoundEvent event, Player player, Kind kind) {
            super(event, SoundSource.PLAYERS, RandomSource.m_216327_());
            this.player = player;
            this.kind = kind;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            this.f_119573_ = 0.01F;
            this.f_119574_ = 1.0F;
            this.f_119580_ = (kind == Kind.HUM) ? SoundInstance.Attenuation.NONE : SoundInstance.Attenuation.LINEAR;
            this.f_119582_ = kind == Kind.HUM;
            this.f_119575_ = this.f_119582_ ? 0.0D : player.m_20185_();
            this.f_119576_ = this.f_119582_ ? 0.0D : player.m_20186_() + 1.0;
            this.f_119577_ = this.f_119582_ ? 0.0D : player.m_20189_();
        }

        /**
         * Setting ending makes the next tick stop again even if the state still says on.
         */
        void end() {
            this.ending = true;
            m_119609_();
        }

        @Override
        public void m_7788_() {
            this.age++;
            // Stops at once, without a fade, when the player is removed, dead or end() was called.
            if (this.player.m_213877_() || !this.player.m_6084_() || this.ending) {
                m_119609_();
                return;
            }
            Shazam42.St st = Shazam42.state(this.player);
            boolean on;
            float target;
            float pitch = 1.0F;
            switch (this.kind) {
                case CRACKLE:
                    on = st != null && st.firing && st.transformed;
                    target = 0.85F;
                    // Pitch wobbles between 0.76 and 1.08, with a period of about 17 ticks (2π /
                    // 0.37).
                    pitch = 0.92F + 0.16F * (float) Math.sin(this.age * 0.37D);
                    break;
                case CHARGE:
                    on = st != null && st.transformed && st.chargeAt != Long.MIN_VALUE && st.chargeKind != 0;
                    float c = Shazam42.charge(this.player, 0.0F);
                    // For a charge of 0 the target volume is 0.35 and the pitch 0.75; for a charge
                    // of 1 they reach 0.95 and 1.35.
                    target = 0.35F + 0.6F * c;
                    pitch = 0.75F + 0.6F * c;
                    break;
                default:
                    // quiet idle presence only
                    on = st != null && st.transformed;
                    target = 0.09F;
                    break;
            }
            if (!on) {
                // Crackle falls from 0.85 in steps of 0.18 and stops after about 5 ticks; the hum
                // falls from 0.09 in steps of 0.01 and stops after about 8.
                this.f_119573_ -= (this.kind == Kind.HUM) ? 0.01F : 0.18F;
                if (this.f_119573_ <= 0.01F) {
                    m_119609_();
                    return;
                }
            } else {
                // Each tick closes 35% of the remaining gap: from 0.01 toward 0.85, the first step
                // gives 0.01 + 0.84 * 0.35 = 0.304.
                this.f_119573_ += (target - this.f_119573_) * 0.35F;
            }
            // The hum keeps pitch 1.0 because only the other cases change it.
            this.f_119574_ = pitch;
            // follow the player; listener-relative sounds stay at the origin
            if (!this.f_119582_) {
                this.f_119575_ = this.player.m_20185_();
                this.f_119576_ = this.player.m_20186_() + 1.1D;
                this.f_119577_ = this.player.m_20189_();
            } else {
                this.f_119575_ = 0.0D;
                this.f_119576_ = 0.0D;
                this.f_119577_ = 0.0D;
            }
        }

        @Override
        public boolean m_7784_() { return true; }
    }
}
