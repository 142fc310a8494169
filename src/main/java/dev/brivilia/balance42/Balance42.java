/*
 * Balances the suited hero's damage on the server through Forge event handlers and a server tick.
 * Boss damage from the hero passes through a per-boss, per-attacker leaky bucket. Bare melee is
 * rescaled to a configured figure. Super breath and throw launches are dealt from the server tick,
 * while combo beats, laser cuts and heat-vision ignition are sized or timed by static helpers that
 * other code calls. Clone max health follows the config, reapplied on join and after sync. The
 * static counters and last-hit fields are plain readouts and are not locked.
 */
package dev.brivilia.balance42;

import dev.brivilia.combo24.Combo24Math;
import dev.brivilia.power.GrabThrow26;
import dev.brivilia.uplift37.Uplift37Tuning;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod.EventBusSubscriber(modid = "brivilia")
public final class Balance42 {
  private static final Logger LOG = LogManager.getLogger("brivilia/balance42");

  /**
   * Resolved in windSource against the level's damage type registry; when the server has no entry
   * under this key, the breath falls back to the player's ordinary attack source.
   */
  public static final ResourceKey<DamageType> SUPER_BREATH = ResourceKey.m_135785_(Registries.f_268580_,
      new ResourceLocation("brivilia", "super_breath"));

  // the bare-hand figure melee damage is scaled against
  public static final float SUIT_BARE_HAND = 15.0F;

  // super breath ticks server-side only, every 5 game ticks
  public static final int WIND_EVERY = 5;

  /**
   * Persistent-data key holding the base max health last written by applyCloneHealth, so a later
   * call can tell its own value from one set elsewhere.
   */
  public static final String TAG_CLONE_HEALTH = "sr_balance42_hp";

