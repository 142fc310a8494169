package dev.brivilia.lexmech40;

import dev.brivilia.cut25.Cut25Server;
import dev.brivilia.power.PowerEvents;
import dev.brivilia.shazam42.Shazam42;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.AbstractIllager;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * LexCorp LX-08: allegiance checks, the ally guard and the shared blast (damage, knockback and
 * optional block breaking).
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class LexMechCombat40 {

    /** Attacks on allies that the guard cancelled. */
    public static int allyBlocks = 0;
    /** Blasts that tried to wound Superman (he was in reach and visible enough). */
    public static int heroBlastHits = 0;
    /**
     * Stays -1 until the first blast reaches heroHurt. After that it holds the wound asked for in
     * the latest blast, whether or not it hurt.
     */
    public static float lastHeroBlastAmount = -1.0F;
    /**
     * Only blasts that cost health or absorption update this and the three fields below. So -1
     * here means no blast has hurt Superman yet.
     */
    public static float lastHeroBlastLoss = -1.0F;
    public static float maxHeroBlastLoss = 0.0F;
    public static float heroBlastLossTotal = 0.0F;
    public static int heroBlastDamaging = 0;
    /** Blast damage hits on non-Superman targets. */
    public static int blastHits = 0;
    /** Block-breaking explosions actually carried out. */
    public static int blockBlasts = 0;
    /** Set while the block-breaking explosion runs, so {@link #detonate} strips its entity hits. */
    private static boolean blockOnly = false;

    private LexMechCombat40() {}

    // =====================================================================
    // Allegiance — "the mech never hurts its own"
    // =====================================================================

    /** True for our LexCorp entities and for Superman's clone. */
    public static boolean ally(Entity e) {
        if (e == null) return false;
        ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
        // Entities with no registry key, or from another namespace, are never allies.
        if (id == null || !"brivilia".equals(id.m_135827_())) return false;
        String p = id.m_135815_();
        return p.startsWith("lexcorp_") || p.equals("superman_clone");
    }

    /**
     * True if this entity counts as Superman: a living, non-spectator player wearing the suit
     * OR currently Shazam-transformed.
     */
    public static boolean superman(Entity e) {
        return e instanceof Player p && p.m_6084_() && !p.m_5833_()
                && (PowerEvents.hasSuit(p) || Shazam42.isTransformed(p));
    }

    /** Should the mech treat this entity as an enemy? Not allies, not creative or spectators. */
    public static boolean hostile(LexMech40 mech, Entity e) {
        // Liveness, self and allegiance are checked before the player rules, so an allied or dead
        // player is never hostile either.
        if (!(e instanceof LivingEntity l) || !l.m_6084_() || e == mech || ally(e)) return false;
        if (e instanceof Player p && (p.m_7500_() || p.m_5833_())) return false;
        return true;
    }

    /** Cut25 bosses are off-limits to the mech. */
    public static boolean boss(Entity e) {
        return e instanceof LivingEntity l && Cut25Server.boss(l);
    }

    /**
     * The classic overworld hostiles, excluding neutral mobs, allies and bosses.
     */
    public static boolean monster(Entity e) {
        // The exclusions win over the type list. A zombified piglin is a Zombie but also a
        // NeutralMob, so it is not counted.
        if (!(e instanceof Mob m) || !m.m_6084_() || m instanceof NeutralMob || ally(e) || boss(e)) return false;
        return e instanceof Zombie || e instanceof AbstractSkeleton || e instanceof Spider
                || e instanceof AbstractIllager || e instanceof Witch || e instanceof Slime
                || e instanceof Blaze || e instanceof Creeper || e instanceof Phantom;
    }

    /** Count of monsters (see {@link #monster}) within {@code r} blocks of {@code at}. */
    public static int monstersNear(Entity at, double r) {
        int n = 0;
        for (Entity e : at.m_9236_().m_6249_((Entity) null, at.m_20191_().m_82400_(r),
                LexMechCombat40::monster)) {
            // The query box is a cube of half-width r, and the r * r test trims it to a sphere.
            if (e.m_20280_(at) <= r * r || e == at) n++;
        }
        return n;
    }

    // =====================================================================
    // Honesty guard — cancel anything aimed at an ally by another ally or a missile
    // =====================================================================

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void guard(LivingAttackEvent e) {
        // HIGHEST priority makes the cancel happen before lower-priority handlers see the attack.
        LivingEntity victim = e.getEntity();
        if (victim.m_9236_().f_46443_) return;
        if (!ally(victim)) return;
        Entity attacker = e.getSource().m_7639_();
        Entity direct = e.getSource().m_7640_();
        // An ally whose own source names itself (attacker == victim) is let through.
        boolean allyAttacker = attacker != null && attacker != victim && ally(attacker);
        // Missiles are matched by the direct entity, so any LexMissile40 hitting an ally is
        // cancelled, whoever fired it.
        boolean missile = direct instanceof LexMissile40;
        // An ally's attack never lands on another ally (no friendly fire), and neither does a missile.
        // Other damage is untouched.
        if (allyAttacker || missile) {
            allyBlocks++;
            e.setCanceled(true);
        }
    }

    // =====================================================================
    // Shared blast — radial damage + knockback against everything hostile
    // =====================================================================

    /** Resolve a damage-type key from the level's registry access. */
    static Holder<DamageType> type(ServerLevel level, ResourceKey<DamageType> key) {
        return level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(key);
    }

    static DamageSource source(ServerLevel level, ResourceKey<DamageType> key, Entity direct, Entity causing) {
        return new DamageSource(type(level, key), direct, causing);
    }

    /**
     * Hurts Superman so that about {@code wanted} points get through his armour, and records how
     * much health (plus absorption) he actually lost.
     */
    static float heroHurt(ServerPlayer hero, LexMech40 mech, float wanted) {
        if (wanted <= 0.0F) return 0.0F;
        float armor = hero.m_21230_();
        float tough = (float) hero.m_21133_(Attributes.f_22285_);
        // Invert the armour rules so the raw (pre-mitigation) damage lands the planned wound:
        // the reduced damage grows with the raw value, so bisect the raw value that reproduces `wanted`.
        float raw = wanted;
        // Without armour the raw value is the wound itself. The search assumes reduced damage
        // never exceeds raw, so `wanted` is the lower bound. If even six times `wanted` is reduced
        // below it, raw ends at 6 × wanted and the wound falls short. For wanted = 2 the search
        // spans 2 to 12.
        if (armor > 0.0F) {
            float lo = wanted, hi = wanted * 6.0F;
            // Twenty-eight halvings shrink the 5 × wanted interval by 2^28, well below float
            // precision.
            for (int i = 0; i < 28; i++) {
                float mid = (lo + hi) * 0.5F;
                if (CombatRules.m_19272_(mid, armor, tough) < wanted) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            // hi is always the side whose reduced value reached `wanted`, so the landed wound errs
            // above the plan, not below.
            raw = hi;
        }
        // Health plus absorption is compared before and after the hit. Absorption soaking the hit
        // still counts, and a hit that changes neither counts as 0.
        float before = hero.m_21223_() + hero.m_6103_();
        hero.m_6469_(source(hero.m_284548_(), LexMechRegistry40.HERO_BLAST, mech, mech), raw);
        float loss = Math.max(0.0F, before - (hero.m_21223_() + hero.m_6103_()));
        lastHeroBlastAmount = wanted;
        if (loss > 0.0F) {
            lastHeroBlastLoss = loss;
            maxHeroBlastLoss = Math.max(maxHeroBlastLoss, loss);
            heroBlastLossTotal += loss;
            heroBlastDamaging++;
        }
        return loss;
    }

    /**
     * Blast everything hostile inside {@code radius} of {@code at}: distance falloff damage
     * scaled by exposure, and knockback away from the centre. Superman takes a capped shove and
     * a small wound. With {@code blockPower > 0} and mob griefing allowed, an explosion also
     * breaks blocks.
     */
    public static void blast(ServerLevel level, LexMech40 mech, Entity direct, Vec3 at, double radius,
                             float damage, float heroDamage, double push, float blockPower,
                             ResourceKey<DamageType> key) {
        // Padded by one block because the reach below extends by half the target's width.
        AABB box = new AABB(at, at).m_82400_(radius + 1.0);
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box,
                x -> x.m_6084_() && !x.m_5833_())) {
            if (e == mech || ally(e)) continue;
            if (e instanceof Player p && p.m_7500_()) continue;
            Vec3 c = e.m_20191_().m_82399_();
            double d = c.m_82554_(at);
            // Example: radius 3 and width 0.6 give a reach of 3.3. A centre 1.65 away then gets
            // fall 0.5.
            double reach = radius + e.m_20205_() * 0.5;
            if (d > reach) continue;
            double fall = 1.0 - d / reach;                       // 1 at the centre, 0 at the rim
            float seen = Explosion.m_46064_(at, e);
            Vec3 dir = c.m_82546_(at);
            // A target centred on the blast point is pushed straight up instead of normalising a
            // zero-length vector.
            dir = dir.m_82556_() < 1.0E-6 ? new Vec3(0, 1, 0) : dir.m_82541_();

            if (superman(e) && e instanceof ServerPlayer hero) {
                // Superman gets 45% of push even at the rim and 100% at the centre, regardless of
                // exposure.
                double k = push * (0.45 + 0.55 * fall);
                Vec3 hz = new Vec3(dir.f_82479_, 0, dir.f_82481_);
                // Directly above or below the blast there is no horizontal heading, so only the
                // lift applies.
                hz = hz.m_82556_() < 1.0E-6 ? Vec3.f_82478_ : hz.m_82541_();
                Vec3 v = hero.m_20184_().m_82520_(hz.f_82479_ * k, 0.22 + 0.18 * fall, hz.f_82481_ * k);
                // Cap the horizontal shove and the lift.
                double h = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
                double cap = 1.25;
                // Both horizontal parts are scaled by one factor, so the heading is kept. His
                // current velocity is included, so repeated blasts cannot stack beyond 1.25.
                if (h > cap) { v = new Vec3(v.f_82479_ / h * cap, v.f_82480_, v.f_82481_ / h * cap); }
                hero.m_20334_(v.f_82479_, Math.min(0.55, v.f_82480_), v.f_82481_);
                hero.f_19864_ = true; // the shove is authoritative
                // When exposure is 0.05 or less he is shoved but not wounded. Beyond 60% of reach
                // (fall ≤ 0.4) the wound is halved.
                if (heroDamage > 0.0F && seen > 0.05F) {
                    heroBlastHits++;
                    heroHurt(hero, mech, fall > 0.4 ? heroDamage : heroDamage * 0.5F);
                }
                // Superman never takes the generic damage and knockback below.
                continue;
            }
            // Example: damage 12, fall 0.5 and full exposure give 12 × 0.625 × 1 = 7.5. At the rim
            // and fully hidden it is 12 × 0.25 × 0.35 = 1.05.
            float amount = (float) (damage * (0.25 + 0.75 * fall) * (0.35 + 0.65 * seen));
            if (amount > 0.05F) {
                blastHits++;
                e.m_6469_(source(level, key, mech, mech), amount);
            }
            // Unlike damage, knockback drops to zero at the rim. Knockback resistance of 1 or more
            // cancels it entirely.
            double kb = push * fall * (0.4 + 0.6 * seen);
            double res = e.m_21133_(Attributes.f_22278_);
            kb *= Math.max(0.0, 1.0 - res);
            if (kb > 0.01) {
                e.m_20256_(e.m_20184_().m_82520_(
                        dir.f_82479_ * kb, 0.2 * kb + dir.f_82480_ * kb * 0.5, dir.f_82481_ * kb));
                e.f_19864_ = true;
            }
        }

        // Runs only after every entity is handled. The Forge mob-griefing event lets the game rule
        // and other handlers veto block damage.
        if (blockPower > 0.0F && ForgeEventFactory.getMobGriefingEvent(level, mech)) {
            Explosion.BlockInteraction mode = level.m_46469_().m_46207_(GameRules.f_254692_)
                    ? Explosion.BlockInteraction.DESTROY_WITH_DECAY : Explosion.BlockInteraction.DESTROY;
            Explosion ex = new Explosion(level, direct != null ? direct : mech,
                    at.f_82479_, at.f_82480_, at.f_82481_, blockPower, false, mode);
            // A cancelled explosion-start event skips block breaking and is not counted.
            if (!ForgeEventFactory.onExplosionStart(level, ex)) {
                blockOnly = true;                                // entities were handled above; only blocks here
                // The finally clears the flag even if the explosion throws. A stuck flag would
                // strip entity hits from every later explosion.
                try { ex.m_46061_(); } finally { blockOnly = false; }
                ex.m_46075_(false);
                blockBlasts++;
            }
        }
    }

    /** Drops the entity hits of the mech's own block-breaking explosion. */
    @SubscribeEvent
    public static void detonate(ExplosionEvent.Detonate e) {
        // This fires for every explosion. Only the one started inside blast() while the flag is
        // set loses its entity list, so targets are not hit a second time.
        if (blockOnly) {
            e.getAffectedEntities().clear();
        }
    }

    static void sendFx(ServerLevel level, LexMechNet40.Fx fx) {
        LexMechNet40.send(level, fx);
    }

    /** True with Resistance V or higher. */
    public static boolean resistant(LivingEntity e) {
        MobEffectInstance r = e.m_21124_(MobEffects.f_19606_);
        // Amplifier 0 is level I, so 4 is level V.
        return r != null && r.m_19564_() >= 4;
    }
}
