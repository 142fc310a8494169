/*
 * Keeps each player's energy state on the client and answers display queries from it. accept
 * writes a packet's clamped energy, solar and unlimited values into the matching entity's
 * persistent tag. unlimited and displayedEnergy read those tag values back. localUnlimited is a
 * fallback for players with no stored flag; it follows the local player's own packets and is reset
 * on logout.
 */
package dev.brivilia.energy26;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class Energy26Client {
    public static int hudFrames;
    public static int armorSuppressed;
    public static int received;
    public static int heartFrames;
    public static int heartFallbacks;
    public static int lastEnergyWidth;
    public static int lastEnergyHeight;
    public static int lastHeartContainers;
    public static int lastHeartRows;
    public static int lastHealthUnits;
    public static int lastAbsorptionUnits;
    public static float lastEnergy;
    public static float lastActualMaxHealth;

    public static final String KEY_UNLIMITED = "sr_energy26_unlimited";

    public static boolean localUnlimited;
    public static int receivedUnlimited;

    private Energy26Client() {
    }

    /**
     * Drops the packet when no level is loaded or when energy is NaN or infinite. The entity found
     * by id must also carry the packet's UUID, so a packet whose id now belongs to another entity
     * is ignored.
     */
    public static void accept(Energy26Net.State packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || !Float.isFinite(packet.energy())) {
            return;
        }
        Entity entity = minecraft.f_91073_.m_6815_(packet.id());
        if (entity == null || !entity.m_20148_().equals(packet.uuid())) {
            return;
        }
        CompoundTag data = entity.getPersistentData();
        // Clamped to 0..100 before storing, so a packet energy of 140 is stored as 100.
        data.m_128350_("sr_energy26", Math.max(0.0F, Math.min(100.0F, packet.energy())));
        data.m_128379_("sr_solar26", packet.solar());
        data.m_128379_(KEY_UNLIMITED, packet.unlimited());
        // Only a packet about the local player updates the fallback flag; packets about other
        // players touch only their own tags.
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_20148_().equals(packet.uuid())) {
            localUnlimited = packet.unlimited();
        }
        if (packet.unlimited()) {
            receivedUnlimited++;
        }
        received++;
    }

    /**
     * A stored per-entity flag wins when present; without one, or for null, the local fallback
     * answers.
     */
    public static boolean unlimited(Player p) {
        if (p != null) {
            CompoundTag data = p.getPersistentData();
            if (data.m_128441_(KEY_UNLIMITED)) {
                return data.m_128471_(KEY_UNLIMITED);
            }
        }
        return localUnlimited;
    }

    /**
     * Unlimited or null shows a full 100, and so does a player with no stored energy yet. A
     * non-finite stored value shows 0; anything else is clamped to 0..100.
     */
    public static float displayedEnergy(Player p) {
        if (p == null || unlimited(p)) {
            return 100.0F;
        }
        CompoundTag data = p.getPersistentData();
        float stored = data.m_128441_("sr_energy26") ? data.m_128457_("sr_energy26") : 100.0F;
        return Float.isFinite(stored) ? Math.max(0.0F, Math.min(100.0F, stored)) : 0.0F;
    }

    /**
     * Cleared so the next server joined does not inherit the previous unlimited state.
     */
    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut e) {
        localUnlimited = false;
    }

    public static final class Setup {
        private Setup() {
        }
    }
}