  // boss tags under both common namespaces, on top of the hand-written classes
  private static final TagKey<EntityType<?>>[] BOSS_TAGS = new TagKey[] {
      TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("forge", "bosses")),
      TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("c", "bosses")),
  };

  // per-boss leaky bucket, keyed per attacker. Weak outer keys - a dead boss
  // takes its buckets with it
  private static final Map<LivingEntity, Map<UUID, Bucket>> BUCKETS = new WeakHashMap<>();

  /**
   * Raised by sync, which may run off the server thread, and consumed once at the end of the next
   * server tick; volatile so that tick sees the write.
   */
  private static volatile boolean reapplyCloneHealth;

  // counters and last-hit readouts
  public static String lastKind = "";
  public static float lastAmount;
  public static boolean lastPvp;
  /**
   * Keyed by kind plus "/pvp" or "/pve", so "melee/pve" counts bare melee hits; insertion order
   * keeps the first-seen kinds first.
   */
  public static final Map<String, Integer> HITS = new LinkedHashMap<>();
  public static int meleeScaled;
  public static float lastMeleeBefore;
  public static float lastMeleeAfter;
  public static int breathHits;
  public static int throwHits;
  public static int bossHits;
  public static int bossCapped;
  public static float lastBossBefore;
  public static float lastBossAfter;
  public static int cloneHealthApplied;
  public static int heatFireHeld;
  public static int heatFireLit;
  public static int syncs;

  // heat vision's ignition: first and last tick the beam was on each target
  private static final Map<LivingEntity, long[]> HEAT_DWELL = new WeakHashMap<>();

  // throws that already got their launch hit; weak keys, so finished throws drop out
  private static final Map<Object, Boolean> THROWS_SEEN = new WeakHashMap<>();
  private static java.lang.reflect.Field thrownField;
  private static java.lang.reflect.Field savedCaster;
  private static java.lang.reflect.Field savedTarget;
  private static boolean throwReflectionFailed;

  private Balance42() {
  }

  /**
   * Only a living ServerPlayer can qualify, so client-side players and every other entity never
   * count as the hero.
   */
  public static boolean superman(Entity e) {
    return e instanceof ServerPlayer p && p.m_6084_() && dev.brivilia.power.PowerEvents.hasSuit(p);
  }

  public static boolean pvpTarget(LivingEntity t) {
    if (t instanceof dev.brivilia.clone27.SupermanClone27) {
      return true;
    }
    // a transformed hero fights under PvP rates too
    return t instanceof Player pl && (dev.brivilia.power.PowerEvents.hasSuit(pl)
        || dev.brivilia.shazam42.Shazam42.isTransformed(pl));
  }

  /**
   * Clones and players are ruled out before the class and tag checks, so neither is capped as a
   * boss even if its entity type carries a boss tag.
   */
  public static boolean boss(LivingEntity t) {
    if (t instanceof dev.brivilia.clone27.SupermanClone27 || t instanceof Player) {
      return false;
    }
    // instanceof, not class identity - subclasses count as well
    if (t instanceof WitherBoss || t instanceof EnderDragon || t instanceof Warden
        || t instanceof ElderGuardian || t instanceof dev.brivilia.lexmech40.LexMech40) {
      return true;
    }
    EntityType<?> type = t.m_6095_();
    for (TagKey<EntityType<?>> tag : BOSS_TAGS) {
      if (type.m_204039_(tag)) {
        return true;
      }
    }
    return false;
  }

  public static void note(String kind, float amount, boolean pvp) {
    lastKind = kind;
    lastAmount = amount;
    lastPvp = pvp;
    HITS.merge(kind + (pvp ? "/pvp" : "/pve"), 1, Integer::sum);
  }

  /**
   * Copies the config figures into the uplift tuning statics and defers the clone health update to
   * the server thread.
   */
  public static void sync() {
    syncs++;
    Uplift37Tuning.UPPERCUT_PVE = Balance42Config.upliftUppercut(false);
    Uplift37Tuning.UPPERCUT_PVP = Balance42Config.upliftUppercut(true);
    Uplift37Tuning.LASER_PVE_TOTAL = Balance42Config.upliftLaser(false);
    Uplift37Tuning.LASER_PVP_TOTAL = Balance42Config.upliftLaser(true);
    reapplyCloneHealth = true;
  }

  // one beat of the combo's own curve, sized so the whole landed chain sums
  // to the configured combo total
  public static float comboBeat(int beat, boolean air, boolean pvp) {
    // The beat count is clamped to at least 1 and at most the length of HIT_TICKS, whatever
    // beatLimit returns.
    int beats = Math.max(1, Math.min(Combo24Math.HIT_TICKS.length,
        dev.brivilia.combo24.ComboRules35.beatLimit(Combo24Math.HIT_TICKS.length, air)));
    float sum = 0.0F;
    for (int i = 0; i < beats; i++) {
      sum += Combo24Math.damageForBeat(i);
    }
    // An out-of-range beat, or a sum that is zero, negative or NaN, yields no damage instead of
    // dividing by it.
    if (beat < 0 || beat >= beats || !(sum > 0.0F)) {
      return 0.0F;
    }
    // Each beat keeps its share of the curve. Say the beats weigh 2, 3 and 5 (sum 10) and the
    // configured total is 20: beat 2 then gets 20 * 5 / 10 = 10, and all three beats together give
    // 20.
    return Balance42Config.comboTotal(pvp) * Combo24Math.damageForBeat(beat) / sum;
  }

  public static boolean cutReady(LivingEntity t, long now) {
    // A time earlier than the stored one counts as ready, so a clock that went backwards never
    // blocks cuts. With an interval of 10 and a last cut at 100, the next cut is ready at 110.
    Long last = LAST_CUT.get(t);
    return last == null || now < last || now - last >= Balance42Config.laserCutInterval();
  }

  public static void markCut(LivingEntity t, long now) {
    LAST_CUT.put(t, now);
  }

  // eye contact starts the clock; an unbroken beam lights the fire, and a
  // gap longer than the grace restarts it
  public static boolean heatDwellIgnites(LivingEntity t, long now) {
    long[] d = HEAT_DWELL.get(t);
    // d[0] is when the current dwell began and d[1] the last tick the beam touched the target.
    // With a grace of 5, last seen at 110 and now 117, the gap of 7 starts a new dwell at 117.
    if (d == null || now < d[1]
        || now - d[1] > Balance42Config.heatVisionIgniteGraceTicks()) {
      d = new long[] { now, now };
      HEAT_DWELL.put(t, d);
    }
    d[1] = now;
    // With an ignite time of 20, a dwell begun at 100 and renewed every tick lights at 120; each
    // earlier call counts as held.
    boolean lit = now - d[0] >= Balance42Config.heatVisionIgniteTicks();
    if (lit) {
      heatFireLit++;
    } else {
      heatFireHeld++;
    }
    return lit;
  }

  /**
   * Weak keys, so a target that is gone releases its cut time.
   */
  private static final Map<LivingEntity, Long> LAST_CUT = new WeakHashMap<>();

  /**
   * level is the damage this attacker may still deal to the boss; at is the game time of its last
   * refill.
   */
  private static final class Bucket {
    float level;
    long at;
  }

  /**
   * Refills at bossMaxPerSecond / 20 per tick up to bossMaxHit and drains by what it lets through.
   * With maxHit 20 and 10 per second (0.5 a tick), a fresh attacker's hit of 30 passes 20 and
   * empties the bucket; 10 ticks later a hit of 8 passes 5.
   */
  public static float limitBoss(LivingEntity boss, Entity attacker, float amount) {
    // Zero, negative and NaN amounts all return 0 and touch no bucket.
    if (!(amount > 0.0F)) {
      return 0.0F;
    }
    float maxHit = Balance42Config.bossMaxHit();
    float perTick = Balance42Config.bossMaxPerSecond() / 20.0F;
    long now = boss.m_9236_().m_46467_();
    Map<UUID, Bucket> byAttacker = BUCKETS.computeIfAbsent(boss, k -> new HashMap<>());
    Bucket b = byAttacker.get(attacker.m_20148_());
    if (b == null) {
      // a fresh attacker gets the whole pool
      b = new Bucket();
      b.level = maxHit;
      b.at = now;
      byAttacker.put(attacker.m_20148_(), b);
    }
    if (now > b.at) {
      b.level = Math.min(maxHit, b.level + (now - b.at) * perTick);
    } else if (now < b.at) {
      // the game time went backwards - start over with a full pool
      b.level = maxHit;
    }
    b.at = now;
    // Clamped again so a level stored under a higher configured maxHit cannot exceed the current
    // one.
    b.level = Math.min(b.level, maxHit);
    float allowed = Math.max(0.0F, Math.min(Math.min(amount, maxHit), b.level));
    b.level -= allowed;
    bossHits++;
    lastBossBefore = amount;
    lastBossAfter = allowed;
    // The small tolerance keeps float rounding from counting an uncapped hit as capped.
    if (allowed < amount - 1.0e-4F) {
      bossCapped++;
    }
    return allowed;
  }

  /**
   * Previews what limitBoss would allow right now without changing the bucket; an attacker with no
   * bucket yet has the full maxHit.
   */
  public static float bossRoom(LivingEntity boss, Entity attacker) {
    Map<UUID, Bucket> byAttacker = BUCKETS.get(boss);
    Bucket b = byAttacker == null ? null : byAttacker.get(attacker.m_20148_());
    float maxHit = Balance42Config.bossMaxHit();
    if (b == null) {
      return maxHit;
    }
    long now = boss.m_9236_().m_46467_();
    return Math.min(maxHit, b.level + Math.max(0L, now - b.at) * Balance42Config.bossMaxPerSecond() / 20.0F);
  }

  /**
   * LOW priority lets handlers at higher priorities adjust the amount first, so the cap applies to
   * the damage as they left it.
   */
  @SubscribeEvent(priority = EventPriority.LOW)
  public static void bossCaps(LivingDamageEvent e) {
    LivingEntity t = e.getEntity();
    // Client-side events, zero or NaN amounts and non-bosses are left alone.
    if (t.m_9236_().f_46443_ || !(e.getAmount() > 0.0F) || !boss(t)) {
      return;
    }
    // damage that bypasses invulnerability is left uncapped
    if (e.getSource().m_269533_(net.minecraft.tags.DamageTypeTags.f_268738_)) {
      return;
    }
    Entity a = e.getSource().m_7639_();
    // only the hero's own damage is capped
    if (!superman(a)) {
      return;
    }
    float before = e.getAmount();
    float after = limitBoss(t, a, before);
    // The amount is only ever lowered here, never raised.
    if (after < before) {
      e.setAmount(after);
    }
  }

  @SubscribeEvent(priority = EventPriority.NORMAL)
  public static void melee(LivingHurtEvent e) {
    LivingEntity t = e.getEntity();
    DamageSource s = e.getSource();
    if (t.m_9236_().f_46443_) {
      return;
    }
    // Requires the causing and the direct entity of the source to be the same server player and
    // the source to have one specific damage type, so projectiles and other sources fall through.
    if (!(s.m_7639_() instanceof ServerPlayer p) || s.m_7640_() != p
        || !s.m_276093_(DamageTypes.f_268464_)) {
      return;
    }
    // skill hits and paired fights keep their own rates
    if (dev.brivilia.pvp26.Pvp26.inSkill() || !superman(p)
        || dev.brivilia.pvp26.Pvp26.paired(p, t)) {
      return;
    }
    float before = e.getAmount();
    // Rescales linearly from the bare-hand figure: with a configured melee of 6, a hit of 15
    // becomes 6 and a hit of 30 becomes 12.
    float after = before * Balance42Config.melee(false) / SUIT_BARE_HAND;
    e.setAmount(after);
    meleeScaled++;
    lastMeleeBefore = before;
    lastMeleeAfter = after;
    note("melee", after, false);
  }

  @SubscribeEvent
  public static void serverTick(TickEvent.ServerTickEvent e) {
    if (e.phase != TickEvent.Phase.END) {
      return;
    }
    MinecraftServer server = e.getServer();
    if (server == null) {
      return;
    }
    // Throw launches are checked every tick so a new throw is hit close to its start; a failure is
    // logged and the rest of the tick still runs.
    try {
      throwLaunches();
    } catch (RuntimeException ex) {
      LOG.warn("Balance: throw hit skipped ({})", ex.toString());
    }
    // Breath hits land on every fifth server tick, which is why superBreath scales its per-second
    // damage by WIND_EVERY / 20.
    if (server.m_129921_() % WIND_EVERY == 0) {
      for (ServerPlayer p : server.m_6846_().m_11314_()) {
        try {
          superBreath(p);
        } catch (RuntimeException ex) {
          LOG.warn("Balance: super breath hit skipped ({})", ex.toString());
        }
      }
    }
    if (reapplyCloneHealth) {
      reapplyCloneHealth = false;
      // Only living clones in loaded levels are updated here; clones that join later are handled
      // by cloneJoin.
      for (net.minecraft.server.level.ServerLevel level : server.m_129785_()) {
        for (dev.brivilia.clone27.SupermanClone27 c : level.m_143280_(
            EntityTypeTest.m_156916_(dev.brivilia.clone27.SupermanClone27.class), x -> x.m_6084_())) {
          applyCloneHealth(c);
        }
      }
    }
  }

  // the stream's source - registered data when this server carries it, the
  // player's own attack source otherwise
  static DamageSource windSource(ServerPlayer p) {
    // Any runtime failure during the registry lookup falls through to the ordinary player attack
    // source instead of skipping the hit.
    try {
      Optional<Holder.Reference<DamageType>> type = p.m_9236_().m_9598_()
          .m_175515_(Registries.f_268580_).m_203636_(SUPER_BREATH);
      if (type.isPresent()) {
        return new DamageSource(type.get(), p);
      }
    } catch (RuntimeException ignored) {
    }
    return p.m_269291_().m_269075_(p);
  }

  static void superBreath(ServerPlayer p) {
    if (!p.m_6084_() || p.m_5833_() || !superman(p)) {
      return;
    }
    dev.brivilia.network.AbilityStatePacket st = dev.brivilia.power.PowerEvents.abilityState(p);
    // The breath must be active, with no cold ticks and no ultimate phase running.
    if (st.superBreathTicks() <= 0 || st.coldTicks() > 0 || st.ultimatePhase() != 0) {
      return;
    }
    // Per-second config converted to per-beat damage: 8 per second gives 8 * 5 / 20 = 2 per beat.
    float pve = Balance42Config.superBreath(false) * WIND_EVERY / 20.0F;
    float pvp = Balance42Config.superBreath(true) * WIND_EVERY / 20.0F;
    // Returns only when neither rate is positive; a zero PvE rate with a positive PvP rate still
    // scans.
    if (!(pve > 0.0F) && !(pvp > 0.0F)) {
      return;
    }

    net.minecraft.world.phys.Vec3 from = p.m_146892_();
    net.minecraft.world.phys.Vec3 dir = p.m_20154_();
    double range = 24.0D;
    net.minecraft.world.damagesource.DamageSource source = windSource(p);
    net.minecraft.world.phys.AABB box = p.m_20191_().m_82400_(range);
    for (LivingEntity t : p.m_9236_().m_6443_(LivingEntity.class, box,
        o -> o != p && dev.brivilia.power.AdvancedPowers.canAffect(p, o))) {
      net.minecraft.world.phys.Vec3 d = t.m_20191_().m_82399_().m_82546_(from);
      double dist = d.m_82553_();
      // in range, inside the cone, in sight and not frozen
      if (dist > range || dist < 0.1D || d.m_82541_().m_82526_(dir) < 0.83D || !p.m_142582_(t)
          || t.m_21023_(dev.brivilia.BriviLia.FROZEN.get())) {
        continue;
      }
      // clear the hurt cooldown for this beat, give it back if the hit did not land
      net.minecraft.world.phys.Vec3 v = t.m_20184_();
      int prior = t.f_19802_;
      // Clearing the cooldown lets the beat land even inside the target's invulnerability window
      // after another hit.
      t.f_19802_ = 0;
      boolean hurt = dev.brivilia.pvp26.Pvp26.hurtBalanced(t, source, pve, pvp, "super-breath");
      if (!hurt) {
        t.f_19802_ = prior;
      } else {
        breathHits++;
      }
      // a hurt, not a shove - the target keeps its own motion
      if (t.m_6084_()) {
        // The velocity saved before the hurt is written back, so the breath deals damage without
        // adding knockback.
        t.m_20256_(v);
        t.f_19864_ = true;
      }
    }
  }

  // throw launches come off a private saved record, read by reflection.
  // Any miss leaves the throw's own landing hit, it never breaks the throw
  private static boolean throwReflection() {
    // A cached success is reused, and after one failure the lookup is not tried again until the
    // class is reloaded.
    if (thrownField != null) {
      return true;
    }
    if (throwReflectionFailed) {
      return false;
    }
    try {
      java.lang.reflect.Field f = GrabThrow26.class.getDeclaredField("THROWN");
      f.setAccessible(true);
      // The nested class is looked up by its binary name, with $ before the inner class name.
      Class<?> saved = Class.forName("dev.brivilia.power.GrabThrow26$Saved");
      java.lang.reflect.Field c = saved.getDeclaredField("caster");
      java.lang.reflect.Field t = saved.getDeclaredField("target");
      c.setAccessible(true);
      t.setAccessible(true);
      savedCaster = c;
      savedTarget = t;
      thrownField = f;
      return true;
    } catch (ReflectiveOperationException | RuntimeException e) {
      throwReflectionFailed = true;
      LOG.warn("Balance: GrabThrow26 not readable, the J throw keeps only its landing hit ({})", e.toString());
      return false;
    }
  }

  /**
   * Iterates a copy of the map's values so the hurt calls below cannot disturb iteration of the
   * live map.
   */
  static void throwLaunches() {
    if (!throwReflection()) {
      return;
    }
    java.util.Map<?, ?> thrown;
    try {
      thrown = (java.util.Map<?, ?>) thrownField.get(null);
    } catch (IllegalAccessException e) {
      return;
    }
    if (thrown == null || thrown.isEmpty()) {
      return;
    }
    for (Object t : new ArrayList<>(thrown.values())) {
      if (t == null || THROWS_SEEN.containsKey(t)) {
        continue;
      }
      // Marked as seen before any check, so a throw that fails a check below is never retried on
      // later ticks.
      THROWS_SEEN.put(t, Boolean.TRUE);
      Object c;
      Object v;
      try {
        c = savedCaster.get(t);
        v = savedTarget.get(t);
      } catch (IllegalAccessException e) {
        continue;
      }
      if (!(c instanceof ServerPlayer caster) || !(v instanceof LivingEntity target)
          || !superman(caster) || !target.m_6084_() || !dev.brivilia.power.AdvancedPowers.canAffect(caster, target)) {
        continue;
      }
      net.minecraft.world.phys.Vec3 flight = target.m_20184_();
      // clear the hurt cooldown for the launch hit, give it back if the hit did not land
      int prior = target.f_19802_;
      target.f_19802_ = 0;
      // The launch hit uses the caster's player attack source, with separate PvE and PvP amounts
      // from the config.
      boolean hurt = dev.brivilia.pvp26.Pvp26.hurtBalanced(target,
          caster.m_269291_().m_269075_(caster),
          Balance42Config.throwLaunch(false), Balance42Config.throwLaunch(true), "throw");
      if (!hurt) {
        target.f_19802_ = prior;
      } else {
        throwHits++;
      }
      // the thrown body keeps its flight
      if (target.m_6084_()) {
        target.m_20256_(flight);
        target.f_19864_ = true;
      }
    }
  }

  // --- the clone's health ---------------------------------------------------

  @SubscribeEvent
  public static void cloneJoin(EntityJoinLevelEvent e) {
    // Client-side joins and entities other than clones are ignored.
    if (e.getLevel().m_5776_() || !(e.getEntity() instanceof dev.brivilia.clone27.SupermanClone27 c)) {
      return;
    }
    applyCloneHealth(c);
  }

  // set only the BASE: attribute modifiers ride on top. The health share is kept
  public static void applyCloneHealth(dev.brivilia.clone27.SupermanClone27 c) {
    AttributeInstance hp = c.m_21051_(Attributes.f_22276_);
    if (hp == null) {
      return;
    }
    double want = Balance42Config.cloneMaxHealth();
    double base = hp.m_22115_();
    // ours when the base is still the stock figure or the one last written here
    CompoundTag data = c.getPersistentData();
    // The base counts as ours when it is still 37.5 or equals the value stored under
    // TAG_CLONE_HEALTH; a base set to anything else is left untouched.
    boolean ours = Math.abs(base - 37.5) < 1.0e-3
        || data.m_128441_(TAG_CLONE_HEALTH) && Math.abs(base - data.m_128459_(TAG_CLONE_HEALTH)) < 1.0e-3;
    if (!ours) {
      return;
    }
    // The wanted value is recorded even when the base already matches, so later calls still
    // recognize it.
    data.m_128347_(TAG_CLONE_HEALTH, want);
    if (Math.abs(base - want) < 1.0e-3) {
      return;
    }
    // The health share is taken before the base changes. A clone at 30 of 37.5 has a share of 0.8;
    // with a configured 60 and no other modifiers it ends at 48 of 60.
    float share = c.m_21233_() > 0 ? Math.max(0.0F, Math.min(1.0F, c.m_21223_() / c.m_21233_())) : 1.0F;
    hp.m_22100_(want);
    if (c.m_6084_()) {
      // Health never drops below 1 here, so shrinking the max cannot kill a living clone.
      c.m_21153_(Math.max(1.0F, share * c.m_21233_()));
    }
    cloneHealthApplied++;
  }

  @SubscribeEvent
  public static void stop(ServerStoppedEvent e) {
    // The weak maps are emptied when the server stops, so no per-entity state carries into the
    // next server started in the same process.
    BUCKETS.clear();
    LAST_CUT.clear();
    HEAT_DWELL.clear();
    THROWS_SEEN.clear();
  }
}
