/*
 * Each movement input update for the local player, while flight eligibility holds, steps a
 * persistent velocity toward a target built from look direction and input, then sets motion so
 * that after vanilla's own flying push the net motion equals that velocity. Eligibility combines
 * ClientPowers, HeroInput9 phases, grab and combo state, and an optionally loaded armor module.
 * velocity, lastPos and engaged carry momentum between ticks and are reset when eligibility fails
 * or the player object changes; lastSpeed publishes the resulting speed.
 */
package dev.brivilia.client;

import dev.brivilia.combo24.Combo24Client;
import dev.brivilia.power.GrabRig36;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side flight glide. At LOWEST priority it steers the local
 * player's motion toward a look-relative target with momentum, and
 * cancels the flying push vanilla adds afterwards.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class FlightGlide36 {
    private FlightGlide36() {}

    /**
     * Read as a static field; null when it cannot be found, which makes diving() report false.
     */
    private static final Field DIVE_HELD =
            field(HeroInput9.class, "diveHeld");

    private static Field field(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (ReflectiveOperationException failure) {
            return null;
        }
    }

    private static boolean diving() {
        try {
            return DIVE_HELD != null && DIVE_HELD.getBoolean(null);
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    private static final float DEAD_ZONE = 12.0F;
    private static final float IRON_DEAD_ZONE43 = 22.0F;
    /**
     * Floor for the non-sprint maximum in blocks per tick; also caps backward input.
     */
    private static final double CRUISE = 0.95;
    private static Vec3 velocity = Vec3.f_82478_;
    private static Vec3 lastPos;
    private static boolean engaged;
    private static Object owner;
    /**
     * The local player's current glide speed in blocks per tick.
     */
    public static double lastSpeed;

    // Resolved once via reflection, so the Iron Man module stays optional.
    static boolean ironMan43(LocalPlayer player) {
        // The lookup happens at most once; if either class or the method cannot be loaded, the
        // method stays null and every later check returns false.
        if (!ironLooked43) {
            ironLooked43 = true;
            try {
                ironDeployed43 = Class.forName("dev.brivilia.ironman43.IronMan43")
                        .getMethod("deployed", LivingEntity.class);
                Class.forName("dev.brivilia.ironman43.flight.IronFlight43");
            } catch (Throwable absent) {
                ironDeployed43 = null;
            }
        }
        try {
            return ironDeployed43 != null
                    && Boolean.TRUE.equals(ironDeployed43.invoke(null, player));
        } catch (Throwable failed) {
            return false;
        }
    }
    private static Method ironDeployed43;
    private static boolean ironLooked43;

    /**
     * HeroInput9 phases 1 and 3 always block, phase 2 blocks until age 14, and phase 4 blocks
     * while the dive field is true; flying speed must exceed 0.001.
     */
    private static boolean eligible(Minecraft mc, LocalPlayer p) {
        return p.m_6084_() && !p.m_5833_() && !p.m_20159_() && !p.m_5803_()
                && !p.m_21255_() && !p.m_20096_()
                && p.m_150110_().f_35935_ && !(p.m_150110_().m_35942_() <= 0.001F)
                // suited players and deployed Iron Man armor both qualify
                && (ClientPowers.suited(p) || ironMan43(p))
                && (mc.f_91072_ == null || !mc.f_91072_.m_105293_())
                && ClientPowers.getAbilities(p).ultimatePhase() == 0
                && !Combo24Client.active(p)
                && GrabClient36.holder(p) == null
                && HeroInput9.phase(p) != 1 && HeroInput9.phase(p) != 3
                && (HeroInput9.phase(p) != 2 || HeroInput9.age(p) >= 14)
                && (HeroInput9.phase(p) != 4 || !diving());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void input(MovementInputUpdateEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer p = mc.f_91074_;
        if (p == null || event.getEntity() != p || event.getInput() != p.f_108618_) return;
        // A new player object reseeds velocity from its actual motion on the next eligible tick.
        if (owner != p) {
            owner = p;
            engaged = false;
        }
        if (!eligible(mc, p)) {
            engaged = false;
            lastPos = null;
            return;
        }
        Input input = event.getInput();
        Vec3 position = p.m_20182_();
        if (engaged && lastPos != null) {
            Vec3 delta = position.m_82546_(lastPos);
            double limit = velocity.m_82553_() + 1.5;
            // Movement more than 1.5 blocks beyond the tracked speed since last tick zeroes
            // momentum; otherwise measured displacement replaces the horizontal or vertical part
            // when flags f_19862_ or f_19863_ are set.
            if (delta.m_82556_() > limit * limit) {
                velocity = Vec3.f_82478_;
            } else {
                if (p.f_19862_) {
                    velocity = new Vec3(delta.f_82479_, velocity.f_82480_, delta.f_82481_);
                }
                if (p.f_19863_) {
                    velocity = new Vec3(velocity.f_82479_, delta.f_82480_, velocity.f_82481_);
                }
            }
        } else {
            velocity = p.m_20184_();
            engaged = true;
        }
        lastPos = position;
        float forward = input.f_108567_, strafe = input.f_108566_;
        if (p.m_6117_()) {
            forward *= 0.2F;
            strafe *= 0.2F;
        }
        // Both vertical flags together cancel to 0.
        int vertical = (input.f_108572_ ? 1 : 0) - (input.f_108573_ ? 1 : 0);
        float flyingSpeed = p.m_150110_().m_35942_();
        boolean sprint = predictSprint(mc, p, forward);
        // With flying speed 0.05, cruising gives max(0.95, 0.722) = 0.95 and sprinting max(2.9,
        // 1.11) = 2.9.
        double maximum = sprint
                ? Math.max(2.9, flyingSpeed * 2.0 / 0.09)
                : Math.max(CRUISE, flyingSpeed / 0.09 * 1.3);
        double verticalMaximum = sprint ? 1.25 : 0.7;
        float yaw = p.m_146908_();
        float viewPitch = p.m_146909_();
        // Pitch inside the dead zone is treated as level; beyond it the
        // remaining range is stretched back to a full 90 degrees. Iron Man
        // uses a wider dead zone.
        float deadZone = ironMan43(p) ? IRON_DEAD_ZONE43 : DEAD_ZONE;
        // With dead zone 12, a pitch of 51 maps to 39 * 90 / 78 = 45, and a pitch of 10 maps to 0.
        float pitch = Math.abs(viewPitch) <= deadZone
                ? 0.0F : Math.copySign(
                (Math.abs(viewPitch) - deadZone) * 90.0F / (90.0F - deadZone), viewPitch);
        Vec3 look = Vec3.m_82498_(pitch, yaw);
        Vec3 target = Vec3.f_82478_;
        if (forward > 0.0F) {
            target = target.m_82549_(look.m_82490_(forward * maximum));
        } else if (forward < 0.0F) {
            // Full backward input reaches at most 0.95 * 0.6 = 0.57.
            target = target.m_82549_(look.m_82490_(forward * Math.min(maximum, CRUISE) * 0.6));
        }
        if (strafe != 0.0F) {
            target = target.m_82549_(GrabRig36.right(yaw).m_82490_(
                    -strafe * Math.min(maximum, 1.6) * 0.75));
        }
        if (vertical != 0) {
            target = target.m_82520_(0.0, vertical * verticalMaximum, 0.0);
        }
        // Clamp the combined target to the larger of the two limits, plus 5%.
        double allowed = Math.max(maximum, verticalMaximum) * 1.05;
        // For cruising, allowed is max(0.95, 0.7) * 1.05 = 0.9975.
        if (target.m_82556_() > allowed * allowed) {
            target = target.m_82541_().m_82490_(allowed);
        }
        double targetSpeed = target.m_82553_();
        if (targetSpeed > 1.0E-4) {
            Vec3 direction = target.m_82490_(1.0 / targetSpeed);
            // Splits velocity into the part along the target direction and the sideways remainder.
            double ahead = velocity.m_82526_(direction);
            Vec3 lateral = velocity.m_82546_(direction.m_82490_(ahead));
            // Keep 72% to 90% of sideways motion, more at higher speed.
            double speed = velocity.m_82553_();
            // Retention is 0.72 at rest and reaches 0.9 from about 5.14 blocks per tick.
            lateral = lateral.m_82490_(Mth.m_14008_(0.72 + speed * 0.035, 0.72, 0.9));
            double forwardSpeed = ahead;
            // For target 0.95, acceleration is about 0.126 per tick, so from rest the target is
            // reached on the eighth tick.
            double acceleration = 0.045 + targetSpeed * 0.085;
            double deceleration = 0.05 + Math.max(0.0, forwardSpeed) * 0.11;
            if (forwardSpeed < 0.0) {
                // Moving against the target: brake and accelerate together.
                forwardSpeed = Math.min(targetSpeed,
                        forwardSpeed + acceleration + deceleration);
            } else if (forwardSpeed < targetSpeed) {
                forwardSpeed = Math.min(targetSpeed, forwardSpeed + acceleration);
            } else {
                forwardSpeed = Math.max(targetSpeed, forwardSpeed - deceleration);
            }
            velocity = direction.m_82490_(forwardSpeed).m_82549_(lateral);
        } else {
            // No input: speed decays each tick until it reaches rest.
            double speed = velocity.m_82553_();
            // Speed 1 becomes 0.83; at about 0.0119 or below it drops to 0.
            double slowed = Math.max(0.0, speed * 0.84 - 0.01);
            velocity = speed > 1.0E-6 ? velocity.m_82490_(slowed / speed) : Vec3.f_82478_;
        }
        lastSpeed = velocity.m_82553_();
        // Subtract the horizontal push and vertical fly step vanilla adds
        // later this tick, so the resulting motion is the computed velocity.
        float effective = sprint ? flyingSpeed * 2.0F : flyingSpeed;
        Vec3 push = vanillaPush(strafe * 0.98F, forward * 0.98F, effective, yaw);
        p.m_20256_(velocity.m_82546_(push)
                .m_82492_(0.0, vertical * flyingSpeed * 3.0F, 0.0));
    }

    /**
     * Predicts the sprint flag LocalPlayer.aiStep will settle on this tick,
     * from the same inputs.
     */
    private static boolean predictSprint(Minecraft mc, LocalPlayer p, float forward) {
        boolean sprint = p.m_20142_();
        // enough forward input to start sprinting
        boolean parentNearZero = p.m_5842_() ? forward > 1.0E-5F : forward >= 0.8F;
        if (!sprint && parentNearZero && !p.m_6117_()
                && !p.m_21023_(MobEffects.f_19610_)
                && mc.f_91066_.f_92091_.m_90857_()
                && (!p.m_20069_() || p.m_5842_())) {
            sprint = true;
        }
        // stop without forward input or on a hard horizontal collision
        if (sprint && (forward <= 1.0E-5F || (p.f_19862_ && !p.f_185931_))) {
            sprint = false;
        }
        return sprint;
    }

    /**
     * moveRelative's input vector, scaled by speed and rotated by yaw.
     */
    private static Vec3 vanillaPush(float strafe, float forward, float speed, float yaw) {
        // Inputs arrive scaled by 0.98; only a squared length above 1 is normalized, so full
        // diagonal input (1.92) is shortened to length 1.
        double length = strafe * strafe + forward * forward;
        if (length < 1.0E-7) return Vec3.f_82478_;
        Vec3 local = new Vec3(strafe, 0.0, forward);
        if (length > 1.0) local = local.m_82541_();
        local = local.m_82490_(speed);
        // 0.017453292 converts degrees to radians; at yaw 0 a forward input of 0.98 gives (0, 0,
        // 0.98 * speed).
        float sin = Mth.m_14031_(yaw * 0.017453292F);
        float cos = Mth.m_14089_(yaw * 0.017453292F);
        return new Vec3(local.f_82479_ * cos - local.f_82481_ * sin, local.f_82480_,
                local.f_82481_ * cos + local.f_82479_ * sin);
    }
}
