/*
 * Handles Forge events that shield players who wear the suit or are Shazam42-transformed, and that
 * set a melee modifier for suit wearers. onIncomingAttack may cancel an incoming attack outright
 * or defer to SteelBody42.takes. Attacks it lets through from a sword with a nonzero f_44977_
 * level then get a flat amount from onSharpSwordDamage. Each attack the player makes refreshes the
 * modifier under PowerEvents.STRENGTH, and tick and effect events are forwarded to NightVision9.
 * Hits whose attacker is itself transformed bypass both damage handlers.
 */
package dev.brivilia.power;

import dev.brivilia.balance42.SteelBody42;
import dev.brivilia.pvp26.Pvp26;
import dev.brivilia.shazam42.Shazam42;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class SolarCombat {
    /**
     * Key brivilia:heat_vision in Registries.f_268580_, looked up through the level's registries
     * by laserDamageSource.
     */
    public static final ResourceKey<DamageType> HEAT_VISION = ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("brivilia", "heat_vision"));

    private SolarCombat() {
    }

    /**
     * Only suit wearers count here; updateMeleeStrength uses this to decide whether the modifier
     * stays.
     */
    private static boolean active(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && PowerEvents.hasSuit(player);
    }

    /**
     * Wider than active: a Shazam42-transformed player without the suit is still shielded, though
     * updateMeleeStrength strips their modifier.
     */
    private static boolean shielded(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && (PowerEvents.hasSuit(player) || Shazam42.isTransformed(player));
    }

    /**
     * True when the source's m_7639_ is a transformed Player; both damage handlers then leave the
     * hit alone.
     */
    private static boolean magic(DamageSource source) {
        return source.m_7639_() instanceof Player attacker && Shazam42.isTransformed(attacker);
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onIncomingAttack(LivingAttackEvent event) {
        // Exits on a Pvp26 skip, a transformed attacker, a target that is not a ServerPlayer, or
        // an unshielded target, leaving the event to other handlers.
        if (Pvp26.skipSolarAttack(event) || magic(event.getSource()) || !(event.getEntity() instanceof ServerPlayer player) || !shielded(player))
            return;
        DamageSource source = event.getSource();
        // Sources in tag f_268745_ or of type f_268722_ are always cancelled; other sources
        // Rise131Hooks flags are cancelled only when SteelBody42.takes refuses them with its flag
        // true, and either way later branches never see them.
        if (Rise131Hooks.isImmuneAttack(source, DamageTypeTags.f_268745_) || source.m_276093_(DamageTypes.f_268722_)) {
            if (source.m_269533_(DamageTypeTags.f_268745_) || source.m_276093_(DamageTypes.f_268722_) || !SteelBody42.takes(player, source, event.getAmount(), true))
                event.setCanceled(true);
            return;
        }
        // Anything in tag f_268524_ or with a Projectile as m_7640_ is cancelled with no
        // SteelBody42 check.
        if (source.m_269533_(DamageTypeTags.f_268524_) || source.m_7640_() instanceof Projectile) {
            event.setCanceled(true);
            return;
        }
        // Melee with no f_44977_ level is cancelled unless SteelBody42.takes accepts it; a sword
        // with a level is never cancelled here, so onSharpSwordDamage can set its amount, and
        // non-melee sources reaching this line pass untouched.
        if (ordinaryMelee(source) && sharpnessLevel(source) == 0 && !SteelBody42.takes(player, source, event.getAmount(), false))
            event.setCanceled(true);
    }

    /**
     * Needs one of three damage types, a LivingEntity as m_7639_, and m_7640_ being that same
     * object, so a hit carried by another entity does not count.
     */
    private static boolean ordinaryMelee(DamageSource source) {
        return (source.m_276093_(DamageTypes.f_268464_) || source.m_276093_(DamageTypes.f_268566_) || source.m_276093_(DamageTypes.f_268511_))
                && source.m_7639_() instanceof LivingEntity
                && source.m_7640_() == source.m_7639_();
    }

    private static int sharpnessLevel(DamageSource source) {
        if (!(source.m_7639_() instanceof LivingEntity attacker)) return 0;
        ItemStack weapon = attacker.m_21205_();
        // Only SwordItem stacks count, capped at 5: level 7 yields 5, and a non-sword yields 0.
        return weapon.m_41720_() instanceof SwordItem ? Math.min(5, EnchantmentHelper.m_44843_(Enchantments.f_44977_, weapon)) : 0;
    }

    // A sharpened sword deals a flat amount equal to its Sharpness level.
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onSharpSwordDamage(LivingDamageEvent event) {
        // Non-positive amounts are skipped so a zero hit is not raised to the level.
        if (Pvp26.skipSolarDamage(event) || magic(event.getSource()) || !(event.getEntity() instanceof ServerPlayer player) || !shielded(player) || !ordinaryMelee(event.getSource()) || event.getAmount() <= 0f)
            return;
        int sharpness = sharpnessLevel(event.getSource());
        // Replaces rather than adds: at level 3, a 20-point hit deals 3 and a 1-point hit also
        // deals 3.
        if (sharpness > 0) event.setAmount(sharpness);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMeleeAttempt(AttackEntityEvent event) {
        // LOWEST priority runs after other handlers; the modifier is refreshed on each attack
        // attempt rather than each tick.
        if (event.getEntity() instanceof ServerPlayer player) updateMeleeStrength(player);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        NightVision9.applicable(event);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        NightVision9.tick(event);
    }

    static void updateMeleeStrength(ServerPlayer player) {
        AttributeInstance instance = player.m_21051_(Attributes.f_22281_);
        if (instance == null) return;
        AttributeModifier current = instance.m_22111_(PowerEvents.STRENGTH);
        if (!active(player)) {
            // Anyone failing active, including transformed players without the suit, loses the
            // modifier.
            if (current != null) instance.m_22120_(PowerEvents.STRENGTH);
            return;
        }
        // 14 when m_41619_ holds for the m_21205_ stack, otherwise 9.
        double target = player.m_21205_().m_41619_() ? 14d : 9d;
        // Rewritten only when absent or its amount differs; the old one is removed first so a
        // single modifier with that id remains.
        if (current == null || current.m_22218_() != target) {
            if (current != null) instance.m_22120_(PowerEvents.STRENGTH);
            instance.m_22118_(new AttributeModifier(PowerEvents.STRENGTH, "Superman solar power", target, AttributeModifier.Operation.ADDITION));
        }
    }

    public static DamageSource laserDamageSource(ServerPlayer player) {
        // Source of the HEAT_VISION type, resolved from the player's level registries, with the
        // player as its entity.
        return new DamageSource(player.m_9236_().m_9598_().m_175515_(Registries.f_268580_).m_246971_(HEAT_VISION), player);
    }
}
