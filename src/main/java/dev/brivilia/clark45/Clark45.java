/*
 * Runs a per-player disguise flag with two timed animations, RIP and SPIN, on the server and
 * mirrors it on clients. Server state lives in one map and client state in another, both keyed by
 * entity id and chosen by the level's f_46443_ flag. Commands and toggle start or clear the state,
 * the per-tick handler drives the hold-in-place, the sounds and the end of each animation, and
 * every change is saved to persistent data and sent out as a Sync. Clients apply syncs through
 * accept and read them through look, age and phase. Login, respawn, clone, dimension change and
 * death events restore or reset the entry.
 */
package dev.brivilia.clark45;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.brivilia.item.SuitPieces;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Clark Kent disguise state and its two animations. The server holds the
 * state and syncs it; clients keep a copy for rendering.
 */
@Mod.EventBusSubscriber(modid = "brivilia")
public final class Clark45 {
    /**
     * Key of the persistent-data compound that holds the "on" and "clark" booleans.
     */
    public static final String NBT = "sr_clark45";
    public static final int NONE = 0;
    public static final int RIP = 1;
    public static final int SPIN = 2;
    /** Values returned by look(). */
    public static final int LOOK_SUPERMAN = 0;
    public static final int LOOK_CLARK = 1;
    public static final int LOOK_CLARK_OPEN = 2;

    static SoundEvent sound(String name) {
        return SoundEvent.m_262824_(new ResourceLocation("brivilia", name));
    }

    static final SoundEvent SND_RIP = sound("clark45.rip");
    static final SoundEvent SND_REVEAL = sound("clark45.reveal");
    static final SoundEvent SND_SPIN = sound("clark45.spin");

    public static int toggles;
    public static int refusals;
    public static int rips;
    public static int spins;
    public static int clears;
    public static int autoClarks;
    public static String lastRefusal = "";

    /** State of one player on one side. Times are absolute world ticks. */
    public static final class St {
        public boolean clark;
        /** Running animation (NONE, RIP or SPIN). */
        public int phase = NONE;
        /**
         * World time at which the phase started; ages are the current world time minus this value.
         */
        public long phaseAt;
        /** Tick at which the state is sent again after login. */
        long resendAt = Long.MIN_VALUE;
        /**
         * Only read when switched is set; otherwise the config default decides.
         */
        boolean on = true;
        /** Whether the player set the switch; otherwise the config default applies. */
        boolean switched;
        /** Full-suit state of the last tick, so auto-Clark fires only on the transition. */
        boolean wasFull;
    }

    /**
     * Server entries are dropped on logout and recreated fresh on respawn; client entries stay
     * until clearClient.
     */
    private static final Map<Integer, St> SERVER = new HashMap<>();
    private static final Map<Integer, St> CLIENT = new HashMap<>();
    public static int switches;
    public static int clientStarts;

    private Clark45() {
    }

    /**
     * Creates an entry on first use, whereas peek only reads and may return null.
     */
    public static St state(Entity entity) {
        Map<Integer, St> map = entity.m_9236_().f_46443_ ? CLIENT : SERVER;
        return map.computeIfAbsent(entity.m_19879_(), k -> new St());
    }

    public static St peek(Entity entity) {
        return (entity.m_9236_().f_46443_ ? CLIENT : SERVER).get(entity.m_19879_());
    }

    public static boolean isClark(Entity entity) {
        St st = entity == null ? null : peek(entity);
        return st != null && st.clark;
    }

    public static int phase(Entity entity) {
        St st = entity == null ? null : peek(entity);
        return st == null ? NONE : st.phase;
    }

    /** Age of the running animation in ticks including the partial tick; -1 when none runs. */
    public static float age(Entity entity, float partial) {
        // With world time 1000, a start at 990 and partial 0.5 the age is 10.5; the clamp keeps a
        // client start stamped after the current time from giving a negative age.
        St st = entity == null ? null : peek(entity);
        if (st == null || st.phase == NONE) {
            return -1.0F;
        }
        return Math.max(0.0F, (float) (entity.m_9236_().m_46467_() - st.phaseAt) + partial);
    }

    /**
     * During RIP the look is Clark for ticks 0-9, open Clark for 10-44, then Superman. These
     * bounds match the rip sound at 10 and the reveal sound at 41. SPIN switches to Clark at 20.
     */
    public static int look(Entity entity, float partial) {
        // With RIP, an age of 9.9 gives LOOK_CLARK and 44 gives LOOK_CLARK_OPEN; outside an
        // animation only the clark flag decides.
        St st = entity == null ? null : peek(entity);
        if (st == null) {
            return LOOK_SUPERMAN;
        }
        if (st.phase == RIP) {
            float t = age(entity, partial);
            if (t < 10.0F) {
                return LOOK_CLARK;
            }
            if (t < 45.0F) {
                return LOOK_CLARK_OPEN;
            }
            return LOOK_SUPERMAN;
        }
        if (st.phase == SPIN) {
            return age(entity, partial) < 20.0F ? LOOK_SUPERMAN : LOOK_CLARK;
        }
        return st.clark ? LOOK_CLARK : LOOK_SUPERMAN;
    }

