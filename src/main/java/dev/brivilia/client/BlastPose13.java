/*
 * Raises both arms into a blast pose through an animation layer whose weight eases in and out with
 * no overshoot. tick finds or creates the player's Layer, caches it and steps it once per game
 * tick: it ramps up while blastTicks is positive, eases down otherwise, and resets at once when
 * usingItem or permitted fails. weight and bend read the cached layer at a partial tick so other
 * code can follow the same curve, giving zero when the pose is not permitted.
 */
package dev.brivilia.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

/** Deterministic transitional pose, no spring oscillation. */
public final class BlastPose13 {
    private static final ResourceLocation KEY = new ResourceLocation("brivilia", "blast_arms13");
    /**
     * Weak keys let an entry go once its player is unreferenced; weight only finds layers that
     * tick has put here.
     */
    private static final Map<AbstractClientPlayer, Layer> CACHE = new java.util.WeakHashMap<>();
    public static final float ELBOW_BEND = -1.2217305f;

    private BlastPose13() {}

    public static void clear() {
        // Layers are zeroed before the map is dropped because they stay registered in each
        // player's animation data and would otherwise keep reporting active.
        for (Layer l : CACHE.values()) { l.old = 0; l.progress = 0; l.enabled = false; }
        CACHE.clear();
    }

    public static boolean permitted(AbstractClientPlayer player) {
        if (!ClientPowers.suited(player) || !player.m_6084_() || player.m_20145_()
                || player.m_5833_() || player.m_20159_() || player.m_5803_()) return false;
        ClientPowers.AbilityState ab = ClientPowers.getAbilities(player);
        return ab.ultimatePhase() == 0 && ab.punchTicks() == 0 && ab.clapTicks() == 0
                && ab.throwTicks() == 0 && ab.grabbedEntityId() < 0
                && HeroInput9.phase(player) == 0;
    }

    public static void tick(AbstractClientPlayer player, boolean usingItem, boolean chargeHeld, boolean firePressed) {
        var data = PlayerAnimationAccess.getPlayerAssociatedData(player);
        Layer layer;
        if (data.get(KEY) instanceof Layer l) { layer = l; }
        else { layer = new Layer(); data.set(KEY, layer); PlayerAnimationAccess.getPlayerAnimLayer(player).addAnimLayer(1112, layer); }
        CACHE.put(player, layer);
        layer.update(player.f_19797_, usingItem && permitted(player), ClientPowers.getAbilities(player).blastTicks() > 0);
    }

    public static float weight(AbstractClientPlayer player, float partialTick) {
        if (!permitted(player)) return 0f;
        Layer l = CACHE.get(player);
        return l == null ? 0f : l.amount(partialTick);
    }

    public static float bend(AbstractClientPlayer player, float partialTick) {
        return ELBOW_BEND * weight(player, partialTick);
    }

    static final class Layer implements IAnimation {
        int last = Integer.MIN_VALUE; float old, progress; boolean enabled;
        void update(int tick, boolean active, boolean blast) {
            // A second call within the same tick returns early, so progress moves one step per
            // tick however often tick runs.
            if (last == tick) return;
            last = tick;
            if (!active) { progress = old = 0f; enabled = false; return; }
            old = progress;
            // Rises by 1/7 per blast tick and falls by 1/8 otherwise, so 0 reaches 1 in seven
            // ticks and 1 returns to 0 in eight.
            progress = Math.max(0f, Math.min(1f, progress + (blast ? 0.14285715f : -0.125f)));
            // Staying enabled while old is above zero lets the last step of a fade, 0.125 down to
            // 0, still render.
            enabled = progress > 0f || old > 0f;
        }
        float amount(float pt) {
            float t = old + (progress - old) * Math.max(0f, Math.min(1f, pt));
            // Smootherstep of the interpolated progress: t = 0.5 gives 0.125 * (0.5 * (3 - 15) +
            // 10) = 0.5, with zero slope at both ends.
            return t * t * t * (t * (t * 6 - 15) + 10);
        }
        @Override public boolean isActive() { return enabled; }
        @Override public void setupAnim(float tick) {}
        @Override public Vec3f get3DTransform(String part, TransformType type, float pt, Vec3f base) {
            if (type == TransformType.ROTATION && ("rightArm".equals(part) || "leftArm".equals(part))) {
                float w = amount(pt);
                float side = "rightArm".equals(part) ? 1f : -1f;
                // Each arm blends from its base rotation toward x of 0.4 plus a 0.01 sway and
                // mirrored y and z (right side 1, left -1); w of 0 returns the base values.
                float x = 0.4f + (float) Math.sin((last + pt) * 0.1) * 0.01f;
                return new Vec3f(base.getX() + (x - base.getX()) * w, base.getY() + (-0.1f * side - base.getY()) * w,
                        base.getZ() + (0.75f * side - base.getZ()) * w);
            }
            return base;
        }
    }
}
