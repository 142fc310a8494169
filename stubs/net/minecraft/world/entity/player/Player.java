// Stand-in for Minecraft's net.minecraft.world.entity.player.Player, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;

/**
 * A player: abilities (flight, building), inventory with armour and offhand slots, food,
 * attack strength, messages. Forge's PlayerTickEvent START/END wrap its tick.
 */
public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    public final InventoryMenu f_36095_;
    public AbstractContainerMenu f_36096_;
    public int f_36078_;
    public float f_36099_;
    public float f_36100_;
    private int attackStrengthTicker;

    protected Player(Level level, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.profile = profile;
        // A profile with no id leaves the entity's own UUID here, whereas the game derives an
        // offline-player UUID from the profile name.
        if (profile != null && profile.getId() != null) setUUID(profile.getId());
        this.f_36095_ = new InventoryMenu(inventory);
        this.f_36096_ = f_36095_;
    }

    /** The attributes of players. */
    public static AttributeSupplier.Builder createAttributes() {
        // The game's player attributes also include luck and Forge's block and entity reach, which
        // this builder leaves out.
        return LivingEntity.createLivingAttributes().m_22268_(Attributes.f_22281_, 1.0)
                .m_22268_(Attributes.f_22279_, 0.1).add(Attributes.f_22283_);
    }

    public GameProfile m_36316_() { return profile; }
    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public FoodData m_36324_() { return foodData; }

    @Override
    protected Component typeName() { return Component.m_237113_(profile.getName()); }

    public String m_6302_() { return profile.getName(); }

    /** Creative mode; the game-mode owner (server or client player) answers. */
    public boolean m_7500_() { return abilities.f_35937_; }

    public boolean m_36326_() { return abilities.f_35938_; }

    /** Called after the abilities changed (the owner passes them on to the other side). */
    public void m_6885_() { }

    /**
     * Every model part counts as shown here; the game reads the player's skin customisation bits.
     */
    public boolean m_36170_(PlayerModelPart part) { return true; }

    /**
     * Always true here, whereas the game refuses harm between teammates whose team forbids
     * friendly fire.
     */
    public boolean m_7099_(Player other) { return true; }

    // ---- equipment from the inventory --------------------------------------------------------

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET -> inventory.armor.get(0);
            case LEGS -> inventory.armor.get(1);
            case CHEST -> inventory.armor.get(2);
            case HEAD -> inventory.armor.get(3);
        };
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        if (stack == null) stack = ItemStack.f_41583_;
        switch (slot) {
            // Only stores the stack; the game's setter also calls onEquipItem, which plays the
            // equip sound.
            case MAINHAND -> inventory.f_35974_.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET -> inventory.armor.set(0, stack);
            case LEGS -> inventory.armor.set(1, stack);
            case CHEST -> inventory.armor.set(2, stack);
            case HEAD -> inventory.armor.set(3, stack);
        }
    }

    /** Throws a stack in front of the player as an item entity; Forge's ItemTossEvent first (cancelled: none). */
    public ItemEntity m_36176_(ItemStack stack, boolean includeThrower) {
        if (stack.m_41619_() || m_9236_() == null) return null;
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        item.setPickUpDelay(40);
        if (includeThrower) item.setThrower(m_20148_());
        // No random spread is added to the throw, unlike the game's toss.
        Vec3 look = m_20154_().m_82490_(0.3);
        item.m_20334_(look.f_82479_, look.f_82480_ + 0.1, look.f_82481_);
        if (MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.item.ItemTossEvent(item))) return null;
        if (!m_9236_().f_46443_) m_9236_().m_7967_(item);
        return item;
    }

    // ---- attack ------------------------------------------------------------------------------

    /** Ticks between full-strength attacks: 20 / attack speed. */
    public float m_36333_() { return (float) (1.0 / m_21133_(Attributes.f_22283_) * 20.0); }

    public float m_36403_(float partial) {
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + partial) / m_36333_()));
    }

    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /**
     * A melee attack: Forge's AttackEntityEvent (cancel: no attack), then damage by the attack
     * damage attribute scaled by the charge, a knockback push, the player's swing.
     */
    public void attack(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this))) return;
        if (!target.isAttackable()) return;
        float damage = (float) m_21133_(Attributes.f_22281_);
        float charge = m_36403_(0.5F);
        damage *= 0.2F + charge * charge * 0.8F;
        resetAttackStrengthTicker();
        if (damage <= 0.0F) return;
        // Unlike the game, no critical hit, enchantment damage bonus or sweeping attack enters the
        // damage.
        boolean hurt = target.m_6469_(m_269291_().m_269075_(this), damage);
        if (hurt) {
            float yaw = m_146908_() * ((float) Math.PI / 180F);
            if (m_20142_() && charge > 0.9F && target instanceof LivingEntity living) {
                living.m_147240_(0.5, Math.sin(yaw), -Math.cos(yaw));
                m_20256_(m_20184_().m_82542_(0.6, 1.0, 0.6));
                m_6858_(false);
            }
            m_36324_().addExhaustion(0.1F);
        }
    }

    // ---- movement ----------------------------------------------------------------------------

    @Override
    public float getSpeed() { return (float) m_21133_(Attributes.f_22279_); }

    @Override
    protected float flyingSpeed() {
        if (abilities.f_35935_ && !m_20159_()) {
            return m_20142_() ? abilities.m_35942_() * 2.0F : abilities.m_35942_();
        }
        return super.flyingSpeed();
    }

    /** Flight keeps 60% of the vertical speed and no fall distance. */
    @Override
    public void m_7023_(Vec3 input) {
        if (abilities.f_35935_ && !m_20159_()) {
            double vy = m_20184_().f_82480_;
            super.m_7023_(input);
            Vec3 v = m_20184_();
            m_20334_(v.f_82479_, vy * 0.6, v.f_82481_);
            m_183634_();
        } else {
            super.m_7023_(input);
        }
    }

    /** A player's head follows its yaw; the inventory ticks. */
    @Override
    public void m_8107_() {
        f_20885_ = m_146908_();
        inventory.tick();
        super.m_8107_();
    }

    @Override
    public void m_6135_() {
        super.m_6135_();
        m_36324_().addExhaustion(m_20142_() ? 0.2F : 0.05F);
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        if (abilities.f_35936_) return false;
        return super.m_142535_(distance, multiplier, source);
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        if (super.m_6673_(source)) return true;
        // The game also makes players immune to drowning, fall, fire and freeze damage when the
        // matching game rules are off; only the invulnerable flag counts here.
        return abilities.f_35934_ && !source.m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_);
    }

    @Override
    protected void actuallyHurt(DamageSource source, float amount) {
        super.actuallyHurt(source, amount);
        m_36324_().addExhaustion(source.m_269150_().m_203334_().exhaustion());
    }

    /** Players stay (they respawn); only the dying pose is kept. */
    @Override
    protected void m_6153_() {
        f_20919_++;
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        if (pose == Pose.CROUCHING) return EntityDimensions.m_20395_(0.6F, 1.5F);
        if (pose == Pose.SWIMMING || pose == Pose.FALL_FLYING || pose == Pose.SPIN_ATTACK) return EntityDimensions.m_20395_(0.6F, 0.6F);
        if (pose == Pose.SLEEPING || pose == Pose.DYING) return EntityDimensions.m_20395_(0.2F, 0.2F);
        return super.m_6972_(pose);
    }

    @Override
    protected float m_6431_(Pose pose, EntityDimensions dims) {
        return switch (pose) {
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.4F;
            case CROUCHING -> 1.27F;
            default -> 1.62F;
        };
    }

    // ---- tick --------------------------------------------------------------------------------

    /** Forge's PlayerTickEvent START, the living tick, food, attack charge, crouch pose, END. */
    @Override
    public void m_8119_() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        attackStrengthTicker++;
        super.m_8119_();
        if (!m_9236_().f_46443_) foodData.tick(this);
        if (abilities.f_35935_) m_183634_();
        // The game's pose update also picks fall flying, sleeping, swimming and spin attack and
        // falls back when the box would not fit; here only crouching, dying or standing are
        // chosen.
        Pose want = m_6144_() && !abilities.f_35935_ ? Pose.CROUCHING : m_21224_() ? Pose.DYING : Pose.STANDING;
        if (m_20089_() != want) setPose(want);
        f_36099_ = f_36100_;
        Vec3 v = m_20184_();
        float bob = m_20096_() && !m_21224_() ? (float) Math.min(0.1, Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_)) : 0.0F;
        f_36100_ += (bob - f_36100_) * 0.4F;
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("SelectedItemSlot", inventory.selected);
        tag.m_128405_("XpLevel", f_36078_);
        // Only the food level is saved, not the saturation, exhaustion and tick timer the game
        // stores.
        tag.m_128405_("foodLevel", foodData.m_38702_());
        CompoundTag items = new CompoundTag(), a = new CompoundTag();
        // Stacks are keyed "list:index" in a compound here, while the game saves a list of stacks
        // each carrying a Slot byte.
        for (int l = 0; l < inventory.compartments.size(); l++) {
            for (int i = 0; i < inventory.compartments.get(l).size(); i++) {
                ItemStack s = inventory.compartments.get(l).get(i);
                if (!s.m_41619_()) items.m_128365_(l + ":" + i, s.m_41739_(new CompoundTag()));
            }
        }
        tag.m_128365_("Inventory", items);
        a.m_128379_("invulnerable", abilities.f_35934_);
        a.m_128379_("flying", abilities.f_35935_);
        a.m_128379_("mayfly", abilities.f_35936_);
        a.m_128379_("instabuild", abilities.f_35937_);
        a.m_128379_("mayBuild", abilities.f_35938_);
        a.m_128350_("flySpeed", abilities.m_35942_());
        a.m_128350_("walkSpeed", abilities.m_35947_());
        tag.m_128365_("abilities", a);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        inventory.selected = tag.m_128451_("SelectedItemSlot");
        f_36078_ = tag.m_128451_("XpLevel");
        if (tag.m_128441_("foodLevel")) foodData.m_38705_(tag.m_128451_("foodLevel"));
        CompoundTag items = tag.m_128469_("Inventory");
        for (String key : items.m_128431_()) {
            String[] at = key.split(":");
            inventory.compartments.get(Integer.parseInt(at[0])).set(Integer.parseInt(at[1]), ItemStack.m_41712_(items.m_128469_(key)));
        }
        if (tag.m_128441_("abilities")) {
            CompoundTag a = tag.m_128469_("abilities");
            abilities.f_35934_ = a.m_128471_("invulnerable");
            abilities.f_35935_ = a.m_128471_("flying");
            abilities.f_35936_ = a.m_128471_("mayfly");
            abilities.f_35937_ = a.m_128471_("instabuild");
            abilities.f_35938_ = a.m_128471_("mayBuild");
            abilities.m_35943_(a.m_128457_("flySpeed"));
            abilities.m_35948_(a.m_128457_("walkSpeed"));
        }
    }

}