    public static boolean busy(Entity entity) {
        return phase(entity) != NONE;
    }

    /** Ticks after the start during which the player is held in place. */
    public static int lockTicks(int phase) {
        // The hold is shorter than the animation, so the player may move for the last 7 ticks of
        // RIP and the last 6 of SPIN.
        return phase == RIP ? 57 : phase == SPIN ? 36 : 0;
    }

    /** Animation length in ticks. */
    public static int length(int phase) {
        return phase == RIP ? 64 : phase == SPIN ? 42 : 0;
    }

    public static void toggle(ServerPlayer player) {
        // Checks run in order: alive and not spectating, full suit, switch active, then idle. Each
        // refusal is counted with a reason, and only the switched-off case sends the player a
        // message.
        toggles++;
        if (!player.m_6084_() || player.m_5833_()) {
            refuse("dead or spectator");
            return;
        }
        if (!SuitPieces.full(player)) {
            refuse("no full suit");
            return;
        }
        St st = state(player);
        if (!active(player, st)) {
            refuse("off");
            player.m_5661_(Component.m_237115_(Clark45Config.enabled() ? "message.brivilia.clark45.off"
                : "message.brivilia.clark45.disabled"), true);
            return;
        }
        if (st.phase != NONE) {
            refuse("busy");
            return;
        }
        start(player, st, st.clark ? RIP : SPIN);
    }

    static boolean active(Player player, St st) {
        // The config enables the feature globally; a player who has used the switch overrides the
        // config default.
        return Clark45Config.enabled() && (st.switched ? st.on : Clark45Config.defaultOn());
    }

    static void refuse(String why) {
        refusals++;
        lastRefusal = why;
    }

