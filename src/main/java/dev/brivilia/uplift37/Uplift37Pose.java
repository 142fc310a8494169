package dev.brivilia.uplift37;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;

/**
 * Layered player pose for the Uplift 37 move: wind-up, strike, blast stance, dash and combo
 * poses are blended from authored key poses and the live lock point.
 */
final class Uplift37Pose implements IAnimation {

	AbstractClientPlayer player;
	Uplift37Client.Session session;

	private static final int RIGHT_ARM = 0, LEFT_ARM = 1, BODY = 2, RIGHT_LEG = 3, LEFT_LEG = 4;

	/** authored key poses, [bone][axis] in radians. */
	private static final float[][] WINDUP = {
			{0.60f, -0.50f, 0.35f},   // right arm
			{-1.00f, 0.40f, -0.15f},  // left arm
			{-0.15f, -0.45f, 0.0f},   // body
			{-0.20f, 0.0f, 0.10f},    // right leg
			{0.50f, 0.0f, -0.10f},
	};
	private static final float[][] STRIKE = {
			{-2.80f, 0.15f, -0.15f},  // right arm
			{0.50f, 0.10f, -0.35f},
			{0.12f, 0.40f, 0.0f},     // body
			{-0.10f, 0.0f, 0.05f},
			{0.25f, 0.0f, -0.05f},
	};
	/**
	 * Bend order is [right arm, left arm, right leg, left leg], in radians.
	 */
	private static final float[] WINDUP_BEND = {-1.15f, -1.25f, 0.55f, 0.20f};
	private static final float[] STRIKE_BEND = {-0.12f, -0.95f, 0.20f, 0.30f};

	/** follow-through after the strike */
	private static final float[][] SETTLE = {
			{-2.25f, 0.10f, 0.12f},   // right arm
			{0.25f, 0.05f, -0.30f},   // left arm
			{0.06f, 0.18f, 0.0f},     // body
			{-0.08f, 0.0f, 0.06f},
			{0.18f, 0.0f, -0.06f},
	};
	private static final float[] SETTLE_BEND = {-0.75f, -0.70f, 0.25f, 0.30f};

	/** arm hold pose reached after the clip, [right, left][axis] */
	private static final float[][] HOLD_ARMS = {
			{0.40f, -0.10f, 0.75f},   // right
			{0.40f, 0.10f, -0.75f},
	};
	/** hand-authored key frames, in ticks of laser age; values in degrees. */
	private static final float[] CLIP_TICKS = {0f, 3f, 6f, 10f};
	private static final float[][] CLIP_RIGHT = {
			{5f, -3f, 6f},
			{-3f, -3f, 3f},
			{29f, -3f, 43f},
			{23f, -3f, 36f},
	};
	private static final float[][] CLIP_LEFT = {
			{7f, 3f, -8f},
			{-32f, 3f, -5f},
			{31f, 3f, -45f},
			{25f, 3f, -38f},
	};
	/**
	 * The torso has a single axis per key; sample reads axis 0.
	 */
	private static final float[][] CLIP_TORSO = {{-1.2f}, {2f}, {-5.2f}, {-3.4f}};

	/** ease from the clip into the hold pose, in ticks */
	private static final float BLAST_ARM_TICKS = 7f;
	private static final float HOLD_BEND = -0.30f;
	/** laser age where the arms blend from the hold into the fist variant */
	private static final float VARIANT_START = 10f;
	private static final float VARIANT_TICKS = 10f;
	/** right fist at the side, [axis] */
	private static final float[] SIDE_FIST = {0.32f, 0.12f, 0.20f};
	private static final float SIDE_FIST_BEND = -0.60f;
	/** both fists clenched; the left mirrors the Y and Z axes */
	private static final float[] CLENCH_FIST = {-0.42f, 0.18f, 0.28f};
	private static final float CLENCH_BEND = -1.1f;

	/** left-arm temple pose, [head yaw column][head pitch row][x, y, z, bend], sampled bilinearly */
	private static final float[][][] TEMPLE = {
			{{-1.325f, -1.325f, -0.525f, -1.775f}, {-1.575f, -1.550f, -0.525f, -1.550f}, {-1.575f, -1.725f, -0.550f, -1.525f}, {-1.175f, -1.875f, -1.050f, -1.450f}, {-0.850f, -2.025f, -1.450f, -1.450f}, {-0.775f, -2.200f, -1.600f, -1.450f}},
			{{-1.100f, -0.800f, -0.950f, -1.550f}, {-1.175f, -1.025f, -0.975f, -1.475f}, {-1.200f, -1.250f, -0.975f, -1.475f}, {-1.200f, -1.475f, -0.975f, -1.475f}, {-1.200f, -1.700f, -0.975f, -1.450f}, {-1.000f, -1.900f, -1.125f, -1.500f}},
			{{-1.100f, -0.525f, -1.050f, -1.500f}, {-1.050f, -0.700f, -1.150f, -1.500f}, {-1.050f, -0.875f, -1.150f, -1.500f}, {-1.050f, -1.025f, -1.150f, -1.475f}, {-1.025f, -1.200f, -1.150f, -1.450f}, {-1.025f, -1.325f, -0.925f, -1.675f}},
	};

