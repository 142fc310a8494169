/*
 * Builds the animation layers for the clone's effect moves: a fading heat-vision overlay, ice and
 * super breath poses, a braced leg stance with a head lean, and raised, looping arm poses for
 * laser blasting. Each layer keeps a previous and a current weight, which its update method
 * advances once per tick from the shared rig's action, intent, ground and game-time state.
 * Transform reads then interpolate between the two weights with the partial tick. Sampler seeks a
 * named clip to any age, so a layer can read a clip pose without playing the clip. Stance reads
 * the breath layer's on flags and ages, and BlastLife reads BlastArms' amount, so those layers
 * depend on values the other layers have already produced.
 */
package dev.brivilia.clone27.client;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.api.layered.ModifierLayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.brivilia.anim39.Stance39Math;
import dev.brivilia.clone27.SupermanClone27;

import net.minecraft.util.Mth;

/**
 * Effect clip layers: aimed heat vision, ice/super breath, and the braced
 * stance and arm poses that go with them.
 */
final class CloneHeat40 {
	/** Breath poses lead the effect by six ticks. */
	static final int BREATH_LEAD = 6;
	/** 0 = ice breath, 1 = super breath. */
	static final int ICE = 0, WIND = 1;
	/** Clip names, indexed by breath mode. */
	static final String[] BREATH_CLIPS = {
		"ice_breath", "super_breath"
	};

	/**
	 * Not instantiable; the class only holds the nested layer types and shared constants.
	 */
	private CloneHeat40() {}

	/**
	 * Every weight in this class eases through the same curve as the main animator.
	 */
	static float smooth(float x) {
		return CloneAnimator37.smooth(x);
	}

	/** Reused seek state for one effect clip. */
	static final class Sampler {
		private final String name;
		private KeyframeAnimation data;
		private KeyframeAnimationPlayer player;
		/**
		 * Sentinel whole tick; together with the null player, it makes the first seek always build
		 * a player.
		 */
		private int tick = Integer.MIN_VALUE;

		Sampler(String name) { this.name = name; }

		/** Set this sampler's pose for an absolute clip-playback age. */
		boolean seek(float time) {
			var d = CloneAnimator37.clip(name);
			if (d == null) { player = null; return false; }
			// Negative ages clamp to 0, and finite clips stop at endTick so they hold their last
			// pose. For example, with endTick 20 a seek to 23.4 gives t = 20 and whole = 20.
			float t = Math.max(0f, d.isInfinite ? time : Math.min(time, d.endTick));
			int whole = (int) Math.floor(t);
			// Playback ticks are integers; only their fractional
			// offset is mutable. Rebuild at each whole tick or clip
			// change.
			if (d != data || whole != tick || player == null) {
				data = d;
				tick = whole;
				player = new KeyframeAnimationPlayer(d, whole);
			}
			// Only the fraction is applied here. For t = 12.75 the player is built at tick 12 and
			// set up with 0.75.
			player.setupAnim(t - whole);
			return true;
		}

		/** Read the part transform; unchanged while no clip is loaded. */
		Vec3f get(String part, TransformType type, Vec3f previous) {
			return player == null ? previous
				: player.get3DTransform(part, type, 0f, previous);
		}
	}

	/** Overlay layer that fades the heat-vision clip in and out. */
	static final class Heat extends ModifierLayer<IAnimation> {
		private final CloneAnimator37.Rig rig;
		private boolean active;

		Heat(CloneAnimator37.Rig rig) {
			this.rig = rig;
		}

		/**
		 * Drops every modifier and the current animation, and clears active, so the next
		 * update(true) starts a fresh fade-in.
		 */
		void reset() {
			while (size() > 0) removeModifier(0);
			setAnimation(null);
			active = false;
		}

		void update(boolean heating) {
			// Acts only when the heating flag changes; repeated calls with the same value do
			// nothing.
			if (active == heating) return;
			IAnimation animation = null;
			if (heating) {
				var data = CloneAnimator37.clip("heat_vision");
				if (data == null) return;  // keep prior state, retry later
				animation = new CloneMotion40.AimClip(data);
			}
			// active changes only after the clip has been found, so a missing clip leaves the
			// state untouched and the next call tries again.
			active = heating;
			// The blend is built with 6 when starting and 10 when stopping, and the rig is told
			// about it before the fade is installed.
			var blend = new CloneAnimator37.Blend(heating ? 6 : 10, false);
			rig.blended(blend);
			// With heating off, animation is null, so the layer fades out to no animation.
			replaceAnimationWithFade(blend, animation, true);
			CloneAnimator37.lastHeatClip = heating ? "heat_vision" : "";
		}
	}

