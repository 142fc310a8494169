package dev.brivilia.lexmech40.client;

import dev.brivilia.lexmech40.LexMech40;
import dev.brivilia.lexmech40.LexMechRegistry40;
import dev.brivilia.lexmech40.LexMissile40;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

// Client-side sound instances: the mech's warning hum and the missile flight loop.
public final class LexMechSounds40 {
    private LexMechSounds40() {}

    // Counters for started, active and death-stopped sound instances.
    public static int loopsStarted;
    public static int loopsActive;
    public static int warningStarts;
    public static int warningsActive;
    public static int warningStopsOnDeath;

    static final float WARN_ON = 0.25f, WARN_OFF = 0.30f;
    static final int WARN_PERIOD = 100;

    /**
     * Each call queues a new instance. Keep the returned one to end it.
     */
    static Warning warning(LexMech40 mech) {
        Warning w = new Warning(mech);
        Minecraft.m_91087_().m_91106_().m_120367_(w);
        warningStarts++;
        return w;
    }

    // Follows the mech. `counted` is cleared by the first end path to run, so
    // warningsActive stays balanced however the sound ends.
    static final class Warning extends AbstractTickableSoundInstance {
        private final LexMech40 mech;
        private boolean counted = true;
        // Ticks since the hum started; it ends itself after 62.
        private int age;
        Warning(LexMech40 mech) {
            super(LexMechRegistry40.WARNING, SoundSource.HOSTILE, RandomSource.m_216327_());
            this.mech = mech;
            // One-shot, placed above the hull.
            this.f_119578_ = false;
            this.f_119579_ = 0;
            this.f_119573_ = 2.4f;
            this.f_119574_ = 1f;
            this.f_119580_ = SoundInstance.Attenuation.LINEAR;
            this.f_119575_ = mech.m_20185_();
            this.f_119576_ = mech.m_20186_() + 4.5;
            this.f_119577_ = mech.m_20189_();
            LexMechSounds40.warningsActive++;
        }

        @Override
        public boolean m_7784_() {
            return true;
        }

        /**
         * Safe to call more than once: only the first call changes the counters, while the stop
         * call repeats.
         */
        void end(boolean death) {
            if (counted) {
                counted = false;
                LexMechSounds40.warningsActive--;
                if (death) LexMechSounds40.warningStopsOnDeath++;
            }
            m_119609_();
        }

        @Override
        public void m_7788_() {
            LexMech40 m = mech;
            // A removed or dead mech ends the hum as a death stop. This check runs before the age
            // check.
            if (m.m_213877_() || m.m_21224_()) { end(true); return; }
            if (++age > 62) { end(false); return; }
            this.f_119575_ = m.m_20185_();
            this.f_119576_ = m.m_20186_() + 4.5;
            this.f_119577_ = m.m_20189_();
        }
    }

    static void missileLoop(LexMissile40 m) {
        // At most one loop per missile. clientState is set and never cleared here, so a second
        // call does nothing.
        if (m.clientState != null || m.m_213877_()) return;
        Loop loop = new Loop(m);
        m.clientState = loop;
        Minecraft.m_91087_().m_91106_().m_120367_(loop);
        loopsStarted++;
    }

    static final class Loop extends AbstractTickableSoundInstance {
        private final LexMissile40 missile;
        private int age;

        Loop(LexMissile40 m) {
            super(LexMechRegistry40.MISSILE_LOOP, SoundSource.HOSTILE, RandomSource.m_216327_());
            this.missile = m;
            this.f_119578_ = true;
            this.f_119579_ = 0;
            // Starts nearly silent; pitch varies slightly with the entity id.
            this.f_119573_ = 0.05f;
            // For non-negative ids this gives one of seven pitches from 0.95 to 1.07.
            this.f_119574_ = 0.95f + (m.m_19879_() % 7) * 0.02f;
            this.f_119580_ = SoundInstance.Attenuation.LINEAR;
            this.f_119575_ = m.m_20185_();
            this.f_119576_ = m.m_20186_();
            this.f_119577_ = m.m_20189_();
            LexMechSounds40.loopsActive++;
        }

        @Override
        public boolean m_7784_() {
            return true;
        }

        @Override
        public void m_7788_() {
            // Checked before anything else, so a removed missile's position is never read.
            if (missile.m_213877_()) {
                LexMechSounds40.loopsActive--;
                m_119609_();
                return;
            }
            age++;
            this.f_119575_ = missile.m_20185_();
            this.f_119576_ = missile.m_20186_();
            this.f_119577_ = missile.m_20189_();
            // Builds the whistle as it leaves the tube and holds it, rather than
            // playing full volume from the spawn frame.
            this.f_119573_ = Math.min(1.4f, 0.20f + age * 0.12f);
            float speed = (float) missile.m_20184_().m_82553_();
            // Pitch rises with speed and caps at 1.2 from 1.4 blocks per tick.
            this.f_119574_ = 0.85f + Math.min(0.35f, speed * 0.25f);
        }
    }
}