	/** grounded leg stance: thigh pitch and knee bend per leg */
	private static final float BRACE_RIGHT_THIGH = 0.20f, BRACE_RIGHT_KNEE = 0.25f;
	private static final float BRACE_LEFT_THIGH = -0.32f, BRACE_LEFT_KNEE = 0.55f;
	/** airborne leg stance: the legs hang with a gentle sway */
	private static final float AIR_RIGHT_THIGH = 0.22f, AIR_RIGHT_KNEE = 0.40f;
	private static final float AIR_LEFT_THIGH = 0.42f, AIR_LEFT_KNEE = 0.75f;

	/** crouch at the start of the dash */
	private static final float[][] CROUCH = {
			{0.70f, -0.40f, 0.30f},   // right arm
			{-0.60f, 0.30f, -0.20f},  // left arm
			{-0.35f, 0.0f, 0.0f},     // body
			{-0.55f, 0.0f, 0.08f},    // right leg
			{-0.20f, 0.0f, -0.08f},
	};
	private static final float[] CROUCH_BEND = {-1.40f, -1.10f, 1.00f, 0.60f};

	/** flight pose of the dash; the body pitch is replaced by the climb tilt */
	private static final float[][] FLIGHT = {
			{-2.95f, 0.10f, -0.12f},  // right arm
			{0.35f, -0.05f, -0.10f},  // left arm
			{0.0f, 0.0f, 0.0f},
			{0.06f, 0.0f, 0.03f},     // right leg
			{0.16f, 0.0f, -0.03f},    // left leg
	};
	private static final float[] FLIGHT_BEND = {-0.05f, -0.30f, 0.12f, 0.38f};

	/** combo: chasing the foe after the impact */
	private static final float[][] CHASE = {
			{-2.95f, 0.10f, -0.10f},
			{0.35f, 0.0f, -0.15f},
			{-0.12f, 0.0f, 0.0f},
			{0.04f, 0.0f, 0.04f},
			{0.14f, 0.0f, -0.04f},
	};
	private static final float[] CHASE_BEND = {-0.05f, -0.35f, 0.10f, 0.30f};

	/** combo: both arms raised for the hammer blow */
	private static final float[][] HAMMER_UP = {
			{-3.00f, -0.32f, 0.42f},
			{-3.00f, 0.32f, -0.42f},
			{0.32f, 0.0f, 0.0f},
			{-0.45f, 0.0f, 0.06f},
			{-0.25f, 0.0f, -0.06f},
	};
	private static final float[] HAMMER_UP_BEND = {-0.65f, -0.65f, 0.95f, 0.75f};

	/** combo: the hammer blow brought down */
	private static final float[][] HAMMER_DOWN = {
			{-0.55f, -0.20f, 0.28f},
			{-0.55f, 0.20f, -0.28f},
			{-0.80f, 0.0f, 0.0f},
			{0.35f, 0.0f, 0.05f},
			{0.25f, 0.0f, -0.05f},
	};
	private static final float[] HAMMER_DOWN_BEND = {-0.10f, -0.10f, 0.45f, 0.35f};

	/** combo: dive after the strike */
	private static final float[][] DIVE = {
			{0.25f, 0.05f, 0.30f},
			{0.25f, -0.05f, -0.30f},
			{-0.35f, 0.0f, 0.0f},
			{0.08f, 0.0f, 0.05f},
			{0.16f, 0.0f, -0.05f},
	};
	private static final float[] DIVE_BEND = {-0.30f, -0.30f, 0.15f, 0.30f};

	/** combo: hover pose looking down while the laser runs */
	private static final float[][] HOVER_DOWN = {
			{-0.45f, 0.06f, 0.42f},
			{-0.45f, -0.06f, -0.42f},
			{-0.75f, 0.0f, 0.0f},
			{0.06f, 0.0f, 0.04f},
			{0.12f, 0.0f, -0.04f},
	};
	private static final float[] HOVER_DOWN_BEND = {-0.32f, -0.32f, 0.20f, 0.30f};

	/** torso pitch held during the hover-down pose */
	private static final float HOVER_ARCH = -0.10f;
	/** downward head limit while fully in the hover-down pose */
	private static final float HOVER_HEAD_DOWN_LIMIT = 1.42f;

	private static final float HOVER_BOB = 0.035f;
	/**
	 * Bob period in the same time units as t. The amplitude is 0.035, scaled by w.
	 */
	private static final float HOVER_BOB_PERIOD = 44f;

