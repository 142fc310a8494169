/*
 * Samples one registered keyframe clip, brivilia:<name>, at a fractional tick. seek must precede
 * get: it looks the clip up afresh, keeps a KeyframeAnimationPlayer at the whole tick and sets the
 * fraction, and get reads one bone from it.
 */
package dev.brivilia.anim39;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationRegistry;

import net.minecraft.resources.ResourceLocation;

final class ClipSampler39 {
    private final ResourceLocation id;
    private KeyframeAnimation data;
    private KeyframeAnimationPlayer player;
    private int tick = Integer.MIN_VALUE;

    ClipSampler39(String name) {
        this.id = new ResourceLocation("brivilia", name);
    }

    KeyframeAnimation data() {
        return PlayerAnimationRegistry.getAnimation(this.id);
    }

    boolean seek(float time) {
        // A missing clip clears the player so get returns the fallback, and false tells callers to
        // skip.
        KeyframeAnimation anim = this.data();
        if (anim == null) {
            this.player = null;
            return false;
        }
        // Clamped to 0 and, for finite clips, to endTick. Example: 12.7 builds the player at tick
        // 12 and sets it up with 0.7.
        float clamped = Math.max(0.0f, anim.isInfinite ? time : Math.min(time, anim.endTick));
        int whole = (int)Math.floor(clamped);
        // rebuild the player only when the clip or the whole tick changes
        if (anim != this.data || whole != this.tick || this.player == null) {
            this.data = anim;
            this.tick = whole;
            this.player = new KeyframeAnimationPlayer(anim, whole);
        }
        this.player.setupAnim(clamped - (float)whole);
        return true;
    }

    Vec3f get(String part, TransformType type, Vec3f fallback) {
        return this.player == null ? fallback : this.player.get3DTransform(part, type, 0.0f, fallback);
    }
}