	/** Two independently fading breath selections. */
	static final class Breath implements IAnimation {
		static final float FADE_IN_TICKS = 4.0f;
		static final float FADE_OUT_TICKS = 7.0f;
		private final CloneAnimator37.Rig rig;
		private final Sampler[] clips = {
			new Sampler(BREATH_CLIPS[ICE]),
			new Sampler(BREATH_CLIPS[WIND])
		};
		/**
		 * Per-mode weights for this tick and the previous one; reads interpolate between them with
		 * the partial tick.
		 */
		private final float[] weight = new float[2];
		private final float[] oldWeight = new float[2];
		private final boolean[] on = new boolean[2];
		/**
		 * Game time at which each mode's clip age counts from.
		 */
		private final long[] start = new long[2];
		private long now;

		Breath(CloneAnimator37.Rig rig) {
			this.rig = rig;
		}

		void reset() {
			for (int i = 0; i < 2; i++) {
				weight[i] = oldWeight[i] = 0f;
				on[i] = false;
			}
		}

		/** The current breath mode, or -1. */
		int mode() {
			// Action 5 maps to ice and action 6 to super breath, but only while the action age is
			// inside its duration.
			var r = rig;
			if (!r.alive) return -1;
			int act = r.action;
			if ((act == 5 || act == 6)
				&& r.actionAge(0f) < SupermanClone27.duration(act))
				return act == 5 ? ICE : WIND;
			if (act == 0 && (r.intent == 5 || r.intent == 6)) {
				// During a windup, the pose engages once at most BREATH_LEAD ticks remain. For
				// example, with a 20-tick windup at age 15, left is 5, which is at most 6, so the
				// mode is returned early.
				float left = r.windupTicks(r.intent) - r.windupAge(r.intent, 0f);
				if (left <= BREATH_LEAD)
					return r.intent == 5 ? ICE : WIND;
			}
			return -1;
		}

		/** Advance mutually exclusive ice/super windows. */
		void update() {
			now = rig.gameTime;
			int mode = mode();
			// mode() returns a single value, so at most one mode is wanted at a time and the other
			// mode only fades out.
			for (int i = 0; i < 2; ++i) {
				boolean want = mode == i;
				// the clip restarts only on the inactive-to-active rising edge
				if (want && !on[i] && weight[i] <= 0f) start[i] = now;
				on[i] = want;
				oldWeight[i] = weight[i];
				// Fade-in adds 0.25 per tick, giving 0.25, 0.5, 0.75, 1 over four ticks; fade-out
				// removes 1/7 per tick.
				weight[i] = want ? Math.min(1f, weight[i] + 1f / FADE_IN_TICKS)
					: Math.max(0f, weight[i] - 1f / FADE_OUT_TICKS);
			}
		}

		boolean on(int m) { return on[m]; }

		/** Clip age: plays through once, then loops a 40-tick span after the first 16 ticks. */
		float age(int m, float partial) {
			// Negative gaps clamp to 0. For example, dt = 60 exceeds 56, so it becomes 16 + (44 %
			// 40) = 20; dt = 56 stays at 56 and dt = 57 wraps to 17.
			long dt = Math.max(0L, now - start[m]);
			long settle = 16L;
			long period = 40L;
			if (dt > settle + period)
				dt = settle + (dt - settle) % period;
			return dt + partial;
		}

		float weight(int m, float partial) {
			return smooth(Mth.m_14179_(partial, oldWeight[m], weight[m]));
		}

		/** The layer runs while either fading contribution may still deviate. */
		public boolean isActive() {
			// The old weights are included so the frame on which a weight drops to 0 still
			// renders.
			return weight[ICE] > 0f || oldWeight[ICE] > 0f
				|| weight[WIND] > 0f || oldWeight[WIND] > 0f;
		}