	/** head pitch limits in radians, +X is head-down */
	private static final float HEAD_UP_LIMIT = -1.10f, HEAD_DOWN_LIMIT = 1.00f;

	private final float[][] bones = new float[5][3];
	private final float[] bends = new float[4];

	/** arm rotations and bends of the blast stance */
	private final float[][] blastArms = new float[2][3];
	private final float[] blastBends = new float[2];
	/**
	 * Reused buffers filled by lockPoint and heroEye, so no arrays are allocated per frame.
	 */
	private final double[] lock = new double[3];
	private final double[] eye = new double[3];

	private float weight, bodyDrop;
	private float headWeight, headX, headY;
	private float torsoPitch, torsoWeight;

	/**
	 * MIN_VALUE and a partial of -1 never match a real frame, so the first call always computes.
	 */
	private int cacheTick = Integer.MIN_VALUE;
	private float cachePartial = -1f;
	private Uplift37Client.Session trackedSession;
	private float lastTime = -1f;
	private float trackYaw, trackPitch, lean;
	private boolean tracking;

	static int computeCount;
	public static float lastWeight, lastHeadPitch, lastRightArmRoll, lastTorsoPitch;

	/** debug counters and last computed values of the pose */
	public static int poseFrames;
	public static float lastBreath, lastRecoil;
	public static int dashPoseFrames;
	public static float lastDashTilt;
	public static float lastKneeBend, lastLean;
	public static float lastTempleWeight;
	public static int bendClamps;
	public static int hoverPoseFrames;
	public static int comboPoseFrames;
	public static float lastComboWeight;

	@Override
	public boolean isActive() {
		Uplift37Client.Session s = session;
		// Phase 0 means no pose, and every transform then returns the incoming value.
		return s != null && player != null && s.phase != 0;
	}

	@Override
	public void setupAnim(float partial) {
		if (isActive()) compute(partial);
	}

