/*
 * A soldier entity that carries one of three outfits as a synced byte, picks that outfit in its
 * spawn hook m_6518_, and saves and restores it in NBT under "RobberOutfit". The spawn path calls
 * the parent first. It then uses pendingOutfit if that is 0 or more, or a random 0 to 2 otherwise.
 * Finally it bumps the static spawned and outfitsSpawned counters that every instance shares.
 */
package dev.brivilia.lex40;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public class Robber42 extends LexSoldier40 {

    /**
     * Synced byte holding the outfit index; m_8097_ registers it with default 0, after the
     * parent's entries.
     */
    private static final EntityDataAccessor<Byte> DATA_OUTFIT =
            SynchedEntityData.m_135353_(Robber42.class, EntityDataSerializers.f_135027_);

    /**
     * When 0 or more, every later spawn takes this outfit; -1 means random. m_6518_ never resets
     * it, so it stays in effect until changed.
     */
    public static int pendingOutfit = -1;
    public static int spawned = 0;
    /**
     * Per-outfit spawn counts shared by all instances, indexed 0 to 2 and never reset here.
     */
    public static final int[] outfitsSpawned = new int[3];

    public Robber42(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_OUTFIT, (byte) 0);
    }

    public int outfit() {
        // The read is clamped, so even a bad synced or loaded byte gives a valid index into
        // outfitsSpawned.
        return Mth.m_14045_(this.f_19804_.m_135370_(DATA_OUTFIT), 0, 2);
    }

    public void setOutfit(int outfit) {
        this.f_19804_.m_135381_(DATA_OUTFIT, (byte) Mth.m_14045_(outfit, 0, 2));
    }

    @Nullable
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        SpawnGroupData out = super.m_6518_(level, difficulty, reason, data, tag);
        // Example: pendingOutfit 5 is clamped by setOutfit to 2, while -1 falls back to a random
        // 0, 1 or 2.
        int o = pendingOutfit >= 0 ? pendingOutfit : this.f_19796_.m_188503_(3);
        setOutfit(o);
        spawned++;
        // Counts the value read back after clamping, which keeps the index inside the three-slot
        // array.
        outfitsSpawned[outfit()]++;
        return out;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128344_("RobberOutfit", (byte) outfit());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Tags without the key leave the current outfit as it is.
        if (tag.m_128441_("RobberOutfit")) {
            setOutfit(tag.m_128445_("RobberOutfit"));
        }
    }
}
