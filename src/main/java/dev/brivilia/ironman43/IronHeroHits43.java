package dev.brivilia.ironman43;

import dev.brivilia.balance42.Balance42;
import dev.brivilia.combo24.Combo24Server;
import dev.brivilia.pvp26.Pvp26;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;

/**
 * Armour wear from direct hero hits on a suited player: each qualifying hit wears the struck
 * part by three percent per point of damage (capped at 45), banking fractions per part, and
 * scales the damage by that part's vulnerability.
 */
public final class IronHeroHits43 {
	private IronHeroHits43() {}

	public static final float HERO_WEAR = 3.0f;
	static final int SPARK_TICKS = 4;

	/** Damage type paths that count as hero hits when the attacker has the suit deployed. */
	static final Set<String> IRON_TYPES = Set.of(
		"repulsor", "repulsor_array", "unibeam", "fin_cannon", "claw_blaster",
		"ironman_laser", "nano_blade", "nano_ram", "nano_mallet", "nano_missile");

	/** A direct, non-projectile, non-explosion hit by a living attacker that counts as a hero. */
	public static boolean heroHit(DamageSource src) {
		if (src == null) return false;
		Entity a = src.m_7639_();
		if (!(a instanceof LivingEntity l)) return false;
		// Only hits whose direct entity is the attacker itself count, so thrown or fired damage is
		// excluded.
		if (src.m_7640_() != a || src.m_7640_() instanceof Projectile || src.m_269533_(DamageTypeTags.f_268524_)) return false;
		// This tagged type counts only while Pvp26.inSkill() reports true; any failure counts as
		// false.
		if (src.m_269533_(DamageTypeTags.f_268415_) && !superSkill()) return false;
		// A deployed-suit player attacker counts only for the listed types. Other attackers are
		// judged by Balance42, and any failure there means not a hero hit.
		if (l instanceof Player pl && IronMan43.deployed(pl)) return IRON_TYPES.contains(path(src));
		try { return Balance42.pvpTarget(l); }
		catch (Throwable t) { return false; }
	}

	static boolean superSkill() {
		try { return Pvp26.inSkill(); }
		catch (Throwable t) { return false; }
	}

	static String path(DamageSource src) {
		// Empty when the damage type has no key, which never matches IRON_TYPES.
		return src.m_269150_().m_203543_().map(k -> k.m_135782_().m_135815_()).orElse("");
	}

	/** Last spark time per player, so sparks fire at most every SPARK_TICKS. */
	private static final Map<UUID, Long> SPARKED = new HashMap<>();

	/** Fractional wear banked per part for each player, since wear is applied in whole percents. */
	private static final Map<UUID, float[]> CARRY = new HashMap<>();

	public static long heroHits;
	public static long heroWorn;
	public static long heroLost;
	public static float lastHeroIn;
	public static float lastHeroOut;
	static void early(LivingDamageEvent e) {
		if (!(e.getEntity() instanceof ServerPlayer)) return;
		// Arms late() with this event and the shield's counter as it stood before other listeners
		// ran.
		if (heroHit(e.getSource())) { shieldEvent = e; shieldCount = shieldCount(); }
	}