	private void compute(float partial) {
		Uplift37Client.Session s = session;
		if (s == null || player == null) return;
		int tick = player.f_19797_;
		// get3DTransform calls compute once per bone per frame. This guard makes every call after
		// the first in the same tick and partial reuse the result, so the stateful followers
		// (trackYaw, trackPitch, lean, lastTime) advance only once per frame.
		if (tick == cacheTick && Math.abs(partial - cachePartial) < 1.0e-4f) return;
		cacheTick = tick;
		cachePartial = partial;
		computeCount++;

		// A new session starts from a clean state: no tracked angles, no lean and no time step.
		// Otherwise the head would sweep from the previous session's aim.
		if (trackedSession != s) {
			trackedSession = s;
			hoverDown = 0f;
			lastTime = -1f;
			tracking = false;
			lean = 0f;
			torsoPitch = 0f;
		}

		float t = s.time(partial);
		// dt is 0 on the first frame after a reset, so nothing moves then. It is held to 0..3 so a
		// long stall does not snap the followers.
		float dt = lastTime < 0f ? 0f : Mth.m_14036_(t - lastTime, 0f, 3f);
		lastTime = t;
		// Frame-rate independent easing toward a target. dt = 1 gives about 0.33, dt = 3 about
		// 0.70, and dt = 0 gives 0.
		float follow = 1f - (float) Math.exp(-dt / 2.5f);
		float w = s.recoverAt >= 0 ? 1f - Uplift37Tuning.smooth((t - s.recoverAt) / 8f) : 1f;
		float tw = s.windupTime(partial);
		float coil = tw >= 0 ? Uplift37Tuning.smooth(tw / 6f) : 0f;
		float strike = tw >= 0 ? Uplift37Tuning.smooth((tw - 6f) / 3f) : 0f;
		float dashW = dashWeight(s, t);
		float age = s.laserAge(partial);
		float stance = age >= 0 ? Uplift37Tuning.smooth(age / 5f) : 0f;
		// Overall pose weight: the strongest of dash, coil and strike, faded out by w after
		// recoverAt.
		weight = w * Math.max(dashW, Math.max(coil, strike));

		/*
		 * Aim: yaw/pitch of the lock point relative to the body yaw, with the yaw clamped
		 * to ±80°. The tracked angles follow the target smoothly after the first frame.
		 */
		float pitchDeg = trackPitch;
		// lockPoint fills lock. When it fails, headWeight stays 0 and the last tracked angles are
		// kept for the next frame.
		boolean lockOk = s.lockPoint(partial, lock);
		headWeight = 0f;
		if (lockOk) {
			Uplift37Client.heroEye(player, partial, eye);
			double dx = lock[0] - eye[0], dy = lock[1] - eye[1], dz = lock[2] - eye[2];
			double h = Math.sqrt(dx * dx + dz * dz);
			// Skips aiming when the lock point is within 0.1 blocks of the eye (squared distance
			// 0.01), where the angles would be unstable.
			if (h * h + dy * dy > 0.01) {
				// 57.295776 converts radians to degrees. The -90 puts the angle in the same yaw
				// convention as the body yaw it is compared with.
				float yawDeg = (float) (Mth.m_14136_(dz, dx) * 57.295776f) - 90f;
				float wantPitch = (float) -(Mth.m_14136_(dy, h) * 57.295776f);
				float bodyYaw = Mth.m_14189_(partial, player.f_20884_, player.f_20883_);
				float rel = Mth.m_14036_(Mth.m_14177_(yawDeg - bodyYaw), -80f, 80f);
				if (!tracking) {
					trackYaw = rel;
					trackPitch = wantPitch;
					tracking = true;
				} else {
					// phase 5 follows at least this fast
					float k = s.phase == 5 ? Math.max(follow, 0.60f) : follow;
					// The yaw difference is wrapped before easing so the head turns the short way
					// across ±180°.
					trackYaw += Mth.m_14177_(rel - trackYaw) * k;
					trackPitch += (wantPitch - trackPitch) * k;
				}
				pitchDeg = trackPitch;
				// half-weighted during the coil, full by the end of the strike
				float headFollow = 0.5f * coil + 0.5f * strike;
				headWeight = w * Math.max(headFollow, dashW);
			}
		}
		// 0.01745329252 converts degrees to radians.
		headY = trackYaw * 0.01745329252f;
		headX = pitchDeg * 0.01745329252f;

		/*
		 * Lean back after the impact when looking up, plus a slow extra lean while the
		 * laser runs; eased toward the target.
		 */
		float lookUp = Mth.m_14036_(-pitchDeg / 90f, 0f, 1f);
		float sinceImpact = s.impactAt >= 0 ? t - s.impactAt : -1f;
		float leanTarget = 0f;
		// No lean in phase 5. Elsewhere it needs both an impact and an upward look; at 90° up the
		// lean is worth up to 0.30 rad.
		if (sinceImpact >= 0 && s.phase != 5)
			leanTarget = 0.30f * lookUp * Uplift37Tuning.smooth(sinceImpact / 10f)
					+ (age >= 0 ? 0.06f * Uplift37Tuning.smooth(age / 60f) : 0f);
		lean += (leanTarget - lean) * follow;

		/*
		 * A slow breathing cycle during the laser; recoil, shudder and tremble are kept
		 * as terms of the pose but stay at zero.
		 */
		float breath = age >= 0 ? Mth.m_14031_(age * (float) (Math.PI * 2) / 36f) * stance : 0f;
		float lurch = 0f, shudder = 0f, tremble = 0f;
		float bodyLeanNow = lean + 0.005f * breath;
		// The body turns with 30% of the head yaw, capped at ±0.2 rad and scaled by stance. For
		// example, a yaw of 30° gives about 0.157 rad.
		float bodyYaw = Mth.m_14036_(0.30f * trackYaw * 0.01745329252f, -0.2f, 0.2f) * stance;
		if (age >= 0) {
			// This pitch includes the body lean, so the temple table is indexed by where the head
			// ends up, not by the aim alone.
			float headPitch = Mth.m_14036_(headX + bodyLeanNow - 0.06f * lurch, HEAD_UP_LIMIT, HEAD_DOWN_LIMIT);
			blastStance(s, age, t, breath, lurch, tremble, headPitch, headY + bodyYaw);
			poseFrames++;
		}

		/*
		 * Legs: a braced stance on the ground, hanging and swaying when airborne.
		 */
		boolean airborne = (s.flags & 0x10) != 0;
		float sway = Mth.m_14031_(t * 0.15f);
		float rightThigh = airborne ? AIR_RIGHT_THIGH + 0.04f * sway : BRACE_RIGHT_THIGH;
		float leftThigh = airborne ? AIR_LEFT_THIGH - 0.04f * sway : BRACE_LEFT_THIGH;
		float rightKnee = (airborne ? AIR_RIGHT_KNEE : BRACE_RIGHT_KNEE) + 0.08f * lurch;
		float leftKnee = airborne ? AIR_LEFT_KNEE : BRACE_LEFT_KNEE;
		// Scaled so the settle pose is reached at 0.55 weight when the ramp is fully in.
		float settle = tw >= 0 ? 0.55f * Uplift37Tuning.smooth((tw - 10f) / 6f) : 0f;
		for (int b = 0; b < 5; b++) {
			for (int a = 0; a < 3; a++) {
				float v = WINDUP[b][a] + (STRIKE[b][a] - WINDUP[b][a]) * strike;
				// follow-through toward the settle pose
				v += (SETTLE[b][a] - v) * settle;
				// Lean goes into body pitch and, on the ground, into leg pitch too, so the legs
				// stay under the tilted body.
				if (a == 0 && (b == BODY || (b >= RIGHT_LEG && !airborne))) v += lean;
				// the blast stance takes over as it fades in
				float target;
				if (b <= LEFT_ARM) target = blastArms[b][a];
				else if (b == BODY) target = a == 0 ? bodyLeanNow : (a == 1 ? bodyYaw : 0f);
				else {
					boolean right = b == RIGHT_LEG;
					if (a == 0) target = (right ? rightThigh : leftThigh) + (airborne ? 0f : bodyLeanNow);
					else if (a == 1) target = airborne ? 0f : -bodyYaw;
					else target = right ? 0.07f : -0.07f;
				}
				// The order of blending is windup, then strike, then settle, then lean, and the
				// blast stance wins last, scaled by stance.
				bones[b][a] = v + (target - v) * stance;
			}
		}
		for (int i = 0; i < 4; i++) {
			float v = WINDUP_BEND[i]
					+ (STRIKE_BEND[i] - WINDUP_BEND[i]) * strike;
			v += (SETTLE_BEND[i] - v) * settle;
			// Bend slots are [right arm, left arm, right leg, left leg], the same order
			// get3DTransform reads them in.
			float target = i < 2 ? blastBends[i] : (i == 2 ? rightKnee : leftKnee);
			bends[i] = v + (target - v) * stance;
		}
		torsoWeight = stance * w;

		/*
		 * Body: crouch on the wind-up, a small rise on the strike, and on the ground the
		 * drop from the braced legs.
		 */
		float crouch = coil * (1f - strike);
		// The braced legs lower the body only on the ground and only as the blast stance fades in.
		float brace = airborne ? 0f : brace(rightThigh, rightKnee, leftThigh, leftKnee) * stance;
		if (airborne && stance > 0f) hoverPoseFrames++;
		bodyDrop = (-0.14f * crouch + 0.03f * strike * (1f - stance) - brace) * w;

		if (age >= 0) {
			lastBreath = 0.025f * breath;
			lastRecoil = lurch;
			lastKneeBend = bends[3];
			lastLean = bodyLeanNow;
		}

		// Dash and then combo are laid over the finished bones. Combo runs second, so its poses
		// override the dash.
		if (dashW > 0f) dash(s, t, dashW, w);
		if (s.combo && s.impactAt >= 0) combo(s, t, stance, w);

		// Added after dash and combo so the head follows the final body pitch and yaw.
		headX += bones[BODY][0] * weight - 0.06f * lurch;
		headY += bones[BODY][1] * weight + 0.01f * shudder;
		// hoverDown comes from combo() this frame, which is why this line must follow that call.
		// It widens the down limit from 1.00 up to 1.42 rad.
		float downLimit = HEAD_DOWN_LIMIT + (HOVER_HEAD_DOWN_LIMIT - HEAD_DOWN_LIMIT) * (s.combo ? hoverDown : 0f);
		headX = Mth.m_14036_(headX, HEAD_UP_LIMIT, downLimit);
		// Breathing is added on top of the value blastStance set this frame. With no laser, breath
		// and lurch are 0 and torsoPitch is unchanged.
		torsoPitch += 0.017f * breath - 0.04f * lurch;

		lastWeight = weight;
		lastHeadPitch = headX;
		lastRightArmRoll = bones[RIGHT_ARM][2];
		lastTorsoPitch = torsoPitch;
	}