		public void setupAnim(float partial) {}

		/** Apply every active breath clip in mode order. Only the strongest
		 *  is recorded in the breath statistics. */
		public Vec3f get3DTransform(String bone, TransformType type,
			float partial, Vec3f previous) {
			boolean torso = "torso".equals(bone);
			boolean right = "rightArm".equals(bone);
			// Only the torso and both arms are touched, and the torso only in rotation.
			if (!(torso || right || "leftArm".equals(bone))) return previous;
			if (torso && type != TransformType.ROTATION) return previous;
			Vec3f v = previous;
			float shown = 0f;
			int shownMode = -1;
			float shownAge = 0f;
			// Ice is applied first, and super breath blends over the result, because v carries
			// forward between the two modes.
			for (int m = 0; m < 2; m++) {
				float w = weight(m, partial);
				if (w < 0.001f) continue;
				float age = age(m, partial);
				var clip = clips[m];
				if (!clip.seek(age)) continue;
				Vec3f c = clip.get(bone, type, v);
				// Additive terms read with a zero fallback, so an axis the clip does not animate
				// adds nothing.
				Vec3f a = clip.get(bone, type, Vec3f.ZERO);
				switch (type) {
					// On the torso, only X is blended toward the clip, while Y and Z add the
					// clip's own value scaled by w; the arms blend all three axes.
					case ROTATION -> v = torso
						? new Vec3f(
							Mth.m_14179_(w, v.getX(), c.getX()),
							v.getY() + a.getY() * w,
							v.getZ() + a.getZ() * w)
						: new Vec3f(
							Mth.m_14179_(w, v.getX(), c.getX()),
							Mth.m_14179_(w, v.getY(), c.getY()),
							Mth.m_14179_(w, v.getZ(), c.getZ()));
					case BEND -> v = new Vec3f(
						Mth.m_14179_(w, v.getX(), c.getX()),
						Mth.m_14179_(w, v.getY(), c.getY()),
						v.getZ());
					// subtract the arm's default pivot so only the clip's
					// offset is added
					case POSITION -> {
						// For example, a right-arm clip X of -4 at w = 0.5 adds (-4 + 5) * 0.5 =
						// 0.5.
						float x0 = right ? -5f : 5f;
						// Read with the default pivot as fallback, so an axis the clip does
						// not animate adds nothing.
						Vec3f p = clip.get(bone, type, new Vec3f(x0, 2f, 0f));
						v = new Vec3f(
							v.getX() + (p.getX() - x0) * w,
							v.getY() + (p.getY() - 2f) * w,
							v.getZ() + p.getZ() * w);
					}
					default -> {}
				}
				// The strict comparison means a tie keeps the earlier mode, which is ice.
				if (w > shown) { shown = w; shownMode = m; shownAge = age; }
			}
			// count one frame per torso visit, not per limb visit
			if (shownMode >= 0 && torso) {
				CloneAnimator37.breathFrames++;
				// Recorded as 1 for ice and 2 for super breath.
				CloneAnimator37.lastBreathMode =
					shownMode == ICE ? 1 : 2;
				CloneAnimator37.lastBreathAge = shownAge;
			}
			return v;
		}
	}

	/** Braced leg stance while heat vision, laser blast or breath is in use. */
	static final class Stance implements IAnimation {
		static final float FADE_IN = 1f / 6f;
		// airborne exits are faster than grounded ones
		static final float FADE_OUT = 0.2f;
		static final float FADE_AIR = 1f / 3f;
		static final float BREATH_FADE_IN = 0.25f;
		static final float BREATH_FADE_OUT = 1f / 6f;
		static final float HEAT_PERIOD = 49f;
		static final float BLAST_PERIOD = 33f;
		static final float BLAST_LOOP_START = 10f;
		static final float SWAY_TWIST = 0.008726646f;
		private final CloneAnimator37.Rig rig;
		final Head head = new Head(this);
		private final Sampler heatClip = new Sampler("heat_vision");
		private final Sampler blastClip = new Sampler("laser_blast");
		private float weight, oldWeight;
		private final float[] breathWeight = new float[2];
		private final float[] oldBreathWeight = new float[2];
		private float walk, oldWalk;
		private boolean heating, blasting;
		private long heatStart, blastStart, now;
		/**
		 * Incoming leg rotation X, Y and Z plus the knee bend, captured from the most recent reads
		 * of each leg; solve blends away from these values.
		 */
		private final float[] inR = new float[4], inL = new float[4];
		private float inLean;
		private float e, leanAdd, kneeNow, thighNow, yawNow;
		/**
		 * Solved offsets: indices 0 to 2 shift the body, and 3 and 4 replace the right and left
		 * leg Z rotation.
		 */
		private final float[] plant = new float[5];
		private final float[] outR = new float[4], outL = new float[4];

