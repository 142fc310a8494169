// Stand-in for Minecraft's net.minecraft.world.entity.Mob, written for this mod from its callers; not the real class.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.BodyRotationControl;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;

/**
 * A living entity with a mind: goal and target selectors, move/look/jump/body controls,
 * navigation, sensing and a target. The server thinks (goals, navigation, controls) each tick
 * unless NoAI is set.
 */
public abstract class Mob extends LivingEntity {
    public final GoalSelector f_21345_ = new GoalSelector();
    public final GoalSelector f_21346_ = new GoalSelector();
    protected MoveControl f_21342_;
    protected LookControl f_21365_;
    protected JumpControl jumpControl;
    protected int f_21364_;
    private final BodyRotationControl bodyRotationControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    private LivingEntity target;
    private boolean noAi;
    private boolean persistenceRequired;
    private final java.util.Map<EquipmentSlot, Float> dropChances = new java.util.EnumMap<>(EquipmentSlot.class);

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.f_21342_ = new MoveControl(this);
        this.f_21365_ = new LookControl(this);
        this.jumpControl = new JumpControl(this);
        this.bodyRotationControl = m_7560_();
        this.navigation = m_6037_(level);
        this.sensing = new Sensing(this);
        if (level != null && !level.f_46443_) m_8099_();
    }

    /** Attributes every mob has. */
    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().m_22268_(Attributes.f_22277_, 16.0).add(Attributes.f_22282_);
    }

    /** Adds the mob's goals (server side, on construction). */
    protected void m_8099_() { }

    protected PathNavigation m_6037_(Level level) { return new GroundPathNavigation(this, level); }
    protected BodyRotationControl m_7560_() { return new BodyRotationControl(this); }

    public PathNavigation m_21573_() { return navigation; }
    public MoveControl m_21566_() { return f_21342_; }
    public LookControl m_21563_() { return f_21365_; }
    public JumpControl m_21569_() { return jumpControl; }
    public Sensing m_21574_() { return sensing; }

    public LivingEntity m_5448_() { return target; }

    public void m_6710_(LivingEntity target) { this.target = target; }

    public boolean m_21525_() { return noAi; }
    public void m_21557_(boolean noAi) { this.noAi = noAi; }
    public void m_21530_() { this.persistenceRequired = true; }
    public boolean m_21532_() { return persistenceRequired; }
    /**
     * Setting aggression does nothing in this stub, unlike Minecraft's Mob, which stores it in a
     * synced flag that can be read back.
     */
    public void m_21561_(boolean aggressive) { }
    public void m_21409_(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    /** A path-type cost; the stand-in's straight-line paths have none. */
    public void m_21441_(BlockPathTypes type, float malus) { }

    public void m_21564_(float zza) { this.zza = zza; }
    public void m_21570_(float xxa) { this.xxa = xxa; }

    @Override
    public void m_7910_(float speed) {
        super.m_7910_(speed);
        m_21564_(speed);
    }

    /** Turns the head towards the entity by at most the given degrees. */
    public void m_21391_(Entity entity, float maxYaw, float maxPitch) {
        double dx = entity.m_20185_() - m_20185_();
        double dz = entity.m_20189_() - m_20189_();
        double dy = (entity instanceof LivingEntity ? entity.m_20188_() : entity.m_20186_() + entity.m_20206_() / 2.0) - m_20188_();
        double h = Math.sqrt(dx * dx + dz * dz);
        float yaw = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        float pitch = (float) (-(Math.atan2(dy, h) * (180.0 / Math.PI)));
        m_146926_(Mth.m_14148_(m_146909_(), pitch, maxPitch));
        m_146922_(Mth.m_14148_(m_146908_(), yaw, maxYaw));
    }

    /** A live mob is simulated by its side unless it has no AI. */
    @Override
    public boolean m_6109_() { return super.m_6109_() && !noAi; }

    @Override
    protected void m_6140_() {
        sensing.tick();
        f_21346_.tick();
        f_21345_.tick();
        navigation.tick();
        f_21342_.m_8126_();
        f_21365_.m_8128_();
        jumpControl.tick();
    }

    @Override
    protected float m_5632_(float bodyTarget, float amount) {
        bodyRotationControl.m_8121_();
        return amount;
    }

    /** A mob's own idle sound. */
    public void m_8032_() {
        SoundEvent sound = getAmbientSound();
        if (sound != null) m_5496_(sound, m_6121_(), m_6100_());
    }

    protected SoundEvent getAmbientSound() { return null; }

    /** Melee hit on the target with the attack damage and knockback attributes. */
    public boolean doHurtTarget(Entity target) {
        // Only the attack damage attribute counts here. There is no enchantment bonus, fire aspect
        // or shield disabling as in Minecraft, and the attacker's own speed is not cut after a
        // knockback hit.
        float damage = (float) m_21133_(Attributes.f_22281_);
        boolean hurt = target.m_6469_(m_269291_().m_269333_(this), damage);
        if (hurt) {
            double kb = m_21051_(Attributes.f_22282_) == null ? 0.0 : m_21133_(Attributes.f_22282_);
            if (kb > 0.0 && target instanceof LivingEntity living) {
                float yaw = m_146908_() * ((float) Math.PI / 180F);
                living.m_147240_(kb * 0.5, Math.sin(yaw), -Math.cos(yaw));
            }
        }
        return hurt;
    }

    public boolean m_6573_(Player player) { return false; }
    public boolean m_6785_(double distanceToPlayer) { return true; }
    /** checkDespawn: the server's level asks every tick; in peaceful a mob that should despawn there is removed. */
    public void m_6043_() {
        // Only the peaceful rule is kept. Minecraft also removes mobs that need no persistence
        // once they are far from every player, which never happens here.
        if (m_9236_().m_46791_() == Difficulty.PEACEFUL && m_8028_()) m_146870_();
    }

    protected boolean m_8028_() { return false; }

    /** Equipment and other set-up for a freshly spawned mob. */
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
            SpawnGroupData data, CompoundTag tag) {
        m_213945_(m_217043_(), difficulty);
        return data;
    }

    protected void m_213945_(RandomSource random, DifficultyInstance difficulty) { }

    @Override
    protected void dropEquipment() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            float chance = dropChances.getOrDefault(slot, 0.085F);
            boolean byPlayer = lastHurtByPlayer() != null;
            // No looting bonus, vanishing curse check or random damage to the dropped item applies
            // here, unlike Minecraft.
            if (!m_6844_(slot).m_41619_() && (chance > 1.0F || byPlayer && m_217043_().m_188501_() < chance)) {
                m_5552_(m_6844_(slot), 0.0F);
                m_8061_(slot, net.minecraft.world.item.ItemStack.f_41583_);
            }
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only these two flags are saved. Minecraft also stores equipment and drop chances, so
        // here drop chances fall back to 0.085 after a reload.
        tag.m_128379_("NoAI", noAi);
        tag.m_128379_("PersistenceRequired", persistenceRequired);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        noAi = tag.m_128471_("NoAI");
        persistenceRequired = tag.m_128471_("PersistenceRequired");
    }

}