	private final float[][] comboBones = new float[5][3];
	private final float[] comboBends = new float[4];
	private float hoverDown;  // 0..1: blend of the hover-down pose, widens the downward head limit

	public static int hoverDownFrames;
	public static float lastHoverBob;

	private void combo(Uplift37Client.Session s, float t, float stance, float w) {
		float since = t - s.impactAt;
		// The chase pose starts 2 time units after the impact.
		float chase = Uplift37Tuning.smooth((since - 2f) / 2.5f);
		float raise = s.smashAt >= 0 ? Uplift37Tuning.smooth((t - s.smashAt) / 4f) : 0f;
		float down = s.strikeAt >= 0 ? Uplift37Tuning.smooth((t - s.strikeAt) / 2.2f) : 0f;
		float dive = s.strikeAt >= 0 ? Uplift37Tuning.smooth((t - s.strikeAt - 3f) / 6f) : 0f;
		// CHASE → HAMMER-UP → HAMMER-DOWN → DIVE, mixed linearly by the stage weights.
		for (int b = 0; b < 5; b++) {
			for (int a = 0; a < 3; a++) {
				float v = CHASE[b][a];
				v += (HAMMER_UP[b][a] - v) * raise;
				v += (HAMMER_DOWN[b][a] - v) * down;
				v += (DIVE[b][a] - v) * dive;
				comboBones[b][a] = v;
			}
		}
		for (int i = 0; i < 4; i++) {
			float v = CHASE_BEND[i];
			v += (HAMMER_UP_BEND[i] - v) * raise;
			v += (HAMMER_DOWN_BEND[i] - v) * down;
			v += (DIVE_BEND[i] - v) * dive;
			comboBends[i] = v;
		}
		// the combo pose applies only while the blast stance is not active
		float cw = chase * (1f - stance);
		for (int b = 0; b < 5; b++) {
			for (int a = 0; a < 3; a++) bones[b][a] += (comboBones[b][a] - bones[b][a]) * cw;
		}
		for (int i = 0; i < 4; i++) bends[i] += (comboBends[i] - bends[i]) * cw;
		bodyDrop *= 1f - chase;
		// Reset on every call so hoverDown follows stance and drops back when the laser stops.
		hoverDown = 0f;

		/*
		 * While the laser runs in a combo, blend to the hover-down pose with a slow bob
		 * and a fixed torso arch.
		 */
		if (stance > 0f) {
			for (int b = 0; b < 5; b++) {
				for (int a = 0; a < 3; a++) {
					bones[b][a] += ((HOVER_DOWN[b][a]) - bones[b][a]) * stance;
				}
			}
			for (int i = 0; i < 4; i++) {
				bends[i] += (HOVER_DOWN_BEND[i] - bends[i]) * stance;
			}
			float bob = HOVER_BOB * Mth.m_14031_(t * (float) (Math.PI * 2) / HOVER_BOB_PERIOD);
			bodyDrop += (bob * w - bodyDrop) * stance;
			torsoPitch += (HOVER_ARCH - torsoPitch) * stance;
			hoverDown = stance;

			hoverDownFrames++;
			lastHoverBob = bob;
		}
		if (cw > 0.01f)
			comboPoseFrames++;
		lastComboWeight = cw;
		// Raises the weight so the combo pose shows even after the wind-up weights have gone.
		weight = Math.max(weight, w * chase);
	}