		Stance(CloneAnimator37.Rig rig) { this.rig = rig; }

		/** Clear the weights and engagement edges. */
		void reset() {
			weight = oldWeight = 0f;
			breathWeight[ICE] = breathWeight[WIND] = oldBreathWeight[ICE]
				= oldBreathWeight[WIND] = 0f;
			blasting = heating = false;
			e = leanAdd = 0f;
		}

		void update() {
			var r = rig;
			now = r.gameTime;
			int act = r.action;
			boolean heat = CloneAnimator37.laser(act) || act == 0 && CloneAnimator37.laser(r.intent);
			boolean blast = CloneAnimator37.blast(act) || act == 0 && CloneAnimator37.blast(r.intent);
			// Start times reset only on the rising edge, so the phase and clip age run
			// continuously while the move lasts.
			if (heat && !heating) heatStart = now;
			if (blast && !blasting) blastStart = now;
			heating = heat;
			blasting = blast;

			// these actions own the full body
			boolean busy = act == 7 || act == 18
				|| act == 8 || act == 9 || act == 10;
			boolean grounded = r.onGround && !r.flying;
			// The brace needs a live clone on the ground, outside fluid and outside the full-body
			// actions; otherwise it fades out.
			boolean ok = r.alive && grounded && !busy && !r.inFluid;
			boolean want = heat && ok;
			oldWeight = weight;
			// Engaging adds 1/6 per tick. Releasing removes 0.2 per tick on the ground and 1/3 per
			// tick when airborne.
			float step = want ? FADE_IN : grounded ? FADE_OUT : FADE_AIR;
			weight = want ? Math.min(1f, weight + step)
				: Math.max(0f, weight - step);
			for (int m = 0; m < 2; ++m) {
				// A breath mode braces only while the breath layer has it switched on and the same
				// ground conditions hold.
				boolean on = ok && r.breathLayer.on(m);
				oldBreathWeight[m] = breathWeight[m];
				float s = on ? BREATH_FADE_IN
					: grounded ? BREATH_FADE_OUT : FADE_AIR;
				breathWeight[m] = on ? Math.min(1f, breathWeight[m] + s)
					: Math.max(0f, breathWeight[m] - s);
			}

			oldWalk = walk;
			var c = r.entity();
			float speed = c == null ? 0f : c.f_267362_.m_267731_();
			// walk follows the entity's movement speed scaled by 2.2, and strength multiplies by
			// one minus it, so moving weakens the brace.
			walk = Mth.m_14179_(0.35f, walk,
				Mth.m_14036_(speed * 2.2f, 0f, 1f));
		}

		float strength(float partial) {
			return smooth(Mth.m_14179_(partial, oldWeight, weight))
				* (1f - Mth.m_14179_(partial, oldWalk, walk));
		}

		/** One breath mode's own fading gradient, with the same movement
		 *  attenuation as the heat contribution. */
		float breathStrength(int m, float partial) {
			return smooth(Mth.m_14179_(partial,
				oldBreathWeight[m], breathWeight[m]))
				* (1f - Mth.m_14179_(partial, oldWalk, walk));
		}

		float laserBreath(float partial) {
			// Blasting takes precedence over heat. Before BLAST_LOOP_START the value is held at
			// -1, and after that its phase advances 2π every BLAST_PERIOD ticks.
			if (blasting) {
				float t = now - blastStart + partial - BLAST_LOOP_START;
				return t <= 0f ? -1f
					: -Mth.m_14089_(t * 6.2831855f
						/ BLAST_PERIOD);
			}
			float t = now - heatStart + partial;
			// The heat phase advances 2π every HEAT_PERIOD ticks from when heating began.
			return Mth.m_14031_(t * 6.2831855f
				/ HEAT_PERIOD);
		}

