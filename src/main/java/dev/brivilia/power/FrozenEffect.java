/*
 * Mob effect that freezes its holder: its modifier on Attributes.f_22279_ is MULTIPLY_TOTAL with
 * -1.0, which multiplies that attribute by zero. Each tick the effect pins the entity to an anchor
 * recorded the first time it is seen in a dimension, zeroes velocity, and deals 3.0 damage once
 * per 20 ticks of remaining duration through Pvp26.frozenHurt. Removal drops the anchor and damage
 * record, and clearLocks empties both weak maps at once.
 */
package dev.brivilia.power;

import dev.brivilia.BriviLia;
import dev.brivilia.pvp26.Pvp26;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class FrozenEffect extends MobEffect {
    private record Anchor(ResourceKey<Level> dimension, Vec3 position) { }
    private static final Map<LivingEntity, Anchor> ANCHORS = new WeakHashMap<>();
    /**
     * Holds the duration at which damage was last dealt, so a second call at the same duration
     * does not hurt again.
     */
    private static final Map<LivingEntity, Integer> LAST_DAMAGE_DURATION = new WeakHashMap<>();

    public FrozenEffect() { super(MobEffectCategory.HARMFUL, 0xA8E7FF);
        m_19472_(Attributes.f_22279_, "82a50e3d-a9e0-4ce9-818f-7b19342a62a4", -1.0D,
                AttributeModifier.Operation.MULTIPLY_TOTAL); }
    /**
     * Returning true runs m_6742_ on every tick of the effect.
     */
    @Override public boolean m_6584_(int duration, int amplifier) { return true; }

    @Override public void m_6386_(LivingEntity target, AttributeMap attributes, int amplifier) {
        super.m_6386_(target, attributes, amplifier);
        // Anchor and damage records are kept and dropped only where the level's f_46443_ flag is
        // clear.
        if (!target.m_9236_().f_46443_) { ANCHORS.remove(target); LAST_DAMAGE_DURATION.remove(target);
            target.m_146917_(0); }
    }

    @Override public void m_6742_(LivingEntity target, int amplifier) {
        enforceLock(target); target.m_20256_(Vec3.f_82478_); target.f_19789_ = 0.0F; target.m_146917_(139);
        if (!target.m_9236_().f_46443_) {
            MobEffectInstance inst = target.m_21124_(BriviLia.FROZEN.get());
            // Damage once per second of remaining duration.
            if (inst != null && inst.m_19557_() > 0 && inst.m_19557_() % 20 == 1
                    && LAST_DAMAGE_DURATION.getOrDefault(target, -1) != inst.m_19557_()) {
                LAST_DAMAGE_DURATION.put(target, inst.m_19557_()); Pvp26.frozenHurt(target,
                        target.m_269291_().m_269109_(), 3.0F); }
        }
        // For a Mob, also calls m_21573_().m_26573_() and hands m_21566_ its current coordinates
        // with 0.0D.
        if (target instanceof Mob mob) { mob.m_21573_().m_26573_(); mob.m_21566_()
                .m_6849_(mob.m_20185_(), mob.m_20186_(), mob.m_20189_(), 0.0D); }
        target.f_19864_ = true;
    }

    public static void enforceLock(LivingEntity target) {
        if (target.m_9236_().f_46443_) return;
        // Once the effect is gone the anchor is dropped, so a later freeze records a fresh
        // position.
        if (!target.m_21023_(BriviLia.FROZEN.get())) { ANCHORS.remove(target); return; }
        Anchor anchor = ANCHORS.get(target);
        // A changed dimension replaces the anchor with the current position instead of pulling the
        // entity back across dimensions.
        if (anchor == null || anchor.dimension() != target.m_9236_().m_46472_()) {
            anchor = new Anchor(target.m_9236_().m_46472_(), target.m_20182_()); ANCHORS.put(target, anchor); }
        Vec3 pos = anchor.position();
        // 1.0E-6 is a squared distance, about 0.001 blocks; players are moved through their
        // connection keeping their current rotation, while other entities have their position set
        // directly.
        if (target.m_20182_().m_82557_(pos) > 1.0E-6D) { if (target instanceof ServerPlayer player)
                player.f_8906_.m_9774_(pos.f_82479_, pos.f_82480_, pos.f_82481_, player.m_146908_(), player.m_146909_());
            else target.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_); target.f_19864_ = true; }
        target.m_20256_(Vec3.f_82478_);
    }

    static void clearLocks() { ANCHORS.clear(); LAST_DAMAGE_DURATION.clear(); }
}