	private float dashWeight(Uplift37Client.Session s, float t) {
		if (s.dashAt < 0) return 0f;
		if (s.phase == 5)
			return Uplift37Tuning.smooth((t - s.dashAt) / 1f);
		// Without a dash end, the fade is measured from the later of wind-up and dash start.
		// Without either, it is measured from now, so the weight sits at 1 - smooth(0).
		float end = s.dashEndAt >= 0 ? s.dashEndAt
				: (s.windupAt >= 0 ? Math.max(s.windupAt, s.dashAt) : t);
		return 1f - Uplift37Tuning.smooth((t - end) / 2.5f);
	}

	/** crouches into the dash, then moves to the flight pose tilted by the climb. */
	private void dash(Uplift37Client.Session s, float t, float dashW, float w) {
		float td = Math.max(0f, t - s.dashAt);
		// in phase 5 the crouch eases into the flight pose; otherwise fully in flight
		float fly = s.phase == 5
				? Uplift37Tuning.smooth((td - 0.5f) / 1.6f) : 1f;
		// the body pitches forward less the steeper the climb
		float climb = Mth.m_14036_(-trackPitch * 0.01745329252f, -0.9f, 0.9f);
		// The climb is the upward tracked pitch in radians, held to ±0.9. A level aim gives tilt
		// 1.45; looking 30° up gives 1.45 - 0.8·0.524 ≈ 1.03.
		float tilt = Mth.m_14036_(1.45f - 0.80f * climb, 0.6f, 1.95f);
		for (int b = 0; b < 5; b++) {
			for (int a = 0; a < 3; a++) {
				float flight = (b == BODY && a == 0) ? -tilt : FLIGHT[b][a];
				float d = CROUCH[b][a] + (flight - CROUCH[b][a]) * fly;
				bones[b][a] += (d - bones[b][a]) * dashW;
			}
		}
		for (int i = 0; i < 4; i++) {
			float d = CROUCH_BEND[i] + (FLIGHT_BEND[i] - CROUCH_BEND[i]) * fly;
			bends[i] += (d - bends[i]) * dashW;
		}
		/*
		 * Lowered while crouched, raised once in flight.
		 */
		float lift = -0.12f * (1f - fly) + 0.25f * fly;
		bodyDrop += (lift * w - bodyDrop) * dashW;
		// The blast torso pitch fades out while the dash pose takes over.
		torsoWeight *= 1f - dashW;
		if (dashW > 0.5f) {
			dashPoseFrames++;
			lastDashTilt = tilt * fly;
		}
	}

	/**
	 * Height lost by the bent legs: each leg is two 6-pixel segments, the smaller loss of
	 * the two legs is converted from pixels to blocks and scaled.
	 */
	private float brace(float rightThigh, float rightKnee, float leftThigh, float leftKnee) {
		float right = 12f - 6f * Mth.m_14089_(rightThigh) - 6f * Mth.m_14089_(rightThigh + rightKnee);
		float left = 12f - 6f * Mth.m_14089_(leftThigh) - 6f * Mth.m_14089_(leftThigh + leftKnee);
		// The smaller loss is used, so the body drops only as far as the straighter leg allows. A
		// negative loss counts as 0. Dividing by 16 turns pixels into blocks, so 0.8 px gives 0.05
		// blocks, then 0.047 after the 0.9375 scale.
		float ground = Math.max(0f, Math.min(right, left)) / 16f;
		return ground * 0.9375f;
	}