		float sway(float partial) {
			// Reads the torso Y twist of whichever clip is active at its current age, divides it
			// by SWAY_TWIST and passes bounds of -1 and 1; a missing clip gives 0.
			var clip = blasting ? blastClip : heatClip;
			float t = now - (blasting ? blastStart : heatStart) + partial;
			if (!clip.seek(t)) return 0f;
			return Mth.m_14036_(
				clip.get("torso", TransformType.ROTATION, Vec3f.ZERO).getY()
					/ SWAY_TWIST,
				-1f, 1f);
		}

		public boolean isActive() {
			return weight > 0f || oldWeight > 0f
				|| breathWeight[ICE] > 0f || oldBreathWeight[ICE] > 0f
				|| breathWeight[WIND] > 0f || oldBreathWeight[WIND] > 0f;
		}

		float headCompensation() {
			// A brace at or below the threshold contributes no head lean.
			return e < 0.001f ? 0f : leanAdd;
		}

		public void setupAnim(float partial) {}

		/** Solve the blended brace pose and the foot-planting offsets. */
		private void solve(float partial) {
			float eh = strength(partial);
			float ei = breathStrength(ICE, partial);
			float ew = breathStrength(WIND, partial);
			float sum = eh + ei + ew;
			// With nothing engaged, the fields reset so every bone read returns its incoming
			// value.
			if (sum < .0001f) {
				e = leanAdd = 0f;
				return;
			}
			// This local e shadows the field until it is stored below, and it is capped at 1 even
			// when several contributions overlap.
			float e = Math.min(1f, sum);
			float hb = eh > 0f ? laserBreath(partial) : 0f;
			// breath age is read only while that breath is engaged
			var breath = rig.breathLayer;
			float ti = ei > 0f ? breath.age(ICE, partial) : 0f;
			float tw = ew > 0f ? breath.age(WIND, partial) : 0f;
			// strength-weighted blend of each contribution's knee and lean
			float knee = (eh * Stance39Math.knee(hb)
				+ ei * Stance39Math.breathKnee(ICE, ti)
				+ ew * Stance39Math.breathKnee(WIND, tw)) / sum;
			float leanT = (eh * Stance39Math.lean(hb)
				+ ei * Stance39Math.breathLean(ICE, ti)
				+ ew * Stance39Math.breathLean(WIND, tw)) / sum;
			float yaw = (eh * .08f
				+ ei * Stance39Math.BREATH_YAW[ICE]
				+ ew * Stance39Math.BREATH_YAW[WIND])
				/ sum;
			float pitch = Stance39Math.thigh(knee, leanT);
			this.e = e;
			this.kneeNow = knee;
			this.thighNow = pitch;
			this.yawNow = yaw;
			// The lean is scaled by the capped strength, so a partial brace leans only partway.
			this.leanAdd = leanT * e;

			float[] oR = outR, oL = outL;
			// Each leg target is blended from its incoming value by e, and the left leg mirrors
			// the yaw.
			oR[0] = Mth.m_14179_(e, inR[0], pitch);
			oR[1] = Mth.m_14179_(e, inR[1], yaw);
			oR[2] = Mth.m_14179_(e, inR[2], 0f);
			oR[3] = Mth.m_14179_(e, inR[3], knee);
			oL[0] = Mth.m_14179_(e, inL[0], pitch);
			oL[1] = Mth.m_14179_(e, inL[1], -yaw);
			oL[2] = Mth.m_14179_(e, inL[2], -0f);
			oL[3] = Mth.m_14179_(e, inL[3], knee);

			float lean = inLean + leanAdd;
			// Sway shifts the body only for the heat or blast contribution, scaled by its
			// strength.
			float shift = eh > 0f ? 0.01171875f * sway(partial) * eh : 0f;
			float[] res = Stance39Math.plant(inR, inL, inLean, oR, oL, lean, shift);
			// Copied so plant keeps the last solved values for the leg reads that follow.
			System.arraycopy(res, 0, plant, 0, 5);
			CloneAnimator37.braceFrames++;
			CloneAnimator37.lastBraceStrength = e;
		}

