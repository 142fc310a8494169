/*
 * Keeps at most one looping breath sound per entity id, matched to the mode derived from ability
 * timers and, for the local player, input. tick computes the wanted mode, cancels a loop whose
 * mode, player object or validity no longer fits, starts a fresh BreathLoop through the sound
 * manager, and every 32 ticks sweeps the whole map. Each BreathLoop also rechecks itself on its
 * own sound ticks and can stop alone; cancel is idempotent through the closed flag.
 */
package dev.brivilia.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;

/** One local breath sound loop per player. */
public final class BreathAudio7 {
    private BreathAudio7() {}
    private static final Map<Integer, BreathLoop> LOOPS = new HashMap<>();

    public static void clear() {
        for (var loop : LOOPS.values()) loop.cancel();
        LOOPS.clear();
    }

    static int mode(AbstractClientPlayer player, ClientPowers.AbilityState ability) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ != player.m_9236_() || !player.m_6084_() || player.m_213877_()
                || !ClientPowers.suited(player) || ability.ultimatePhase() != 0) return BreathState39.NONE;
        // Age is ticks since the ability snapshot, clamped at zero, and cold wins over wind: with
        // receivedAt 1000 and coldTicks 40, time 1030 gives COLD while time 1040 falls through to
        // the wind check.
        long age = Math.max(0L, player.m_9236_().m_46467_() - ability.receivedAt());
        int mode = ability.coldTicks() > age ? BreathState39.COLD
                : ability.superBreathTicks() > age ? BreathState39.WIND : BreathState39.NONE;
        // Only the local player's loop also depends on open screens, pause and keys; other players
        // follow the timers alone.
        if (player == mc.f_91074_) {
            if (mc.f_91080_ != null || mc.m_91104_()) return BreathState39.NONE;
            if (mode == BreathState39.COLD && !ColdInput7.coldKeyAllowed()) return BreathState39.NONE;
            if (mode == BreathState39.WIND && !ClientEvents.BREATH.m_90857_()) return BreathState39.NONE;
        }
        return mode;
    }

    public static void tick(AbstractClientPlayer player, ClientPowers.AbilityState ability) {
        int id = player.m_19879_();
        int wanted = mode(player, ability);
        BreathLoop loop = LOOPS.get(id);
        // The player check catches a different entity object that now holds the same id.
        if (loop != null && (loop.closed || loop.player != player || loop.mode != wanted || !loop.valid())) {
            loop.cancel(); LOOPS.remove(id); loop = null;
        }
        if (wanted != BreathState39.NONE && loop == null) {
            loop = new BreathLoop(player, wanted); LOOPS.put(id, loop);
            Minecraft.m_91087_().m_91106_().m_120367_(loop);
        }
        // Sweeps every entry, not only this player's, so loops of players that are no longer
        // ticked still get cancelled and removed.
        if ((player.f_19797_ & 31) == 0) {
            var it = LOOPS.values().iterator();
            while (it.hasNext()) { var candidate = it.next(); if (candidate.closed || !candidate.valid()) { candidate.cancel(); it.remove(); } }
        }
    }

    static final class BreathLoop extends AbstractTickableSoundInstance {
        final AbstractClientPlayer player; final Level world; final int mode; boolean closed;
        BreathLoop(AbstractClientPlayer player, int mode) {
            super(SoundEvent.m_262824_(new ResourceLocation("brivilia",
                            mode == BreathState39.COLD ? "cold_breath_loop" : "super_breath_loop")), SoundSource.PLAYERS, SoundInstance.m_235150_());
            this.player = player; world = player.m_9236_(); this.mode = mode;
            f_119573_ = mode == BreathState39.COLD ? 0.52f : 0.66f; f_119578_ = true; follow();
        }
        void follow() { f_119575_ = player.m_20185_(); f_119576_ = player.m_20186_() + 1.4d; f_119577_ = player.m_20189_(); }
        boolean valid() {
            // The lookup by id must return this exact player object, so a replaced entity ends the
            // loop.
            return !closed && Minecraft.m_91087_().f_91073_ == world && world.m_6815_(player.m_19879_()) == player
                    && player.m_9236_() == world && player.m_6084_() && !player.m_213877_() && ClientPowers.suited(player);
        }
        void cancel() {
            // closed is set first so a repeated cancel, including one from m_7788_, returns at
            // once.
            if (closed) return; closed = true; m_119609_();
            Minecraft.m_91087_().m_91106_().m_120399_(this);
        }
        /**
         * Runs on each sound tick, so the loop ends on a mode change even if BreathAudio7.tick
         * stops being called for this player.
         */
        @Override public void m_7788_() { if (!valid() || mode(player, ClientPowers.getAbilities(player)) != mode) cancel(); else follow(); }
    }
}
