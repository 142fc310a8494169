/*
 * Keeps a grabbed living entity pinned in front of the player holding it, working beside
 * GrabThrow26's HELD and THROWN maps and PowerEvents.STATES, which it reaches by reflection. Each
 * call to position eases the target from where it stood toward an anchor from GrabRig36,
 * optionally blended with a flight spot from GrabFlyServer45, freezes it and records its pre-grab
 * NoGravity and NoAI flags in a persistent NBT tag. Event handlers cancel a held entity's tick,
 * knockback and outgoing attacks, release grabs on logout and server stop, strip stale tags each
 * server tick, and restore flags from the tag when a tagged entity joins a level with no live grab
 * entry.
 */
package dev.brivilia.power;

import com.mojang.logging.LogUtils;

import dev.brivilia.clone27.SupermanClone27;
import dev.brivilia.combo24.Combo24Server;
import dev.brivilia.uplift37.Uplift37Server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "brivilia")
public final class GrabHold33 {
	/**
	 * Persistent-data key for the compound holding the target's NoGravity and NoAI values from the
	 * Saved record, so an entity saved mid-hold can be repaired in join.
	 */
	public static final String TAG = "sr_hold37";

	private static final Logger LOG = LogUtils.getLogger();

	/**
	 * Any of these handles is null when its lookup failed; every helper below checks for null and
	 * returns null, false or 0 instead of throwing, so a missing member disables only the parts
	 * that need it.
	 */
	private static final Class<?> SAVED = saved();
	private static final Field HELD = field(GrabThrow26.class, "HELD");
	private static final Field THROWN = field(GrabThrow26.class, "THROWN");
	private static final Field CASTER = field(SAVED, "caster");
	private static final Field TARGET = field(SAVED, "target");
	private static final Field GRAVITY = field(SAVED, "gravity");
	private static final Field NO_AI = field(SAVED, "noAI");
	private static final Method RESTORE = method(SAVED, "restore");

	private static final Field STATES = field(PowerEvents.class, "STATES");

	/**
	 * Keyed by target UUID: the ease-in state of the current hold.
	 */
	private static final Map<UUID, Reach> REACH = new HashMap<>();
	/**
	 * Entities whose persistent data carry TAG, kept until untagReleased, untag or stopping
	 * removes them.
	 */
	private static final Map<UUID, LivingEntity> TAGGED = new HashMap<>();

	/**
	 * Diagnostic counters raised by taken, logout, stopping and join; nothing in this class resets
	 * them.
	 */
	public static int ownerDrops;
	public static String lastOwnerDrop = "";
	public static int logoutReleases;
	public static int stopReleases;
	public static int repairs;

	private GrabHold33() {
	}

	private static Class<?> saved() {
		try {
			return Class.forName("dev.brivilia.power.GrabThrow26$Saved");
		} catch (ClassNotFoundException | RuntimeException e) {
			LOG.warn("GrabHold33 cannot find GrabThrow26$Saved; the hold freeze and the Fix37 release are skipped", e);
			return null;
		}
	}

	private static Field field(Class<?> owner, String name) {
		if (owner == null) {
			return null;
		}
		try {
			var f = owner.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		} catch (ReflectiveOperationException | RuntimeException e) {
			LOG.warn("GrabHold33 cannot read {}.{}; that part of the hold is skipped",
					owner.getSimpleName(), name, e);
			return null;
		}
	}

	private static Method method(Class<?> owner, String name) {
		if (owner == null) {
			return null;
		}
		try {
			var m = owner.getDeclaredMethod(name);
			m.setAccessible(true);
			return m;
		} catch (ReflectiveOperationException | RuntimeException e) {
			LOG.warn("GrabHold33 cannot call {}.{}(); a released target only gets its flags back",
					owner.getSimpleName(), name, e);
			return null;
		}
	}

