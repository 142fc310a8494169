/*
 * Lets mobs from a fixed set of hostile families hunt LexCorp units, acting only on the server as
 * entities join a level. The join handler skips non-mobs, neutral mobs, boss-tagged types and
 * faction members. For the rest it adds a LexTarget goal at priority 3 in the target selector and,
 * for slimes, a SlimeContact goal at priority 1 in the goal selector. LexTarget picks the nearest
 * living LexCorp unit and limits spiders by light level. SlimeContact deals contact damage to that
 * target with a cooldown, and public static counters record goals and hits.
 */
package dev.brivilia.lex40;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Gives hostile monster families a target goal against LexCorp units.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class LexMonsters41 {
    private LexMonsters41() {
    }

    /**
     * A boss listed under either the "forge" or the "c" namespace tag is excluded, so one listed
     * under only one of them still counts.
     */
    private static final TagKey<EntityType<?>> BOSSES   = TagKey.m_203882_(Registries.f_256939_,
            new ResourceLocation("forge", "bosses"));
    private static final TagKey<EntityType<?>> BOSSES_C = TagKey.m_203882_(Registries.f_256939_,
            new ResourceLocation("c", "bosses"));

    /** Diagnostic counters. */
    public static int goalsAdded;
    public static int slimeGoals;
    public static int slimeHits;
    public static int magmaHits;
    public static int tinySlimeHits;
    /**
     * Stays -1 until the first mob receives goals, then holds the entity id of the most recent
     * one.
     */
    public static int lastGoalMobId = -1;

    /** LexCorp soldiers, mechs and robbers. */
    public static boolean lexcorpUnit(Entity e) {
        // Matching uses only the id from LexFaction40.id, so any entity whose id equals one of the
        // three LexCorp ids counts.
        ResourceLocation id = LexFaction40.id(e);
        return LexFaction40.SOLDIER.equals(id) || LexFaction40.MECH.equals(id) || LexFaction40.ROBBER.equals(id);
    }

    /** Hostile monster families that hunt LexCorp units. */
    public static boolean family(Entity e) {
        // Zombified piglins and other neutral mobs are left out.
        if (e instanceof ZombifiedPiglin || e instanceof NeutralMob) {
            // This runs before the family tests, so a Zombie subtype that is also neutral is
            // rejected even though the Zombie test below would accept it.
            return false;
        }
        return e instanceof Zombie
            || e instanceof AbstractSkeleton
            || e instanceof Spider
            || e instanceof AbstractIllager
            || e instanceof Witch
            || e instanceof Slime
            || e instanceof Blaze
            || e instanceof Creeper
            || e instanceof Phantom;
    }

    /** Entity types tagged as bosses. */
    static boolean boss(Entity e) {
        EntityType<?> type = e.m_6095_();
        return type.m_204039_(BOSSES) || type.m_204039_(BOSSES_C);
    }

    /** True for a living, non-spectator hostile family mob outside the LexCorp faction. */
    public static boolean hostile(Entity e) {
        // Unlike the join handler, this also requires a live, non-spectator mob, and it does not
        // require PathfinderMob, Slime or Phantom.
        return e instanceof Mob m
            && m.m_6084_() && !m.m_5833_() && family(m) && !boss(m) && !LexFaction40.member(m);
    }

    /** Spiders only hunt in the dark; every other mob always may. */
    static boolean nightOk(Mob mob) {
        // Non-spiders pass at once; a spider needs a light value under 0.5, so 0.3 allows hunting
        // and 0.7 does not.
        return !(mob instanceof Spider) || mob.m_213856_() < 0.5f;
    }

    /** Give newly joined hostile mobs a target goal against LexCorp units. */
    @SubscribeEvent
    public static void lexcorpMonsterGoals41(EntityJoinLevelEvent event) {
        // Goals are added only on the server side and only to Mob instances, so client copies
        // never get them.
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob mob)) return;
        if (!family(mob) || boss(mob) || LexFaction40.member(mob)) return;
        // Only pathfinder mobs, slimes and phantoms get the goals.
        if (!(mob instanceof PathfinderMob) && !(mob instanceof Slime) && !(mob instanceof Phantom)) return;
        // The join event can fire more than once for the same mob, so without this check each join
        // would stack another LexTarget, and for slimes another SlimeContact. SlimeContact is only
        // added together with LexTarget, so checking the target selector covers both.
        if (hasOurGoal(mob)) return;
        // The target selector runs lower numbers first, so existing target goals below 3 keep
        // precedence over this one.
        mob.f_21346_.m_25352_(3, new LexTarget(mob));
        if (mob instanceof Slime slime) {
            // SlimeContact goes into the goal selector, not the target selector, and only acts on
            // a target already set on the slime.
            mob.f_21345_.m_25352_(1, new SlimeContact(slime));
            slimeGoals++;
        }
        // Counters change only after every early return has passed, so they count mobs that really
        // received goals.
        goalsAdded++;
        lastGoalMobId = mob.m_19879_();
    }

    /**
     * Only the target selector is scanned, looking for any LexTarget instance.
     */
    static boolean hasOurGoal(Mob mob) {
        for (WrappedGoal g : mob.f_21346_.m_148105_()) {
            if (g.m_26015_() instanceof LexTarget) return true;
        }
        return false;
    }

    /**
     * Contact damage from slimes and magma cubes against their LexCorp target.
     */
    static final class SlimeContact extends Goal {
        private final Slime slime;
        /**
         * Ticks left before the next contact check; 0 means the slime may hit.
         */
        private int cooldown;

        SlimeContact(Slime slime) {
            this.slime = slime;
        }

        private boolean dealsDamage() {
            // Magma cubes of any size qualify, plain slimes only above size 1: a size 2 slime
            // gives true, a size 1 slime false, a size 1 magma cube true.
            return slime instanceof MagmaCube || slime.m_33632_() > 1;
        }

        @Override
        public boolean m_8036_() {
            LivingEntity t = slime.m_5448_();
            // The target may come from LexTarget or from any other source; the goal starts only if
            // it is alive and a LexCorp unit.
            return t != null && t.m_6084_() && lexcorpUnit(t) && dealsDamage();
        }

        @Override
        public boolean m_183429_() {
            // Asking for an update every tick makes the cooldown count in game ticks.
            return true;
        }

        @Override
        public void m_8037_() {
            // While cooling down a tick only decrements, so after a hit 10 ticks pass before the
            // next overlap check.
            if (cooldown > 0) {
                cooldown--;
                return;
            }
            LivingEntity t = slime.m_5448_();
            if (t == null || !slime.m_6084_()) return;
            // A hit needs the slime's box, grown by 0.3 on every side, to overlap the target's
            // box, plus line of sight.
            if (slime.m_20191_().m_82400_(0.3).m_82381_(t.m_20191_()) && slime.m_142582_(t)) {
                // The attack attribute plus 2 for magma cubes: an attribute of 4 gives 4 for a
                // slime and 6 for a magma cube.
                float dmg = (float) slime.m_21133_(Attributes.f_22281_)
                    + (slime instanceof MagmaCube ? 2.0f : 0.0f);
                if (t.m_6469_(slime.m_269291_().m_269333_(slime), dmg)) {
                    // Pitch is 1 plus 0.2 times the difference of two random floats in [0, 1), so
                    // it lies between 0.8 and 1.2.
                    slime.m_5496_(SoundEvents.f_12384_,
                        1.0f, (slime.m_217043_().m_188501_() - slime.m_217043_().m_188501_()) * 0.2f + 1.0f);
                    slimeHits++;
                    if (slime instanceof MagmaCube) magmaHits++;
                    if (slime.m_33632_() <= 1 && !(slime instanceof MagmaCube)) tinySlimeHits++;
                }
                // Reset whenever contact happened, even if the hurt call was refused, so a refused
                // hit also waits 10 ticks.
                cooldown = 10;
            }
        }
    }

    /**
     * Targets the nearest living LexCorp unit.
     */
    static final class LexTarget extends NearestAttackableTargetGoal<LivingEntity> {
        LexTarget(Mob mob) {
            // Random interval 10, target must be seen but need not be reachable. Drowned must also
            // pass their own target check.
            super(mob, LivingEntity.class, 10, true, false,
                t -> lexcorpUnit(t) && t.m_6084_()
                    && (!(mob instanceof Drowned d) || d.m_32395_(t))); // drowned apply their own target check
        }

        @Override
        public boolean m_8036_() {
            // The light check runs first, so a spider in light skips the nearest-target search
            // entirely.
            return nightOk(f_26135_) && super.m_8036_();
        }

        /** Outside the dark, spiders drop a LexCorp target with a small chance each check. */
        @Override
        public boolean m_8045_() {
            LivingEntity t = f_26135_.m_5448_();
            // Only a spider in light holding a LexCorp target is affected. It has a 1 in 100
            // chance per check to drop the target; otherwise, and for any other target, the parent
            // decides.
            if (t != null && lexcorpUnit(t) && !nightOk(f_26135_) && f_26135_.m_217043_().m_188503_(100) == 0) {
                return false;
            }
            return super.m_8045_();
        }
    }
}
