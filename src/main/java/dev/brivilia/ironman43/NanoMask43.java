/*
 * Tracks whether the housing's faceplate is open, stored as an OPEN flag and a CHANGED time in the
 * housing's tag, and lets a player flip it by a client packet or the /ironman mask open and close
 * commands. Both paths end in toggle, which refuses unless the suit is formed and idle, the mask's
 * own busy window has passed and bit 0 of NanoParts43.formedMask is set; only then does set write
 * the tag. busy and the timing helpers choose Mk.85 or Mk.50 values through isMk50, and the public
 * counters and lastResult record each request's outcome.
 */
package dev.brivilia.ironman43;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

@Mod.EventBusSubscriber(modid = "brivilia")
public final class NanoMask43 {
    public static final String OPEN = "Mk85MaskOpen";
    public static final String CHANGED = "Mk85MaskT";
    public static final float OPEN_SECONDS = 0.22F;
    public static final float CLOSE_SECONDS = 0.14F;
    public static final float EYES_SECONDS = 0.28F;
    /** Ticks the mask stays busy after a change, for the Mk.85. */
    public static final int OPEN_TICKS = 6;
    public static final int CLOSE_TICKS = 10;
    /** Mk.50 mask timings; longer than the Mk.85's. */
    public static final float MK50_OPEN_SECONDS = 1.05F;
    public static final float MK50_CLOSE_SECONDS = 1.10F;
    public static final int MK50_OPEN_TICKS = 22;
    public static final int MK50_CLOSE_TICKS = 23;

