package dev.brivilia.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

import net.minecraft.client.player.AbstractClientPlayer;

/** Inert grab pose: never reports a hold and passes transforms through unchanged. */
public final class GrabPose35 {
    private GrabPose35() {
    }

    /**
     * Always false, whatever the player.
     */
    public static boolean held(AbstractClientPlayer player) {
        return false;
    }

    /**
     * Returns value itself for every part, type and amount.
     */
    public static Vec3f transform(AbstractClientPlayer player, float amount,
            String part, TransformType type, float partial, Vec3f value) {
        return value;
    }
}