	public static float lastHeroWear;
	public static float lastHeroVuln;
	public static int lastHeroPart = -1;
	public static String lastHeroType = "";
	static void late(LivingDamageEvent e) {
		// The armed event is cleared on every call, so a stale one can never match a later event.
		boolean mine = shieldEvent == e;
		shieldEvent = null;
		if (!(e.getEntity() instanceof ServerPlayer p)) return;
		// Written as !(x > 0) so NaN is rejected too.
		if (!(e.getAmount() > 0)) return;
		if (p.m_6103_() > 0) return;
		if (!NanoDamage43.suited(p)) return;
		DamageSource src = e.getSource();
		if (!heroHit(src)) return;
		/* If the shield softened this same hit, reapply its before/after ratio to the current amount. */
		if (mine && shieldCount >= 0 && shieldCount() > shieldCount) {
			float before = shieldFloat(0), after = shieldFloat(1);
			// NaN values fail these checks, leaving the amount untouched.
			if (before > 0 && Math.abs(e.getAmount() - after) > 1e-4f) {
				e.setAmount(e.getAmount() * after / before);
				shieldReapplied++;
			}
		}
		ItemStack s = IronMan43.housing(p);
		Vec3 at = NanoDamage43.impact(p, src);
		int part = NanoDamage43.partAt(p, at);
		byte[] w = NanoDamage43.all(s);
		int n = w[part];
		float amount = e.getAmount(), vuln = NanoDamage43.vulnerable(n);
		// Three percent per damage point, capped at 45: 20 damage gives 45.
		float pct = Math.min(45.0f, amount * HERO_WEAR);
		float[] carry = CARRY.computeIfAbsent(p.m_20148_(), k -> new float[6]);
		// Whole percents are applied and the remainder is banked per part. Two 2.5-damage hits
		// wear 7 then 8, since 7.5 leaves 0.5 to carry.
		float due = pct + carry[part]; pct = (float) Math.floor(due + 1e-4f);
		carry[part] = Math.max(0, due - pct);
		heroHits++; lastHeroIn = amount; lastHeroVuln = vuln; lastHeroPart = part;
		// Reported as 0 when the part was already at zero.
		lastHeroWear = n > 0 ? pct : 0;
		lastHeroType = path(src);
		NanoDamage43.lastPart = part; NanoDamage43.lastRule = "hero";
		if (n > 0 && pct > 0) {
			// Kept so the critical warning can detect crossing below 25.
			byte[] before = w.clone();
			byte[] hits = NanoDamage43.hits(s);
			NanoDamage43.mark(hits, part, NanoDamage43.impactOn(p, part, at), pct);
			boolean lost = NanoDamage43.wear(w, part, pct);
			NanoDamage43.hit(p, before, w);
			NanoDamage43.put(s, w);
			NanoDamage43.putHits(s, hits);
			heroWorn++;
			if (lost) {
				heroLost++; NanoDamage43.partsLost++;
				NanoDamage43.friday(p, NanoDamage43.SAY[part] + " ARMOUR LOST, FUNCTIONS OFFLINE.  ALT: MOVE NANITES THERE", ChatFormatting.RED);
				p.m_9236_().m_6269_(null, p, SoundEvents.f_12018_, SoundSource.PLAYERS, 1, 0.6f);
			} else if (before[part] >= 25 && w[part] < 25 && w[part] > 0) {
				NanoDamage43.friday(p, NanoDamage43.SAY[part] + " ARMOUR CRITICAL  " + w[part] + "%", ChatFormatting.GOLD);
				p.m_9236_().m_6269_(null, p, SoundEvents.f_12170_.m_203334_(), SoundSource.PLAYERS, 0.5f, 0.7f);
			}
		}
		long now = p.m_9236_().m_46467_();
		Long last = SPARKED.get(p.m_20148_());
		// Also fires when game time went backwards.
		if (last == null || now - last >= SPARK_TICKS || now < last) {
			SPARKED.put(p.m_20148_(), now);
			NanoDamage43.spark(p, NanoDamage43.partPos(p, part), true);
		}
		// Damage is scaled by the part's vulnerability whether or not wear was applied.
		lastHeroOut = amount * vuln;
		e.setAmount(lastHeroOut);
		/* Run the combo and titan caps again on the rescaled amount. */
		try { Combo24Server.capIntermediate(e); } catch (Throwable ignored) {}
		titanCap(e);
	}

	/* Looked up once by reflection, since the titan module may be absent. */
	private static Method titanCapMethod; private static boolean titanLooked;
	/**
	 * The method is looked up once; if it is absent this call does nothing.
	 */
	static void titanCap(LivingDamageEvent e) {
		if (!titanLooked) { titanLooked = true;
			try { titanCapMethod = Class.forName("dev.brivilia.ironman43.titan.TitanServer43").getMethod("capIntermediate", LivingDamageEvent.class); }
			catch (Throwable t) { titanCapMethod = null; } }
		if (titanCapMethod != null) try { titanCapMethod.invoke(null, e); } catch (Throwable ignored) {}
	}

	/** Shield's softened-blow total seen by early(), or -1 when unavailable. */
	private static long shieldCount = -1;
	/** The event early() armed; late() only reapplies the shield ratio for this same event. */
	private static LivingDamageEvent shieldEvent;

	public static long shieldReapplied;
	private static Field[] shieldFields; private static boolean shieldLooked;
	/**
	 * Looked up once; null when the class or any field is missing.
	 */
	static Field[] shieldFields() {
		if (!shieldLooked) { shieldLooked = true;
			try { Class<?> sv = Class.forName("dev.brivilia.ironman43.skill.ShieldServer43");
				shieldFields = new Field[] { sv.getField("blowsSoftened"), sv.getField("explosionsSoftened"),
					sv.getField("lastBefore"), sv.getField("lastAfter") }; }
			catch (Throwable t) { shieldFields = null; } }
		return shieldFields;
	}
	static long shieldCount() {
		Field[] f = shieldFields();
		// Total of blows and explosions softened, or -1 when unreadable.
		try { return f == null ? -1 : f[0].getLong(null) + f[1].getLong(null); } catch (Throwable t) { return -1; }
	}
	/** lastBefore (0) / lastAfter (1) of the most recently softened blow, or NaN when unavailable. */
	static float shieldFloat(int i) {
		Field[] f = shieldFields();
		try { return f == null ? Float.NaN : f[2 + i].getFloat(null); } catch (Throwable t) { return Float.NaN; }
	}

	@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class IronHeroSetup43 {
		private IronHeroSetup43() {}
		/** Registers early() at HIGHEST and late() at LOWEST on the Forge bus, once. */
		@SubscribeEvent
		public static void ironHeroLoadComplete43(FMLLoadCompleteEvent e) { e.enqueueWork(() -> {
			// Guards against adding the listeners twice.
			if (registered) return;
			registered = true;
			// HIGHEST and LOWEST bracket every other damage listener, so late() sees the final
			// amount.
			MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, LivingDamageEvent.class, IronHeroHits43::early);
			MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDamageEvent.class, IronHeroHits43::late);
		}); }
	}
	private static boolean registered;
}
