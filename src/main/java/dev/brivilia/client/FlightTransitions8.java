/*
 * Drives short takeoff and landing animations on a per-player animation layer, fading them out
 * when they finish or stop matching the player's state. tick is the entry point: it finds or
 * creates the player's TransitionLayer, turns the player, ability state and flags into four
 * booleans, and passes them with the player's tick counter to update. update keeps edge-detection
 * state between calls, so it relies on being called with the same tick counter from one call to
 * the next.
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
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;

public final class FlightTransitions8 {
    static final ResourceLocation LAYER = new ResourceLocation("brivilia", "flight_lifecycle8");
    private static final ResourceLocation TAKEOFF = new ResourceLocation("brivilia", "takeoff8");
    private static final ResourceLocation LANDING = new ResourceLocation("brivilia", "landing8");
    private FlightTransitions8() { }

    public static void tick(AbstractClientPlayer player, boolean nativeMode, boolean serverFlying, boolean combatLock) {
        PlayerAnimationAccess.PlayerAssociatedAnimationData data = PlayerAnimationAccess.getPlayerAssociatedData(player);
        TransitionLayer layer;
        // The layer is created and registered at priority 1006 only once, then found again through
        // the player's associated data under LAYER, so its state lives across calls.
        if (data.get(LAYER) instanceof TransitionLayer existing) layer = existing;
        else {
            layer = new TransitionLayer();
            data.set(LAYER, layer);
            PlayerAnimationAccess.getPlayerAnimLayer(player).addAnimLayer(1006, layer);
        }
        ClientPowers.AbilityState state = ClientPowers.getAbilities(player);
        boolean canFly = nativeMode && player.m_6084_() && !player.m_5833_() && !player.m_20159_()
            && !player.m_5803_() && !player.m_6069_() && !player.m_21255_();
        boolean locked = combatLock || state.ultimatePhase() > 0 || state.blastTicks() > 0 || state.punchTicks() > 0
            || state.clapTicks() > 0 || state.grabbedEntityId() >= 0 || state.throwTicks() > 0;
        // The local player's flying flag is read from the player itself, while other players rely
        // on serverFlying; either way a player on the ground never counts as flying, so flying and
        // grounded can never both be true.
        boolean flying = (player instanceof LocalPlayer local ? local.m_150110_().f_35935_ : serverFlying) && !player.m_20096_();
        layer.update(player.f_19797_, canFly, flying, player.m_20096_(), locked);
    }

    static final class TransitionLayer extends ModifierLayer<IAnimation> {
        /**
         * Starts at Integer.MIN_VALUE so that the first update is never skipped.
         */
        int lastTick = Integer.MIN_VALUE;
        int start;
        /**
         * 0 means no transition is playing, 1 is takeoff and 2 is landing.
         */
        int kind;
        /**
         * Counts updates without flight since the last flying one; sawFlight expires after 400 of
         * them.
         */
        int flightAge;
        boolean initialized;
        boolean wasFlying;
        boolean wasGround;
        boolean sawFlight;

        void update(int tick, boolean canFly, boolean flying, boolean grounded, boolean locked) {
            // Several calls with the same tick value act as one, so the edge state can't be
            // consumed twice.
            if (tick == lastTick) return;
            lastTick = tick;
            if (!canFly) {
                clearLayer();
                initialized = false; sawFlight = false; wasFlying = false; wasGround = grounded;
                return;
            }
            if (!initialized) {
                // The first eligible update only records a baseline, so a player who is already
                // flying or grounded when flight becomes possible triggers nothing.
                initialized = true; wasFlying = flying; wasGround = grounded; sawFlight = flying;
                return;
            }
            if (flying) { sawFlight = true; flightAge = 0; }
            else if (sawFlight && ++flightAge > 400) sawFlight = false;
            boolean takeoff = flying && !wasFlying;
            boolean landing = grounded && !wasGround && sawFlight;
            // A lock clears the layer at once without a fade, but wasFlying and wasGround are
            // still updated below, so a takeoff that happens during a lock is not replayed
            // afterwards.
            if (locked) clearLayer();
            else if (landing) { play(2, tick); sawFlight = false; }
            else if (takeoff) play(1, tick);
            else if (kind != 0 && ((kind == 1 && (!flying || tick - start >= 18))
                || (kind == 2 && (flying || tick - start >= 22)))) {
                replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(6, Ease.INOUTSINE), null, true);
                kind = 0;
            }
            wasFlying = flying; wasGround = grounded;
        }

        private void play(int which, int now) {
            KeyframeAnimation animation = PlayerAnimationRegistry.getAnimation(which == 1 ? TAKEOFF : LANDING);
            // If the animation is not registered, whatever is playing and kind are left unchanged.
            if (animation == null) return;
            replaceAnimationWithFade(AbstractFadeModifier.standardFadeIn(which == 1 ? 3 : 2, Ease.INOUTSINE),
                new KeyframeAnimationPlayer(animation), true);
            start = now; kind = which;
        }

        private void clearLayer() {
            while (size() > 0) removeModifier(0);
            setAnimation(null); kind = 0;
        }
    }
}
