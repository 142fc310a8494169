// Part of the stand-in game, no host class: the vanilla entity kinds the mod names, registered under
// their vanilla ids with plain sizes and attributes so that they can be spawned.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.*;
import net.minecraft.world.entity.animal.camel.Camel;
import net.minecraft.world.entity.animal.goat.Goat;
import net.minecraft.world.entity.animal.horse.Llama;
import net.minecraft.world.entity.animal.horse.SkeletonHorse;
import net.minecraft.world.entity.animal.horse.ZombieHorse;
import net.minecraft.world.entity.animal.sniffer.Sniffer;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.*;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.warden.Warden;

final class VanillaTypes {
    private VanillaTypes() {
    }

    static void registerAll() {
        EntityType.<ItemEntity>vanilla("item", ItemEntity::new, 0.25F, 0.25F, null);
        EntityType.<FallingBlockEntity>vanilla("falling_block", FallingBlockEntity::new, 0.98F, 0.98F, null);
        EntityType.<ExperienceOrb>vanilla("experience_orb", ExperienceOrb::new, 0.5F, 0.5F, null);
        // monsters: health, speed, attack
        monster("zombie", Zombie::new, 0.6F, 1.95F, 20, 0.23, 3);
        monster("drowned", Drowned::new, 0.6F, 1.95F, 20, 0.23, 3);
        monster("zombified_piglin", ZombifiedPiglin::new, 0.6F, 1.95F, 20, 0.23, 5);
        monster("giant", Giant::new, 3.6F, 12.0F, 100, 0.5, 50);
        // The skeleton, vindicator, piglin and villager ids build abstract base classes rather
        // than Minecraft's own Skeleton, Vindicator, Piglin and Villager classes.
        monster("skeleton", AbstractSkeleton::new, 0.6F, 1.99F, 20, 0.25, 2);
        monster("creeper", Creeper::new, 0.6F, 1.7F, 20, 0.25, 2);
        monster("spider", Spider::new, 1.4F, 0.9F, 16, 0.3, 2);
        monster("cave_spider", CaveSpider::new, 0.7F, 0.5F, 12, 0.3, 2);
        monster("enderman", EnderMan::new, 0.6F, 2.9F, 40, 0.3, 7);
        monster("endermite", Endermite::new, 0.4F, 0.3F, 8, 0.25, 2);
        monster("silverfish", Silverfish::new, 0.4F, 0.3F, 8, 0.25, 1);
        monster("blaze", Blaze::new, 0.6F, 1.8F, 20, 0.23, 6);
        monster("witch", Witch::new, 0.6F, 1.95F, 26, 0.25, 2);
        monster("guardian", Guardian::new, 0.85F, 0.85F, 30, 0.5, 6);
        monster("elder_guardian", ElderGuardian::new, 1.9975F, 1.9975F, 80, 0.3, 8);
        monster("vindicator", AbstractIllager::new, 0.6F, 1.95F, 24, 0.35, 5);
        monster("ravager", Ravager::new, 1.95F, 2.2F, 100, 0.3, 12);
        monster("zoglin", Zoglin::new, 1.3965F, 1.4F, 40, 0.25, 6);
        monster("piglin", net.minecraft.world.entity.monster.piglin.AbstractPiglin::new, 0.6F, 1.95F, 16, 0.35, 5);
        monster("warden", Warden::new, 0.9F, 2.9F, 500, 0.3, 30);
        monster("wither", WitherBoss::new, 0.9F, 3.5F, 300, 0.6, 2);
        mob("slime", Slime::new, 2.04F, 2.04F, 16, 0.2);
        mob("magma_cube", MagmaCube::new, 2.04F, 2.04F, 16, 0.2);
        mob("phantom", Phantom::new, 0.9F, 0.5F, 20, 0.7);
        mob("shulker", Shulker::new, 1.0F, 1.0F, 30, 0.0);
        mob("ender_dragon", EnderDragon::new, 16.0F, 8.0F, 200, 0.0);
        mob("hoglin", Hoglin::new, 1.3965F, 1.4F, 40, 0.3);
        mob("strider", Strider::new, 0.9F, 1.7F, 20, 0.175);
        // animals and golems
        mob("cow", Cow::new, 0.9F, 1.4F, 10, 0.2);
        mob("pig", Pig::new, 0.9F, 0.9F, 10, 0.25);
        mob("sheep", Sheep::new, 0.9F, 1.3F, 8, 0.23);
        mob("chicken", Chicken::new, 0.4F, 0.7F, 4, 0.25);
        mob("cat", Cat::new, 0.6F, 0.7F, 10, 0.3);
        mob("ocelot", Ocelot::new, 0.6F, 0.7F, 10, 0.3);
        mob("fox", Fox::new, 0.6F, 0.7F, 10, 0.3);
        mob("wolf", Wolf::new, 0.6F, 0.85F, 8, 0.3);
        mob("panda", Panda::new, 1.3F, 1.25F, 20, 0.15);
        mob("polar_bear", PolarBear::new, 1.4F, 1.4F, 30, 0.25);
        mob("goat", Goat::new, 0.9F, 1.3F, 10, 0.2);
        mob("sniffer", Sniffer::new, 1.9F, 1.75F, 14, 0.1);
        mob("camel", Camel::new, 1.7F, 2.375F, 32, 0.09);
        mob("llama", Llama::new, 0.9F, 1.87F, 22, 0.175);
        mob("skeleton_horse", SkeletonHorse::new, 1.3965F, 1.6F, 15, 0.2);
        mob("zombie_horse", ZombieHorse::new, 1.3965F, 1.6F, 15, 0.2);
        mob("iron_golem", IronGolem::new, 1.4F, 2.7F, 100, 0.25);
        mob("snow_golem", SnowGolem::new, 0.7F, 1.9F, 4, 0.2);
        mob("villager", net.minecraft.world.entity.npc.AbstractVillager::new, 0.6F, 1.95F, 20, 0.5);
    }

