/*
 * Plays a rising and then a falling keyframe animation on a player while a jump is held and the
 * player takes off fast enough. Each call to tick reuses or creates one JumpLayer per player,
 * stored in the player's associated data under LAYER and added to the animation stack at priority
 * 1004. It then reduces the input flags and many player checks to one active flag and passes that,
 * with the tick count, ground state and vertical speed, to update. update works through kinds 0
 * (none), 1 (rise) and 2 (fall), and select fades from one kind to the next.
 */
package dev.brivilia.client;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Ease;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class JumpAnimation9 {
    static final ResourceLocation LAYER = new ResourceLocation("brivilia", "jump_travel9");

    private JumpAnimation9() {}

    public static void tick(AbstractClientPlayer player, boolean input, boolean chargeHold, boolean paused) {
        boolean hold = input & !HeroInput9.plainJump24(player);
        PlayerAnimationAccess.PlayerAssociatedAnimationData data = PlayerAnimationAccess.getPlayerAssociatedData(player);
        JumpLayer layer;
        // Reusing the stored layer keeps each player at a single layer; without this check every
        // tick would stack another layer at priority 1004.
        if (data.get(LAYER) instanceof JumpLayer existing) {
            layer = existing;
        } else {
            layer = new JumpLayer();
            data.set(LAYER, layer);
            PlayerAnimationAccess.getPlayerAnimLayer(player).addAnimLayer(1004, layer);
        }
        // Any failed check, including a non-zero HeroInput9.phase or a priority hold, turns the
        // layer off for this tick.
        boolean active = hold && !chargeHold && !player.m_150110_().f_35935_ && player.m_6084_() && !player.m_5833_()
                && !player.m_20159_() && !player.m_5803_() && !player.m_20069_() && !player.m_20077_()
                && !player.m_6069_() && !player.m_21255_() && !paused && !HeroInput9.priority(player)
                && HeroInput9.phase(player) == 0;
        layer.update(player.f_19797_, active, player.m_20096_(), player.m_20184_().f_82480_);
    }

    /**
     * last is the tick already handled and starts at Integer.MIN_VALUE so the first call runs;
     * started is the takeoff tick; armed is set by a detected takeoff.
     */
    static final class JumpLayer extends ModifierLayer<IAnimation> {
        int last = Integer.MIN_VALUE;
        int kind;
        int started;
        boolean wasGround;
        boolean initialized;
        boolean armed;

        void update(int tick, boolean active, boolean ground, double verticalSpeed) {
            // Several calls in the same tick collapse into one, so a second caller cannot advance
            // the state twice.
            if (tick == last) return;
            last = tick;
            if (!active) {
                clearLayer();
                armed = false;
                wasGround = ground;
                initialized = true;
                return;
            }
            // The first active call only records the ground state, so a takeoff is never inferred
            // without a known previous tick.
            if (!initialized) {
                wasGround = ground;
                initialized = true;
                return;
            }
            if (ground) {
                armed = false;
                select(0);
            } else if (wasGround && Double.isFinite(verticalSpeed) && verticalSpeed > 0.45) {
                armed = true;
                started = tick;
                select(1);
            } else if (armed && verticalSpeed < -0.04 && kind == 1) {
                select(2);
            } else if (armed && (tick < started || tick - started > 100)) {
                armed = false;
                select(0);
            }
            wasGround = ground;
        }

        /**
         * A missing animation returns before kind changes, so the next tick retries the lookup.
         * Fade length is 5 when clearing and 4 when switching to a clip.
         */
        void select(int which) {
            if (kind == which) return;
            KeyframeAnimationPlayer next = null;
            if (which != 0) {
                KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(new ResourceLocation("brivilia", which == 1 ? "super_jump_rise9" : "super_jump_fall9"));
                if (animation == null) return;
                next = new KeyframeAnimationPlayer(animation);
            }
            replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(which == 0 ? 5 : 4, Ease.INOUTSINE), next, true);
            kind = which;
        }
        /**
         * Unlike select, this removes every modifier and drops the animation at once, with no
         * fade.
         */
        void clearLayer() {
            while (size() > 0) removeModifier(0);
            setAnimation(null);
            kind = 0;
        }
    }
}
