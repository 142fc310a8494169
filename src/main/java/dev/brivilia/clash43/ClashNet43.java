/*
 * Sets up one network channel that carries a single message, Sync, from the server to clients
 * within range of a clash. register runs during common setup and adds Sync under index 0, so both
 * sides must register it before any send. near sends a Sync to the players around a point, and
 * handle passes each arriving Sync to the client clash tracker on the main thread. Both ends count
 * their traffic.
 */
package dev.brivilia.clash43;

import dev.brivilia.clash43.client.ClashClient43;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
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

/** Ships a clash's state to nearby players. */
public final class ClashNet43 {

  public static final String PROTOCOL = "1";
  /**
   * Peers are accepted if their channel version equals PROTOCOL or if they lack the channel
   * entirely.
   */
  public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
      new ResourceLocation("brivilia", "clash43"),
      () -> PROTOCOL, NetworkRegistry.acceptMissingOr(PROTOCOL), NetworkRegistry.acceptMissingOr(PROTOCOL));

  /**
   * Values for Sync.phase: the client treats LOCKED as an open clash and any other value as its
   * end.
   */
  public static final int LOCKED = 1, A_WINS = 2, B_WINS = 3, BROKEN = 4;

  /** Players within this range of a clash receive its syncs. */
  public static final double HEAR = 128.0;

  /**
   * Set on the first register call so later calls return before registering index 0 a second time.
   */
  private static boolean registered;

  public static long sent;
  public static long received;

  private ClashNet43 () {}

  @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD)
  public static final class ClashNetSetup43 {
    private ClashNetSetup43 () {}
    @SubscribeEvent
    public static void clash43NetSetup (FMLCommonSetupEvent e) { e.enqueueWork(ClashNet43::register); }
  }

  public static void register () {
    if (registered) return;
    registered = true;
    CHANNEL.registerMessage(0, Sync.class,
        Sync::encode, Sync::decode, Sync::handle, Optional.of(NetworkDirection.PLAY_TO_CLIENT));
  }

  /** The clash's state, as the server sends it. */
  public record Sync (
      int id, int a, int b,
      byte kindA, byte kindB,
      byte phase,
      short age,
      float u, float force, float growA, float growB,
      float ex, float ey, float ez
  ) {
    /**
     * Fields are written in the exact order decode reads them back; changing one side alone
     * misreads every later field.
     */
    public void encode (FriendlyByteBuf buf) {
      buf.m_130130_(id); buf.m_130130_(a); buf.m_130130_(b);
      buf.writeByte(kindA); buf.writeByte(kindB); buf.writeByte(phase); buf.writeShort(age);
      buf.writeFloat(u); buf.writeFloat(force);
      buf.writeFloat(growA); buf.writeFloat(growB);
      buf.writeFloat(ex); buf.writeFloat(ey); buf.writeFloat(ez);
    }
    public static Sync decode (FriendlyByteBuf buf) {
      return new Sync(
          buf.m_130242_(), buf.m_130242_(), buf.m_130242_(),
          buf.readByte(), buf.readByte(), buf.readByte(), buf.readShort(),
          buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat(),
          buf.readFloat(), buf.readFloat(), buf.readFloat()
      );
    }
    public static void handle (Sync p, Supplier<NetworkEvent.Context> s) {
      NetworkEvent.Context c = s.get();
      // The client work is queued on the main thread rather than run on the network thread, and it
      // runs only on the client.
      c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
          () -> () -> { ClashNet43.received++; ClashClient43.accept(p); }));
      c.setPacketHandled(true);
    }
  }

  static void near (ServerLevel level, double x, double y, double z, Sync s) {
    // Targets players within HEAR blocks of (x, y, z) who are in the same dimension as level.
    CHANNEL.send(PacketDistributor.NEAR.with(
        () -> new PacketDistributor.TargetPoint(x, y, z, HEAR, level.m_46472_())), s);
    sent++;
  }
}
