package dev.brivilia.ironman43;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Mark 85 nanotech suit: deploy/retract state kept on the housing stack.
 *
 * <pre>
 *   tap guard        = 0.35 s
 *   design           = 2.05 s
 *   total deploy     = 4.04 s (81 ticks)
 *   retract          = 1.45 s (29 ticks)
 * </pre>
 *
 * <p>While deploying or retracting, the suit is <i>busy</i> and rejects
 * non-instant changes.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class NanoSuit43 {

    /** NBT key on the housing stack: formation has finished. */
    public static final String FORMED = "Mk85Formed";

    /** Default tap-guard length in seconds. */
    public static final float TAP_SECONDS = 0.35f;

    /** Design-time length of formation; divided by the form rate for the real duration. */
    public static final float FORM_DESIGN = 2.05f;
    /**
     * FORM_SECONDS = FORM_DESIGN * FORM_SLOW = 2.05 * 1.8; the default form rate is 1 / 1.8.
     */
    public static final float FORM_SLOW = 1.8f;
    public static final float FORM_SECONDS = 3.6899998f;
    public static final float UNFORM_SECONDS = 1.1f;
    /**
     * DEPLOY_SECONDS = TAP_SECONDS + FORM_SECONDS; RETRACT_SECONDS = TAP_SECONDS + UNFORM_SECONDS.
     */
    public static final float DEPLOY_SECONDS = 4.04f;
    public static final float RETRACT_SECONDS = 1.45f;
    /**
     * ceil(4.04 * 20 - 0.001) = 81 and 1.45 * 20 = 29, matching deployTicks at the default pace.
     */
    public static final int DEPLOY_TICKS = 81;
    public static final int RETRACT_TICKS = 29;
    /** Ticks between a deploy request and the start of formation. */
    public static final int START_DELAY = 2;
    /** Minimum busy time after a change. */
    public static final int COOLDOWN_TICKS = 20;
    /**
     * Backdating the change this far leaves busy() false and lets playerTick treat deployment as
     * long done.
     */
    static final long INSTANT_AGO = 100_000L;

    /** Per-suit pace overrides stored by setTimed; durations follow them. */
    public static final String TAP_KEY = "Mk85TapSec";
    /**
     * The presence of this float tag alone marks a suit as paced.
     */
    public static final String RATE_KEY = "Mk85FormRate";

    /** Diagnostic counters. */
    public static long requests;
    /**
     * These static counters are shared by every player.
     */
    public static long accepted;
    public static long rejectedBusy;
    public static long rejectedNoHousing;
    public static long formedSets;
    public static long commands;
    public static long lastRequestTick;
    public static String lastResult = "none";
    public static long timedDeploys;
    public static long retimes;

    private NanoSuit43() {}

    /** True when the housing records the tick of its last change (4 = long tag). */
    public static boolean hasChange(ItemStack housing) {
        return IronMan43.isHousing(housing) && housing.m_41782_() && housing.m_41783_().m_128425_("Mk85Changed", 4);
    }

    /** Game tick of the last deploy/retract change, or Long.MIN_VALUE if none. */
    public static long changed(ItemStack housing) {
        return hasChange(housing) ? housing.m_41783_().m_128454_("Mk85Changed") : Long.MIN_VALUE;
    }

    /** True once a deployed suit has finished forming. */
    public static boolean formed(ItemStack housing) {
        return IronMan43.deployed(housing) && housing.m_41783_().m_128471_(FORMED);
    }

    public static boolean formed(LivingEntity player) {
        return formed(IronMan43.housing(player));
    }

    /** True while the suit is transforming. */
    public static boolean busy(ItemStack housing, long now) {
        long changed = changed(housing);
        if (changed == Long.MIN_VALUE) {
            return false;
        }
        // Busy for the transformation length, but at least the cooldown.
        int span = IronMan43.deployed(housing) ? deployTicks(housing) : RETRACT_TICKS;
        // The change tick includes START_DELAY, so a suit stays busy for span + 2 ticks after the
        // request.
        return now < changed + Math.max(span, COOLDOWN_TICKS);
    }

    /** True when setTimed has stored a custom pace on the housing (5 = float tag). */
    static boolean paced(ItemStack housing) {
        return IronMan43.isHousing(housing) && housing.m_41782_()
                && housing.m_41783_().m_128425_(RATE_KEY, 5);
    }

    /** Current tap-guard length, including a stored pace override. */
    public static float tapSeconds(ItemStack housing) {
        // Tap is clamped to at least 0, and the rate is floored at 0.05, so forming lasts at most
        // 2.05 / 0.05 = 41 s.
        return paced(housing)
                ? Math.max(0.0f, housing.m_41783_().m_128457_(TAP_KEY))
                : TAP_SECONDS;
    }

    /** Current assembly speed, including a stored pace override. */
    public static float formRate(ItemStack housing) {
        return paced(housing)
                ? Math.max(0.05f, housing.m_41783_().m_128457_(RATE_KEY))
                : 0.5555556f;
    }

    /** Deployment duration for the current pace. */
    public static int deployTicks(ItemStack housing) {
        if (!paced(housing)) {
            return DEPLOY_TICKS;
        }
        // The 0.001 offset keeps float error from adding a tick to an exact result. Tap 0.35 with
        // rate 1 gives (0.35 + 2.05) * 20 = 48 ticks.
        return (int) Math.ceil((tapSeconds(housing)
                + FORM_DESIGN / formRate(housing)) * 20.0f - 0.001f);
    }

    /** Deploys with a custom pace, or retimes a suit that is still forming while keeping its progress. */
    public static boolean setTimed(LivingEntity player, float tapSec, float rate, boolean force) {
        ItemStack housing = IronMan43.housing(player);
        if (housing.m_41619_()) {
            rejectedNoHousing++;
            lastResult = "no housing";
            return false;
        }
        long tick = player.m_9236_().m_46467_();
        lastRequestTick = tick;
        CompoundTag tag = housing.m_41784_();
        // Retiming a forming suit ignores force and every busy check. A formed suit is left alone.
        if (IronMan43.deployed(housing)) {
            if (formed(housing)) {
                lastResult = "unchanged";
                return false;
            }
            long changed = changed(housing);
            // The start tick may still be START_DELAY ahead, so a negative elapsed time is clamped
            // to zero.
            float elapsed = Math.max(0.0f, (tick - changed) / 20.0f);
            float oldTap = tapSeconds(housing);
            // Convert real elapsed time into design-time assembly: the tap phase maps onto
            // 0..TAP_SECONDS and forming time is multiplied by the old rate. At the default pace,
            // 1.35 s elapsed gives 0.35 + 1.0 * 0.5556 = 0.906.
            float assembly = elapsed <= oldTap
                    ? oldTap <= 0.0f ? TAP_SECONDS : elapsed * TAP_SECONDS / oldTap
                    : TAP_SECONDS + (elapsed - oldTap) * formRate(housing);
            // Map design-time assembly back to real seconds under the new pace. With tap 0.35 and
            // rate 1, 0.906 stays 0.906 s, so the start moves to 18 ticks before now.
            float progress = assembly <= TAP_SECONDS
                    ? tapSec <= 0.0f ? 0.0f
                    : assembly / TAP_SECONDS * tapSec
                    : tapSec + (assembly - TAP_SECONDS) / rate;
            tag.m_128350_(TAP_KEY, tapSec);
            tag.m_128350_(RATE_KEY, rate);
            // Keep the assembled fraction and shift the start tick to match the new pace.
            tag.m_128356_("Mk85Changed", tick - Math.round(progress * 20.0f));
            retimes++;
            lastResult = "retimed";
            return true;
        }
        // force skips only the busy checks, not the housing check.
        if (!force && (busy(housing, tick) || NanoMask43.busy(housing, tick) || NanoParts43.busy(housing, tick))) {
            rejectedBusy++;
            lastResult = "busy";
            return false;
        }
        NanoParts43.onSuit(housing, true, false, tick);
        tag.m_128379_("Mk85Deployed", true);
        // Formation starts START_DELAY ticks after the request.
        tag.m_128356_("Mk85Changed", tick + START_DELAY);
        tag.m_128379_(FORMED, false);
        tag.m_128350_(TAP_KEY, tapSec);
        tag.m_128350_(RATE_KEY, rate);
        NanoMask43.reset(housing);
        IronMan43.toggles++;
        accepted++;
        timedDeploys++;
        lastResult = "deploying (timed)";
        return true;
    }

    /** Flips the player's deploy state. */
    public static boolean toggle(ServerPlayer player, boolean instant) {
        // Only toggle counts requests; direct set calls do not.
        requests++;
        if (player == null || player.m_5833_() || !IronMan43.wearsHousing(player)) {
            rejectedNoHousing++;
            lastResult = "no housing";
            return false;
        }
        return set(player, !IronMan43.deployed(player), instant);
    }

    /** Deploys or retracts the suit; instant skips the animation and the busy check. */
    public static boolean set(LivingEntity player, boolean deploy, boolean instant) {
        ItemStack housing = IronMan43.housing(player);
        if (housing.m_41619_()) {
            rejectedNoHousing++;
            lastResult = "no housing";
            return false;
        }
        long tick = player.m_9236_().m_46467_();
        lastRequestTick = tick;
        if (IronMan43.deployed(housing) == deploy) {
            // An instant deploy on a suit that is still forming completes it in place.
            if (instant && deploy && !formed(housing)) {
                CompoundTag tag = housing.m_41784_();
                tag.m_128356_("Mk85Changed", tick - INSTANT_AGO);
                tag.m_128379_(FORMED, true);
                lastResult = "finished";
                return true;
            }
            lastResult = "unchanged";
            return false;
        }
        if (!instant && (busy(housing, tick) || NanoMask43.busy(housing, tick) || NanoParts43.busy(housing, tick))) {
            rejectedBusy++;
            lastResult = "busy";
            return false;
        }
        NanoParts43.onSuit(housing, deploy, instant, tick);
        CompoundTag tag = housing.m_41784_();
        // Clearing the pace keys returns every duration to the defaults, since paced() only looks
        // for RATE_KEY.
        tag.m_128473_(TAP_KEY);
        tag.m_128473_(RATE_KEY);
        tag.m_128379_("Mk85Deployed", deploy);
        tag.m_128356_("Mk85Changed", instant ? tick - INSTANT_AGO : tick + START_DELAY);
        tag.m_128379_(FORMED, deploy && instant);
        if (deploy) {
            NanoMask43.reset(housing);
        }
        IronMan43.toggles++;
        accepted++;
        lastResult = deploy ? (instant ? "deployed" : "deploying") : (instant ? "retracted" : "retracting");
        return true;
    }

    /** Marks the suit formed once its deploy time has passed. */
    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Formation is decided only on the server, once per tick at the end phase.
        if (event.phase != TickEvent.Phase.END || event.side.isClient()) {
            return;
        }
        if (!(event.player instanceof ServerPlayer player)) {
            return;
        }
        ItemStack housing = IronMan43.housing(player);
        if (housing.m_41619_() || !IronMan43.deployed(housing) || housing.m_41783_().m_128471_(FORMED)) {
            return;
        }
        long changed = changed(housing);
        // A deployed housing with no change tick is marked formed at once.
        if (changed == Long.MIN_VALUE || player.m_9236_().m_46467_() >= changed + deployTicks(housing)) {
            housing.m_41783_().m_128379_(FORMED, true);
            formedSets++;
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("ironman")
                .then(Commands.m_82127_("deploy")
                        .then(Commands.m_82127_("on")
                                .executes(ctx -> command(ctx.getSource(), true, false))
                                .then(Commands.m_82127_("instant").executes(ctx -> command(ctx.getSource(), true, true))))
                        .then(Commands.m_82127_("off")
                                .executes(ctx -> command(ctx.getSource(), false, false))
                                .then(Commands.m_82127_("instant").executes(ctx -> command(ctx.getSource(), false, true))))));
    }

    private static int command(CommandSourceStack source, boolean deploy, boolean instant) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        commands++;
        if (!IronMan43.wearsHousing(player)) {
            source.m_81352_(Component.m_237115_("commands.brivilia.ironman.nohousing"));
            return 0;
        }
        if (!set(player, deploy, instant)) {
            source.m_81352_(Component.m_237115_("commands.brivilia.ironman.busy"));
            return 0;
        }
        source.m_288197_(() -> Component.m_237115_(deploy
                ? "commands.brivilia.ironman.deployed"
                : "commands.brivilia.ironman.retracted"), false);
        return 1;
    }
}
