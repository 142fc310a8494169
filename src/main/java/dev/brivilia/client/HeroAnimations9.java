/*
 * Keeps a per-player animation layer in step with the hero ground phases reported by HeroInput9.
 * On first use, tick creates a HeroLayer, stores it in the player's associated data under LAYER
 * and adds it to the animation stack at priority 1110; later calls reuse that stored layer. Each
 * call works out whether animating is allowed and which phase to show, then hands both to
 * HeroLayer.update, which swaps keyframe clips in with a fade. transitions passes control to
 * FlightTransitions8 and treats any nonzero hero phase as hovering.
 */
package dev.brivilia.client;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class HeroAnimations9 {
    static final ResourceLocation LAYER = new ResourceLocation("brivilia", "hero_ground9");
    /**
     * Indexed by phase: phases 1 to 4 name clips looked up in GroundClips10, and index 0 is null
     * because phase 0 means no clip.
     */
    private static final String[] CLIPS = {null, "charge_takeoff9", "charged_launch9", "hero_landing9", "dive9"};

    private HeroAnimations9() {
    }

    public static void tick(AbstractClientPlayer player, boolean enabled, boolean transformed, boolean hovering) {
        var data = PlayerAnimationAccess.getPlayerAssociatedData(player);
        HeroLayer layer;
        if (data.get(LAYER) instanceof HeroLayer l) {
            layer = l;
        } else {
            layer = new HeroLayer();
            data.set(LAYER, layer);
            PlayerAnimationAccess.getPlayerAnimLayer(player).addAnimLayer(1110, layer);
        }

        // Every one of these player checks must pass; if any fails, able is false and update
        // clears the layer entirely.
        boolean able = enabled && player.m_6084_() && !player.m_5833_()
                && !player.m_20159_() && !player.m_5803_()
                && !player.m_6069_() && !player.m_21255_();
        // Hovering or a true HeroInput9.priority forces phase 0, which fades the current clip out
        // without disabling the layer.
        int phase = able && !hovering && !HeroInput9.priority(player)
                ? HeroInput9.phase(player) : 0;
        layer.update(player.f_19797_, able, phase, HeroInput9.serial(player), HeroInput9.age(player));
    }

    public static void transitions(AbstractClientPlayer player, boolean enabled, boolean transformed, boolean hovering) {
        FlightTransitions8.tick(player, enabled, transformed,
                hovering || HeroInput9.phase(player) != 0);
    }

    static final class HeroLayer extends ModifierLayer<IAnimation> {
        /**
         * Starts at MIN_VALUE so the first update call always runs.
         */
        int lastTick = Integer.MIN_VALUE;
        int kind;
        int serial;

        void update(int tick, boolean able, int want, int stamp, int age) {
            // Only the first call for a given tick value has any effect.
            if (lastTick == tick) {
                return;
            }
            lastTick = tick;
            if (!able) {
                // Pops modifiers from index 0 until none remain, then clears the animation; kind
                // becomes 0, so a later nonzero phase always starts a fresh clip.
                while (size() > 0) {
                    removeModifier(0);
                }
                setAnimation(null);
                kind = 0;
                return;
            }
            // An unchanged phase is left alone unless its serial moved, in which case the same
            // clip restarts from the phase's age.
            if (kind == want && (want == 0 || serial == stamp)) {
                return;
            }
            // A stored serial below zero is replaced by the first non-negative stamp without
            // restarting a clip that is already playing.
            if (kind == want && serial < 0 && stamp >= 0 && getAnimation() != null) {
                serial = stamp;
                return;
            }
            KeyframeAnimationPlayer fresh = null;
            if (want > 0 && want < CLIPS.length) {
                KeyframeAnimation clip = GroundClips10.get(CLIPS[want]);
                // Returning here leaves kind and serial unchanged, so the lookup is retried on the
                // next tick.
                if (clip == null) {
                    return;
                }
                var played = new KeyframeAnimationPlayer(clip);
                // fast-forward the clip to the phase's current age, capped at 100 ticks
                for (int i = 0, n = Math.min(age, 100); i < n; i++) {
                    played.tick();
                }
                fresh = played;
            }
            // Fade length in ticks: 1 for phase 3, 2 for phase 2, 7 for phase 0 and 5 for every
            // other phase, including values outside CLIPS.
            int fade = want == 3 ? 1
                    : want == 2 ? 2
                    : want == 0 ? 7 : 5;
            // When fresh is null (phase 0 or out of range), this fades the current clip out to
            // nothing.
            replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(fade, Ease.INOUTSINE), fresh, true);
            kind = want;
            serial = stamp;
        }
    }
}