    /** Opening animation length in seconds for the worn housing. */
    public static float openSeconds(ItemStack stack) {
        return IronMan43.isMk50(stack) ? MK50_OPEN_SECONDS : OPEN_SECONDS;
    }
    public static float closeSeconds(ItemStack stack) {
        return IronMan43.isMk50(stack) ? MK50_CLOSE_SECONDS : 0.42000002F;
    }
    public static final String PROTOCOL = "1";

    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("brivilia", "ironman43nano"),
            () -> PROTOCOL, NetworkRegistry.acceptMissingOr(PROTOCOL), NetworkRegistry.acceptMissingOr(PROTOCOL));
    private static boolean registered;
    public static long requests;
    public static long accepted;
    public static long rejected;
    public static long sent;
    public static long commands;
    public static String lastResult = "none";

    private NanoMask43() {
    }

    public static boolean open(ItemStack stack) {
        return IronMan43.isHousing(stack) && stack.m_41782_() && stack.m_41783_().m_128471_(OPEN);
    }

    public static boolean open(LivingEntity entity) {
        return open(IronMan43.housing(entity));
    }

    public static long changed(ItemStack stack) {
        // Returns Long.MIN_VALUE when the stack is not a housing or fails the m_128425_ check on
        // CHANGED, which busy treats as never changed.
        return IronMan43.isHousing(stack) && stack.m_41782_() && stack.m_41783_().m_128425_(CHANGED, 4)
                ? stack.m_41783_().m_128454_(CHANGED)
                : Long.MIN_VALUE;
    }

    public static void reset(ItemStack stack) {
        // Removing both keys makes open report false and changed return Long.MIN_VALUE, so busy is
        // false right after a reset.
        if (stack.m_41782_()) {
            stack.m_41783_().m_128473_(OPEN);
            stack.m_41783_().m_128473_(CHANGED);
        }
    }

    public static boolean busy(ItemStack stack, long gameTime) {
        long changed = changed(stack);
        boolean mk50 = IronMan43.isMk50(stack);
        // The window follows the current state: after opening it is OPEN_TICKS (6) or
        // MK50_OPEN_TICKS (22), after closing CLOSE_TICKS (10) or MK50_CLOSE_TICKS (23). Since
        // toggle stamps changed = now + 1, a Mk.85 opened at tick 100 gets changed = 101 and stays
        // busy while gameTime < 107, that is through tick 106.
        return changed != Long.MIN_VALUE
                && gameTime < changed + (open(stack)
                ? (mk50 ? MK50_OPEN_TICKS : OPEN_TICKS)
                : (mk50 ? MK50_CLOSE_TICKS : CLOSE_TICKS));
    }

    public static boolean set(LivingEntity entity, boolean open, long at) {
        ItemStack stack = IronMan43.housing(entity);
        // set checks only for a housing and a real change; formed state, busy windows and the
        // helmet bit are left to toggle.
        if (stack.m_41619_()) {
            return false;
        }
        CompoundTag tag = stack.m_41784_();
        // Requesting the state already stored returns false without touching CHANGED, so the busy
        // window is not restarted.
        if (tag.m_128471_(OPEN) == open) {
            return false;
        }
        tag.m_128379_(OPEN, open);
        tag.m_128356_(CHANGED, at);
        return true;
    }

    /** Server entry used by both the packet and the `/ironman mask` command. A null
     *  `forced` flips the current state. */
    public static boolean toggle(ServerPlayer player, Boolean forced) {
        requests++;
        ItemStack stack = IronMan43.housing(player);
        long now = player.m_9236_().m_46467_();
        // All three suit-level failures share one lastResult text, so "no formed suit" also covers
        // a suit NanoSuit43 reports busy.
        if (stack.m_41619_() || !NanoSuit43.formed(stack) || NanoSuit43.busy(stack, now)) {
            rejected++;
            lastResult = "no formed suit";
            return false;
        }
        if (busy(stack, now)) {
            rejected++;
            lastResult = "busy";
            return false;
        }
        // The mask cannot move while the helmet part of the formed suit is missing.
        if ((NanoParts43.formedMask(stack, now) >> 0 & 1) == 0) {
            rejected++;
            lastResult = "helmet lost";
            NanoDamage43.refuse(player, 1, "faceplate");
            return false;
        }
        // A null forced, as sent by the packet handler, inverts the stored flag; the command
        // passes true or false and can ask for the current state, which set rejects, leaving
        // "unchanged" without counting a rejection.
        boolean open = forced != null ? forced : !open(stack);
        if (set(player, open, now + 1L)) {
            accepted++;
            lastResult = open ? "opening" : "closing";
            return true;
        }
        lastResult = "unchanged";
        return false;
    }

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class NanoMaskSetup43 {
        private NanoMaskSetup43() {
        }

        @SubscribeEvent
        public static void setupNanoMask43(FMLCommonSetupEvent event) {
            // Queued and guarded by registered, so message id 0 is registered on this channel only
            // once even if the work runs more than once.
            event.enqueueWork(() -> {
                if (!registered) {
                    registered = true;
                    CHANNEL.registerMessage(0, Toggle.class, Toggle::encode, Toggle::decode,
                            Toggle::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
                }
            });
        }
    }

    public static void sendToggle() {
        CHANNEL.sendToServer(new Toggle());
        sent++;
    }

    public record Toggle() {
        public void encode(FriendlyByteBuf buffer) {
        }

        public static Toggle decode(FriendlyByteBuf buffer) {
            return new Toggle();
        }

        public static void handle(Toggle message, Supplier<NetworkEvent.Context> context) {
            NetworkEvent.Context c = context.get();
            ServerPlayer player = c.getSender();
            // Work is queued onto the main thread; a packet with no sender is dropped inside the
            // queued task, and the packet is marked handled either way.
            c.enqueueWork(() -> {
                if (player != null) {
                    toggle(player, null);
                }
            });
            c.setPacketHandled(true);
        }
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent event) {
        // Builds /ironman mask open and /ironman mask close; each calls command with a fixed
        // target state rather than flipping.
        event.getDispatcher().register(Commands.m_82127_("ironman")
                .then(Commands.m_82127_("mask")
                        .then(Commands.m_82127_("open").executes(c -> command(c.getSource(), true)))
                        .then(Commands.m_82127_("close").executes(c -> command(c.getSource(), false)))));
    }

    private static int command(CommandSourceStack source, boolean open) throws CommandSyntaxException {
        ServerPlayer player = source.m_81375_();
        commands++;
        // Any refusal sends the single failure message and returns 0, whatever lastResult holds;
        // success sends the open or close message and returns 1.
        if (!toggle(player, open)) {
            source.m_81352_(Component.m_237115_("commands.brivilia.ironman.mask.no"));
            return 0;
        }
        source.m_288197_(() -> Component.m_237115_(open
                ? "commands.brivilia.ironman.mask.open"
                : "commands.brivilia.ironman.mask.close"), false);
        return 1;
    }
}