		public Vec3f get3DTransform(String bone, TransformType type,
			float partial, Vec3f previous) {
			return switch (bone) {
				case "body" -> {
					if (type == TransformType.POSITION) {
						// The solve runs on the body position read, so the leg and head reads use
						// whatever that read last computed.
						solve(partial);
						if (e < 0.001f) yield previous;
						yield new Vec3f(
							previous.getX() + plant[0],
							previous.getY() + plant[1],
							previous.getZ() + plant[2]);
					}
					if (type == TransformType.ROTATION) {
						// remember the incoming lean for the next solve
						inLean = previous.getX();
						yield e < 0.001f ? previous
							: new Vec3f(
							previous.getX() + leanAdd,
							previous.getY(), previous.getZ());
					}
					yield previous;
				}
				case "rightLeg", "leftLeg" -> {
					boolean right = "rightLeg".equals(bone);
					float[] in = right ? inR : inL;
					float side = right ? 1f : -1f;
					float e = this.e;
					if (type == TransformType.ROTATION) {
						// The incoming values are captured even when the brace is off, so the next
						// solve blends from current poses.
						in[0] = previous.getX();
						in[1] = previous.getY();
						in[2] = previous.getZ();
						if (e < 0.001f) yield previous;
						// Leg Z is replaced outright by the planted value rather than blended.
						yield new Vec3f(
							Mth.m_14179_(e, previous.getX(), thighNow),
							Mth.m_14179_(e, previous.getY(),
								side * yawNow),
							right ? plant[3] : plant[4]);
					}
					if (type == TransformType.BEND) {
						// effective incoming knee bend, projected by the
						// bend axis
						in[3] = previous.getY() * Mth.m_14089_(
							previous.getX());
						if (e < 0.001f) yield previous;
						yield new Vec3f(
							Mth.m_14179_(e, previous.getX(), 0f),
							Mth.m_14179_(e, previous.getY(),
								kneeNow),
							previous.getZ());
					}
					yield previous;
				}
				default -> previous;
			};
		}

		/** Adds the stance's lean to the head pitch. */
		static final class Head implements IAnimation {
			private final Stance stance;
			Head(Stance stance) { this.stance = stance; }
			/**
			 * Runs exactly as long as the stance, so the head lean fades together with the body.
			 */
			public boolean isActive() { return stance.isActive(); }
			public void setupAnim(float partial) {}

			public Vec3f get3DTransform(String bone, TransformType type,
				float partial, Vec3f previous) {
				if (type != TransformType.ROTATION
					|| !"head".equals(bone)) return previous;
				float c = stance.headCompensation();
				return c == 0f ? previous
					: new Vec3f(
					previous.getX() + c, previous.getY(),
					previous.getZ());
			}
		}
	}

	/** Raise both arms while laser blasting. */
	static final class BlastArms implements IAnimation {
		static final float ELBOW_BEND = -1.2217305f;
		private final CloneAnimator37.Rig rig;
		private int last = Integer.MIN_VALUE;
		private float old, progress;
		private boolean enabled;

		BlastArms(CloneAnimator37.Rig rig) { this.rig = rig; }

		void reset() { old = progress = 0f; enabled = false; }

		private boolean permitted() {
			var r = rig;
			int act = r.action;
			// Actions 7, 8, 9 and 10 clear the arms immediately instead of fading them.
			return r.alive && act != 7 && act != 8
				&& act != 9
				&& act != 10;
		}

		void update() {
			var r = rig;
			last = r.tick;
			boolean blasting = CloneAnimator37.blast(r.action)
				|| r.action == 0 && CloneAnimator37.blast(r.intent);
			if (!permitted()) { // clear at once
				old = progress = 0f;
				enabled = false;
				return;
			}
			old = progress;
			// The raise takes 7 ticks up at 1/7 per tick and 8 ticks down at 0.125 per tick.
			progress = Math.max(0f, Math.min(1f,
				progress + (blasting ? 1f / 7f : -0.125f)));
			// Stays enabled for one tick after progress reaches 0, so the final frame of the fade
			// still renders.
			enabled = progress > 0f || old > 0f;
		}