	/**
	 * Arm pose during the laser: the authored clip eases into the hold pose, then into
	 * either the clenched fists or the right side fist with the left fist at the temple.
	 */
	private void blastStance(Uplift37Client.Session s, float age, float time, float breath,
			float lurch, float shudder, float headPitch, float headYaw) {
		float hold = Mth.m_14036_(age / BLAST_ARM_TICKS, 0f, 1f);
		// Smootherstep 6h⁵ - 15h⁴ + 10h³: 0 maps to 0, 0.5 to 0.5 and 1 to 1, with flat ends.
		hold = hold * hold * hold * (hold * (6f * hold - 15f) + 10f);
		float breathe = 0.012f * breath + Mth.m_14031_(time * 0.1f) * 0.004f;
		for (int a = 0; a < 3; a++) {
			float right = sample(CLIP_RIGHT, a, age) * 0.017453292519943295f;
			float left = sample(CLIP_LEFT, a, age) * 0.017453292519943295f;
			float holdRight = HOLD_ARMS[0][a] + (a == 0 ? breathe : 0f);
			float holdLeft = HOLD_ARMS[1][a] + (a == 0 ? breathe : 0f);
			blastArms[0][a] = right + (holdRight - right) * hold;
			blastArms[1][a] = left + (holdLeft - left) * hold;
		}
		blastBends[0] = HOLD_BEND * hold;
		blastBends[1] = HOLD_BEND * hold;
		// Overwrites the torso pitch on every laser frame. Breathing is added later in compute().
		torsoPitch = sample(CLIP_TORSO, 0, age) * 0.017453292519943295f;

		// the fist variant ramps in after VARIANT_START
		float v = Uplift37Tuning.smooth((age - VARIANT_START) / VARIANT_TICKS);
		float shake = 0.015f * shudder;
		if (s.clench()) {
			// both fists clenched, the left mirrored
			for (int a = 0; a < 3; a++) {
				// The left fist shares X and negates Y and Z; shake and lurch are applied with
				// opposite signs.
				float r = CLENCH_FIST[a] + (a == 0 ? (shake + breathe) : 0f) + (a == 2 ? 0.04f * lurch : 0f);
				float l = (a == 0 ? CLENCH_FIST[a] : -CLENCH_FIST[a]) + (a == 0 ? (-shake + breathe) : 0f)
						+ (a == 2 ? -0.04f * lurch : 0f);
				blastArms[0][a] += (r - blastArms[0][a]) * v;
				blastArms[1][a] += (l - blastArms[1][a]) * v;
			}
			float bend = CLENCH_BEND - 0.08f * lurch;
			blastBends[0] += (bend - blastBends[0]) * v;
			blastBends[1] += (bend - blastBends[1]) * v;
			lastTempleWeight = 0f;
		} else {
			// right fist at the side, left fist at the temple for the current head pose
			temple(headPitch, headYaw);
			for (int a = 0; a < 3; a++) {
				float r = SIDE_FIST[a] + (a == 0 ? (shake + breathe) : 0f) + (a == 2 ? 0.03f * lurch : 0f);
				blastArms[0][a] += (r - blastArms[0][a]) * v;
				// TEMPLE_OUT is static, so it is read right here, straight after temple() has
				// filled it.
				blastArms[1][a] += (TEMPLE_OUT[a] - blastArms[1][a]) * v;
			}
			blastBends[0] += (SIDE_FIST_BEND - 0.06f * lurch - blastBends[0]) * v;
			blastBends[1] += (TEMPLE_OUT[3] - blastBends[1]) * v;
			lastTempleWeight = v;
		}
	}

	/** result of temple(): left-arm x, y, z and bend */
	private static final float[] TEMPLE_OUT = new float[4];

	/** bilinear lookup in TEMPLE over head yaw (columns) and head pitch (rows) */
	private void temple(float headPitch, float headYaw) {
		// Yaw -0.5 rad maps to column 0, yaw 0 to column 1 and yaw 0.5 to column 2. i0 is capped
		// at 1 so i0 + 1 stays inside the 3 columns, and u = 2 reads column 2 with fy = 1.
		float u = Mth.m_14036_((headYaw + 0.5f) / 0.5f, 0f, 2f);
		int i0 = Math.min(1, (int) Math.floor(u));
		float fy = u - i0;
		// Pitch 0.3 maps to row 0 and pitch 0 to row 1; each 0.3 rad further head-up is one more
		// row, up to row 5. j0 is capped at 4 so j0 + 1 stays inside the 6 rows.
		float p = Mth.m_14036_((0.3f - headPitch) / 0.3f, 0f, 5f);
		int j0 = Math.min(4, (int) Math.floor(p));
		float fp = p - j0;
		for (int k = 0; k < 4; k++) {
			float a = TEMPLE[i0][j0][k] + (TEMPLE[i0][j0 + 1][k] - TEMPLE[i0][j0][k]) * fp;
			float b = TEMPLE[i0 + 1][j0][k] + (TEMPLE[i0 + 1][j0 + 1][k] - TEMPLE[i0 + 1][j0][k]) * fp;
			TEMPLE_OUT[k] = a + (b - a) * fy;
		}
	}

