package dev.brivilia.ironman43.weapons;

import dev.brivilia.balance42.Balance42;
import dev.brivilia.clash43.BeamClash43;
import dev.brivilia.clone27.CombatProfile27;
import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.power.Energy26;
import dev.brivilia.pvp26.Pvp26;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * The suit's melee weapons (blades, rams, mallet, katar) and the repulsor
 * array, server-side: forming, energy, strikes, barrage and syncing.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class WeaponsServer43 {

    /** Tick value meaning "never". */
    static final long OLD = -1_000_000L;

    /** Emitter count a full pulse is scaled against. */
    public static final int BEAMS = 8;

    public static final float AIM_SWING = 0.35F;

    /** Everything that can change between two packets about one wearer. */
    static final class St {
        boolean blade;
        boolean ram;
        boolean mallet;
        boolean katar;
        /** Planted ram stance, charging the strike that follows. */
        boolean anchor;
        long anchorAt = OLD;
        /** The tick the anchor ends once its strike is thrown; OLD while still charging. */
        long anchorEnd = OLD;
        float anchorCharge;
        long bladeAt = OLD;
        boolean bladeFast;
        /** The blades were dropped (for a barrage or a busy hand) and come back afterwards. */
        boolean bladeResume;

        boolean both = true;
        /** The leading hand (1 = left). */
        int lead;
        /** The blades' hands (bit 0 = right, bit 1 = left). */
        int sides = 3;
        boolean array;
        long arrayAt = OLD;
        boolean arrayFast;
        /** 0 none, 1 spooling the beams up, 2 firing. */
        int barrage;
        long barrageAt = OLD;
        /** Last tick the finger was still down. */
        long beat;
        /** When this barrage started firing, and the next pulse's due tick. */
        long fireStart;
        long nextPulse;
        int pulses;
        /** 0..1; see WeaponsConfig43.barrageMaxSeconds. */
        float heat;
        /** No new barrage before this tick, after an overheat. */
        long coolUntil = OLD;
        /** The next swing's slot in the combo, and when the last one was thrown. */
        int combo;
        long lastSlash = OLD;
        /** The earliest tick the next blow may be drawn. */
        long nextSlash = OLD;
        /** The tick a strike in flight lands; OLD when none. */
        long hitAt = OLD;
        /** The kind of the strike in flight. */
        int hitKind;
        /** The tick energy was last spent. */
        long lastSpend = OLD;
        /** Entity id -> tick each body was last touched by the array. */
        final Map<Integer, Long> recent = new HashMap<>();

        boolean sent;
        int sentFlags;
        long sentBlade;
        long sentArray;
        long sentBarrageAt;
        int sentBarrage;
        /**
         * -1 guarantees the first readout differs from any real energy or heat.
         */
        float sentEnergy = -1f;
        float sentHeat = -1f;
        long sentCool = OLD;
        long selfAt = OLD;
        int sentCombo = -1;
    }

    static final Map<UUID, St> STATES = new HashMap<>();

    // Diagnostics read by QA.
    public static long bladeForms;
    public static long bladeRetracts;
    public static long ramForms;
    public static long ramRetracts;
    public static long ramBlows;
    public static long ramHits;
    public static float lastRamPush;
    public static long malletForms;
    public static long malletRetracts;
    public static long malletBlows;
    public static long malletHits;
    public static long anchorStarts;
    public static long anchorStrikes;
    public static long anchorHolds;
    public static float lastAnchorCharge;
    public static long katarForms;
    public static long katarRetracts;
    public static long katarBlows;
    public static long katarHits;
    public static long arrayForms;
    public static long arrayRetracts;
    public static long denied;
    public static long slashes;
    public static long slashesRefused;
    public static long heavies;
    public static long slashHits;
    public static long barrageStarts;
    public static long barrageFires;
    public static long barrageStops;
    public static long overheats;
    public static long bladeSuspends;
    public static long bladeResumes;
    public static long handSwitches;
    public static long pulses;
    public static long pulseHits;
    public static long endPushes;
    public static long forcedRetracts;
    public static long hits;
    public static long pveHits;
    public static long pvpHits;
    public static long bossLimited;
    public static long blocksBroken;
    public static float lastPve;
    public static float lastPvp;
    public static float lastFinal;
    public static float lastAmount;
    public static int lastBeams;

    public static int lastSlashKind = -1;
    public static int lastSlashTargets;
    public static String lastKind = "";
    public static String lastTargetType = "";
    public static String lastDenied = "";
    public static String slashTrail = "";
    public static String hurtTrace = "";
    public static String lastRefusal = "";
    public static final int DENY_HANDS = 10;
    public static final int DENY_FLIGHT = 11;
    public static long handsRefusals;
    public static long handYields;
    public static final int DENY_FIRING = 9;

    /** Appends to the rolling hurt trace, keeping its tail short. */
    static void trace(String s) {
        // Only the last 360 characters are kept before the new entry is appended.
        String t = hurtTrace.length() > 360 ? hurtTrace.substring(hurtTrace.length() - 360) : hurtTrace;
        hurtTrace = t + s + "; ";
    }

    private WeaponsServer43() {
    }

    static St state(ServerPlayer p) {
        return STATES.computeIfAbsent(p.m_20148_(), k -> new St());
    }

    static boolean bladeFormed(St s, long now) {
        // Blades count as formed from bladeAt + 11: formed at tick 111 if drawn at 100. Strikes,
        // heavies and upkeep all wait for this.
        return s.blade && now >= s.bladeAt + 12L - 1;
    }

    static boolean arrayFormed(St s, long now) {
        // The array is formed from arrayAt + 15. A barrage cannot start before then.
        return s.array && now >= s.arrayAt + 16L - 1;
    }

    static boolean arrayTakesFire(Player p) {
        St s = STATES.get(p.m_20148_());
        return s != null && s.array;
    }

    /** The arms are committed to a weapon pose. */
    static boolean holdsPose(Player p) {
        St s = STATES.get(p.m_20148_());
        return s != null && (s.blade || s.barrage != 0);
    }

    /** The barrage's firing budget in ticks before it overheats. */
    static int barrageTicks() {
        // For example, 4 seconds gives 80 ticks. The budget never drops below 10 ticks, whatever
        // the config says.
        return Math.max(10, Math.round(WeaponsConfig43.barrageMaxSeconds() * 20f));
    }

    /** The overheat cooldown in ticks. */
    static int coolTicks() {
        // The floor of 1 tick keeps the divisions by coolTicks in tick() away from zero.
        return Math.max(1, Math.round(WeaponsConfig43.barrageCooldownSeconds() * 20f));
    }

    /** The main hand is the left one. */
    static boolean mainLeft(Player p) {
        return p.m_5737_() == HumanoidArm.LEFT;
    }

    /** Plain blades would take both hands. */
    public static boolean wantBoth(Player p) {
        return wantSides(p, 0) == 3;
    }

    /** Which hand leads the swing. */
    public static int wantLead(Player p) {
        return ShieldBridge43.weaponLead(0, ShieldBridge43.twoHands(p), ShieldBridge43.leftHand(p),
            ShieldBridge43.serverUp(p) ? ShieldBridge43.shieldHand(p) : -1,
            mainLeft(p) ? 1 : 0);
    }

    /** The weapon kind a state holds — 0 blade, 1 rams, 2 katar, 3 mallet. */
    static int kindOf(St s) {
        return s.ram ? 1 : s.katar ? 2 : s.mallet ? 3 : 0;
    }

    /** Which hands the weapon of this kind would live in. */
    static int wantSides(Player p, int kind) {
        int shield = ShieldBridge43.serverUp(p) ? ShieldBridge43.shieldHand(p) : -1;
        int sides = ShieldBridge43.weaponSides(kind, ShieldBridge43.twoHands(p),
            ShieldBridge43.leftHand(p), shield, mainLeft(p) ? 1 : 0,
            WeaponsConfig43.bothHands());
        // Hands held by a palm device or the shield are not available.
        sides = freeSides(sides, IronManWeapons43.deviceHands(p)
            | (shield >= 0 ? (1 << shield) : 0));
        // Only a pair is narrowed by handsOk. A result of 0 from handsOk is treated as no
        // restriction and leaves both hands.
        if (sides == 3) {
            int ok = IronManWeapons43.handsOk(p);
            if (ok != 0) sides &= ok;
        }
        return sides;
    }

    /**
     * Removes the hands another weapon has taken (bit 0 right, 1 left). A
     * pair keeps whatever hand is left; a single hand moves to the other
     * one if that one is free.
     */
    public static int freeSides(int sides, int taken) {
        // A side set of 0 comes back as 0 here. Examples: pair 3 with right taken (1) gives 2;
        // single right (1) with right taken gives 2; single right with both taken gives 0.
        if ((sides & taken) == 0) return sides;
        return sides == 3 ? (3 & ~taken)
            : 3 & ~sides & ~taken;
    }

    /** The weapon kind an action builds — 1 rams, 2 katar, 3 mallet, otherwise 0. */
    static int kindOf(int action) {
        return action == 8 || action == 40 ? 1
            : action == 9 ? 3
            : action == 10 ? 2
            : 0;
    }

    /** Whether an action would build a melee weapon (anything but the array). */
    static boolean meleeForms(St s, int action, int arg) {
        return action != 2 && formsOrSwitches(s, action, arg);
    }

    /** Picks the hands, pairing and lead for the weapon the state holds. */
    static void hands(Player p, St s) {
        s.sides = wantSides(p, kindOf(s));
        s.both = s.sides == 3;
        // A pair leads with the main hand. A single weapon leads with the hand it is in, and 0
        // (right) is also the lead when no hand is free.
        s.lead = s.both ? (mainLeft(p) ? 1 : 0) : s.sides == 2 ? 1 : 0;
    }

    /** The hands the drawn blades take (0 when not drawn). */
    static int busyHands(Player p) {
        St s = STATES.get(p.m_20148_());
        return s != null && s.blade ? s.sides & 3 : 0;
    }

    /** A weapon action asked for by the client. */
    public static void act(ServerPlayer p, int action, int arg) {
        if (p == null || IronManWeapons43.titanBusy(p)) return;
        St s = state(p);
        long now = p.m_9236_().m_46467_();
        boolean armed = IronManWeapons43.armed(p) && !p.m_5803_();

        // No new weapon while another one is firing.
        if (armed && formsOrSwitches(s, action, arg)
                && IronManWeapons43.firing(p, 0) != 0) {
            IronManWeapons43.firingRefusals++;
            deny(p, DENY_FIRING, "firing");
            sync(p, s, true);
            return;
        }

        // No melee weapon is built in flight.
        if (armed && meleeForms(s, action, arg)
                && IronManWeapons43.flying(p)) {
            IronManWeapons43.flightRefusals++;
            deny(p, DENY_FLIGHT, "flight");
            sync(p, s, true);
            return;
        }

        // No melee weapon without a free hand to carry it.
        if (armed && meleeForms(s, action, arg)
                && wantSides(p, kindOf(action)) == 0) {
            handsRefusals++;
            deny(p, DENY_HANDS, "hands");
            sync(p, s, true);
            return;
        }

        // The zone must allow the skill before it is switched on.
        if (armed && arg != 0) {
            int need = 0;
            String skill = null;
            switch (action) {
                case 40 -> { need = arg == 1
                    ? 0x280 | IronManWeapons43.sideNeed(wantSides(p, 1))
                    : 0; skill = "foot clamps"; }
                case 1 -> { need = IronManWeapons43.sideNeed(wantSides(p, 0)); skill = "energy blade"; }
                case 8 -> { need = IronManWeapons43.sideNeed(wantSides(p, 1)); skill = "battering rams"; }
                case 10 -> { need = IronManWeapons43.sideNeed(wantSides(p, 2)); skill = "katar"; }
                case 9 -> { need = IronManWeapons43.sideNeed(wantSides(p, 3)); skill = "power mallet"; }
                case 2 -> { need = 2; skill = "lightning refocuser"; }
                default -> { }
            }
            if (need != 0 && !IronManWeapons43.zoneOk(p, need, skill)) {
                armed = false;
            }
        }

        switch (action) {
            case 1 -> {
                // Switching from rams, mallet or katar back to plain blades is free, but bladeAt
                // restarts the 12-tick forming.
                if (armed && arg != 0
                        && s.blade && (s.ram || s.mallet || s.katar)) {
                    // Another melee weapon is drawn: switch it back to plain blades.
                    s.bladeResume = false;
                    s.ram = false; s.mallet = false; s.katar = false;
                    hands(p, s);
                    s.bladeAt = now; s.bladeFast = false;
                    s.combo = 0; s.hitAt = OLD;
                    bladeForms++;
                } else if (armed && (arg != 0) != s.blade) {
                    toggleBlades(p, s, now);
                }
                sync(p, s, true);
            }
            case 8 -> {
                if (armed) toggleRams(p, s, now, arg != 0);
                sync(p, s, true);
            }
            case 40 -> {
                anchor(p, s, now, armed, arg);
                sync(p, s, true);
            }
            case 10 -> {
                if (armed) toggleKatar(p, s, now, arg != 0);
                sync(p, s, true);
            }
            case 9 -> {
                if (armed) toggleMallet(p, s, now, arg != 0);
                sync(p, s, true);
            }
            case 2 -> {
                // The array can be switched off at any time, but is only formed when finSelected
                // is false.
                if (armed && (arg == 0 || !IronManWeapons43.finSelected(p))
                        && (arg != 0) != s.array) toggleArray(p, s, now);
                sync(p, s, true);
            }
            case 3 -> slash(p, s, now, armed);
            case 4 -> heavy(p, s, now, armed);
            case 5 -> barrageOn(p, s, now, armed);
            case 6 -> { if (s.barrage != 0) s.beat = now; } // the finger is still down
            case 7 -> {
                // Releasing right at the heat limit counts as an overheat.
                if (s.barrage != 0) {
                    // With an 80-tick budget the threshold is 1 - 3/80 = 0.9625. A release in the
                    // last 3 firing ticks still starts the cooldown.
                    if (s.barrage == 2 && s.heat >= 1f - 3f / barrageTicks())
                            overheat(p, s, now);
                    else stopBarrage(p, s, now, true);
                }
            }
            default -> { }
        }
    }

    /** Would this action form a weapon or switch to another one? */
    static boolean formsOrSwitches(St s, int action, int arg) {
        return switch (action) {
            // Action 1 counts as forming both when nothing is drawn and when another form is
            // drawn.
            case 1 -> arg != 0 && (!s.blade || s.ram || s.mallet || s.katar);
            case 8 -> arg != 0 && (!s.blade || !s.ram);
            case 10 -> arg != 0 && (!s.blade || !s.katar);
            case 9 -> arg != 0 && (!s.blade || !s.mallet);
            case 2 -> arg != 0 && !s.array;
            case 40 -> arg == 1 && (!s.blade || !s.ram);
            default -> false;
        };
    }

    static void deny(ServerPlayer p, int what, String why) {
        denied++;
        lastDenied = why;
        WeaponsNet43.to(p, WeaponsNet43.Fx.simple(3, p.m_19879_(), what));
    }

    /**
     * An instant cost. False means the pool could not pay it and the
     * caller must refuse.
     */
    static boolean spend(ServerPlayer p, St s, float cost, long now) {
        // A zero or negative cost always succeeds and leaves lastSpend untouched. A pool exactly
        // equal to the cost pays it, down to 0.
        if (cost <= 0f) return true;
        float e = Energy26.energy(p);
        if (e < cost) return false;
        Energy26.setEnergy(p, e - cost);
        s.lastSpend = now;
        return true;
    }

    static void toggleBlades(ServerPlayer p, St s, long now) {
        s.bladeResume = false;
        if (s.blade) {
            // Dissolving is free.
            s.blade = false; s.bladeAt = now; s.bladeFast = false; s.hitAt = OLD;
            bladeRetracts++;
            return;
        }
        if (!spend(p, s, WeaponsConfig43.bladeEnergy(), now)) {
            deny(p, 1, "energy");
            return;
        }
        s.blade = true;
        s.ram = false; s.mallet = false; s.katar = false; s.bladeAt = now; s.bladeFast = false;
        hands(p, s);
        s.combo = 0;
        bladeForms++;
    }

    /**
     * The mallet: costs energy only when nothing is drawn yet; from another
     * melee weapon it takes over the projectors.
     */
    static void toggleMallet(ServerPlayer p, St s, long now, boolean on) {
        s.bladeResume = false;
        if (!on) {
            if (s.blade && s.mallet) {
                s.blade = false; s.bladeAt = now; s.bladeFast = false; s.hitAt = OLD;
                malletRetracts++;
            }
            return;
        }
        if (s.blade && s.mallet) return; // already wielded
        // Energy is charged only when nothing is drawn. Swapping from another form is free.
        if (!s.blade && !spend(p, s, WeaponsConfig43.bladeEnergy(), now)) {
            deny(p, 1, "energy");
            return;
        }
        s.blade = true;
        s.mallet = true; s.katar = false; s.ram = false; s.bladeAt = now; s.bladeFast = false;
        hands(p, s);
        s.combo = 0; s.hitAt = OLD;
        malletForms++;
    }

    /**
     * The katar: costs energy only when nothing is drawn yet; from another
     * melee weapon it takes over the projectors.
     */
    static void toggleKatar(ServerPlayer p, St s, long now, boolean on) {
        s.bladeResume = false;
        if (!on) {
            if (s.blade && s.katar) {
                s.blade = false; s.bladeAt = now; s.bladeFast = false; s.hitAt = OLD;
                katarRetracts++;
            }
            return;
        }
        if (s.blade && s.katar) return; // already wielded
        if (!s.blade && !spend(p, s, WeaponsConfig43.bladeEnergy(), now)) {
            deny(p, 1, "energy");
            return;
        }
        s.blade = true;
        s.katar = true; s.mallet = false; s.ram = false; s.bladeAt = now; s.bladeFast = false;
        hands(p, s);
        s.combo = 0; s.hitAt = OLD;
        katarForms++;
    }

    /**
     * The rams: a distinct weapon on the blade projectors, with its own
     * hit model (a forward strike with shove and lift).
     */
    static void toggleRams(ServerPlayer p, St s, long now, boolean on) {
        s.bladeResume = false;
        if (!on) {
            if (s.blade && s.ram) {
                s.blade = false; s.bladeAt = now; s.bladeFast = false; s.hitAt = OLD;
                ramRetracts++;
            }
            return;
        }
        if (s.blade && s.ram) return; // already drawn
        if (s.blade) {
            // Another melee weapon is drawn: the rams take its place for free.
            s.ram = true; s.mallet = false; s.katar = false; hands(p, s);
            s.bladeAt = now; s.bladeFast = false; s.combo = 0; s.hitAt = OLD;
            ramForms++;
            return;
        }
        if (!spend(p, s, WeaponsConfig43.bladeEnergy(), now)) {
            deny(p, 1, "energy");
            return;
        }
        s.blade = true; s.ram = true; s.mallet = false; s.katar = false; s.bladeAt = now; s.bladeFast = false;
        hands(p, s);
        s.combo = 0;
        ramForms++;
    }

    static void toggleArray(ServerPlayer p, St s, long now) {
        if (s.array) {
            // stopBarrage runs before the array closes, with resume, so suspended blades can
            // return.
            if (s.barrage != 0) stopBarrage(p, s, now, true);
            s.array = false; s.arrayAt = now; s.arrayFast = false;
            arrayRetracts++;
            return;
        }
        if (!spend(p, s, WeaponsConfig43.arrayEnergy(), now)) {
            deny(p, 2, "energy");
            return;
        }
        s.array = true; s.arrayAt = now; s.arrayFast = false;
        arrayForms++;
    }

    /** Every projector closes down fast, e.g. when the suit stops being armed. */
    static void retractAll(ServerPlayer p, St s, long now) {
        boolean any = false;
        s.bladeResume = false;
        // resume is false here, so blades suspended for the barrage stay away. The final sync
        // happens only if something was still drawn; stopBarrage already syncs on its own.
        if (s.barrage != 0) stopBarrage(p, s, now, false);
        if (s.blade) {
            s.blade = false; s.bladeAt = now; s.bladeFast = true; s.hitAt = OLD;
            any = true;
        }
        if (s.array) {
            s.array = false; s.arrayAt = now; s.arrayFast = true;
            any = true;
        }
        if (any) {
            forcedRetracts++;
            sync(p, s, true);
        }
    }

    /** The blade combo's stroke kinds in order, for a pair or a single blade. */
    public static int comboKind(int n, boolean both) {
        // A pair cycles 0, 1, 2; a single blade cycles 0, 4, 5. For example, n = 4 gives k = 1:
        // kind 1 for a pair, 4 for a single blade. The third stroke (2 or 5) is the cross stroke.
        int k = n % 3;
        if (both) {
            return k;
        }
        return k == 0 ? 0 : k == 1 ? 4 : 5;
    }

    /** A stroke that crosses the body. */
    public static boolean crossKind(int kind) {
        return kind == 2
            || kind == 5;
    }

    /** The ram combo's strike kinds in order, for a pair or a single ram. */
    public static int ramComboKind(int n, boolean both) {
        int k = n % 3;
        if (both) {
            return k == 0 ? 6
                : k == 1 ? 7 : 8;
        }
        return k == 0 ? 6
            : k == 1 ? 9 : 10;
    }

    /** How long each stroke lasts, by kind, before the next may be drawn. */
    public static int blowTicks(int kind) {
        // For every kind, hitDelay is shorter than blowTicks, so a blow lands inside its own
        // swing. For example, the blade heavy (3) lands at 5 and frees the next blow at 14.
        if (IronManWeapons43.katarKind(kind))
            return kind == 16 ? 16 : 6;
        if (IronManWeapons43.malletKind(kind))
            return kind == 13 ? 22 : 14;
        // The anchor strike.
        if (kind == 30) return 18;
        if (IronManWeapons43.ramKind(kind)) return kind == 11
            ? 16 : IronManWeapons43.ramBig(kind)
                ? 10 : 7;
        return kind == 3 ? 14
            : crossKind(kind) ? 9 : 6;
    }

    /** Ticks to the blow landing; the rest of the swing is the follow-through. */
    public static int hitDelay(int kind) {
        if (IronManWeapons43.katarKind(kind))
            return kind == 16 ? 6 : 2;
        if (IronManWeapons43.malletKind(kind))
            return kind == 13 ? 11 : 6;
        if (kind == 30) return 4;
        if (IronManWeapons43.ramKind(kind)) return kind == 11
            ? 7 : IronManWeapons43.ramBig(kind) ? 4 : 3;
        return kind == 3 ? 5 : crossKind(kind) ? 3 : 2;
    }

    static void slash(ServerPlayer p, St s, long now, boolean armed) {
        if (!armed || !bladeFormed(s, now) || s.barrage == 2) {
            slashesRefused++;
            lastRefusal = armed
                ? (bladeFormed(s, now) ? "firing" : "blades not formed") : "not armed";
            return;
        }
        // A stroke inside the previous one's swing is refused.
        if (now + 1 < s.nextSlash) {
            slashesRefused++;
            lastRefusal = "cadence";
            return;
        }
        // The combo breaks after a pause.
        if (now - s.lastSlash > 22L) s.combo = 0;
        // The mallet always throws kind 12, whatever the combo slot.
        int kind = s.katar ? IronManWeapons43.katarCombo(s.combo)
            : s.mallet ? 12
            : s.ram ? ramComboKind(s.combo, s.both) : comboKind(s.combo, s.both);
        // The arm is picked from the combo slot before it is advanced.
        int arm = slashArm(s, s.combo, mainLeft(p) ? 1 : 0);
        lastSlashArm = arm;
        slashArmTrail = (slashArmTrail.length() > 30
            ? slashArmTrail.substring(slashArmTrail.length() - 30)
            : slashArmTrail) + (arm < 0 ? "-" : String.valueOf(arm));
        if (s.katar) katarBlows++;
        s.combo++;
        s.lastSlash = now;
        // The next blow may be drawn after blowTicks; the hit lands after hitDelay.
        s.nextSlash = now + blowTicks(kind);
        s.hitAt = now + hitDelay(kind);
        s.hitKind = kind;
        if (s.ram) {
            ramBlows++;
        }
        if (s.mallet) malletBlows++;
        slashes++;
        lastSlashKind = kind;
        slashTrail = (slashTrail.length() > 30
            ? slashTrail.substring(slashTrail.length() - 30)
            : slashTrail) + kind;
        // The stroke plays for watchers now.
        WeaponsNet43.others(p, new WeaponsNet43.Fx((byte) 1,
            p.m_19879_(), (byte) kind, (arm + 1f), 0f, 0f, -1, p.f_20883_));
    }

    /** Which arm swings this blow; -1 when the weapon does not alternate arms. */
    static int slashArm(St s, int n, int main) {
        return slashArm(s.katar, s.mallet, s.sides, n, main);
    }

    public static int slashArm(boolean katar, boolean mallet, int sides, int n, int main) {
        if (!katar && !mallet) return -1;
        if (sides != 3) return -1;
        // floorMod keeps the alternation right even for a negative n. Even slots use the main arm,
        // odd slots the other one.
        return java.lang.Math.floorMod(n, 2) == 0 ? main : 1 - main;
    }

    /** The arm of the last stroke thrown, and a short trail of them. */
    public static int lastSlashArm = -1;
    public static String slashArmTrail = "";

    static void heavy(ServerPlayer p, St s, long now, boolean armed) {
        if (!armed || !bladeFormed(s, now) || s.barrage == 2) {
            slashesRefused++;
            return;
        }
        if (now + 1 < s.nextSlash) { slashesRefused++; return; }
        if (!spend(p, s, WeaponsConfig43.heavyEnergy(), now)) {
            deny(p, 1, "energy");
            return;
        }
        // A heavy restarts the combo.
        int kind = s.katar ? 16
            : s.mallet ? 13
            : s.ram ? 11 : 3;
        if (s.katar) katarBlows++;
        s.combo = 0;
        s.lastSlash = now;
        s.nextSlash = now + blowTicks(kind);
        s.hitAt = now + hitDelay(kind);
        s.hitKind = kind;
        heavies++;
        if (s.ram) ramBlows++;
        if (s.mallet) malletBlows++;
        lastSlashKind = kind;
        WeaponsNet43.others(p, new WeaponsNet43.Fx((byte) 1,
            p.m_19879_(), (byte) kind, 0f, 0f, 0f, -1, p.f_20883_));
    }

    /**
     * Anchor state machine: arg 1 plants and starts the charge, arg 2
     * strikes with the charge held so far, arg 0 cancels a plant that has
     * not struck.
     */
    static void anchor(ServerPlayer p, St s, long now, boolean armed, int arg) {
        if (arg == 1) { // plant, then start the charge
            if (armed && s.blade && s.ram && !s.anchor && p.m_20096_()) {
                s.anchor = true; s.anchorAt = now; s.anchorEnd = OLD;
                anchorStarts++;
            }
            return;
        }
        // A strike is thrown at most once per plant. Once anchorEnd is set, further releases are
        // ignored and arg 0 can no longer cancel.
        if (arg == 2 && s.anchor && s.anchorEnd == OLD) { // release — strike, at most once
            if (!armed || !s.ram || !bladeFormed(s, now) || s.barrage == 2
                    || now + 1 < s.nextSlash) {
                slashesRefused++;
                lastRefusal = !armed ? "not armed"
                    : !s.ram ? "no rams" : !bladeFormed(s, now) ? "rams not formed" : "cadence";
                // Any refused release also lifts the plant.
                s.anchor = false;
                return;
            }
            if (!spend(p, s, WeaponsConfig43.heavyEnergy() * 1.5f, now)) {
                deny(p, 1, "energy");
                s.anchor = false;
                return;
            }
            int kind = 30;
            // The longer the hold, the stronger the strike.
            s.anchorCharge = Mth.m_14036_((now - s.anchorAt) / 24.0F, 0f, 1f);
            lastAnchorCharge = s.anchorCharge;
            s.combo = 0;
            s.lastSlash = now;
            s.nextSlash = now + blowTicks(kind);
            s.hitAt = now + hitDelay(kind);
            s.hitKind = kind;
            // The plant stays until shortly after the strike lands.
            s.anchorEnd = s.hitAt + 10;
            ramBlows++;
            anchorStrikes++;
            lastSlashKind = kind;
            WeaponsNet43.others(p, new WeaponsNet43.Fx((byte) 1,
                p.m_19879_(), (byte) kind, 0f, 0f, 0f, -1, p.f_20883_));
        } else if (arg == 0 && s.anchorEnd == OLD) {
            s.anchor = false; // cancel
        }
    }

    /** An anchored wearer takes no knockback. */
    @SubscribeEvent
    public static void ironmanWeaponsAnchorHold(LivingKnockBackEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            St s = STATES.get(p.m_20148_());
            if (s != null && s.anchor) {
                e.setCanceled(true);
                anchorHolds++;
            }
        }
    }

    public static boolean qaAnchored(ServerPlayer p) {
        St s = STATES.get(p.m_20148_());
        return s != null && s.anchor;
    }

    /**
     * Valid targets within range of the eye and inside a horizontal arc of
     * the look direction (bodies within a block always count), nearest
     * first, at most {@code max}.
     */
    public static List<LivingEntity> arcTargets(ServerPlayer p, double range, double arcDeg, int max) {
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20252_(1.0F);
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // Looking straight up or down leaves no horizontal look, so the yaw gives the direction
        // instead (0.017453292 converts degrees to radians).
        if (flat.m_82556_() < 1e-06) {
            flat = new Vec3(-Mth.m_14031_(p.m_146908_() * 0.017453292F), 0.0,
                Mth.m_14089_(p.m_146908_() * 0.017453292F));
        }
        flat = flat.m_82541_();
        double half = Math.toRadians(arcDeg * 0.5);
        List<LivingEntity> out = new ArrayList<>();
        List<double[]> keys = new ArrayList<>();
        for (LivingEntity t : p.m_9236_()
                .m_6443_(LivingEntity.class, p.m_20191_().m_82400_(range + 1.0), x -> valid(p, x))) {
            AABB bb = t.m_20191_();
            Vec3 near = new Vec3(Mth.m_14008_(eye.f_82479_, bb.f_82288_, bb.f_82291_),
                Mth.m_14008_(eye.f_82480_, bb.f_82289_, bb.f_82292_),
                Mth.m_14008_(eye.f_82481_, bb.f_82290_, bb.f_82293_));
            double dist = near.m_82554_(eye);
            if (dist > range) continue;
            Vec3 c = bb.m_82399_().m_82546_(eye);
            Vec3 cf = new Vec3(c.f_82479_, 0.0, c.f_82481_);
            // Bodies within 1 block skip both angle tests. A target straight above or below the
            // eye skips the horizontal test but still faces the vertical one.
            if (dist > 1.0) {
                if (cf.m_82556_() > 1e-06) {
                    double ang = Math.acos(Mth.m_14008_(cf.m_82541_().m_82526_(flat), -1.0, 1.0));
                    if (ang > half) continue;
                }
                double vert = Math.atan2(near.f_82480_ - eye.f_82480_,
                    Math.max(0.3, Math.sqrt(cf.f_82479_ * cf.f_82479_ + cf.f_82481_ * cf.f_82481_)));
                if (Math.abs(vert) > Math.toRadians(70.0)) continue;
            }
            out.add(t);
            keys.add(new double[]{dist, out.size() - 1});
        }
        // The list is sorted by distance and then cut to max, so the nearest targets win. Equal
        // distances keep their search order because List.sort is stable.
        keys.sort((a, b) -> Double.compare(a[0], b[0]));
        List<LivingEntity> sorted = new ArrayList<>();
        for (int i = 0; i < keys.size() && sorted.size() < max; i++) {
            sorted.add(out.get((int) keys.get(i)[1]));
        }
        return sorted;
    }

    static void ramHit(ServerPlayer p, St s, int kind) {
        boolean heavy = kind == 11;
        boolean big = IronManWeapons43.ramBig(kind);
        boolean anchored = kind == 30;
        float ch = s.anchorCharge;
        // For example, with slashRange 3.0: plain 2.9, big 3.2, anchor 3.6, heavy 3.9.
        double range = WeaponsConfig43.slashRange() - 0.1 + (anchored ? 0.7 : heavy ? 1.0 : big ? 0.3 : 0.0);
        double arc = anchored ? 90.0 : heavy ? 120.0 : big ? 95.0 : 70.0;
        int max = anchored ? 4 : heavy ? 5 : big ? 3 : 2;
        List<LivingEntity> targets = arcTargets(p, range, arc, max);
        float pve = anchored ? WeaponsConfig43.heavyDamage() * (1.5F + 0.5F * ch)
            : heavy ? WeaponsConfig43.heavyDamage() * 1.5F : WeaponsConfig43.slashDamage() * (big ? 2.1F : 1.5F);
        float pvp = anchored ? WeaponsConfig43.heavyPvp() * (1.45F + 0.55F * ch)
            : heavy ? WeaponsConfig43.heavyPvp() * 1.45F : WeaponsConfig43.slashPvp() * (big ? 2.0F : 1.3F);
        double kb = WeaponsConfig43.slashPush() * (anchored ? 15.0 + 10.0 * ch : heavy ? 15.0 : big ? 10.0 : 4.6);
        // Kind 9 lifts harder; kind 10 pushes slightly down.
        double up = anchored ? 0.45 : heavy ? 0.5 : kind == 9 ? 0.6 : kind == 10 ? -0.1 : big ? 0.32 : 0.18;
        Vec3 look = p.m_20252_(1.0F);
        Vec3 flatLook = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        flatLook = flatLook.m_82556_() < 1e-06 ? new Vec3(0.0, 0.0, 1.0) : flatLook.m_82541_();
        Vec3 eye = p.m_146892_();
        int hit = 0;
        for (LivingEntity t : targets) {
            Vec3 d = t.m_20182_().m_82546_(p.m_20182_());
            Vec3 flat = new Vec3(d.f_82479_, 0.0, d.f_82481_);
            // Push between the target's direction and the look direction.
            Vec3 dir = flat.m_82556_() < 0.0001 ? flatLook : flat.m_82541_().m_82549_(flatLook).m_82541_();
            Vec3 push = dir.m_82490_(kb).m_82520_(0.0, up, 0.0);
            if (hurt(p, t, pve, pvp, push, anchored ? "ram-anchor" : heavy ? "ram-heavy" : big ? "ram-big" : "ram",
                    IronManWeapons43.RAM_DAMAGE)) {
                hit++;
                ramHits++;
                slashHits++;
                lastRamPush = (float) kb;
                AABB bb = t.m_20191_();
                Vec3 near = new Vec3(Mth.m_14008_(eye.f_82479_, bb.f_82288_, bb.f_82291_),
                    Mth.m_14008_(eye.f_82480_ - 0.35, bb.f_82289_, bb.f_82292_),
                    Mth.m_14008_(eye.f_82481_, bb.f_82290_, bb.f_82293_));
                // The effect sits a quarter of the way from the near point, taken 0.35 below the
                // eye, towards the box centre.
                Vec3 at = near.m_82549_(bb.m_82399_().m_82546_(near).m_82490_(0.25));
                WeaponsNet43.all(p, new WeaponsNet43.Fx((byte) 2, p.m_19879_(), (byte) kind,
                    (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_, t.m_19879_(), 0.0F));
            }
        }
        lastSlashTargets = hit;
    }

    static void malletHit(ServerPlayer p, St s, int kind) {
        boolean slam = kind == 13;
        Vec3 look = p.m_20252_(1.0F);
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        flat = flat.m_82556_() < 1e-06
            ? new Vec3(-Mth.m_14031_(p.m_146908_() * 0.017453292F), 0.0, Mth.m_14089_(p.m_146908_() * 0.017453292F))
            : flat.m_82541_();
        // The impact point in front of the wearer; everything around it is hit.
        Vec3 at = p.m_20182_().m_82549_(flat.m_82490_(slam ? 1.3 : 1.9));
        double radius = slam ? 4.0 : 2.4;
        float pve = slam ? WeaponsConfig43.heavyDamage() * 1.35F : WeaponsConfig43.slashDamage() * 1.8F;
        float pvp = slam ? WeaponsConfig43.heavyPvp() * 1.25F : WeaponsConfig43.slashPvp() * 1.4F;
        double kb = WeaponsConfig43.slashPush() * (slam ? 11.0 : 6.0);
        double up = slam ? 0.7 : 0.45;
        int max = slam ? 8 : 6;
        int hit = 0;
        List<LivingEntity> near = p.m_9236_()
            .m_6443_(LivingEntity.class, new AABB(at, at).m_82377_(radius + 1.0, 2.5, radius + 1.0),
                x -> valid(p, x));
        // Sorting by distance to the impact means the cap of max drops the farthest bodies.
        near.sort((a, b) -> Double.compare(a.m_20182_().m_82557_(at), b.m_20182_().m_82557_(at)));
        for (LivingEntity t : near) {
            if (hit >= max) break;
            Vec3 d = new Vec3(t.m_20185_() - at.f_82479_, 0.0, t.m_20189_() - at.f_82481_);
            // This is the horizontal gap to the body's edge (half its width removed), never
            // negative.
            double dist = Math.max(0.0, d.m_82553_() - t.m_20205_() * 0.5);
            if (!(dist > radius) && !(Math.abs(t.m_20186_() - at.f_82480_) > 2.5)) {
                Vec3 dir = d.m_82556_() < 0.0001 ? flat : d.m_82541_();
                // Weaker towards the edge of the radius.
                double fall = 1.0 - 0.5 * dist / radius;
                Vec3 push = dir.m_82490_(kb * fall).m_82520_(0.0, up * fall, 0.0);
                if (hurt(p, t, pve, pvp, push, slam ? "mallet-slam" : "mallet", IronManWeapons43.MALLET_DAMAGE)) {
                    hit++;
                    malletHits++;
                    slashHits++;
                }
            }
        }
        lastSlashTargets = hit;
        WeaponsNet43.all(p, new WeaponsNet43.Fx((byte) 2, p.m_19879_(), (byte) kind,
            (float) at.f_82479_, (float) at.f_82480_ + 0.05F, (float) at.f_82481_, -1, 0.0F));
    }

    static void katarHit(ServerPlayer p, St s, int kind) {
        boolean lunge = kind == 16;
        boolean cut = kind == 15 || kind == 18;
        double range = lunge ? 5.5 : WeaponsConfig43.slashRange() + (cut ? 0.3 : 0.7);
        double arc = lunge ? 34.0 : cut ? 100.0 : 40.0;
        List<LivingEntity> targets = arcTargets(p, range, arc, !lunge && !cut ? 2 : 3);
        float pve = lunge ? WeaponsConfig43.heavyDamage() * 1.2F : WeaponsConfig43.slashDamage() * (cut ? 1.1F : 1.4F);
        float pvp = lunge ? WeaponsConfig43.heavyPvp() * 1.1F : WeaponsConfig43.slashPvp() * (cut ? 1.0F : 1.2F);
        double kb = WeaponsConfig43.slashPush() * (lunge ? 5.0 : cut ? 1.5 : 1.2);
        int hit = 0;
        for (LivingEntity t : targets) {
            Vec3 d = t.m_20182_().m_82546_(p.m_20182_());
            Vec3 flat = new Vec3(d.f_82479_, 0.0, d.f_82481_);
            // A target in the wearer's own column gets no push at all, not even lift.
            Vec3 push = flat.m_82556_() < 1e-06 ? Vec3.f_82478_ : flat.m_82541_().m_82490_(kb).m_82520_(0.0, 0.1, 0.0);
            if (hurt(p, t, pve, pvp, push, lunge ? "katar-lunge" : cut ? "katar-slash" : "katar",
                    IronManWeapons43.BLADE_DAMAGE)) {
                hit++;
                katarHits++;
                slashHits++;
                Vec3 at = t.m_20191_().m_82399_();
                WeaponsNet43.all(p, new WeaponsNet43.Fx((byte) 2, p.m_19879_(), (byte) kind,
                    (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_, t.m_19879_(), 0.0F));
            }
        }
        lastSlashTargets = hit;
    }

    /** Resolves a landed strike with the hit model of its weapon. */
    static void slashHit(ServerPlayer p, St s, int kind) {
        if (IronManWeapons43.katarKind(kind)) {
            katarHit(p, s, kind);
            return;
        }
        if (IronManWeapons43.malletKind(kind)) {
            malletHit(p, s, kind);
            return;
        }
        if (IronManWeapons43.ramKind(kind)) {
            ramHit(p, s, kind);
            return;
        }
        boolean heavy = kind == 3;
        boolean cross = crossKind(kind);
        double range = WeaponsConfig43.slashRange() + (heavy ? 0.8 : 0.0);
        // The heavy's arc is never below 160°, however narrow the config arc is.
        double arc = heavy ? Math.max(160.0, WeaponsConfig43.slashArcDegrees()) : WeaponsConfig43.slashArcDegrees();
        int max = WeaponsConfig43.slashMaxTargets() + (heavy ? 2 : 0);
        List<LivingEntity> targets = arcTargets(p, range, arc, max);
        float pve = heavy ? WeaponsConfig43.heavyDamage() : WeaponsConfig43.slashDamage();
        float pvp = heavy ? WeaponsConfig43.heavyPvp() : WeaponsConfig43.slashPvp();
        if (cross) {
            pve *= WeaponsConfig43.crossMultiplier();
            pvp *= WeaponsConfig43.crossMultiplier();
        }
        double kb = WeaponsConfig43.slashPush() * (heavy ? 7.0 : cross ? 3.3 : 1.0);
        int hit = 0;
        for (LivingEntity t : targets) {
            Vec3 d = t.m_20182_().m_82546_(p.m_20182_());
            Vec3 flat = new Vec3(d.f_82479_, 0.0, d.f_82481_);
            Vec3 push = flat.m_82556_() < 1e-06 ? Vec3.f_82478_
                : flat.m_82541_().m_82490_(kb).m_82520_(0.0, kb * 0.25, 0.0);
            if (hurt(p, t, pve, pvp, push, heavy ? "blade-heavy" : cross ? "blade-cross" : "blade-slash",
                    IronManWeapons43.BLADE_DAMAGE)) {
                hit++;
                slashHits++;
                Vec3 at = t.m_20191_().m_82399_();
                WeaponsNet43.all(p, new WeaponsNet43.Fx((byte) 2, p.m_19879_(), (byte) kind,
                    (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_, t.m_19879_(), 0.0F));
            }
        }
        lastSlashTargets = hit;
    }

    /** The barrage button is down: start spooling, or keep the running barrage alive. */
    static void barrageOn(ServerPlayer p, St s, long now, boolean armed) {
        if (!armed || !arrayFormed(s, now)) {
            lastRefusal = !armed ? "barrage: not armed" : "barrage: the array not formed";
            return;
        }
        if (s.barrage != 0) {
            s.beat = now;
            return;
        }
        // A cooldown refusal resends state. An energy refusal below does not.
        if (now < s.coolUntil) {
            deny(p, 3, "cooldown");
            sync(p, s, true);
            return;
        }
        // At least 1 energy is needed to start, although firing later drains a fraction of that
        // per tick.
        if (Energy26.energy(p) < 1.0F) {
            deny(p, 3, "energy");
            return;
        }
        if (IronManWeapons43.firing(p, 6) != 0) {
            IronManWeapons43.firingRefusals++;
            deny(p, DENY_FIRING, "firing");
            return;
        }
        s.barrage = 1;
        s.barrageAt = now;
        s.beat = now;
        s.recent.clear();
        barrageStarts++;
        // The blades step aside for the barrage and come back after it.
        if (s.blade) {
            s.blade = false; s.bladeAt = now; s.bladeFast = true; s.hitAt = OLD;
            s.bladeResume = true;
            bladeSuspends++;
        }
        sync(p, s, true);
    }

    static void stopBarrage(ServerPlayer p, St s, long now) {
        stopBarrage(p, s, now, true);
    }

    /** Ends the barrage; with {@code resume} the suspended blades come back if the hands allow. */
    static void stopBarrage(ServerPlayer p, St s, long now, boolean resume) {
        // Only a barrage that is firing shoves on its way out; ending during the spool gives no
        // end push.
        if (s.barrage == 2) endPush(p, s, now);
        s.barrage = 0;
        s.barrageAt = now;
        barrageStops++;
        if (s.bladeResume) {
            s.bladeResume = false;
            // A resume costs no energy. It needs the suit armed and at least one wanted hand
            // allowed; otherwise the suspended blades are simply dropped.
            if (resume && !s.blade && IronManWeapons43.armed(p) && !p.m_5803_()
                    && (wantSides(p, kindOf(s)) & IronManWeapons43.handsOk(p)) != 0) {
                s.blade = true; s.bladeAt = now; s.bladeFast = false;
                hands(p, s);
                s.combo = 0;
                bladeResumes++;
            }
        }
        sync(p, s, true);
    }

    static void overheat(ServerPlayer p, St s, long now) {
        s.heat = 1.0F;
        s.coolUntil = now + coolTicks();
        overheats++;
        stopBarrage(p, s, now, true);
    }

    /** The beam origins: six muzzles plus each palm not holding the shield. */
    static List<Vec3> origins(ServerPlayer p, Vec3 at) {
        List<Vec3> o = new ArrayList<>(8);
        for (int k = 0; k < 6; k++) {
            o.add(WeaponsBody43.muzzle(p, k, 0.35F, 1.0F));
        }
        int shield = ShieldBridge43.serverUp(p) ? ShieldBridge43.shieldHand(p) : -1;
        for (int h = 0; h < 2; h++) {
            if (h != shield) o.add(WeaponsBody43.palm(p, h, at, 1.0F));
        }
        return o;
    }

    static void barrageTick(ServerPlayer p, St s, long now) {
        // The spool lasts 6 ticks. With barrageAt 100 the barrage fires from tick 106.
        if (s.barrage == 1 && now - s.barrageAt >= 6L) {
            s.barrage = 2;
            s.fireStart = now;
            s.nextPulse = now;
            s.pulses = 0;
            barrageFires++;
            sync(p, s, true);
        }
        // The finger has been up too long.
        if (s.barrage != 0 && now - s.beat > 10L) {
            stopBarrage(p, s, now);
            return;
        }
        if (s.barrage != 2) return;
        // The per-tick drain is the per-second cost / 20; for example, 20 per second drains 1 per
        // tick. A tick that would leave the pool at or below zero empties it and ends the barrage
        // instead of firing.
        float e = Energy26.energy(p) - WeaponsConfig43.barrageEnergyPerSecond() / 20.0F;
        if (e <= 0.0F) {
            Energy26.setEnergy(p, 0.0F);
            deny(p, 3, "energy");
            stopBarrage(p, s, now);
            return;
        }
        Energy26.setEnergy(p, e);
        s.lastSpend = now;
        // Heat rises by 1/barrageTicks per firing tick. With an 80-tick budget it reaches 1 after
        // 80 ticks, and the overheat stops the barrage before this tick's beam is fired.
        s.heat += 1.0F / barrageTicks();
        if (s.heat >= 1.0F) {
            overheat(p, s, now);
            return;
        }
        BeamClash43.fire(p, 2, WeaponsConfig43.barrageRange());
        if (now >= s.nextPulse) {
            // Pulses come every 5 ticks. The first lands on the firing tick itself, because
            // nextPulse is set to that tick when firing starts.
            s.nextPulse = now + 5L;
            pulse(p, s, now);
        }
    }

    /** One damage pulse of the barrage, scaled by how many beams reach the aim point. */
    static void pulse(ServerPlayer p, St s, long now) {
        pulses++;
        s.pulses++;
        Vec3 eye = p.m_146892_();
        Vec3 look = p.m_20252_(1.0F);
        WeaponsAim43.Hit h = WeaponsAim43.ray(p, eye, look, WeaponsConfig43.barrageRange());
        int beams = 0;
        for (Vec3 o : origins(p, h.pos)) {
            if (!WeaponsAim43.blocked(p, o, h.pos)) beams++;
        }
        beams = Math.max(2, beams);
        lastBeams = beams;
        // With 8 beams k = 0.25. One pulse then deals a quarter of the per-second figure, and 4
        // pulses a second (one every 5 ticks) add up to the full per-second damage. The floor of 2
        // beams keeps at least 0.0625 of it.
        float k = beams / 8.0F * 0.25F;
        float pve = WeaponsConfig43.barragePerSecond() * k;
        float pvp = WeaponsConfig43.barragePvpPerSecond() * k;
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        Vec3 push = flat.m_82556_() < 1e-06 ? Vec3.f_82478_ : flat.m_82541_().m_82490_(0.12);
        List<LivingEntity> targets = new ArrayList<>();
        if (h.entity instanceof LivingEntity t && valid(p, t)) {
            targets.add(t);
        }
        double r = WeaponsConfig43.splashRadius();
        if (r > 0.0) {
            for (LivingEntity t1 : p.m_9236_()
                    .m_6443_(LivingEntity.class, new AABB(h.pos, h.pos).m_82400_(r + 1.0), x -> valid(p, x))) {
                // The aimed target plus splash targets come to at most 5. The cap is checked
                // before each add.
                if (targets.size() >= 5) break;
                // A body counts as splashed when its box, grown by r, contains the aim point. Its
                // distance from the box edge is what matters, not from its centre.
                if (!targets.contains(t1) && t1.m_20191_().m_82400_(r).m_82390_(h.pos)) {
                    targets.add(t1);
                }
            }
        }
        for (LivingEntity t1 : targets) {
            if (hurt(p, t1, pve, pvp, push, "repulsor-array", IronManWeapons43.ARRAY_DAMAGE)) {
                pulseHits++;
                s.recent.put(t1.m_19879_(), now);
            }
        }
        // Blocks are broken only on even pulse counts, so at most once every 10 ticks.
        if (h.block != null && WeaponsConfig43.barrageBreaksBlocks() && s.pulses % 2 == 0
                && p.m_9236_() instanceof ServerLevel level) {
            breakBlock(p, level, h.block);
        }
    }

    /** Breaks a soft block if mob griefing is on and no handler cancels the break. */
    static void breakBlock(ServerPlayer p, ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        float hardness = state.m_60800_(level, pos);
        // Air, blocks with negative hardness and blocks harder than 3 are never broken.
        if (state.m_60795_() || hardness < 0.0F || hardness > 3.0F
                || !level.m_46469_().m_46207_(GameRules.f_46132_)) return;
        BlockEvent.BreakEvent ev = new BlockEvent.BreakEvent(level, pos, state, p);
        // post returns true when a handler cancelled the break.
        if (!MinecraftForge.EVENT_BUS.post(ev)) {
            level.m_46953_(pos, true, p);
            blocksBroken++;
        }
    }

    /** The final shove when a firing barrage ends, on everything it hit recently. */
    static void endPush(ServerPlayer p, St s, long now) {
        Vec3 look = p.m_20252_(1.0F);
        Vec3 flat = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        if (flat.m_82556_() < 1e-06) return;
        flat = flat.m_82541_();
        double kb = WeaponsConfig43.endKnockback();
        Iterator<Map.Entry<Integer, Long>> it = s.recent.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Long> en = it.next();
            // Every entry is removed whether or not it is pushed, so the map is empty afterwards.
            // Only bodies hit within the last 12 ticks are shoved.
            it.remove();
            if (now - en.getValue() > 12L) continue;
            Entity e = p.m_9236_().m_6815_(en.getKey());
            if (e instanceof LivingEntity t && t.m_6084_()) {
                double resist = t.m_21133_(Attributes.f_22278_);
                // The shove shrinks with knockback resistance but never below 0.15 of full:
                // resistance 0.5 gives 0.65, and resistance 1.0 or more gives 0.15.
                double k = Math.max(0.15, 1.0 - resist * 0.7);
                t.m_20256_(t.m_20184_().m_82549_(flat.m_82490_(kb * k)).m_82520_(0.0, 0.42 * k, 0.0));
                t.f_19864_ = true;
                t.f_19812_ = true;
                endPushes++;
                Vec3 at = t.m_20191_().m_82399_();
                WeaponsNet43.all(p, new WeaponsNet43.Fx((byte) 4, p.m_19879_(), (byte) 0,
                    (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_, t.m_19879_(), 0.0F));
            }
        }
    }

    public static boolean pvpTarget(LivingEntity t) {
        try {
            // Any failure in Balance42 falls back to the deployed-suit check.
            if (Balance42.pvpTarget(t)) return true;
        } catch (Throwable ignored) { }
        return t instanceof Player pp && IronMan43.deployed(pp);
    }

    /** Target validity for the Titan's melee. */
    public static boolean titanValid(ServerPlayer caster, Entity e) {
        return valid(caster, e);
    }

    /** The Titan's arms: forms the rams, or stands the weapons down. */
    public static void titanWeapons(ServerPlayer p,
            boolean rams, boolean fast) {
        St s = state(p);
        long now = p.m_9236_().m_46467_();
        if (rams) {
            // The Titan's rams cost no energy and always take both hands with lead 0.
            if (!(s.blade && s.ram)) {
                s.blade = true;
                s.ram = true;
                s.mallet = false; s.katar = false;
                s.bladeAt = now;
                s.bladeFast = false;
                ramForms++;
            }
            s.both = true; s.sides = 3; s.lead = 0;
        } else {
            if (s.blade) {
                s.blade = false;
                s.bladeAt = now;
                s.bladeFast = fast;
                s.hitAt = OLD;
                if (s.ram) ramRetracts++;
            }
            // The array stays up while a barrage runs.
            if (s.array && s.barrage == 0) {
                s.array = false;
                s.arrayAt = now;
                s.arrayFast = true;
            }
        }
        s.bladeResume = false;
        sync(p, s, true);
    }

    public static void titanAnchor(ServerPlayer p, boolean on, int ticks) {
        St s = state(p);
        long now = p.m_9236_().m_46467_();
        if (on) {
            s.anchor = true;
            s.anchorAt = now;
            // Setting anchorEnd makes this count as a thrown strike: the foot clamp check is
            // skipped and the plant ends on time. It lasts at least 1 tick.
            s.anchorEnd = now + Math.max(1, ticks);
            anchorStarts++;
        } else if (s.anchor) {
            s.anchor = false;
            s.anchorEnd = now;
        }
        sync(p, s, true);
    }

    /** Attack filter: not self, alive, no armour stand, no creative/spectator player, combat allowed. */
    static boolean valid(ServerPlayer caster, Entity e) {
        if (!(e instanceof LivingEntity t)) return false;
        if (e == caster || !t.m_6084_() || t.m_213877_()
                || t instanceof ArmorStand) return false;
        if (t instanceof Player pl && (pl.m_7500_() || pl.m_5833_())) return false;
        try {
            // If the profile check fails at runtime, the caster's own check decides instead.
            return CombatProfile27.allowed(caster, t);
        } catch (RuntimeException e1) {
            return !caster.m_7307_(t);
        }
    }

    /** A damage source of the given type, attributed to the caster. */
    static DamageSource source(ServerPlayer caster, ResourceKey<DamageType> type) {
        return new DamageSource(caster.m_9236_().m_9598_()
            .m_175515_(Registries.f_268580_).m_246971_(type), caster);
    }

    /**
     * One blow. PvP targets take the pvp amount directly, pinned at the
     * final damage stage; everything else goes through Pvp26's balancing.
     * On a hit the push is added to the target's motion, reduced by its
     * knockback resistance.
     */
    public static boolean hurt(ServerPlayer caster, LivingEntity t,
            float pve, float pvp, Vec3 push, String kind,
            ResourceKey<DamageType> type) {
        if (!valid(caster, t)) { trace(t.m_7755_().getString() + " not a valid target"); return false; }
        boolean vs = pvpTarget(t);
        float amount = vs ? pvp : pve;
        // The negated test also turns away NaN, not just zero and negative amounts.
        if (!(amount > 0f)) return false;

        float hpBefore = t.m_21223_();
        DamageSource src = source(caster, type);
        Vec3 before = t.m_20184_();
        t.f_19802_ = 0;
        boolean hurt;
        if (vs) {
            // FINAL is set only around this one hurt call and cleared in finally, so a throwing
            // hurt cannot leave a stale pin for a later, unrelated blow on this thread.
            FINAL.set(new Final(t, src, pvp));
            try {
                hurt = t.m_6469_(src, pvp);
            } finally { FINAL.remove(); }
            if (hurt) {
                pvpHits++;
                try { Balance42.note(kind, pvp, true); } catch (Throwable ignored) { }
            }
        } else {
            hurt = Pvp26.hurtBalanced(t, src, pve, pvp, kind);
            if (hurt) pveHits++;
        }
        trace(String.format("%s %s %.1f %s hp %.1f->%.1f",
            t.m_7755_().getString(),
            vs ? "pvp" : "pve", amount, hurt ? "hit" : "refused", hpBefore,
            t.m_21223_()));
        if (hurt) {
            hits++;
            lastPve = pve;
            lastPvp = pvp;
            lastAmount = amount;
            lastKind = kind;
            lastTargetType = t.m_6095_().m_147048_()
                + (vs ? "/pvp" : "/pve");
            double resist = t.m_21133_(Attributes.f_22278_);
            // A null push keeps the target's motion from before the blow. The push is scaled down
            // by knockback resistance: resistance 0.5 keeps 0.65 of it, and resistance 1.0 keeps
            // 0.3.
            Vec3 v = push == null ? before : before.m_82549_(push.m_82490_(Math.max(0.0, 1.0 - resist * 0.7)));
            t.m_20256_(v);
            t.f_19864_ = true;
            t.f_19812_ = true;
        }
        return hurt;
    }

    /** The pvp blow in flight on this thread: target, source and the amount it must land with. */
    record Final(LivingEntity target,
            DamageSource source, float amount) {
    }

    private static final ThreadLocal<Final> FINAL = new ThreadLocal<>();

    /** At the final damage stage a pvp blow from {@link #hurt} lands with exactly its pvp amount. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void ironmanWeaponsFinal(LivingDamageEvent e) {
        Final f = FINAL.get();
        if (f != null && f.target() == e.getEntity()
                && f.source() == e.getSource()) {
            e.setAmount(f.amount());
            lastFinal = f.amount();
        } else if (ours(e.getSource())) {
            lastFinal = e.getAmount();
        }
    }

    /** Every damage type this suit lands. */
    static boolean ours(DamageSource src) {
        return src.m_276093_(IronManWeapons43.BLADE_DAMAGE)
            || src.m_276093_(IronManWeapons43.RAM_DAMAGE)
            || src.m_276093_(IronManWeapons43.MALLET_DAMAGE)
            || src.m_276093_(IronManWeapons43.ARRAY_DAMAGE)
            || src.m_276093_(IronManMissiles43.MISSILE_DAMAGE);
    }

    /** Bosses hit by this suit's weapons have the damage limited by Balance42. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void ironmanWeaponsBoss(LivingDamageEvent e) {
        LivingEntity t = e.getEntity();
        if (t.m_9236_().f_46443_ || !(e.getAmount() > 0f)
                || !ours(e.getSource())) return;
        if (!(e.getSource().m_7639_() instanceof ServerPlayer a)) return;
        try {
            if (Balance42.boss(t)) {
                float before = e.getAmount();
                float after = Balance42.limitBoss(t, a, before);
                if (after < before) {
                    e.setAmount(after);
                    bossLimited++;
                }
            }
        } catch (Throwable ignored) { }
    }

    /** Ticks every tracked wearer; states of players who are gone are dropped. */
    @SubscribeEvent
    public static void ironmanWeaponsTick(TickEvent.ServerTickEvent e) {
        // Only the END phase is handled, and an empty map skips the server lookup.
        if (e.phase != TickEvent.Phase.END || STATES.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        Iterator<Map.Entry<UUID, St>> it = STATES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, St> en = it.next();
            ServerPlayer p = server.m_6846_().m_11259_(en.getKey());
            // States whose player is no longer on the server are dropped here.
            if (p == null) { it.remove(); continue; }
            tick(p, en.getValue(), p.m_9236_().m_46467_());
        }
    }

    static void tick(ServerPlayer p, St s, long now) {
        boolean armed = IronManWeapons43.armed(p) && !p.m_5803_();

        if (!armed && (s.blade || s.array)) retractAll(p, s, now);
        // The blades' hands are no longer allowed.
        if (armed && s.blade && (s.sides & IronManWeapons43.handsOk(p)) == 0) {
            s.bladeResume = false;
            s.blade = false; s.bladeAt = now; s.bladeFast = true; s.hitAt = OLD;
            IronManWeapons43.zoneMelts++; sync(p, s, true);
        }
        // The array is no longer allowed; a barrage cannot outlive it.
        if (armed && s.array && !IronManWeapons43.has(p, 2)) {
            if (s.barrage != 0) stopBarrage(p, s, now, false);
            s.array = false; s.arrayAt = now; s.arrayFast = true;
            IronManWeapons43.zoneMelts++; sync(p, s, true);
        }
        // A charging anchor needs the foot clamps; a thrown strike is exempt.
        if (s.anchor && s.anchorEnd == OLD
                && !IronManWeapons43.has(p, 640)) {
            s.anchor = false; sync(p, s, true);
        }
        // No melee in flight.
        if (IronManWeapons43.flying(p) && (s.blade || s.anchor || s.bladeResume && s.barrage == 0)) {
            if (s.blade) {
                s.blade = false; s.bladeAt = now; s.bladeFast = true; s.hitAt = OLD;
                IronManWeapons43.flightMelts++;
            }
            s.bladeResume = false;
            s.anchor = false;
            sync(p, s, true);
        }
        // Blades yielded here return later for free once a hand is free.
        if (armed && s.blade && wantSides(p, kindOf(s)) == 0) {
            // No hand is free: the blades step aside and come back when one is.
            s.blade = false; s.bladeAt = now; s.bladeFast = true; s.hitAt = OLD;
            s.bladeResume = true;
            s.anchor = false;
            handYields++; sync(p, s, true);
        } else if (armed && !s.blade && s.bladeResume && s.barrage == 0
                && !IronManWeapons43.flying(p) && !p.m_5803_()
                && (wantSides(p, kindOf(s)) & IronManWeapons43.handsOk(p)) != 0) {
            // Resumed without a new energy cost.
            s.bladeResume = false;
            s.blade = true; s.bladeAt = now; s.bladeFast = false;
            hands(p, s);
            s.combo = 0;
            bladeResumes++;
            sync(p, s, true);
        }
        // The hands available changed: move the blades.
        if (s.blade && s.sides != wantSides(p, kindOf(s))
                && !IronManWeapons43.titanBusy(p)) {
            hands(p, s);
            s.combo = 0;
            handSwitches++;
            sync(p, s, true);
        }

        // Upkeep: formed blades cost energy every tick; an empty pool dissolves them.
        if (bladeFormed(s, now) && !IronManWeapons43.titanBusy(p)) {
            float up = WeaponsConfig43.upkeepPerSecond() / 20f;
            if (up > 0f) {
                float e = Energy26.energy(p) - up;
                if (e <= 0f) {
                    Energy26.setEnergy(p, 0f);
                    s.blade = false; s.bladeAt = now; s.bladeFast = false;
                    bladeRetracts++;
                    deny(p, 1, "energy");
                    sync(p, s, true);
                } else {
                    Energy26.setEnergy(p, e);
                    s.lastSpend = now;
                }
            }
        }

        barrageTick(p, s, now);

        // Heat bleeds off only while not firing; during a cooldown it follows the time left.
        if (s.barrage != 2 && s.heat > 0f) {
            if (now < s.coolUntil) {
                s.heat = Math.min(s.heat, (s.coolUntil - now) / (float) coolTicks());
            } else {
                s.heat = Math.max(0f, s.heat - 1f / coolTicks());
            }
        }

        // A strike in flight lands now, unless the blades have gone since.
        if (s.hitAt != OLD && now >= s.hitAt) {
            int kind = s.hitKind;
            s.hitAt = OLD;
            if (s.blade) slashHit(p, s, kind);
        }
        // The anchor ends after its strike, or when still charging after
        // 400 ticks or when the rams are gone.
        if (s.anchor && (s.anchorEnd != OLD ? now >= s.anchorEnd
                : !armed || !s.blade || !s.ram || now - s.anchorAt > 400L)) {
            s.anchor = false;
        }
        // The unforced sync sends only on change; the owner's readout is rate-limited in self.
        sync(p, s, false);
        self(p, s, now, false);
    }

    static int flags(St s) {
        // The anchor bit, 16384, still fits in the short the packet carries (at most 32767).
        return (s.blade ? 1 : 0)
            | (s.array ? 2 : 0)
            | (s.bladeFast ? 4 : 0)
            | (s.arrayFast ? 8 : 0)
            | (s.both ? 16 : 0)
            | (s.ram ? 32 : 0)
            | (s.mallet ? 64 : 0)
            | (s.katar ? 128 : 0)
            | (s.anchor ? 16384 : 0)
            | (s.lead == 1 ? 256 : 0);
    }

    static WeaponsNet43.State packet(ServerPlayer p, St s) {
        return new WeaponsNet43.State(p.m_19879_(), (short) flags(s),
            s.bladeAt, s.arrayAt, (byte) s.barrage, s.barrageAt);
    }

    static void sync(ServerPlayer p, St s, boolean force) {
        int f = flags(s);
        boolean changed = !s.sent || f != s.sentFlags
            || s.bladeAt != s.sentBlade || s.arrayAt != s.sentArray
            || s.barrage != s.sentBarrage || s.barrageAt != s.sentBarrageAt;
        if (!changed && !force) return;
        s.sent = true;
        s.sentFlags = f;
        s.sentBlade = s.bladeAt;
        s.sentArray = s.arrayAt;
        s.sentBarrage = s.barrage;
        s.sentBarrageAt = s.barrageAt;
        WeaponsNet43.all(p, packet(p, s));
        // Every state packet sent also forces the owner's readout.
        self(p, s, p.m_9236_().m_46467_(), true);
    }

    /**
     * The owner's own readout. Sent only when it has moved enough to
     * matter, and then at most every few ticks, unless forced.
     */
    static void self(ServerPlayer p, St s, long now, boolean force) {
        float e = Energy26.energy(p);
        boolean moved = Math.abs(e - s.sentEnergy) >= 0.5f
            || Math.abs(s.heat - s.sentHeat) >= 0.02f
            || s.coolUntil != s.sentCool || s.combo != s.sentCombo;
        // Unforced, the readout goes out only after energy moves 0.5 or heat 0.02, or the cooldown
        // or combo changes, and at most every 3 ticks.
        if (!force && (!moved || now - s.selfAt < 3)) return;
        s.sentEnergy = e;
        s.sentHeat = s.heat;
        s.sentCool = s.coolUntil;
        s.sentCombo = s.combo;
        s.selfAt = now;
        WeaponsNet43.to(p, new WeaponsNet43.Self(e, s.heat, s.coolUntil, s.combo));
    }

    @SubscribeEvent
    public static void ironmanWeaponsLogin(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            St s = state(p);
            sync(p, s, true);
        }
    }

    @SubscribeEvent
    public static void ironmanWeaponsLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        STATES.remove(e.getEntity().m_20148_());
    }

    /** Respawn and dimension changes start from a clean state. */
    @SubscribeEvent
    public static void ironmanWeaponsRespawn(PlayerEvent.PlayerRespawnEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            St s = state(p);
            reset(p, s);
        }
    }

    @SubscribeEvent
    public static void ironmanWeaponsDimension(PlayerEvent.PlayerChangedDimensionEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            St s = state(p);
            reset(p, s);
        }
    }

    /** Everything retracts on death. */
    @SubscribeEvent
    public static void ironmanWeaponsDeath(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            St s = STATES.get(p.m_20148_());
            if (s != null) retractAll(p, s, p.m_9236_().m_46467_());
        }
    }

    static void reset(ServerPlayer p, St s) {
        long now = p.m_9236_().m_46467_();
        s.bladeResume = false;
        s.blade = false; s.ram = false; s.mallet = false; s.katar = false; s.anchor = false; s.array = false;
        // The barrage is cleared directly, without stopBarrage, so there is no end push and
        // nothing resumes.
        s.bladeAt = OLD; s.arrayAt = OLD; s.barrage = 0; s.barrageAt = OLD;
        s.hitAt = OLD; s.heat = 0f; s.coolUntil = OLD;
        s.recent.clear();
        sync(p, s, true);
        self(p, s, now, true);
    }

    @SubscribeEvent
    public static void ironmanWeaponsTracking(PlayerEvent.StartTracking e) {
        if (e.getEntity() instanceof ServerPlayer observer
            && e.getTarget() instanceof ServerPlayer target) {
            St s = STATES.get(target.m_20148_());
            if (s != null && (s.blade || s.array || s.barrage != 0)) {
                WeaponsNet43.to(observer, packet(target, s));
            }
        }
    }

    @SubscribeEvent
    public static void ironmanWeaponsStopped(ServerStoppedEvent e) {
        STATES.clear();
    }

    // ---- QA accessors --------

    /** Force the blade and array states, optionally as already formed. */
    public static void qaSet(ServerPlayer p, boolean blades, boolean array, boolean instant) {
        St s = state(p);
        long now = p.m_9236_().m_46467_();
        // 1000 ticks back is well past both forming times, so the weapons count as formed at once.
        long at = instant ? now - 1000 : now;
        s.bladeResume = false;
        if (s.barrage != 0 && !array) stopBarrage(p, s, now, false);
        if (s.blade != blades || s.ram || s.mallet || instant) {
            s.blade = blades; s.ram = false; s.mallet = false; s.katar = false; s.bladeAt = at; s.bladeFast = false;
            hands(p, s);
        }
        if (s.array != array || instant) { s.array = array; s.arrayAt = at; s.arrayFast = false; }
        sync(p, s, true);
    }

    /**
     * Force a melee form on or off without spending energy, then sync.
     * {@code instant} makes it already formed.
     */
    static void qaSetHand(ServerPlayer p, boolean on, boolean ram, boolean mallet, boolean instant) {
        St s = state(p);
        long now = p.m_9236_().m_46467_();
        s.bladeResume = false;
        s.blade = on; s.ram = ram; s.mallet = mallet; s.katar = false; s.bladeAt = instant ? now - 1000 : now;
        s.bladeFast = false; hands(p, s); s.combo = 0;
        sync(p, s, true);
    }

    public static void qaSetRams(ServerPlayer p, boolean rams, boolean instant) {
        qaSetHand(p, rams, true, false, instant);
    }

    /** The mallet form forced, for QA. */
    public static void qaSetMallet(ServerPlayer p, boolean on, boolean instant) {
        qaSetHand(p, on, false, true, instant);
    }

    /** The katar form forced, for QA. */
    public static void qaSetKatar(ServerPlayer p, boolean on, boolean instant) {
        qaSetHand(p, on, false, false, instant);
        // qaSetHand clears katar, so it is set here afterwards and the hands are picked again for
        // it.
        St s = state(p); s.katar = on; hands(p, s); sync(p, s, true);
    }

    /** True iff the katar form is drawn. */
    public static boolean qaKatar(ServerPlayer p) {
        St s = STATES.get(p.m_20148_()); return s != null && s.blade && s.katar;
    }

    /** True iff the mallet form is drawn. */
    public static boolean qaMallet(ServerPlayer p) {
        St s = STATES.get(p.m_20148_()); return s != null && s.blade && s.mallet;
    }

    /** True iff the rams are drawn. */
    public static boolean qaRam(ServerPlayer p) {
        St s = STATES.get(p.m_20148_()); return s != null && s.blade && s.ram;
    }

    /** Which hands the drawn blades hold (bit 0 right, bit 1 left); 0 when not drawn. */
    public static int qaSides(ServerPlayer p) {
        St s = STATES.get(p.m_20148_()); return s != null && s.blade ? s.sides : 0;
    }

    /** Clear heat, cooldown and combo (and close any barrage). */
    public static void qaReset(ServerPlayer p) {
        St s = state(p);
        long now = p.m_9236_().m_46467_();
        if (s.barrage != 0) stopBarrage(p, s, now, true);
        s.heat = 0; s.coolUntil = OLD;
        s.combo = 0; s.lastSlash = OLD; s.nextSlash = OLD; s.hitAt = OLD;
        s.recent.clear();
        sync(p, s, true);
        self(p, s, now, true);
    }

    public static String qaState(ServerPlayer p) {
        St s = STATES.get(p.m_20148_());
        if (s == null) return "none";
        long now = p.m_9236_().m_46467_();
        return String.format(
            "blade=%s/%d ram=%s mallet=%s katar=%s anchor=%s both=%s lead=%d sides=%d busy=%d array=%s/%d barrage=%d/%d heat=%.2f cool=%d combo=%d energy=%.1f",
            s.blade, now - s.bladeAt, s.ram, s.mallet, s.katar, s.anchor, s.both, s.lead, s.sides, busyHands(p),
            s.array, now - s.arrayAt, s.barrage, now - s.barrageAt,
            s.heat, Math.max(0L, s.coolUntil - now), s.combo, Energy26.energy(p));
    }

    /** The current barrage heat, for QA. */
    public static float qaHeat(ServerPlayer p) {
        St s = STATES.get(p.m_20148_());
        return s == null ? 0f : s.heat;
    }

    /** The current barrage state (0 none, 1 spooling, 2 firing), for QA. */
    public static int qaBarrage(ServerPlayer p) {
        St s = STATES.get(p.m_20148_());
        return s == null ? 0 : s.barrage;
    }
}