		float amount(float partial) {
			// Partial is clamped, so readings stay between old and progress. Smootherstep keeps
			// 0.5 at 0.5 and flattens both ends.
			float f = old + (progress - old)
				* Math.max(0f, Math.min(1f, partial));
			// smootherstep, 6t^5 - 15t^4 + 10t^3
			return f * f * f * (f * (f * 6f - 15f) + 10f);
		}

		public boolean isActive() { return enabled; }

		public void setupAnim(float partial) {}

		public Vec3f get3DTransform(String part, TransformType type,
			float partial, Vec3f value) {
			boolean right = "rightArm".equals(part);
			if (!right && !"leftArm".equals(part)) return value;
			float f = amount(partial);
			if (type == TransformType.ROTATION) {
				float side = right ? 1f : -1f;
				// slight idle wobble of the raised arms
				float wobble = (float) Math.sin((last + partial) * 0.1)
					* .01f;
				float x = .4f + wobble;
				float y = -side * .1f;
				float z = side * .75f;
				// Counted on the right arm only, so each frame is counted once.
				if (right) CloneAnimator37.blastArmFrames++;
				return new Vec3f(
					value.getX() + (x - value.getX()) * f,
					value.getY() + (y - value.getY()) * f,
					value.getZ() + (z - value.getZ()) * f);
			}
			if (type == TransformType.BEND) {
				return new Vec3f(
					value.getX() * (1f - f),
					value.getY() + (ELBOW_BEND - value.getY()) * f,
					value.getZ());
			}
			return value;
		}
	}

	/** Adds the looping laser-blast arm motion, relative to the pose at
	 *  the loop start. */
	static final class BlastLife implements IAnimation {
		static final float LOOP_START = 10f;
		static final float LOOP_FADE = 4f;
		static final float ARM_SCALE = .7f;
		private final CloneAnimator37.Rig rig;
		/**
		 * Two samplers are used so the fixed reference pose at LOOP_START keeps its cached player
		 * while the moving sampler is rebuilt at each whole tick.
		 */
		private final Sampler clip = new Sampler("laser_blast"), hold
			= new Sampler("laser_blast");
		private boolean blasting;
		private long start, now;
		BlastLife(CloneAnimator37.Rig rig) { this.rig = rig; }
		void reset() { blasting = false; }

		void update() {
			var r = rig;
			now = r.gameTime;
			boolean blast = CloneAnimator37.blast(r.action)
				|| r.action == 0 && CloneAnimator37.blast(r.intent);
			if (blast && !blasting) start = r.gameTime;
			blasting = blast;
		}

		float age(float partial) { return now - start + partial; }

		/**
		 * Reports inactive during the first 9 ticks of a blast, before the loop section.
		 */
		public boolean isActive() { return blasting && now - start >= 9L; }

		public void setupAnim(float partial) {}

		public Vec3f get3DTransform(String bone, TransformType type,
			float partial, Vec3f previous) {
			if (type != TransformType.ROTATION
				|| !("rightArm".equals(bone) || "leftArm".equals(bone))) {
				return previous;
			}
			float age = age(partial);
			// The fade input rises from 0 at LOOP_START to 1 four ticks later.
			float fade = smooth((age - LOOP_START) / LOOP_FADE);
			if (fade <= 0f) return previous;
			// Scaled by the raise amount, so the motion vanishes as the arms lower. At full raise
			// and full fade the weight is 0.7.
			float w = rig.blastArms.amount(partial) * fade
				* ARM_SCALE;
			if (w < .0001f || !hold.seek(LOOP_START)
				|| !clip.seek(age)) {
				return previous;
			}
			var rest = hold.get(bone, TransformType.ROTATION, previous);
			var now = clip.get(bone, TransformType.ROTATION, previous);
			// count once per frame, on the right arm
			if ("rightArm".equals(bone)) CloneAnimator37.blastLifeFrames++;
			// Only the clip's change since the loop-start pose is added, so the layer adds motion
			// without replacing the raised arm pose.
			return new Vec3f(
				previous.getX() + (now.getX() - rest.getX()) * w,
				previous.getY() + (now.getY() - rest.getY()) * w,
				previous.getZ() + (now.getZ() - rest.getZ()) * w);
		}
	}

}
