package dev.brivilia.client;

import net.minecraft.client.player.AbstractClientPlayer;

/** Local source of truth for breath audio and held-input rules. */
public final class BreathState39 {
    private BreathState39() {}
    /**
     * Mode values shared with BreathAudio7.mode.
     */
    public static final int NONE = 0, WIND = 1, COLD = 2;

    public static int mode(AbstractClientPlayer player) {
        return BreathAudio7.mode(player, ClientPowers.getAbilities(player));
    }
}
