/*
 * Keeps per-player suit power state on the server and drives it from Forge events. On each
 * end-of-tick for a server player, a PowerState is loaded or created in the shared STATES map.
 * Powers are enabled or disabled as the full suit is worn or removed, then flight speed is tuned,
 * heat vision and landing sounds run, and the result is synced to clients. Client action numbers
 * enter through handleAction, pass a chain of blockers and filters, then toggle flight, request
 * heat vision or go to other power classes. enable saves the earlier flight abilities under a
 * persistent-data marker so that disable, clone or the next load can restore them.
 */
package dev.brivilia.power;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.brivilia.BriviLia;
import dev.brivilia.combo24.Combo24Server;
import dev.brivilia.cut25.Cut25Server;
import dev.brivilia.item.SuitPieces;
import dev.brivilia.item.SuitStyle;
import dev.brivilia.network.AbilityStatePacket;
import dev.brivilia.network.ModNetwork;
import dev.brivilia.network.StatePacket;
import dev.brivilia.pvp26.Pvp26;
import dev.brivilia.uplift37.Uplift37Server;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class PowerEvents {
    /**
     * Live state keyed by player UUID. Entries are created lazily by the tick and action paths and
     * removed on logout, death, clone and server stop. It is a plain HashMap, so it is not
     * synchronized.
     */
    private static final Map<UUID, PowerState> STATES = new HashMap<>();
    /**
     * Fixed modifier ids let addModifier find an existing modifier and let removeModifiers remove
     * exactly these. STRENGTH is package-visible and is only removed in this class, never added.
     */
    static final UUID STRENGTH = UUID.fromString("4b0e7c57-207e-49a7-9118-437b299abcf1");
    private static final UUID SPEED = UUID.fromString("4b0e7c57-207e-49a7-9118-437b299abcf2");
    private static final UUID ARMOR = UUID.fromString("4b0e7c57-207e-49a7-9118-437b299abcf3");
    private static final UUID TOUGHNESS = UUID.fromString("4b0e7c57-207e-49a7-9118-437b299abcf4");
    private static final UUID KNOCKBACK = UUID.fromString("4b0e7c57-207e-49a7-9118-437b299abcf5");
    /**
     * Persistent-data key whose presence means enable changed the player's flight abilities and
     * they still need restoring.
     */
    private static final String FLIGHT_MARKER = "brivilia_flight";
    private static final float FLIGHT_SPEED = 0.065F;
    private static final float BOOST_SPEED = 0.13F;
    private static final double HEAT_RANGE = 32.0D;
    /**
     * Ticks allowed since the last heat heartbeat before the heat request lapses.
     */
    private static final int HEAT_HEARTBEAT_TIMEOUT = 25;

    private PowerEvents() { }

    public static boolean hasSuit(Player player) {
        return SuitPieces.full(player);
    }

    /**
     * Needs the full suit plus two more player checks; if any fails, the tick path disables
     * powers.
     */
    private static boolean canUsePowers(ServerPlayer player) {
        return player.m_6084_() && !player.m_5833_() && hasSuit(player);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase for server-side players is handled; client-side players are skipped.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        PowerState state = STATES.get(player.m_20148_());
        boolean wornSuit = canUsePowers(player);
        // Players who never wore the suit get no state. The marker check still loads a player who
        // has leftover saved flight, so loadState can restore it.
        if (state == null && !wornSuit && !player.getPersistentData().m_128441_(FLIGHT_MARKER)) return;
        if (state == null) {
            state = loadState(player);
            STATES.put(player.m_20148_(), state);
        }
        // Without the suit, powers are disabled once, fall distance stays zeroed during the
        // landing-protection window, and any pending landing sound can still play.
        if (!wornSuit) {
            if (state.powered) disable(player, state, true);
            // Example: disable at tick 1000 sets protection until 1200, so ticks 1000 to 1199 keep
            // fall distance at zero.
            if (player.f_19797_ < state.landingProtectionUntil) player.f_19789_ = 0.0F;
            landingSound(player, state);
            return;
        }

        boolean shouldSync = false;
        if (!state.powered) {
            enable(player, state);
            shouldSync = true;
        }
        // Called every tick; addModifier skips modifiers already present, so this only re-adds
        // modifiers that were removed elsewhere.
        addModifiers(player);
        player.f_19789_ = 0.0F;
        Abilities abilities = player.m_150110_();
        boolean wasHeating = state.heating;
        shouldSync |= AdvancedPowers.tick(player, state);
        HeroPower9.tick(player, state);
        // Example: a flying, sprinting player targets 0.13, otherwise 0.065, and 0 while an
        // ultimate runs (ultimateStart of 0 or more). FlightPower8 and then HeroPower9 may adjust
        // the value further.
        float targetSpeed = state.ultimateStart >= 0 ? 0F : (abilities.f_35935_ && player.m_20142_() ? BOOST_SPEED : FLIGHT_SPEED);
        targetSpeed = HeroPower9.flightSpeed(FlightPower8.flightSpeed(targetSpeed, state, player), state, player);
        // Abilities are only pushed when the flag is off or the speed drifted by more than 0.0001,
        // so the client is not updated every tick.
        if (!abilities.f_35936_ || Math.abs(abilities.m_35942_() - targetSpeed) > 1.0E-4F) {
            Energy26.setMayFly(abilities, true, event.player);
            abilities.m_35943_(targetSpeed);
            player.m_6885_();
        }
        // Heat vision stops once the client stops sending heartbeats.
        if (player.f_19797_ - state.heatHeartbeat > HEAT_HEARTBEAT_TIMEOUT) state.wantsHeat = false;
        // A beam needs a live heat request, one more player check, no beam owned by AdvancedPowers
        // at this tick, and both menu fields referencing the same object.
        boolean beamRequested = state.wantsHeat && !player.m_5803_()
                && !AdvancedPowers.ownsBeam(state, player.f_19797_)
                && player.f_36096_ == player.f_36095_;
        if (beamRequested) {
            state.heating = true;
            traceHeat(player, state);
        } else {
            state.heating = false;
        }
        // Counts as flying only when the ability flag is set and two further entity checks are
        // both false.
        boolean flying = abilities.f_35935_ && !player.m_20096_() && !player.m_20159_();
        // Going from flying to not flying arms the landing sound, and flying again disarms it, so
        // the sound plays only on touching down after flight.
        if (state.lastFlying && !flying) {
            state.landingPending = true;
        }
        if (flying) {
            state.landingPending = false;
        }
        landingSound(player, state);
        shouldSync |= wasHeating != state.heating || state.lastFlying != flying;
        state.lastFlying = flying;
        // Syncs on any change, else on every fifth tick: tick 100 syncs, ticks 101 to 104 do not.
        if (shouldSync || player.f_19797_ % 5 == 0) sync(player, state);
    }

    /**
     * Blockers run first and any of them can swallow the action. The two filters may then remap
     * it, and a result outside 0 to 12 (for example -1) is dropped.
     */
    public static void handleAction(ServerPlayer player, int action) {
        if (Pvp26.blockAction(player, action)) return;
        if (Energy26.blockAction(player, action)) return;
        if (Cut25Server.blockLegacy(player, action)) return;
        if (Combo24Server.blockLegacyAction(player, action)) return;
        if (Uplift37Server.blockAction(player, action)) return;
        action = HeroPower9.filterAction(player, action, STATES);
        action = ColdHold7.filterAction(player, action, STATES);
        if (action < 0 || action > 12) return;
        // Actions 11 (release breath) and 2 (stop heat) run before the suit check, so they still
        // work after the suit is removed.
        if (action == 11) {
            PowerState released = STATES.get(player.m_20148_());
            if (released != null && released.wantsBreath) {
                AdvancedPowers.stopBreath(released);
                sync(player, released);
            }
            return;
        }
        if (action == 2) {
            PowerState state = STATES.get(player.m_20148_());
            if (state != null && (state.heating || state.wantsHeat || state.blastUntil != 0)) {
                state.wantsHeat = false;
                state.heating = false;
                state.blastUntil = 0;
                sync(player, state);
            }
            return;
        }
        if (!canUsePowers(player)) {
            return;
        }
        // Creating the state runs loadState, which restores any leftover saved flight before
        // enable saves the current values again.
        PowerState state = STATES.computeIfAbsent(player.m_20148_(), ignored -> loadState(player));
        if (!state.powered) enable(player, state);

        if (action == 12) {
            FlightPower8.sonicStart(SonicBoom.emit(player), player, state);
            return;
        }
        // Actions 3 to 10 reach AdvancedPowers (11 and 12 returned earlier), and a sync happens
        // only when it reports a change.
        if (action >= 3) {
            if (AdvancedPowers.action(player, state, action)) sync(player, state);
            return;
        }
        // While an ultimate runs, flight toggling and heat requests are ignored.
        if (state.ultimateStart >= 0) return;

        if (action == 0) {
            if (player.m_20159_() || player.m_5803_()) return;
            Abilities abilities = player.m_150110_();
            abilities.f_35936_ = true;
            // Toggles flying and resets speed to the base value; the next tick recomputes the
            // target speed.
            abilities.f_35935_ = !abilities.f_35935_;
            abilities.m_35943_(FLIGHT_SPEED);
            player.f_19789_ = 0.0F;
            if (abilities.f_35935_ && player.m_20096_()) {
                // Taking off from the ground adds 0.35 upward velocity and flags the motion for
                // the client.
                player.m_20256_(player.m_20184_().m_82520_(0.0D, 0.35D, 0.0D));
                player.m_6853_(false);
                player.f_19864_ = true;
            }
            player.m_6885_();
            if (abilities.f_35935_) player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_11893_, SoundSource.PLAYERS, 0.35F, 1.8F);
            // Turning flight off mid-air arms the landing sound, the same as the tick path does.
            if (!abilities.f_35935_ && state.lastFlying) state.landingPending = true;
            state.lastFlying = abilities.f_35935_;
            sync(player, state);
        } else if (action == 1 && !AdvancedPowers.ownsBeam(state, player.f_19797_)) {
            // The heartbeat tick is recorded here, and the tick path clears the request once more
            // than 25 ticks pass without a new action 1. Example: heartbeat at 500 lapses at tick
            // 526.
            state.wantsHeat = true;
            state.heatHeartbeat = player.f_19797_;
        }
    }

    private static void enable(ServerPlayer player, PowerState state) {
        Abilities abilities = player.m_150110_();
        // The flag is stored as true only when neither extra player check applies, because
        // restoreFlight re-derives those cases from the player's current state.
        state.previousMayFly = abilities.f_35936_ && !player.m_7500_() && !player.m_5833_();
        state.previousFlySpeed = abilities.m_35942_();
        // Saved so the original flight abilities can be recovered on the next load.
        CompoundTag backup = new CompoundTag();
        backup.m_128379_("mayfly", state.previousMayFly);
        backup.m_128350_("speed", state.previousFlySpeed);
        player.getPersistentData().m_128365_(FLIGHT_MARKER, backup);
        state.powered = true;
        state.wantsHeat = false;
        state.heating = false;
        state.landingProtectionUntil = 0;
        abilities.f_35936_ = true;
        abilities.m_35943_(FLIGHT_SPEED);
        player.m_6885_();
        addModifiers(player);
    }

    /**
     * Other powers are shut down first. The flying flag is read before cleanup so a landing sound
     * can be armed. Fall protection then runs for 200 ticks, and the original flight abilities are
     * restored before the marker is removed.
     */
    private static void disable(ServerPlayer player, PowerState state, boolean syncClient) {
        HeroPower9.disable(player);
        FlightPower8.disable(player, state);
        boolean wasFlying = player.m_150110_().f_35935_;
        AdvancedPowers.cleanup(player, state);
        if (wasFlying) state.landingPending = true;
        state.powered = false;
        state.wantsHeat = false;
        state.heating = false;
        state.lastFlying = false;
        state.landingProtectionUntil = player.f_19797_ + 200;
        removeModifiers(player);
        restoreFlight(player, state.previousMayFly, state.previousFlySpeed);
        player.getPersistentData().m_128473_(FLIGHT_MARKER);
        player.f_19789_ = 0.0F;
        // If restoring took flight away mid-air, horizontal velocity is halved and falling speed
        // is capped. Example: (0.8, -1.2, 0.2) becomes (0.4, -0.15, 0.1), and an upward 0.5 is
        // kept.
        if (wasFlying && !player.m_150110_().f_35935_) {
            Vec3 velocity = player.m_20184_();
            player.m_20334_(velocity.f_82479_ * 0.5D, Math.max(velocity.f_82480_, -0.15D), velocity.f_82481_ * 0.5D);
            player.f_19864_ = true;
        }
        if (syncClient) sync(player, state);
    }

    private static void restoreFlight(ServerPlayer player, boolean previousMayFly, float previousSpeed) {
        Abilities abilities = player.m_150110_();
        // The flag is true if either player check passes or the saved flag was true. When it is
        // false, flying is also cleared so the player cannot stay airborne.
        abilities.f_35936_ = player.m_7500_() || player.m_5833_() || previousMayFly;
        if (!abilities.f_35936_) abilities.f_35935_ = false;
        // Saved speeds outside (0, 1] fall back to 0.05: 0 or 1.5 gives 0.05, and 0.1 is kept.
        abilities.m_35943_(previousSpeed > 0.0F && previousSpeed <= 1.0F ? previousSpeed : 0.05F);
        player.m_6885_();
    }

    /**
     * Restores flight from the marker left behind when STATES was cleared without disable, such as
     * after onServerStopped, then removes the marker and modifiers.
     */
    private static void recoverSavedFlight(ServerPlayer player) {
        if (player.getPersistentData().m_128441_(FLIGHT_MARKER)) {
            CompoundTag backup = player.getPersistentData().m_128469_(FLIGHT_MARKER);
            restoreFlight(player, backup.m_128471_("mayfly"), backup.m_128457_("speed"));
            player.getPersistentData().m_128473_(FLIGHT_MARKER);
            removeModifiers(player);
        }
    }

    private static PowerState loadState(ServerPlayer player) {
        recoverSavedFlight(player);
        // The persisted cooldown tag is dropped, so a freshly loaded state starts with no
        // cooldowns.
        player.getPersistentData().m_128473_("brivilia_cooldowns");
        return new PowerState();
    }

    private static void addModifiers(ServerPlayer player) {
        SolarCombat.updateMeleeStrength(player);
        // SPEED multiplies the total by 1.4, ARMOR adds 12, TOUGHNESS adds 5 and KNOCKBACK adds
        // 0.6.
        addModifier(player, Attributes.f_22279_, SPEED, 0.40D, AttributeModifier.Operation.MULTIPLY_TOTAL);
        addModifier(player, Attributes.f_22284_, ARMOR, 12.0D, AttributeModifier.Operation.ADDITION);
        addModifier(player, Attributes.f_22285_, TOUGHNESS, 5.0D, AttributeModifier.Operation.ADDITION);
        addModifier(player, Attributes.f_22278_, KNOCKBACK, 0.6D, AttributeModifier.Operation.ADDITION);
    }

    private static void addModifier(ServerPlayer player, Attribute attribute, UUID id, double amount, AttributeModifier.Operation operation) {
        AttributeInstance instance = player.m_21051_(attribute);
        // Adds only when the id is absent, so the per-tick calls leave a single copy of each
        // modifier.
        if (instance != null && instance.m_22111_(id) == null) {
            instance.m_22118_(new AttributeModifier(id, "Superman solar power", amount, operation));
        }
    }

    private static void removeModifiers(ServerPlayer player) {
        // STRENGTH is removed along with the others even though addModifiers does not add it
        // directly.
        removeModifier(player, Attributes.f_22281_, STRENGTH);
        removeModifier(player, Attributes.f_22279_, SPEED);
        removeModifier(player, Attributes.f_22284_, ARMOR);
        removeModifier(player, Attributes.f_22285_, TOUGHNESS);
        removeModifier(player, Attributes.f_22278_, KNOCKBACK);
    }

    private static void removeModifier(ServerPlayer player, Attribute attribute, UUID id) {
        AttributeInstance instance = player.m_21051_(attribute);
        if (instance != null) instance.m_22120_(id);
    }

    private static void traceHeat(ServerPlayer player, PowerState state) { LaserContact25.traceHeat(player, state); }
    private static void landingSound(ServerPlayer player, PowerState state) {
        // Plays once: the pending flag is cleared as soon as the player is on the ground.
        if (state.landingPending && player.m_20096_()) {
            state.landingPending = false;
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                    SoundEvents.f_12010_, SoundSource.PLAYERS, 0.30F, 0.80F);
        }
    }

    private static StatePacket packet(ServerPlayer player, PowerState state) {
        // Flying and heating are reported only while powered, so an unpowered state always shows
        // both as false; the fifth argument is a fixed 100.
        return new StatePacket(player.m_19879_(), state.powered, state.powered && state.lastFlying,
                state.powered && state.heating, 100.0F, state.beamEnd.f_82479_, state.beamEnd.f_82480_, state.beamEnd.f_82481_);
    }

    /**
     * Sends both the visual state packet and the AdvancedPowers ability packet.
     */
    static void sync(ServerPlayer player, PowerState state) {
        ModNetwork.sync(player, packet(player, state));
        ModNetwork.syncAbilities(player, AdvancedPowers.packet(player, state));
    }
    public static AbilityStatePacket abilityState(ServerPlayer player) {
        // Players without a state get a fresh default one that is not stored in STATES.
        return AdvancedPowers.packet(player, STATES.getOrDefault(player.m_20148_(), new PowerState()));
    }

    @SubscribeEvent
    public static void onFrozenTick(LivingEvent.LivingTickEvent event) {
        // Runs for every living entity on every tick, not only suited players.
        FrozenEffect.enforceLock(event.getEntity());
        Rise131Hooks.bleedingTick(event.getEntity());
    }
    @SubscribeEvent public static void onFrozenJump(LivingEvent.LivingJumpEvent event) {
        // A frozen entity's jump is cancelled by zeroing its velocity and flagging it for the
        // client.
        if (event.getEntity().m_21023_(BriviLia.FROZEN.get())) {
            event.getEntity().m_20256_(Vec3.f_82478_);
            event.getEntity().f_19864_ = true;
        }
    }
    @SubscribeEvent public static void onFrozenKnockback(LivingKnockBackEvent event) {
        if (event.getEntity().m_21023_(BriviLia.FROZEN.get())) event.setCanceled(true);
    }
    @SubscribeEvent public static void onFall(LivingFallEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PowerState state = STATES.get(player.m_20148_());
            // Falls are cancelled while the suit is worn or within the landing-protection window
            // after disable.
            if (hasSuit(player) || (state != null && player.f_19797_ < state.landingProtectionUntil)) {
                event.setCanceled(true);
                player.f_19789_ = 0.0F;
            }
        }
    }
    @SubscribeEvent public static void onStartTracking(PlayerEvent.StartTracking event) {
        // When a player begins tracking another player with a state, the target's current packets
        // are sent so the viewer sees the present visuals at once.
        if (event.getEntity() instanceof ServerPlayer player && event.getTarget() instanceof ServerPlayer target) {
            PowerState state = STATES.get(target.m_20148_());
            if (state != null) {
                ModNetwork.sendTo(player, packet(target, state));
                ModNetwork.sendAbilitiesTo(player, AdvancedPowers.packet(target, state));
            }
        }
    }
    @SubscribeEvent public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The entry is removed, so the next login loads fresh state. Disable skips the client
            // sync because the player is leaving.
            PowerState state = STATES.remove(player.m_20148_());
            if (state != null && state.powered) disable(player, state, false);
        }
    }
    @SubscribeEvent public static void onDeath(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            PowerState state = STATES.remove(player.m_20148_());
            if (state != null && state.powered) disable(player, state, true);
        }
    }
    @SubscribeEvent public static void onClone(PlayerEvent.Clone event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // If onDeath already removed the state, oldState is null and flight is not restored
            // here, but the marker and modifiers are still cleared.
            PowerState oldState = STATES.remove(player.m_20148_());
            player.getPersistentData().m_128473_("brivilia_cooldowns");
            if (oldState != null && oldState.powered) restoreFlight(player, oldState.previousMayFly, oldState.previousFlySpeed);
            player.getPersistentData().m_128473_(FLIGHT_MARKER);
            removeModifiers(player);
        }
    }
    @SubscribeEvent public static void onDimensionChanged(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Powers stay on across dimensions, but active beams, breath and landing sounds are
            // reset.
            PowerState state = STATES.get(player.m_20148_());
            if (state != null) {
                AdvancedPowers.cleanup(player, state);
                state.wantsHeat = false;
                state.heating = false;
                state.landingPending = false;
                sync(player, state);
            }
        }
    }
    @SubscribeEvent public static void onServerStopped(ServerStoppedEvent event) {
        // Clears without calling disable; the saved flight marker stays in player data, so
        // recoverSavedFlight restores flight on the next load.
        STATES.clear();
        FrozenEffect.clearLocks();
    }

    @SubscribeEvent public static void registerCommands(RegisterCommandsEvent event) {
        // A bare "suit" and "suit 2025" both give the 2025 style. Access needs a level-2
        // permission check or a player source that passes one more check.
        event.getDispatcher().register(Commands.m_82127_("superman")
                .requires(source -> source.m_6761_(2) || (source.m_81373_() instanceof ServerPlayer player && player.m_7500_()))
                .then(Commands.m_82127_("suit").executes(context -> giveSuit(context.getSource(), SuitStyle.S2025))
                        .then(Commands.m_82127_("2025").executes(context -> giveSuit(context.getSource(), SuitStyle.S2025)))
                        .then(Commands.m_82127_("absolute").executes(context -> giveSuit(context.getSource(), SuitStyle.ABSOLUTE)))
                        .then(Commands.m_82127_("black").executes(context -> giveSuit(context.getSource(), SuitStyle.BLACK)))
                        .then(Commands.m_82127_("shazam").executes(context -> giveSuit(context.getSource(), SuitStyle.SHAZAM)))));
    }

    private static int giveSuit(CommandSourceStack source, SuitStyle style) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        SuitPieces.equipFullSet(player, style);
        // Example: BLACK uses "commands.brivilia.suit_" plus its id, and S2025 uses the bare key.
        String key = style == SuitStyle.S2025 ? "commands.brivilia.suit" : "commands.brivilia.suit_" + style.id;
        source.m_288197_(() -> Component.m_237115_(key), false);
        return 1;
    }
    @SubscribeEvent public static void superJump9(LivingEvent.LivingJumpEvent event) { HeroJump9.jump(event); }
}