	private static float sample(float[][] keys, int axis, float age) {
		int last = CLIP_TICKS.length - 1;
		// Past the last key the clip holds the final value.
		if (age >= CLIP_TICKS[last]) return keys[last][axis];
		int k = 0;
		while (k < last - 1 && age >= CLIP_TICKS[k + 1]) k++;
		float u = Mth.m_14036_((age - CLIP_TICKS[k]) / (CLIP_TICKS[k + 1] - CLIP_TICKS[k]), 0f, 1f);
		float e;
		switch (k) {
			case 0 -> e = u * u * u;                          // ease in
			case 1 -> { float v = 1f - u; e = 1f - v * v * v; } // ease out
			default -> e = (1f - Mth.m_14089_((float) Math.PI * u)) * 0.5f;
		}
		return keys[k][axis] + (keys[k + 1][axis] - keys[k][axis]) * e;
	}

	/**
	 * Eases the bend axis to zero and the bend angle to the target. A bend that would fold
	 * the wrong way for the current axis (arms forward, legs backward) is clamped to zero.
	 */
	private static Vec3f bend(Vec3f previous, float target, float w, boolean arm) {
		float axis = previous.getX() + (0f - previous.getX()) * w;
		float angle = previous.getY() + (target - previous.getY()) * w;
		float c = Mth.m_14089_(axis);
		// A bend that would fold the arm forward or the leg backward for this axis is set to 0 and
		// counted in bendClamps.
		if (arm ? angle * c > 0f : angle * c < 0f) {
			angle = 0f;
			bendClamps++;
		}
		return new Vec3f(axis, angle, previous.getZ());
	}

	@Override
	public Vec3f get3DTransform(String bone, TransformType type, float partial, Vec3f previous) {
		if (!isActive()) return previous;
		// cached per tick and partial, so repeated calls per frame are cheap
		compute(partial);

		if (type == TransformType.POSITION) {
			// Only the body bone is moved, by bodyDrop on Y; X and Z pass through.
			if ("body".equals(bone) && bodyDrop != 0f)
				return new Vec3f(previous.getX(), previous.getY() + bodyDrop, previous.getZ());
			return previous;
		}

		if (type == TransformType.BEND) {
			float w = weight;
			if (w <= 0f) return previous;
			return switch (bone) {
				// Arms bend only within -2.3..0 and legs only within 0..1.2, matching the fold
				// direction bend() allows.
				case "rightArm" -> bend(previous, Mth.m_14036_(bends[0], -2.3f, 0f), w, true);
				case "leftArm" -> bend(previous, Mth.m_14036_(bends[1], -2.3f, 0f), w, true);
				case "rightLeg" -> bend(previous, Mth.m_14036_(bends[2], 0f, 1.2f), w, false);
				case "leftLeg" -> bend(previous, Mth.m_14036_(bends[3], 0f, 1.2f), w, false);
				default -> previous;
			};
		}

		if (type != TransformType.ROTATION) return previous;
		return switch (bone) {
			case "rightArm", "leftArm", "body", "rightLeg", "leftLeg" -> {
				float w = weight;
				if (w <= 0f) yield previous;
				int index = switch (bone) {
					case "rightArm" -> RIGHT_ARM;
					case "leftArm" -> LEFT_ARM;
					case "body" -> BODY;
					case "rightLeg" -> RIGHT_LEG;
					default -> LEFT_LEG;
				};
				float[] v = bones[index];
				yield new Vec3f(
						previous.getX() + (v[0] - previous.getX()) * w,
						previous.getY() + (v[1] - previous.getY()) * w,
						previous.getZ() + (v[2] - previous.getZ()) * w);
			}
			case "head" -> {
				float w = headWeight;
				if (w <= 0f) yield previous;
				// roll eases out to zero
				yield new Vec3f(
						previous.getX() + (headX - previous.getX()) * w,
						previous.getY() + (headY - previous.getY()) * w,
						previous.getZ() * (1f - w));
			}
			case "torso" -> {
				float tw = torsoWeight;
				if (tw <= 0f) yield previous;
				// yaw and roll ease out to zero
				yield new Vec3f(
						previous.getX() + (torsoPitch - previous.getX()) * tw,
						previous.getY() * (1f - tw),
						previous.getZ() * (1f - tw));
			}
			default -> previous;
		};
	}
}
