// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity, written for this mod from its callers; not the real class.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Multimap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.CombatTracker;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.eventbus.api.Event;

/**
 * A living entity: attributes, effects, health and the damage pipeline with Forge's hooks in
 * vanilla's order, equipment, knockback, jumping, falling, and walking (travel).
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final CombatTracker combatTracker = new CombatTracker(this);
    private float health;
    private float absorption;
    private float lastHurt;
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private Player lastHurtByPlayer;
    private int lastHurtByPlayerTime;
    private boolean jumping;
    private int noJumpDelay;
    private float speed;

    public float f_20883_;
    public float f_20884_;
    public float f_20885_;
    public float f_20886_;
    public boolean f_20911_;
    public InteractionHand f_20912_ = InteractionHand.MAIN_HAND;
    public int f_20916_;
    public int f_20917_;
    public int f_20919_;
    public boolean f_20890_;
    public final WalkAnimationState f_267362_ = new WalkAnimationState();
    /** Movement input: sideways, forward. */
    public float xxa;
    public float zza;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.get(type));
        this.health = m_21233_();
        for (EquipmentSlot slot : EquipmentSlot.values()) equipment.put(slot, ItemStack.f_41583_);
        m_274367_(0.6F);
        this.f_20883_ = m_146908_();
        this.f_20885_ = m_146908_();
    }

    /** The attributes every living entity has (Forge adds its own). */
    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder()
                .add(Attributes.f_22276_)
                .add(Attributes.f_22278_)
                .add(Attributes.f_22279_)
                .add(Attributes.f_22284_)
                .add(Attributes.f_22285_)
                .add(ForgeMod.SWIM_SPEED.get())
                .add(ForgeMod.ENTITY_GRAVITY.get())
                .add(ForgeMod.STEP_HEIGHT_ADDITION.get());
    }

    // ---- attributes ----------------------------------------------------------------------------

    public AttributeInstance m_21051_(Attribute attribute) { return attributes.getInstance(attribute); }
    public double m_21133_(Attribute attribute) { return attributes.getValue(attribute); }

    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public int m_21230_() { return (int) Math.floor(m_21133_(Attributes.f_22284_)); }

    private double valueOr(Attribute attribute, double fallback) {
        AttributeInstance inst = m_21051_(attribute);
        return inst == null ? fallback : inst.m_22135_();
    }

    @Override
    public float getStepHeight() {
        return (float) Math.max(0.0, super.getStepHeight() + valueOr(ForgeMod.STEP_HEIGHT_ADDITION.get(), 0.0));
    }

    // ---- health --------------------------------------------------------------------------------

    public float m_21223_() { return health; }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(m_21233_(), health));
    }

    /**
     * Forge's LivingHealEvent is not posted here, while the game lets that event change or cancel
     * the amount first.
     */
    public void m_5634_(float amount) {
        float h = m_21223_();
        if (h > 0.0F) m_21153_(h + amount);
    }

    public boolean m_21224_() { return m_21223_() <= 0.0F; }

    @Override
    public boolean m_6084_() { return !m_213877_() && m_21223_() > 0.0F; }

    public float m_6103_() { return absorption; }
    public void setAbsorptionAmount(float amount) { this.absorption = Math.max(0.0F, amount); }

    public CombatTracker m_21231_() { return combatTracker; }
    public LivingEntity m_21188_() { return lastHurtByMob; }
    public Player lastHurtByPlayer() { return lastHurtByPlayer; }
    public int m_21213_() { return lastHurtByMobTimestamp; }

    public void setLastHurtByMob(LivingEntity attacker) {
        this.lastHurtByMob = attacker;
        this.lastHurtByMobTimestamp = f_19797_;
    }

    public boolean m_6779_(LivingEntity target) {
        // The game also refuses player targets on peaceful difficulty and invulnerable targets;
        // this check has neither.
        return !(target instanceof Player p && (p.m_5833_() || p.m_7500_())) && target.m_6084_();
    }

    @Override
    public boolean m_6087_() { return !m_213877_(); }

    @Override
    public boolean m_6094_() { return m_6084_() && !m_5833_(); }

    // ---- damage --------------------------------------------------------------------------------

    /**
     * Vanilla's order with Forge's hooks: LivingAttackEvent (cancel: no damage), invulnerability,
     * the hurt-immunity window, then {@link #actuallyHurt} (LivingHurtEvent, armour, absorption,
     * LivingDamageEvent, health), knockback from the attacker and death.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Unlike the game's hurt, there is no fire resistance check, no shield blocking, no waking
        // from sleep and no totem check before death.
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (m_6673_(source)) return false;
        if (m_9236_().f_46443_) return false;
        if (m_21224_()) return false;
        boolean fresh = true;
        if (f_19802_ > 10) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            f_19802_ = 20;
            actuallyHurt(source, amount);
            f_20917_ = 10;
            f_20916_ = f_20917_;
        }
        Entity attacker = source.m_7639_();
        if (attacker != null) {
            if (attacker instanceof LivingEntity living) setLastHurtByMob(living);
            if (attacker instanceof Player player) {
                lastHurtByPlayer = player;
                lastHurtByPlayerTime = 100;
            }
        }
        if (fresh) {
            if (amount > 0.0F) {
                f_19864_ = true;
                damageEvents++;
                lastDamageEventSource = source;
            }
            if (attacker != null && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268415_)) {
                Entity from = source.m_7640_() != null ? source.m_7640_() : attacker;
                double dx = from.m_20185_() - m_20185_();
                double dz = from.m_20189_() - m_20189_();
                while (dx * dx + dz * dz < 1.0E-4) {
                    dx = (f_19796_.m_188500_() - f_19796_.m_188500_()) * 0.01;
                    dz = (f_19796_.m_188500_() - f_19796_.m_188500_()) * 0.01;
                }
                m_147240_(0.4, dx, dz);
            }
        }
        if (m_21224_()) {
            SoundEvent death = m_5592_();
            if (fresh && death != null) m_5496_(death, m_6121_(), m_6100_());
            m_6667_(source);
        } else if (fresh) {
            m_6677_(source);
        }
        return true;
    }

    /**
     * Damage events sent to clients: the count of fresh hits on the server and the last source.
     * The client mirror calls {@link #m_269138_} on the twin for each new one, as the damage
     * event packet does.
     */
    public int damageEvents;
    public DamageSource lastDamageEventSource;

    /** A client's handling of the server's damage event: the hurt flash and walk-swing jolt. */
    public void m_269138_(DamageSource source) {
        // The game also plays the hurt sound here; this stub makes no sound.
        f_267362_.setSpeed(1.5F);
        f_19802_ = 20;
        f_20917_ = 10;
        f_20916_ = f_20917_;
    }

    /** Health loss after Forge's hurt event, armour, resistance, absorption and the damage event. */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (m_6673_(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return;
        amount = hurt.getAmount();
        if (amount <= 0.0F) return;
        amount = m_21161_(source, amount);
        amount = getDamageAfterMagicAbsorb(source, amount);
        float after = Math.max(amount - m_6103_(), 0.0F);
        setAbsorptionAmount(m_6103_() - (amount - after));
        LivingDamageEvent damage = new LivingDamageEvent(this, source, after);
        if (MinecraftForge.EVENT_BUS.post(damage)) return;
        after = damage.getAmount();
        if (after != 0.0F) {
            combatTracker.record(source);
            m_21153_(m_21223_() - after);
            setAbsorptionAmount(m_6103_() - after);
        }
    }

    /** Damage left after armour points and toughness (unless the type bypasses armour). */
    protected float m_21161_(DamageSource source, float amount) {
        // The game's armour step also wears down the worn armour; nothing is damaged here.
        if (source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268490_)) return amount;
        return CombatRules.m_19272_(amount, m_21230_(), (float) m_21133_(Attributes.f_22285_));
    }

    /** Damage left after the resistance effect (20% per level). */
    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        if (source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268437_)) return amount;
        MobEffectInstance resistance = m_21124_(MobEffects.f_19606_);
        if (resistance != null && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268630_)) {
            int k = (resistance.m_19564_() + 1) * 5;
            amount = Math.max(amount * (25 - k) / 25.0F, 0.0F);
        }
        // Protection enchantments are not applied, whereas the game reduces damage further by them
        // after resistance.
        return amount;
    }

    /**
     * Death: LivingDeathEvent (cancel: stays alive), then the dead flag, the killer's credit and
     * the drops (LivingDropsEvent).
     */
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || f_20890_) return;
        f_20890_ = true;
        if (!m_9236_().f_46443_) m_6668_(source);
        setPose(Pose.DYING);
    }

    /** Collects what the entity drops and posts LivingDropsEvent; uncancelled drops join the level. */
    protected void m_6668_(DamageSource source) {
        captureDrops = new ArrayList<>();
        // Only equipment is gathered: the game also rolls the loot table and drops experience
        // before posting the event.
        dropEquipment();
        Collection<ItemEntity> drops = captureDrops;
        captureDrops = null;
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, drops))) {
            for (ItemEntity item : drops) m_9236_().m_7967_(item);
        }
    }

    /** Equipment that falls on death (none for a plain living entity). */
    protected void dropEquipment() { }

    /** Below the world: out-of-world damage each tick. */
    @Override
    protected void onBelowWorld() {
        m_6469_(m_269291_().source(DamageTypes.f_268722_), 4.0F);
    }

    /** Counts the death animation; removed after 20 ticks. */
    protected void m_6153_() {
        f_20919_++;
        if (f_20919_ >= 20 && !m_9236_().f_46443_ && !m_213877_()) {
            m_142687_(RemovalReason.KILLED);
        }
    }

    protected void m_6677_(DamageSource source) {
        SoundEvent sound = m_7975_(source);
        if (sound != null) m_5496_(sound, m_6121_(), m_6100_());
    }

    protected SoundEvent m_7975_(DamageSource source) { return null; }
    protected SoundEvent m_5592_() { return null; }
    protected float m_6121_() { return 1.0F; }
    /**
     * Fixed pitch; the game randomises it and raises it for babies.
     */
    public float m_6100_() { return 1.0F; }

    /**
     * Knockback: Forge's LivingKnockBackEvent (cancel: none; strength and direction may change),
     * scaled by knockback resistance.
     */
    public void m_147240_(double strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        strength = event.getStrength() * (1.0 - m_21133_(Attributes.f_22278_));
        x = event.getRatioX();
        z = event.getRatioZ();
        if (strength <= 0.0) return;
        f_19812_ = true;
        Vec3 v = m_20184_();
        Vec3 d = new Vec3(x, 0.0, z).m_82541_().m_82490_(strength);
        m_20334_(v.f_82479_ / 2.0 - d.f_82479_, m_20096_() ? Math.min(0.4, v.f_82480_ / 2.0 + strength) : v.f_82480_,
                v.f_82481_ / 2.0 - d.f_82481_);
    }

    /** Fall damage through Forge's LivingFallEvent (cancel: none). */
    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (MinecraftForge.EVENT_BUS.post(event)) return false;
        distance = event.getDistance();
        multiplier = event.getDamageMultiplier();
        MobEffectInstance jump = m_21124_(MobEffects.f_19603_);
        float reduce = jump == null ? 0.0F : jump.m_19564_() + 1;
        // The game also gives zero for types in the fall-damage-immune tag and plays fall sounds;
        // neither happens here.
        int damage = (int) Math.ceil((distance - 3.0F - reduce) * multiplier);
        if (damage <= 0) return false;
        m_6469_(source, damage);
        return true;
    }

    // ---- effects -------------------------------------------------------------------------------

    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }
    public Map<MobEffect, MobEffectInstance> m_21221_() { return activeEffects; }
    public boolean m_21023_(MobEffect effect) { return effect != null && activeEffects.containsKey(effect); }
    /** isInvisible: while it has the invisibility effect (a client twin mirrors the effects, so it is invisible too). */
    @Override
    public boolean m_20145_() { return m_21023_(MobEffects.f_19609_); }
    public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }

    public boolean m_7292_(MobEffectInstance instance) { return m_147207_(instance, null); }

    /** Adds or strengthens an effect unless {@link #m_7301_} refuses it. */
    public boolean m_147207_(MobEffectInstance instance, Entity source) {
        if (!m_7301_(instance)) return false;
        MobEffectInstance old = activeEffects.get(instance.m_19544_());
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, instance));
        if (old == null) {
            activeEffects.put(instance.m_19544_(), instance);
            if (!m_9236_().f_46443_) instance.m_19544_().addAttributeModifiers(this, attributes, instance.m_19564_());
            return true;
        }
        int oldAmp = old.m_19564_();
        if (old.update(instance)) {
            if (!m_9236_().f_46443_) {
                old.m_19544_().m_6386_(this, attributes, oldAmp);
                old.m_19544_().addAttributeModifiers(this, attributes, old.m_19564_());
            }
            return true;
        }
        return false;
    }

    /** Forge's MobEffectEvent.Applicable decides first (DENY: not applied). */
    public boolean m_7301_(MobEffectInstance instance) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, instance);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.getResult() != Event.Result.DEFAULT) return event.getResult() == Event.Result.ALLOW;
        // The game also refuses regeneration and poison to undead mobs after the event; nothing
        // else is checked here.
        return true;
    }

    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance inst = activeEffects.get(effect);
        if (inst == null) return false;
        if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, inst))) return false;
        activeEffects.remove(effect);
        if (!m_9236_().f_46443_) effect.m_6386_(this, attributes, inst.m_19564_());
        return true;
    }

    /** Runs each effect's tick; expired ones are removed (MobEffectEvent.Expired). */
    protected void tickEffects() {
        Iterator<MobEffect> it = new ArrayList<>(activeEffects.keySet()).iterator();
        while (it.hasNext()) {
            MobEffect effect = it.next();
            MobEffectInstance inst = activeEffects.get(effect);
            if (inst == null) continue;
            if (!inst.tick(this) && !m_9236_().f_46443_ && activeEffects.get(effect) == inst) {
                MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, inst));
                activeEffects.remove(effect);
                effect.m_6386_(this, attributes, inst.m_19564_());
            }
        }
    }

    // ---- equipment -----------------------------------------------------------------------------

    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.f_41583_); }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
    }

    public Iterable<ItemStack> m_6168_() {
        List<ItemStack> out = new ArrayList<>();
        for (EquipmentSlot s : new EquipmentSlot[] {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD}) {
            out.add(m_6844_(s));
        }
        return out;
    }

    public ItemStack m_21120_(InteractionHand hand) {
        return m_6844_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    /**
     * Always the right arm; the game leaves the main arm to each subclass.
     */
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }

    /** Moves item attribute modifiers over when a slot's stack changed, by item, count or tag (as the game does each tick). */
    private void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = m_6844_(slot);
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.f_41583_);
            if (now.m_41720_() == before.m_41720_() && now.m_41613_() == before.m_41613_()
                    && java.util.Objects.equals(now.m_41783_(), before.m_41783_())) continue;
            if (!before.m_41619_()) {
                Multimap<Attribute, AttributeModifier> old = before.m_41638_(slot);
                for (Map.Entry<Attribute, AttributeModifier> e : old.entries()) {
                    AttributeInstance inst = m_21051_(e.getKey());
                    if (inst != null) inst.m_22120_(e.getValue().getId());
                }
            }
            if (!now.m_41619_()) {
                Multimap<Attribute, AttributeModifier> add = now.m_41638_(slot);
                for (Map.Entry<Attribute, AttributeModifier> e : add.entries()) {
                    AttributeInstance inst = m_21051_(e.getKey());
                    if (inst == null) continue;
                    inst.m_22120_(e.getValue().getId());
                    inst.m_22118_(e.getValue());
                }
            }
            // Forge's LivingEquipmentChangeEvent is not posted for a changed slot as it is in the
            // game.
            lastEquipment.put(slot, now.m_41777_());
        }
        if (m_21223_() > m_21233_()) m_21153_(m_21233_());
    }

    /** Starts the arm swing (6 ticks). */
    public void swing(InteractionHand hand) {
        // The swing length is fixed here; the game shortens it with haste and lengthens it with
        // mining fatigue.
        if (!f_20911_ || swingTime >= 3 || swingTime < 0) {
            swingTime = -1;
            f_20911_ = true;
            f_20912_ = hand;
        }
    }

    private int swingTime;

    // ---- rotation ------------------------------------------------------------------------------

    @Override
    public float m_6080_() { return f_20885_; }

    @Override
    public void m_5616_(float yHeadRot) { this.f_20885_ = yHeadRot; }

    @Override
    public void m_5618_(float yBodyRot) { this.f_20883_ = yBodyRot; }

    /** Most degrees the head turns away from the body. */
    public int m_8085_() { return 75; }
    /** Degrees a tick the head turns. */
    public int m_21529_() { return 10; }
    /** Most degrees of head pitch. */
    public int m_8132_() { return 40; }

    /** Turns the body towards the walking direction, keeping the head within reach. */
    protected float m_5632_(float bodyTarget, float amount) {
        float d = Mth.m_14177_(bodyTarget - f_20883_);
        f_20883_ += d * 0.3F;
        float rel = Mth.m_14177_(m_146908_() - f_20883_);
        if (Math.abs(rel) > 50.0F) f_20883_ += rel - Math.signum(rel) * 50.0F;
        // The game negates the amount when the head faces more than 90 degrees from the body; here
        // it is returned unchanged.
        return amount;
    }

    @Override
    public void setOldPosAndRot() {
        super.setOldPosAndRot();
        f_20884_ = f_20883_;
        f_20886_ = f_20885_;
    }

    // ---- state ---------------------------------------------------------------------------------

    public boolean m_5803_() { return false; }
    /** Elytra gliding (the fall-flying pose). */
    public boolean m_21255_() { return m_20089_() == Pose.FALL_FLYING; }
    /**
     * Always false here; the game reads using an item and the spin attack from synced flags and
     * climbing from the block at the feet.
     */
    public boolean m_6117_() { return false; }
    public boolean m_21209_() { return false; }
    public boolean m_6147_() { return false; }
    public boolean m_6107_() { return m_21224_(); }
    /**
     * The game lets undead mobs breathe under water; here no entity does.
     */
    public boolean m_6040_() { return false; }
    /** Whether flowing fluid pushes it (the stand-in has no fluid flow). */
    public boolean m_6063_() { return true; }
    public float getSpeed() { return speed; }
    public void m_7910_(float speed) { this.speed = speed; }
    public void m_6862_(boolean jumping) { this.jumping = jumping; }

    // ---- ticking -------------------------------------------------------------------------------

    /**
     * Forge's LivingTickEvent first (cancel: nothing of this tick runs), then the base tick,
     * equipment, movement (aiStep), body turn, walk animation, hurt and death timers.
     */
    @Override
    public void m_8119_() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.m_8119_();
        if (!m_9236_().f_46443_) {
            detectEquipmentUpdates();
            breathe();
            freeze();
        }
        if (f_20916_ > 0) f_20916_--;
        if (m_21224_()) m_6153_();
        if (lastHurtByPlayerTime > 0 && --lastHurtByPlayerTime == 0) lastHurtByPlayer = null;
        if (lastHurtByMob != null && (!lastHurtByMob.m_6084_() || f_19797_ - lastHurtByMobTimestamp > 100)) {
            lastHurtByMob = null;
        }
        tickEffects();
        if (m_213877_()) return;
        if (f_20911_ && ++swingTime >= 6) {
            swingTime = 0;
            f_20911_ = false;
        }
        double x0 = m_20185_(), z0 = m_20189_();
        m_8107_();
        double dx = m_20185_() - x0, dz = m_20189_() - z0;
        float moved = (float) Math.sqrt(dx * dx + dz * dz);
        float bodyTarget = f_20883_;
        if (moved > 0.0025F) bodyTarget = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        if (!m_9236_().f_46443_ || m_6109_()) m_5632_(bodyTarget, moved);
        m_267689_(moved);
    }

    /** Air runs out with the eyes under water (2 damage each second at zero) and refills above. */
    private void breathe() {
        if (!m_6084_()) return;
        // Neither the water-breathing or conduit effects nor the respiration enchantment slow the
        // loss here, as they do in the game.
        if (m_204029_(net.minecraft.tags.FluidTags.f_13131_) && !m_6040_()) {
            m_20301_(m_20146_() - 1);
            if (m_20146_() <= -20) {
                m_20301_(0);
                m_6469_(m_269291_().source(DamageTypes.DROWN), 2.0F);
            }
        } else if (m_20146_() < m_6062_()) {
            m_20301_(Math.min(m_6062_(), m_20146_() + 4));
        }
    }

    /** Frozen ticks thaw by 2 a tick; fully frozen, 1 damage every 40 ticks. */
    private void freeze() {
        m_146917_(Math.max(0, m_146888_() - 2));
        // No powder-snow build-up or canFreeze check, and a fixed 1 damage; the game deals 5 to
        // types tagged as hurt extra by freezing.
        if (m_146888_() >= m_146891_() && f_19797_ % 40 == 0) {
            m_6469_(m_269291_().m_269109_(), 1.0F);
        }
    }

    protected void m_267689_(float distance) {
        f_267362_.m_267566_(Math.min(distance * 4.0F, 1.0F), 0.4F);
    }

    /** Per-tick movement: jumping, then travel when this side simulates the entity. */
    public void m_8107_() {
        if (noJumpDelay > 0) noJumpDelay--;
        Vec3 v = m_20184_();
        double vx = Math.abs(v.f_82479_) < 0.003 ? 0.0 : v.f_82479_;
        double vy = Math.abs(v.f_82480_) < 0.003 ? 0.0 : v.f_82480_;
        double vz = Math.abs(v.f_82481_) < 0.003 ? 0.0 : v.f_82481_;
        m_20334_(vx, vy, vz);
        if (m_6107_()) {
            jumping = false;
            xxa = 0.0F;
            zza = 0.0F;
        } else if (m_6109_()) {
            m_6140_();
        }
        // Only a grounded jump: the game's entity rises in water or lava while jumping, and clears
        // the jump delay when jump is released.
        if (jumping && m_20096_() && noJumpDelay == 0) {
            m_6135_();
            noJumpDelay = 10;
        }
        if (m_6109_()) m_7023_(new Vec3(xxa * 0.98, 0.0, zza * 0.98));
    }

    /** Server-side AI step (mobs think here). */
    protected void m_6140_() { }

    /** Jump: vertical push (with jump boost), a forward push when sprinting; Forge's LivingJumpEvent. */
    public void m_6135_() {
        // The game scales 0.42 by the block's jump factor, so honey gives a lower jump; here every
        // block gives the full one.
        double power = 0.42;
        MobEffectInstance boost = m_21124_(MobEffects.f_19603_);
        if (boost != null) power += 0.1 * (boost.m_19564_() + 1);
        Vec3 v = m_20184_();
        m_20334_(v.f_82479_, power, v.f_82481_);
        if (m_20142_()) {
            float yaw = m_146908_() * ((float) Math.PI / 180F);
            m_20256_(m_20184_().m_82520_(-Math.sin(yaw) * 0.2, 0.0, Math.cos(yaw) * 0.2));
        }
        f_19812_ = true;
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    /**
     * Walking physics: input turned by yaw and scaled by the speed attribute on the ground (air
     * control otherwise), the move with collisions, then gravity (Forge's gravity attribute, slow
     * falling, levitation) and drag; in water a weaker push and stronger drag.
     */
    public void m_7023_(Vec3 input) {
        double gravity = valueOr(ForgeMod.ENTITY_GRAVITY.get(), 0.08);
        boolean falling = m_20184_().f_82480_ <= 0.0;
        if (falling && m_21023_(MobEffects.f_19591_)) {
            gravity = Math.min(gravity, 0.01);
            m_183634_();
        }
        // One rule for both fluids here; in the game depth strider and dolphin's grace change the
        // water push, and falling in water uses a sixteenth of gravity.
        if (m_20069_() || m_20077_()) {
            float push = 0.02F * (float) valueOr(ForgeMod.SWIM_SPEED.get(), 1.0);
            moveRelative(push, input);
            m_6478_(MoverType.SELF, m_20184_());
            Vec3 v = m_20184_().m_82490_(m_20077_() ? 0.5 : 0.8);
            if (!m_20068_()) v = v.m_82520_(0.0, -gravity / 4.0, 0.0);
            if (f_19862_) v = new Vec3(v.f_82479_, 0.3, v.f_82481_);
            m_20256_(v);
            return;
        }
        // A fixed ground friction of 0.6; the game takes the friction of the block below, so ice
        // and slime make entities slide.
        float friction = m_20096_() ? 0.6F : 1.0F;
        float drag = friction * 0.91F;
        float move = m_20096_() ? getSpeed() * (0.216F / (friction * friction * friction)) : flyingSpeed();
        moveRelative(move, input);
        m_6478_(MoverType.SELF, m_20184_());
        Vec3 v = m_20184_();
        double vy = v.f_82480_;
        MobEffectInstance levitation = m_21124_(MobEffects.f_19620_);
        if (levitation != null) {
            vy += (0.05 * (levitation.m_19564_() + 1) - vy) * 0.2;
            m_183634_();
        } else if (!m_20068_()) {
            vy -= gravity;
        }
        m_20334_(v.f_82479_ * drag, vy * 0.98, v.f_82481_ * drag);
    }

    /** Air control of a walking entity (players override with their flying speed). */
    protected float flyingSpeed() { return m_20142_() ? 0.026F : 0.02F; }

    /** Adds input turned by the yaw, scaled to the given speed. */
    public void moveRelative(float speed, Vec3 input) {
        double len = input.m_82556_();
        if (len < 1.0E-7) return;
        Vec3 in = (len > 1.0 ? input.m_82541_() : input).m_82490_(speed);
        float yaw = m_146908_() * ((float) Math.PI / 180F);
        double sin = Math.sin(yaw), cos = Math.cos(yaw);
        m_20256_(m_20184_().m_82520_(in.f_82479_ * cos - in.f_82481_ * sin, in.f_82480_,
                in.f_82481_ * cos + in.f_82479_ * sin));
    }

    // ---- saved data ----------------------------------------------------------------------------

    /** Health, absorption, hurt and death time, attribute base values, effects and the worn and held items. */
    @Override
    public void m_7380_(CompoundTag tag) {
        tag.m_128350_("Health", m_21223_());
        tag.m_128350_("AbsorptionAmount", m_6103_());
        tag.m_128405_("HurtTime", f_20916_);
        tag.m_128405_("DeathTime", f_20919_);
        // This layout is the stub's own: the game writes attributes with their modifiers and
        // effects as lists, and leaves worn and held items to subclasses.
        CompoundTag bases = new CompoundTag(), effects = new CompoundTag(), items = new CompoundTag();
        for (ResourceLocation id : BuiltInRegistries.ATTRIBUTE.m_6566_()) {
            Attribute a = BuiltInRegistries.ATTRIBUTE.m_7745_(id);
            if (attributes.hasAttribute(a)) bases.m_128347_(id.toString(), attributes.getBaseValue(a));
        }
        for (MobEffectInstance e : activeEffects.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("Duration", e.m_19557_());
            t.m_128405_("Amplifier", e.m_19564_());
            t.m_128379_("Ambient", e.m_19571_());
            t.m_128379_("Visible", e.m_19572_());
            t.m_128379_("ShowIcon", e.m_19575_());
            effects.m_128365_(String.valueOf(BuiltInRegistries.MOB_EFFECT.m_7981_(e.m_19544_())), t);
        }
        equipment.forEach((slot, stack) -> { if (!stack.m_41619_()) items.m_128365_(slot.name(), stack.m_41739_(new CompoundTag())); });
        tag.m_128365_("Attributes", bases);
        tag.m_128365_("ActiveEffects", effects);
        tag.m_128365_("Equipment", items);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        CompoundTag bases = tag.m_128469_("Attributes"), effects = tag.m_128469_("ActiveEffects"), items = tag.m_128469_("Equipment");
        for (String id : bases.m_128431_()) {
            AttributeInstance a = m_21051_(BuiltInRegistries.ATTRIBUTE.m_7745_(new ResourceLocation(id)));
            if (a != null) a.m_22100_(bases.m_128459_(id));
        }
        for (String id : effects.m_128431_()) {
            MobEffect effect = BuiltInRegistries.MOB_EFFECT.m_7745_(new ResourceLocation(id));
            CompoundTag t = effects.m_128469_(id);
            if (effect == null) continue;
            activeEffects.put(effect, new MobEffectInstance(effect, t.m_128451_("Duration"), t.m_128451_("Amplifier"),
                    t.m_128471_("Ambient"), t.m_128471_("Visible"), t.m_128471_("ShowIcon")));
            if (!m_9236_().f_46443_) effect.addAttributeModifiers(this, attributes, t.m_128451_("Amplifier"));
        }
        for (String slot : items.m_128431_()) equipment.put(EquipmentSlot.valueOf(slot), ItemStack.m_41712_(items.m_128469_(slot)));
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
        setAbsorptionAmount(tag.m_128457_("AbsorptionAmount"));
        f_20916_ = tag.m_128451_("HurtTime");
        f_20919_ = tag.m_128451_("DeathTime");
    }
}
