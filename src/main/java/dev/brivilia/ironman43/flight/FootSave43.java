package dev.brivilia.ironman43.flight;

import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.power.GroundImpact9;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Foot-boot emergency fire. When a deployed suit is in a lethal fall and the ground comes within
 *  boot range, the foot boots fire downward: the fall distance is zeroed and the player is pushed
 *  upward for a few ticks. With no boot formed, a lost boot is rebuilt from free nanites where possible. */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class FootSave43 {

    /**
     * Per-player burn state. lastY starts as NaN so the first tick after the entry is made reads a
     * fall speed of 0. firing counts the boost ticks left. said and counted latch once per fall
     * and are reset whenever the player is supported.
     */
    static final class S { double lastY = Double.NaN; int firing; double vy; boolean said, counted; }
    static final Map<UUID, S> STATES = new HashMap<>();

    static final int FIRE_TICKS = 6;
    /**
     * Worked example: starting from a descent of 1.2 (vy = -1.2), one step gives 0.85 + (-1.2 -
     * 0.85) * 0.35 ≈ 0.13, and the next gives ≈ 0.60.
     */
    static final double PUSH_VY = 0.85, PUSH_K = 0.35;                 // eases toward 0.85 blocks/tick up
    /**
     * Leg indexes passed to rescue, not bit masks; the value 4 means something different here than
     * in R_BOOT.
     */
    static final int R_LEG = 4, L_LEG = 5;
    /**
     * Boot bits within the thruster masks.
     */
    static final int R_BOOT = 4, L_BOOT = 8;

    static final SoundEvent BRAKE = SoundEvent.m_262824_(new ResourceLocation("brivilia", "ironman43.flight_brake"));
    static final SoundEvent REPULSOR = SoundEvent.m_262824_(new ResourceLocation("brivilia", "ironman43.repulsor_fire"));

    /** Height above ground at which the boots fire for the given down-speed. */
    static double fireAir(double vy) { return Math.max(5.0, 3.0 * vy + 3.0); }

    @SubscribeEvent
    public static void footSaveTick43(TickEvent.PlayerTickEvent e) {
        // Only the END phase is used, so the sampled height already includes this tick's movement.
        if (e.phase != TickEvent.Phase.END) return;
        if (!(e.player instanceof ServerPlayer sp)) return;
        UUID id = sp.m_20148_();
        // The state is dropped as soon as the player dies, spectates, is creative or the suit is
        // not deployed. That cuts off a running burn, and the next fall starts again from a NaN
        // lastY.
        if (!sp.m_6084_() || sp.m_5833_() || sp.m_7500_() || !IronMan43.deployed(sp)) { STATES.remove(id); return; }
        S s = STATES.computeIfAbsent(id, k -> new S());
        double y = sp.m_20186_();
        // Fall speed is the drop since the previous END sample, not the entity velocity.
        double vy = Double.isNaN(s.lastY) ? 0 : (s.lastY - y);          // positive while falling
        s.lastY = y;
        // lastY is still updated above during a burn, so the fall speed is fresh once the burn
        // ends. The burn always runs all its ticks, even if the player lands.
        if (s.firing > 0) { push(sp, s); return; }                      // mid-burn: keep boosting, no more logic

        Abilities ab = sp.m_150110_();
        // Any support clears both latches, so the next fall is counted and warned about again.
        if (sp.m_20096_() || ab.f_35935_ || sp.m_20159_() || sp.m_21255_() || sp.m_20069_() || sp.m_20077_()
                || IronFallServer43.inCine(sp)) { s.said = s.counted = false; return; }
        // Rising, or sinking slower than 0.05 blocks per tick, never fires.
        if (vy < 0.05) return;

        double air = IronFall43.airBelow(sp.m_9236_(), sp, 256);
        // Lethality is checked only until it first holds, then latched for the rest of this fall.
        if (!s.counted) {
            if (!IronFall43.lethal(sp, air)) return;                   // not lethal — normal landing handles it
            s.counted = true; lethalFalls++;
        }
        int boots = PartsFlight43.thrusters(sp) & (R_BOOT | L_BOOT);
        int lostBoots = PartsFlight43.lostThrusters(sp) & (R_BOOT | L_BOOT);
        if (boots != 0) {                                                // a boot is formed — fire when the ground is in range
            // fireAir example: at a fall of 0.5 per tick it fires at 5 blocks; at 2.0 per tick, at
            // 9 blocks.
            if (air <= fireAir(vy)) fire(sp, s, air, vy);
            else if (lostBoots != 0 && !transferRunning(sp)&& rescue(sp, (lostBoots & R_BOOT) != 0 ? R_LEG : L_LEG)) rescueCalls++;
            return;
        }
        if (lostBoots == 0) { lastWhy = "no boot formed"; return; }
        if (transferRunning(sp)) { lastWhy = "nanites on their way"; return; }  // an outgoing transfer has the nanites
        int leg = (lostBoots & R_BOOT) != 0 ? R_LEG : L_LEG;
        if (rescue(sp, leg)) { rescueCalls++; lastWhy = "rescue " + (leg == R_LEG ? "right" : "left") + " leg"; return; }
        // The warning is sent once per fall.
        if (!s.said) { s.said = true; nothingLeft++; lastWhy = "nothing left";   // no boot formed, none could be rebuilt — brace
            friday(sp, "NO NANITES LEFT  •  BRACE FOR IMPACT", ChatFormatting.RED); }
    }

    /**
     * Diagnostic counters; nothing here resets them.
     */
    public static long fires, rescueCalls, lethalFalls, nothingLeft;
    public static float lastFireAir = -1, lastFireDown;     // height above ground + down-speed it fired at
    public static String lastWhy = "none";                 // why the loop is / isn't firing

    /** Starts an emergency fire: the player flies the burn out, the fall is zeroed and the boost ticks begin. */
    static void fire(ServerPlayer sp, S s, double air, double vy) {
        fires++; lastFireAir = (float) air; lastFireDown = (float) vy; lastWhy = "fire";
        Abilities ab = sp.m_150110_();
        ab.f_35936_ = true; ab.f_35935_ = true;                        // fly the burn out
        ab.m_35943_(PartsFlight43.cruise(PartsFlight43.count(sp)));      // fire at the cruise speed for the formed parts
        sp.f_19789_ = 0;                                                // zero the fall now — no impact
        // s.vy starts at the current descent as a negative value, so the easing begins from the
        // real fall. Calling push here uses up the first of the FIRE_TICKS.
        s.vy = -vy; s.firing = FIRE_TICKS; push(sp, s);                 // counted boosts → upward exit
        sp.m_6885_();                                                   // sync the changed abilities
        sp.m_9236_().m_6269_(null, sp, BRAKE, SoundSource.PLAYERS, 1.0F, 1.0F);
        sp.m_9236_().m_6269_(null, sp, REPULSOR, SoundSource.PLAYERS, 0.9F, 0.8F);
        IronFlightNet43.around(sp, new IronFlightNet43.Fx((byte) 1, sp.m_19879_(),
                (float) sp.m_20185_(), (float) sp.m_20186_(), (float) sp.m_20189_(), 0, -1, 0, 1f));
        // Dust is raised only when the ground is under 6 blocks away; any failure is ignored.
        if (air < 6) try { GroundImpact9.dust(sp, 2.2f, false); } catch (Throwable ignored) {}
    }

    /** Fires at once for the player, unless a burn is already running. */
    static void catchFall(ServerPlayer sp) {
        S s = STATES.computeIfAbsent(sp.m_20148_(), k -> new S());
        // Does not restart a burn that is already running.
        if (s.firing > 0) return;
        // Clamped at 0, unlike the tick, so a rising player fires with a down-speed of 0.
        double vy = Double.isNaN(s.lastY) ? 0 : Math.max(0, s.lastY - sp.m_20186_());
        fire(sp, s, IronFall43.airBelow(sp.m_9236_(), sp, 256), vy);
    }

    /** One boost tick: counted up-velocity, zero fall distance, motion packet, thrust particles. */
    static void push(ServerPlayer sp, S s) {
        // Counted down first: after FIRE_TICKS calls, firing is 0 and the tick handler takes over
        // again.
        s.firing--;
        s.vy = PUSH_VY + (s.vy - PUSH_VY) * PUSH_K;                     // ease the descent up toward +PUSH_VY
        Vec3 v = sp.m_20184_();
        // Horizontal motion is cut to 60% on every boost tick.
        sp.m_20334_(v.f_82479_ * 0.6, s.vy, v.f_82481_ * 0.6);
        sp.f_19789_ = 0;                                                // ride out the whole burn — no impact
        sp.f_19864_ = true;
        // The motion packet is sent straight to this player, so the client applies the boost on
        // this tick.
        sp.f_8906_.m_9829_(new ClientboundSetEntityMotionPacket(sp));
        if (sp.m_9236_() instanceof ServerLevel sl) {                   // boot thrust particles
            sl.m_8767_(ParticleTypes.f_123810_, sp.m_20185_(), sp.m_20186_() - 0.1, sp.m_20189_(), 6, 0.18, 0.05, 0.18, 0.06);
            sl.m_8767_(ParticleTypes.f_123796_, sp.m_20185_(), sp.m_20186_() - 0.2, sp.m_20189_(), 3, 0.25, 0.05, 0.25, 0.02);
        }
    }

    // Soft references into NanoDamage43, looked up once by reflection; failures leave them unused.
    private static Method rescueM, fridayM, transferM; private static boolean looked;
    static void look() {
        // Set before the lookup, so a failed lookup is never retried.
        if (looked) return; looked = true;
        try {
            Class<?> c = Class.forName("dev.brivilia.ironman43.NanoDamage43");
            transferM = c.getMethod("transfer", LivingEntity.class, float.class, float[].class);
            fridayM = c.getMethod("friday", ServerPlayer.class, String.class, ChatFormatting.class);
            rescueM = c.getMethod("rescueLeg", ServerPlayer.class, int.class);
        } catch (Throwable t) { rescueM = null; }
    }
    static boolean rescue(ServerPlayer sp, int leg) { look();
        // Only an exact Boolean TRUE counts as rescued; any exception reads as false.
        try { return rescueM != null && Boolean.TRUE.equals(rescueM.invoke(null, sp, leg)); } catch (Throwable t) { return false; } }
    static boolean transferRunning(ServerPlayer sp) { look();
        // Queried with 0 and a null array; a non-zero Integer result means a transfer is running.
        try { return transferM != null && ((Integer) transferM.invoke(null, sp, 0f, (float[]) null)) != 0; } catch (Throwable t) { return false; } }
    static void friday(ServerPlayer sp, String msg, ChatFormatting c) { look();
        try { if (fridayM != null) fridayM.invoke(null, sp, msg, c); } catch (Throwable ignored) {} }

    /**
     * Drops the state on logout so the map does not keep players who have left.
     */
    @SubscribeEvent public static void footSaveLogout43(PlayerEvent.PlayerLoggedOutEvent e) { STATES.remove(e.getEntity().m_20148_()); }

    private FootSave43() {}
}
