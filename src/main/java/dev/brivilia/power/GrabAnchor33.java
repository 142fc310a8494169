package dev.brivilia.power;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Picks where a grabbed entity is held relative to its holder. */
public final class GrabAnchor33 {

    private GrabAnchor33() {}

    public static Vec3 desired(Vec3 eye, Vec3 look, float holderWidth,
                               float targetWidth, float targetEyeHeight) {
        return GrabPoint35.desired(eye, look, holderWidth, targetWidth, targetEyeHeight);
    }

    public static Vec3 choose(Level level, LivingEntity holder, LivingEntity target,
                              Vec3 eye, Vec3 look) {
        // The GrabRig36 anchor starts from the eye point lowered by the holder's m_20192_ value.
        Vec3 holderAnchor = eye.m_82492_(0.0D, holder.m_20192_(), 0.0D);
        Vec3 solved = GrabRig36.anchor(level, holder, target, holderAnchor,
                GrabRig36.yawOf(look), GrabRig36.pitchOf(look), 0.0F);
        // Null from GrabRig36 means no placement was found, so the fallback below applies.
        if (solved != null) {
            return solved;
        }
        // Fall back to the target's own position while it is within 16 blocks.
        Vec3 targetPosition = target.m_20182_();
        // 256.0 is the squared distance; past 16 blocks null is returned and callers must handle
        // it.
        return holder.m_20182_().m_82557_(targetPosition) <= 256.0D ? targetPosition : null;
    }
}