    static void start(ServerPlayer player, St st, int kind) {
        st.phase = kind;
        st.phaseAt = player.m_9236_().m_46467_();
        // The flag takes the end state at once, true after SPIN and false after RIP, while look
        // uses the phase to show the animation. The spin sound plays here; the rip sounds come
        // later from tick.
        st.clark = kind == SPIN;
        if (kind == RIP) {
            rips++;
        } else {
            spins++;
            player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_()
                , SND_SPIN, SoundSource.PLAYERS, 1.4F, 1.0F);
        }
        save(player, st);
        Clark45Net.around(player, sync(player, st));
    }

    static Clark45Net.Sync sync(Player player, St st) {
        // Age is -1 without a phase and otherwise the ticks since the start, clamped at 0, so a
        // receiver can back-date its own start time.
        int age = st.phase == NONE ? -1 : (int) Math.max(0L, player.m_9236_().m_46467_() - st.phaseAt);
        return new Clark45Net.Sync(player.m_19879_(), st.clark, st.phase, age);
    }

    /** Stores the switch (if set) and, with a full suit, the Clark flag; removes the tag otherwise. */
    static void save(Player player, St st) {
        // The tag is removed when there is neither a switch nor a full suit, so an unsuited player
        // who never switched keeps no data.
        CompoundTag tag = new CompoundTag();
        boolean any = false;
        if (st.switched) {
            tag.m_128379_("on", st.on);
            any = true;
        }
        if (SuitPieces.full(player)) {
            tag.m_128379_("clark", st.clark);
            any = true;
        }
        if (any) {
            player.getPersistentData().m_128365_(NBT, tag);
        } else {
            player.getPersistentData().m_128473_(NBT);
        }
    }

    static void becomeClark(ServerPlayer player, St st) {
        // Becomes Clark without an animation, and only when not already Clark and idle.
        if (st.clark || st.phase != NONE) {
            return;
        }
        st.clark = true;
        autoClarks++;
        save(player, st);
        Clark45Net.around(player, sync(player, st));
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        // The handler acts only at the END phase and only for server players.
        St st = state(player);
        // The one-off resend scheduled at login fires on the first tick at or after resendAt.
        if (st.resendAt != Long.MIN_VALUE && player.m_9236_().m_46467_() >= st.resendAt) {
            st.resendAt = Long.MIN_VALUE;
            Clark45Net.around(player, sync(player, st));
        }
        boolean full = SuitPieces.full(player) && player.m_6084_();
        boolean on = active(player, st);
        // The normal path runs when the player is neither Clark nor animating, or has a full
        // living suit with the switch active. Otherwise, for example a Clark player taking off a
        // suit piece, the state is cleared below.
        if (!st.clark && st.phase == NONE || (full && on)) {
            // Auto-Clark fires only on the tick the suit becomes full, because wasFull is updated
            // right after.
            if (full && !st.wasFull && on) {
                becomeClark(player, st);
            }
            st.wasFull = full;
            if (st.phase == NONE) {
                return;
            }
            long age = player.m_9236_().m_46467_() - st.phaseAt;
            if (age < lockTicks(st.phase)) {
                Vec3 v = player.m_20184_();
                // Stop horizontal motion; keep downward velocity only on the ground.
                player.m_20334_(0.0, Math.min(0.0, v.f_82480_) * (player.m_20096_() ? 1.0 : 0.0), 0.0);
                // f_19789_ is reset on every held tick.
                player.f_19789_ = 0.0F;
            }
            if (st.phase == RIP) {
                // Sounds fire on the exact ticks 10 and 41, which relies on this handler running
                // once per tick.
                if (age == 10L) {
                    player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_() + 1.2, player.m_20189_()
                        , SND_RIP, SoundSource.PLAYERS, 1.2F, 1.0F);
                }
                if (age == 41L) {
                    player.m_9236_().m_6263_(null, player.m_20185_(), player.m_20186_() + 1.2, player.m_20189_()
                        , SND_REVEAL, SoundSource.PLAYERS, 1.3F, 1.0F);
                }
            }
            // Ending resets only the phase; the clark flag was already set in start.
            if (age >= length(st.phase)) {
                st.phase = NONE;
                Clark45Net.around(player, sync(player, st));
            }
            return;
        }
        clear(player, st);
        st.wasFull = full;
    }

    static void clear(ServerPlayer player, St st) {
        // Saves every time but syncs and counts only when something actually changed.
        boolean changed = st.clark || st.phase != NONE;
        st.clark = false;
        st.phase = NONE;
        save(player, st);
        if (changed) {
            clears++;
            Clark45Net.around(player, sync(player, st));
        }
    }

    @SubscribeEvent
    public static void tracking(PlayerEvent.StartTracking event) {
        // Sends the target's state to the new observer alone, and only if the server holds an
        // entry for it.
        if (event.getTarget() instanceof ServerPlayer target && event.getEntity() instanceof ServerPlayer observer) {
            St st = SERVER.get(target.m_19879_());
            // The default state is sent too, so an entry left from an earlier tracking is reset.
            if (st != null) {
                Clark45Net.to(observer, sync(target, st));
            }
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Any phase is dropped on login. A missing "on" key means the switch was never set and
            // the player is treated as on; the flag is restored only with a full suit and an
            // active switch, and counts as true when no "clark" key was stored.
            St st = state(player);
            st.phase = NONE;
            CompoundTag tag = player.getPersistentData().m_128469_(NBT);
            st.switched = tag.m_128441_("on");
            st.on = !st.switched || tag.m_128471_("on");
            st.wasFull = SuitPieces.full(player);
            st.clark = st.wasFull && active(player, st) && (!tag.m_128441_("clark") || tag.m_128471_("clark"));
            save(player, st);
            Clark45Net.to(player, sync(player, st));
            // Send the state once more a second later.
            st.resendAt = player.m_9236_().m_46467_() + 20L;
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the server entry is removed; clients keep theirs until clearClient.
        SERVER.remove(event.getEntity().m_19879_());
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The fresh entry starts with clark false and wasFull false, so a full suit with the
            // switch on makes the next tick call becomeClark.
            SERVER.remove(player.m_19879_());
            St st = state(player);
            CompoundTag tag = player.getPersistentData().m_128469_(NBT);
            st.switched = tag.m_128441_("on");
            st.on = !st.switched || tag.m_128471_("on");
            Clark45Net.to(player, sync(player, st));
        }
    }

    /** Only the switch survives a respawn. */
    @SubscribeEvent
    public static void copyOnRespawn(PlayerEvent.Clone event) {
        // Copies only the "on" key from the old player's data to the new one.
        CompoundTag old = event.getOriginal().getPersistentData().m_128469_(NBT);
        if (old.m_128441_("on")) {
            CompoundTag tag = new CompoundTag();
            tag.m_128379_("on", old.m_128471_("on"));
            event.getEntity().getPersistentData().m_128365_(NBT, tag);
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Registers /clark to show the switch and /clark <state> to set it, suggesting "on" and
        // "off".
        event.getDispatcher().register(Commands.m_82127_("clark")
            .executes(c -> status(c.getSource()))
            .then(Commands.m_82129_("state", StringArgumentType.word())
                .suggests((c, b) -> SharedSuggestionProvider.m_82970_(List.of("on", "off"), b))
                .executes(c -> switchTo(c.getSource(), StringArgumentType.getString(c, "state")))));
    }

    /**
     * Returns 1 when the feature is active for the player, 0 otherwise.
     */
    static int status(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        St st = state(player);
        boolean on = active(player, st);
        source.m_288197_(() -> Component.m_237115_(on ? "commands.brivilia.clark45.is_on"
            : Clark45Config.enabled() ? "commands.brivilia.clark45.is_off" : "message.brivilia.clark45.disabled"), false);
        return on ? 1 : 0;
    }

    /**
     * Three spellings each map to on and off; anything else sends the usage message and returns 0.
     * Switching off clears the flag and any animation, switching on with a full suit makes the
     * player Clark at once, and the final save keeps the switch even when neither branch ran.
     */
    static int switchTo(CommandSourceStack source, String state) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        boolean on;
        if (state.equalsIgnoreCase("on") || state.equalsIgnoreCase("bat") || state.equalsIgnoreCase("true")) {
            on = true;
        } else if (state.equalsIgnoreCase("off") || state.equalsIgnoreCase("tat") || state.equalsIgnoreCase("false")) {
            on = false;
        } else {
            source.m_81352_(Component.m_237115_("commands.brivilia.clark45.usage"));
            return 0;
        }
        St st = state(player);
        st.switched = true;
        st.on = on;
        if (!on && (st.clark || st.phase != NONE)) {
            clear(player, st);
        }
        if (on && SuitPieces.full(player) && active(player, st)) {
            becomeClark(player, st);
        }
        save(player, st);
        switches++;
        source.m_288197_(() -> Component.m_237115_(on ? "commands.brivilia.clark45.on"
            : "commands.brivilia.clark45.off"), false);
        return 1;
    }

    /**
     * Same steps as switchTo, without the chat reply or the switches counter.
     */
    public static void qaSwitch(ServerPlayer player, boolean on) {
        St st = state(player);
        st.switched = true;
        st.on = on;
        if (!on && (st.clark || st.phase != NONE)) {
            clear(player, st);
        }
        if (on && SuitPieces.full(player) && active(player, st)) {
            becomeClark(player, st);
        }
        save(player, st);
    }

    /**
     * Forgets the player's switch so the config default applies again, and sets wasFull so a suit
     * already worn does not trigger auto-Clark on the next tick.
     */
    public static void qaReset(ServerPlayer player) {
        St st = state(player);
        st.switched = false;
        st.on = true;
        clear(player, st);
        st.wasFull = SuitPieces.full(player);
        save(player, st);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Only the animation is stopped; the clark flag survives the dimension change.
        if (event.getEntity() instanceof ServerPlayer player) {
            St st = SERVER.get(player.m_19879_());
            if (st != null) {
                st.phase = NONE;
                Clark45Net.around(player, sync(player, st));
            }
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            St st = SERVER.get(player.m_19879_());
            if (st != null) {
                clear(player, st);
            }
        }
    }

    // Klijentska strana: server diktira, renderer samo crta.

    public static void accept(Entity entity, boolean clark, int phase, int age) {
        // A start is counted when a phase arrives that differs from the current one, or the same
        // phase arrives with an age of at most 1, which marks a restart. The start is back-dated
        // by the age, and -1 is clamped to 0.
        St st = state(entity);
        boolean started = phase != NONE && (st.phase != phase || age <= 1);
        st.clark = clark;
        st.phase = phase;
        st.phaseAt = entity.m_9236_().m_46467_() - Math.max(0, age);
        if (started) {
            clientStarts++;
        }
    }

    public static void clearClient() {
        CLIENT.clear();
    }

    /** Ends a client animation whose end sync did not arrive. */
    public static void clientTick(Entity entity) {
        // An animation is ended locally 20 ticks past its length, for example after 84 ticks for
        // RIP.
        St st = peek(entity);
        if (st == null || st.phase == NONE) {
            return;
        }
        if (entity.m_9236_().m_46467_() - st.phaseAt > length(st.phase) + 20) {
            st.phase = NONE;
        }
    }

    public static void qaSet(ServerPlayer player, boolean clark) {
        // Sets the flag directly with the switch on, cancels any animation, and saves and syncs
        // without playing anything.
        St st = state(player);
        st.switched = true;
        st.on = true;
        st.wasFull = SuitPieces.full(player);
        st.clark = clark;
        st.phase = NONE;
        save(player, st);
        Clark45Net.around(player, sync(player, st));
    }

    public static void qaToggle(ServerPlayer player) {
        toggle(player);
    }
}
