package dev.brivilia.shazam42;

import dev.brivilia.shazam42.client.Shazam42Char;
import dev.brivilia.shazam42.client.Shazam42Client;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** The mod's network channel and its six messages: one client → server intent ([Act]) and five server → client
 *  messages ([Sync], [Fx], [Ult], [Grab], [Char]). Entity ids and tick-ages are written as VarInts shifted by one so
 *  that −1 ("none" / "not running") fits. */
public final class Shazam42Net
{
	/** The channel's wire protocol version; both sides must match it exactly. */
	public static final String PROTOCOL = "4";
	/**
	 * Both acceptance tests use PROTOCOL::equals, so a peer with any other version string, or
	 * without this channel, is refused on either side.
	 */
	public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
			new ResourceLocation("brivilia", "shazam42"),
			() -> PROTOCOL, PROTOCOL::equals, PROTOCOL::equals);

	private static boolean registered;
	public static int sentSyncs;
	public static int sentFx;
	public static int receivedActs;

	private Shazam42Net() {}

	public static void register()
	{
		// Guards against a second registration, which would register every message class again
		// under new ids.
		if (registered) return; else registered = true;
        // Ids are handed out in the order below, so that order is part of the wire format:
        // reordering or inserting a message changes which class each id means, and PROTOCOL should
        // change with it.
        int id = 0;
        
        /** To the server: [Act]s, the actions the player asks for. */
		CHANNEL.registerMessage(id++, Act.class, Act::encode, Act::decode, Act::handle, Optional.of(NetworkDirection.PLAY_TO_SERVER));
		
		/** To the clients: [Sync]s, [Fx]s and the [Ult].*/
		CHANNEL.registerMessage(id++, Sync.class, Sync::encode, Sync::decode, Sync::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		CHANNEL.registerMessage(id++, Fx.class, Fx::encode, Fx::decode, Fx::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		CHANNEL.registerMessage(id++, Ult.class, Ult::encode, Ult::decode, Ult::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		
		/** The grab ([Grab]) and the character seed ([Char]).*/
		CHANNEL.registerMessage(id++, Grab.class, Grab::encode, Grab::decode, Grab::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
		CHANNEL.registerMessage(id++, Char.class, Char::encode, Char::decode, Char::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
	}

	/** True once {@link #register()} has been called. */
	public static boolean registered() { return registered; }

	// ── outbound ─────────────────────────────────────────
	
	/** Ask the server to act: sends an [Act] to the server, which runs [Shazam42Server.action] for the sender. Does
	 *  nothing before the channel is registered.*/
	public static void act(int action, int target, float value) { if (registered) CHANNEL.sendToServer(new Act(action, target, value)); }
	
	/** Broadcast any packet to everyone tracking `entity` plus the entity themselves. Counts sends.*/
	public static void around(Entity entity, Object packet)
	{
		// Anything that is not an Fx, including Ult, Grab and Char, is counted as a sync.
		if (packet instanceof Fx) sentFx++; else sentSyncs++;
		CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), packet);
	}
	
	/** Send any packet to one player. Counts as a sync send.*/
	public static void to(ServerPlayer player, Object packet) { sentSyncs++; CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet); }

	/*── Act: client → server, "I want to act". A byte for the action, a target entity id (or −1) and a float value. */
	public record Act(int action, int target, float value)
	{
		/**
		 * Shifting by one sends −1 as 0. The clamp sends any target below −1 as −1 too, so the
		 * server only ever decodes −1 or a real id.
		 */
		public void encode(FriendlyByteBuf b) { b.writeByte(this.action); b.m_130130_(Math.max(0, this.target + 1)); b.writeFloat(this.value); }
		/**
		 * The action is written as one byte and read unsigned, so only 0–255 survives the trip;
		 * 256 arrives as 0.
		 */
		public static Act decode(FriendlyByteBuf b) { int action = b.readUnsignedByte(), target = b.m_130242_() - 1; return new Act(action, target, b.readFloat()); }
		public static void handle(Act msg, Supplier<NetworkEvent.Context> ctx)
		{
			NetworkEvent.Context c = ctx.get();
			// The handler runs on the server thread. Acts without a sending player are dropped and
			// are not counted.
			c.enqueueWork(() -> { ServerPlayer sender = c.getSender(); if (sender != null) { Shazam42Net.receivedActs++; Shazam42Server.action(sender, msg.action, msg.target, msg.value); } });
			c.setPacketHandled(true);
		}
	}
	
	/*── Sync: server → clients, a full snapshot of a player's state: flags, phase ages, aim, the chain and the lift. */
	/** Ages are ticks so far (`−1` while a phase is not running). The chain is `byte count + count × varint`, at most 8
	 *  entries.*/
	public record Sync(int id, int flags, int strikeAge, int strikeDir, int hoodAge, int chargeKind, int chargeAge,
					int releaseKind, int releaseAge, float releasePower, int releaseHand, int summonAge,
					float aimX, float aimY, float aimZ, int[] chain, int liftPhase, int liftAge, int liftTarget,
					float liftYaw, float liftRise, float liftSize)
	{
		/**
		 * Bit masks for the flags byte; all eight fit in the unsigned byte that carries them.
		 */
		public static final int TRANSFORMED = 1, HOOD = 2, FIRING = 4, FLYING = 8, LIFTING = 16, ULTING = 32, RUNNING = 64, BOLTS = 128;
		public void encode(FriendlyByteBuf b)
		{
			// The id is not shifted, unlike the ages and targets after it.
			b.m_130130_(this.id);
			b.writeByte(this.flags);
			b.m_130130_(this.strikeAge + 1);
			// The direction is shifted into one byte, so only −1 to 254 round-trips.
			b.writeByte(this.strikeDir + 1);
			b.m_130130_(this.hoodAge + 1);
			b.writeByte(this.chargeKind);
			b.m_130130_(this.chargeAge + 1);
			b.writeByte(this.releaseKind);
			b.m_130130_(this.releaseAge + 1);
			b.writeFloat(this.releasePower);
			b.writeByte(this.releaseHand);
			b.m_130130_(this.summonAge + 1);
			b.writeFloat(this.aimX);
			b.writeFloat(this.aimY);
			b.writeFloat(this.aimZ);
			// A null chain is sent as empty. A longer chain is cut to its first 8 entries, so a
			// chain of 10 sends entries 0–7.
			int n = this.chain == null ? 0 : Math.min(8, this.chain.length);
			b.writeByte(n);
			for (int i = 0; i < n; i++) b.m_130130_(this.chain[i] + 1);
			b.writeByte(this.liftPhase);
			b.m_130130_(this.liftAge + 1);
			b.m_130130_(this.liftTarget + 1);
			b.writeFloat(this.liftYaw);
			b.writeFloat(this.liftRise);
			b.writeFloat(this.liftSize);
		}
		public static Sync decode(FriendlyByteBuf b)
		{
			int id = b.m_130242_(), flags = b.readUnsignedByte(), strikeAge = b.m_130242_() - 1, strikeDir = b.readUnsignedByte() - 1, hoodAge = b.m_130242_() - 1;
			
			int chargeKind = b.readUnsignedByte(), chargeAge = b.m_130242_() - 1;
			
			int releaseKind = b.readUnsignedByte(), releaseAge = b.m_130242_() - 1;
			float releasePower = b.readFloat(); int releaseHand = b.readUnsignedByte(), summonAge = b.m_130242_() - 1;
			
			// The decoded chain is never null and never holds more than 8 entries.
			float ax = b.readFloat(), ay = b.readFloat(), az = b.readFloat(); int n = Math.min(8, b.readUnsignedByte()); int[] chain = new int[n];
			for (int i = 0; i < n; i++) chain[i] = b.m_130242_() - 1;
			
			int liftPhase = b.readUnsignedByte(); int liftAge = b.m_130242_() - 1; int liftTarget = b.m_130242_() - 1;
			float liftYaw = b.readFloat(), liftRise = b.readFloat(), liftSize = b.readFloat();
			return new Sync(id, flags, strikeAge, strikeDir, hoodAge, chargeKind, chargeAge, releaseKind, releaseAge, releasePower, releaseHand, summonAge, ax, ay, az, chain, liftPhase, liftAge, liftTarget, liftYaw, liftRise, liftSize);
		}
		/**
		 * The client hook is reached through DistExecutor, so a dedicated server never loads the
		 * client classes. The same holds for the other server → client handlers.
		 */
		public static void handle(Sync msg, Supplier<NetworkEvent.Context> ctx) { NetworkEvent.Context c = ctx.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Shazam42Client.accept(msg))); c.setPacketHandled(true); }
	}
	
	/*── Ult: server → client, the ultimate's phase, age, target and positions. */
	public record Ult(int id, int phase, int age, int target, float yaw, float baseY, float skyY, float cloudY, float cx, float cz, float groundY, float size)
	{
		/**
		 * Unlike Sync, the age is clamped rather than shifted, so an age of −1 arrives as 0. The
		 * target still uses the +1 shift.
		 */
		public void encode(FriendlyByteBuf b) { b.m_130130_(this.id); b.writeByte(this.phase); b.m_130130_(Math.max(0, this.age)); b.m_130130_(this.target + 1); b.writeFloat(this.yaw); b.writeFloat(this.baseY); b.writeFloat(this.skyY); b.writeFloat(this.cloudY); b.writeFloat(this.cx); b.writeFloat(this.cz); b.writeFloat(this.groundY); b.writeFloat(this.size); }
		public static Ult decode(FriendlyByteBuf b) { int id = b.m_130242_(), phase = b.readUnsignedByte(), age = b.m_130242_(), target = b.m_130242_() - 1; return new Ult(id, phase, age, target, b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat()); }
		public static void handle(Ult msg, Supplier<NetworkEvent.Context> ctx) { NetworkEvent.Context c = ctx.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Shazam42Client.acceptUlt(msg))); c.setPacketHandled(true); }
	}
	
	/*── Grab: server → client, a grab's grabber, target, phase and age. */
	public record Grab(int id, int target, int phase, int age)
	{
		/**
		 * As in Ult, a negative age arrives as 0, and only the target carries −1.
		 */
		public void encode(FriendlyByteBuf b) { b.m_130130_(this.id); b.m_130130_(this.target + 1); b.writeByte(this.phase); b.m_130130_(Math.max(0, this.age)); }
		public static Grab decode(FriendlyByteBuf b) { return new Grab(b.m_130242_(), b.m_130242_() - 1, b.readUnsignedByte(), b.m_130242_()); }
		public static void handle(Grab msg, Supplier<NetworkEvent.Context> ctx) { NetworkEvent.Context c = ctx.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Shazam42Client.acceptGrab(msg))); c.setPacketHandled(true); }
	}

	/** Server → client: the character seed for an entity id, handed to [Shazam42Char].*/
	public record Char(int id, long seed)
	{
		/**
		 * Neither field is shifted, so the id goes out as it is and the seed takes a full 8 bytes.
		 */
		public void encode(FriendlyByteBuf b) { b.m_130130_(this.id); b.writeLong(this.seed); }
		public static Char decode(FriendlyByteBuf b) { return new Char(b.m_130242_(), b.readLong()); }
		public static void handle(Char msg, Supplier<NetworkEvent.Context> ctx) { NetworkEvent.Context c = ctx.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Shazam42Char.accept(msg))); c.setPacketHandled(true); }
	}

	/*── Fx: server → clients, one-shot effects: a kind, two entity ids (or −1), two points, a seed, a power and an
	 *        extra value. */
	public record Fx(int kind, int a, int b, float x, float y, float z, float x2, float y2, float z2, long seed, float power, float extra)
	{
		public void encode(FriendlyByteBuf b)
		{
			// Both entity ids use the +1 shift, so −1 means "no entity" for either one.
			b.writeByte(this.kind); b.m_130130_(this.a + 1); b.m_130130_(this.b + 1);
			b.writeFloat(this.x); b.writeFloat(this.y); b.writeFloat(this.z);
			b.writeFloat(this.x2); b.writeFloat(this.y2); b.writeFloat(this.z2);
			b.writeLong(this.seed); b.writeFloat(this.power); b.writeFloat(this.extra);
		}
		public static Fx decode(FriendlyByteBuf b)
		{
			int kind = b.readUnsignedByte(), a = b.m_130242_() - 1, bId = b.m_130242_() - 1;
			return new Fx(kind, a, bId, b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readLong(), b.readFloat(), b.readFloat());
		}
		public static void handle(Fx msg, Supplier<NetworkEvent.Context> ctx) { NetworkEvent.Context c = ctx.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> Shazam42Client.acceptFx(msg))); c.setPacketHandled(true); }
	}

	/** Subscribed on the mod bus to defer [#register] to {@link FMLCommonSetupEvent}.*/
	@Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
	public static final class NetSetup
	{
		private NetSetup() {}

		/**
		 * The work is enqueued so that registration runs on the main thread after parallel setup.
		 * Together with the guard in register, a repeated event is harmless.
		 */
		@SubscribeEvent public static void shazamNetSetup(FMLCommonSetupEvent e) { e.enqueueWork(Shazam42Net::register); }
	}
}