    /** Melee monsters that hunt players. */
    private static final java.util.Set<String> HUNTERS = java.util.Set.of("zombie", "drowned", "giant", "spider",
            "cave_spider", "endermite", "silverfish", "vindicator", "ravager", "zoglin", "warden");
    /** Mobs that only hit back. */
    private static final java.util.Set<String> NEUTRAL = java.util.Set.of("zombified_piglin", "enderman", "piglin",
            "polar_bear", "wolf", "iron_golem", "llama", "goat", "panda");

    /** The plain vanilla behaviour of a kind, added to each new server-side mob of it. */
    private static <T extends Mob> EntityType.EntityFactory<T> withGoals(String id, EntityType.EntityFactory<T> f) {
        return (type, level) -> {
            T mob = f.create(type, level);
            if (level == null || level.f_46443_ || !(mob instanceof PathfinderMob pm)) return mob;
            mob.f_21345_.m_25352_(0, new FloatGoal(mob));
            // Kinds in neither set, such as skeleton, creeper, blaze and witch, get no attack or
            // target goal. Unlike in Minecraft, they never shoot, explode or throw potions and
            // only wander and look.
            boolean melee = HUNTERS.contains(id) || NEUTRAL.contains(id);
            if (melee) mob.f_21345_.m_25352_(2, new MeleeAttackGoal(pm, 1.0, false));
            mob.f_21345_.m_25352_(7, new WaterAvoidingRandomStrollGoal(pm, 1.0));
            mob.f_21345_.m_25352_(8, new LookAtPlayerGoal(mob, net.minecraft.world.entity.player.Player.class, 8.0F));
            mob.f_21345_.m_25352_(8, new RandomLookAroundGoal(mob));
            if (melee) mob.f_21346_.m_25352_(1, new HurtByTargetGoal(pm));
            // Hunters here target players only, whereas Minecraft's zombies also go after
            // villagers and iron golems. Every kind gets these shared goals instead of its own
            // Minecraft goal set.
            if (HUNTERS.contains(id)) {
                mob.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(mob, net.minecraft.world.entity.player.Player.class, true));
            }
            return mob;
        };
    }

    private static <T extends Mob> void monster(String id, EntityType.EntityFactory<T> f, float w, float h,
            double health, double speed, double attack) {
        AttributeSupplier.Builder b = net.minecraft.world.entity.monster.Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, health).m_22268_(Attributes.f_22279_, speed)
                .m_22268_(Attributes.f_22281_, attack).m_22268_(Attributes.f_22278_, KNOCKBACK_RESISTANCE.getOrDefault(id, 0.0));
        EntityType.vanilla(id, withGoals(id, f), w, h, b);
    }

    /** The kinds that shrug off knockback, and by how much (vanilla's values). */
    private static final java.util.Map<String, Double> KNOCKBACK_RESISTANCE = java.util.Map.of("iron_golem", 1.0,
            "warden", 1.0, "ravager", 0.75, "hoglin", 0.6, "zoglin", 0.6);

    private static <T extends Mob> void mob(String id, EntityType.EntityFactory<T> f, float w, float h,
            double health, double speed) {
        // Non-monsters get the default attack damage of 2, so iron golems, polar bears and pandas
        // hit for 2 here, where Minecraft gives them 15, 6 and 6.
        AttributeSupplier.Builder b = Mob.createMobAttributes()
                .m_22268_(Attributes.f_22276_, health).m_22268_(Attributes.f_22279_, speed)
                .m_22268_(Attributes.f_22278_, KNOCKBACK_RESISTANCE.getOrDefault(id, 0.0))
                .add(Attributes.f_22281_);
        EntityType.vanilla(id, withGoals(id, f), w, h, b);
    }
}