	/**
	 * Returns the Saved record only when the map keyed by the target's UUID holds one whose target
	 * field is this same object, so an entry pointing at another instance counts as none.
	 */
	private static Object entry(Field map, LivingEntity target) {
		if (map == null || TARGET == null || target == null) {
			return null;
		}
		try {
			var v = map.get(null) instanceof Map<?, ?> m ? m.get(target.m_20148_()) : null;
			return v != null && TARGET.get(v) == target ? v : null;
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	private static ServerPlayer caster(Object saved) {
		if (saved == null || CASTER == null) {
			return null;
		}
		try {
			return CASTER.get(saved) instanceof ServerPlayer p ? p : null;
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	private static LivingEntity target(Object saved) {
		if (saved == null || TARGET == null) {
			return null;
		}
		try {
			return TARGET.get(saved) instanceof LivingEntity t ? t : null;
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * Boxed so that null means the flag could not be read; callers then skip recording or
	 * restoring it.
	 */
	private static Boolean flag(Field field, Object saved) {
		if (field == null || saved == null) {
			return null;
		}
		try {
			return field.getBoolean(saved);
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	private static PowerState state(ServerPlayer player) {
		if (STATES == null || player == null) {
			return null;
		}
		try {
			return STATES.get(null) instanceof Map<?, ?> m && m.get(player.m_20148_()) instanceof PowerState s
					? s : null;
		} catch (ReflectiveOperationException | RuntimeException e) {
			return null;
		}
	}

	/**
	 * Requires a HELD entry whose caster is alive, in the same level object as the alive target
	 * and still passing PowerEvents.hasSuit, and the f_46443_ flag of the target's level to be
	 * false; a stale entry without these lets the tick, knockback and attack handlers leave the
	 * entity alone.
	 */
	public static boolean held(LivingEntity target) {
		if (target == null || target.m_9236_().f_46443_) {
			return false;
		}
		var holder = caster(entry(HELD, target));
		return holder != null && holder.m_6084_() && target.m_6084_()
				&& holder.m_9236_() == target.m_9236_() && PowerEvents.hasSuit(holder);
	}

	public static void discardSpring(LivingEntity target, Vec3 ignored) {
		target.m_20256_(Vec3.f_82478_);
		target.f_19789_ = 0.0F;
		target.f_19864_ = true;
	}

	/**
	 * Progress of a pending throw from 0 to 1 over the 6 ticks before throwAt; with throwAt 100
	 * and f_19797_ 97 it gives 1 - 3/6 = 0.5, at 94 or earlier 0, at 100 or later 1, and 0 when no
	 * throw is set.
	 */
	static float windup(ServerPlayer holder) {
		var state = state(holder);
		if (state == null || state.throwAt <= 0) {
			return 0.0F;
		}
		return Mth.m_14036_(1.0F - (state.throwAt - holder.f_19797_) / 6.0F, 0.0F, 1.0F);
	}

	public static boolean position(ServerPlayer holder, LivingEntity target) {
		// Any failed condition drops the Reach entry so a later grab starts a fresh ease-in.
		if (!holder.m_6084_() || !target.m_6084_() || target.m_213877_()
				|| holder.m_9236_() != target.m_9236_()
				|| !AdvancedPowers.canAffect(holder, target) || taken(target)) {
			REACH.remove(target.m_20148_());
			return false;
		}
		var level = holder.m_284548_();
		long now = level.m_46467_();
		// Pruning runs only past 128 entries and removes those not seen for more than 40 ticks.
		if (REACH.size() > 128) {
			REACH.values().removeIf(r -> now - r.seen > 40L);
		}
		var reach = REACH.get(target.m_20148_());
		// A new ease-in starts from the target's current position when there is no entry, another
		// holder owns it, or it was last seen more than 2 ticks ago, so a resumed grab glides
		// instead of snapping.
		if (reach == null || !reach.holder.equals(holder.m_20148_()) || now - reach.seen > 2L) {
			reach = new Reach(holder.m_20148_(), target.m_20182_(), now);
			REACH.put(target.m_20148_(), reach);
		}
		reach.seen = now;
		// tag stores the Saved record's original flags, not the entity's own, which the next lines
		// force to true.
		tag(target);
		if (target instanceof Mob mob) {
			mob.m_21557_(true);
			mob.m_6710_(null);
			mob.m_21573_().m_26573_();
		}
		target.m_20242_(true);
		float windup = windup(holder);
		Vec3 anchor = GrabRig36.anchor(level, holder, target,
				holder.m_20182_(), holder.m_146908_(), holder.m_146909_(), windup);
		// When a flight spot exists it replaces a null anchor, otherwise the anchor is
		// interpolated toward it by the weight GrabFlyServer45.flight returns.
		var fly = flight(level, holder, target, now);
		if (fly != null) {
			anchor = anchor == null ? fly : anchor.m_165921_(fly, GrabFlyServer45.flight(holder));
		}
		// With no anchor the target is held where it already stands.
		var goal = anchor == null ? target.m_20182_() : anchor;
		// With REACH_TICKS 5, two ticks in t is 0.4 and smooth gives 0.352, so the target sits
		// 35.2% of the way from its start to the anchor; if that blended spot is not clear it goes
		// straight to the anchor.
		float t = (now - reach.start) / (float) GrabRig36.REACH_TICKS;
		if (anchor != null && t < 1.0F) {
			var blend = reach.from.m_165921_(anchor, GrabRig36.smooth(t));
			if (GrabRig36.clear(level, target, blend)) {
				goal = blend;
			}
		}
		// Players are moved through their f_8906_ connection keeping their own yaw and pitch;
		// other entities through m_6034_.
		if (target instanceof ServerPlayer player) {
			player.f_8906_.m_9774_(goal.f_82479_, goal.f_82480_, goal.f_82481_,
					player.m_146908_(), player.m_146909_());
		} else {
			target.m_6034_(goal.f_82479_, goal.f_82480_, goal.f_82481_);
		}
		discardSpring(target, Vec3.f_82478_);
		return true;
	}

	private static Vec3 flight(ServerLevel level, ServerPlayer holder,
			LivingEntity target, long now) {
		// Flight counts only with the f_35935_ ability flag set, m_20096_ and m_20159_ false, and
		// no throw windup under way; spot may return null.
		boolean flying = holder.m_150110_().f_35935_ && !holder.m_20096_()
				&& !holder.m_20159_() && windup(holder) <= 0.0F;
		return GrabFlyServer45.spot(level, holder, target, flying, now);
	}

	private static boolean taken(LivingEntity target) {
		// Another system's hold wins in the order combo, uplift, clone, and the winner's name is
		// recorded for diagnostics.
		String owner = Combo24Server.targetActive(target) ? "combo"
				: Uplift37Server.targetActive(target) ? "uplift"
				: Owners37.cloneHeld(target) ? "clone" : null;
		if (owner == null) {
			return false;
		}
		ownerDrops++;
		lastOwnerDrop = owner;
		return true;
	}

	private static void tag(LivingEntity target) {
		var data = target.getPersistentData();
		// 10 is the NBT compound tag type
		if (!data.m_128425_(TAG, 10)) {
			// Written only once per hold because of the check above, so later ticks never
			// overwrite the original values with the forced ones; if either flag is unreadable
			// nothing is written and the entity is not tracked.
			var saved = entry(HELD, target);
			var noGravity = flag(GRAVITY, saved);
			var noAi = flag(NO_AI, saved);
			if (noGravity == null || noAi == null) {
				return;
			}
			var tag = new CompoundTag();
			tag.m_128379_("NoGravity", noGravity);
			tag.m_128379_("NoAI", noAi);
			data.m_128365_(TAG, tag);
		}
		TAGGED.put(target.m_20148_(), target);
	}

	private static void untag(LivingEntity e) {
		e.getPersistentData().m_128473_(TAG);
		TAGGED.remove(e.m_20148_());
	}

	/**
	 * Prefers Saved.restore; only when it is unavailable or throws are the two recorded flags put
	 * back directly.
	 */
	private static void restore(Object saved, LivingEntity target) {
		if (RESTORE != null) {
			try {
				RESTORE.invoke(saved);
				return;
			} catch (ReflectiveOperationException | RuntimeException e) {
				LOG.warn("GrabHold33 could not restore a released grab target", e);
			}
		}
		var noGravity = flag(GRAVITY, saved);
		var noAi = flag(NO_AI, saved);
		if (target != null && noGravity != null) {
			target.m_20242_(noGravity);
		}
		if (target instanceof Mob mob && noAi != null) {
			mob.m_21557_(noAi);
		}
	}

	private static void clearGrab(ServerPlayer caster, LivingEntity target, boolean sync) {
		var state = state(caster);
		// Leaves the state alone when it names a different grabbed target, so releasing one entity
		// cannot wipe another grab.
		if (state == null || (state.grabbed != null && !state.grabbed.equals(target.m_20148_()))) {
			return;
		}
		state.grabbed = null;
		state.grabbedId = -1;
		state.throwAt = 0;
		state.throwUntil = 0;
		if (sync && !caster.m_9232_()) {
			PowerEvents.sync(caster, state);
		}
	}

	/**
	 * Releases every entry, or with a non-null who only those whose caster or target is that
	 * player by identity, and returns how many were removed.
	 */
	private static int release(Field map, ServerPlayer who, boolean sync) {
		if (map == null) {
			return 0;
		}
		Map<?, ?> entries;
		try {
			entries = map.get(null) instanceof Map<?, ?> m ? m : null;
		} catch (ReflectiveOperationException | RuntimeException e) {
			return 0;
		}
		if (entries == null || entries.isEmpty()) {
			return 0;
		}
		int released = 0;
		var it = entries.values().iterator();
		while (it.hasNext()) {
			var saved = it.next();
			var caster = caster(saved);
			var target = target(saved);
			if (who != null && caster != who && target != who) {
				continue;
			}
			// Removed through the iterator before restoring, so an entry is dropped and counted
			// even when its restore fails.
			it.remove();
			released++;
			try {
				restore(saved, target);
				if (target != null) {
					REACH.remove(target.m_20148_());
					untag(target);
					if (caster != null) {
						// The leaving player is never synced; other casters are synced when asked.
						clearGrab(caster, target, sync && caster != who);
					}
				}
			} catch (RuntimeException e) {
				LOG.warn("GrabHold33 could not fully release a grab", e);
			}
		}
		return released;
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		try {
			logoutReleases += release(HELD, player, true) + release(THROWN, player, true);
			// Also strips the tag from the player in case the player was the one being held.
			untag(player);
		} catch (RuntimeException e) {
			LOG.warn("GrabHold33 could not release the grabs of a leaving player", e);
		}
	}

	@SubscribeEvent
	public static void stopping(ServerStoppingEvent event) {
		try {
			// No sync while stopping; after release the flags are back, so every remaining tag is
			// stripped before the save.
			stopReleases += release(HELD, null, false) + release(THROWN, null, false);
			for (var e : TAGGED.values()) {
				e.getPersistentData().m_128473_(TAG);
			}
		} catch (RuntimeException e) {
			LOG.warn("GrabHold33 could not release every grab before the save", e);
		}
		TAGGED.clear();
		REACH.clear();
	}

	@SubscribeEvent
	public static void untagReleased(TickEvent.ServerTickEvent event) {
		// Entities that are removed leave the set with their data untouched, ones still in HELD or
		// THROWN stay, the rest lose TAG; on an error the whole set is cleared and any leftover
		// tags are handled by join.
		if (event.phase != TickEvent.Phase.END || TAGGED.isEmpty()) {
			return;
		}
		try {
			var it = TAGGED.values().iterator();
			while (it.hasNext()) {
				var e = it.next();
				if (e.m_213877_()) {
					it.remove();
					continue;
				}
				if (entry(HELD, e) != null || entry(THROWN, e) != null) {
					continue;
				}
				e.getPersistentData().m_128473_(TAG);
				it.remove();
			}
		} catch (RuntimeException e) {
			LOG.warn("GrabHold33 could not clear released grab tags", e);
			TAGGED.clear();
		}
	}

	@SubscribeEvent
	public static void join(EntityJoinLevelEvent event) {
		// Repairs an entity saved while held: if it carries TAG and no grab entry names this
		// instance, its flags come back from the tag and the tag is removed.
		if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity living)) {
			return;
		}
		try {
			var data = living.getPersistentData();
			if (!data.m_128425_(TAG, 10)
					|| entry(HELD, living) != null || entry(THROWN, living) != null) {
				return;
			}
			var tag = data.m_128469_(TAG);
			// A SupermanClone27 takes its gravity flag from its own flying state rather than the
			// tag.
			living.m_20242_(living instanceof SupermanClone27 clone
					? clone.flying() : tag.m_128471_("NoGravity"));
			if (living instanceof Mob mob) {
				mob.m_21557_(tag.m_128471_("NoAI"));
			}
			data.m_128473_(TAG);
			repairs++;
		} catch (RuntimeException e) {
			LOG.warn("GrabHold33 could not repair a held entity's flags", e);
		}
	}

	public static int taggedCount() {
		return TAGGED.size();
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void tick(LivingEvent.LivingTickEvent event) {
		var target = event.getEntity();
		if (held(target)) {
			if (target.f_20916_ > 0) {
				target.f_20916_--;
			}
			if (target.f_19802_ > 0) {
				target.f_19802_--;
			}
			discardSpring(target, Vec3.f_82478_);
			event.setCanceled(true);
		}
	}

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void knockback(LivingKnockBackEvent event) {
		if (held(event.getEntity())) {
			event.setCanceled(true);
		}
	}

	/**
	 * Cancels any attack whose source entity is itself held, so a grabbed entity cannot deal
	 * damage.
	 */
	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void attack(LivingAttackEvent event) {
		var source = event.getSource().m_7639_();
		if (source instanceof LivingEntity living && held(living)) {
			event.setCanceled(true);
		}
	}

	/**
	 * Ease-in record: the holder's UUID, the target's position when it began, its start time and
	 * the last game time position refreshed it.
	 */
	private static final class Reach {
		final UUID holder;
		final Vec3 from;
		final long start;
		long seen;

		Reach(UUID holder, Vec3 from, long start) {
			this.holder = holder;
			this.from = from;
			this.start = start;
			this.seen = start;
		}
	}
}
