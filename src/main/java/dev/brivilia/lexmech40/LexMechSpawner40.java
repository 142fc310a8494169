/*
 * Spawns LexMech40 entities in two ways. The "superman lexmech" command places one on the surface
 * 12 blocks in front of the calling player. A server-tick handler may place one near each eligible
 * overworld player once every 1200 ticks. Both paths go through spawn, which creates the entity,
 * orients it, finalizes it and adds it to the level. Public static counters record command and
 * natural spawns.
 */
package dev.brivilia.lexmech40;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "brivilia")
public final class LexMechSpawner40 {
    private LexMechSpawner40() {
    }

    @SubscribeEvent
    public static void commands(RegisterCommandsEvent e) {
        // Registers "superman lexmech"; the source must have permission level 2 or be a player in
        // creative mode.
        e.getDispatcher().register(Commands.m_82127_("superman")
                .requires(s -> s.m_6761_(2)
                        || (s.m_81373_() instanceof ServerPlayer p && p.m_7500_()))
                .then(Commands.m_82127_("lexmech").executes(c -> spawnCommand(c.getSource()))));
    }


    /**
     * Needs a player source, because the player lookup throws CommandSyntaxException for any other
     * source. Returns 1 on success and 0 when the entity could not be created.
     */
    private static int spawnCommand(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.m_81375_();
        ServerLevel level = p.m_284548_();
        // The direction is built from yaw with zero pitch, so the point 12 blocks ahead stays
        // level however far up or down the player looks.
        Vec3 look = Vec3.m_82498_(0.0F, p.m_146908_());
        Vec3 at = p.m_20182_().m_82549_(look.m_82490_(12.0));
        // Snaps to the top of the highest motion-blocking column ignoring leaves, so the mech
        // stands under tree canopy rather than on it.
        BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                BlockPos.m_274446_(at));
        // Adding 0.5 centres it in the block; yaw plus 180 turns it to face back towards the
        // player.
        LexMech40 mech = spawn(level, top.m_123341_() + 0.5, top.m_123342_(), top.m_123343_() + 0.5,
                p.m_146908_() + 180.0F, MobSpawnType.COMMAND);
        if (mech == null) {
            source.m_81352_(Component.m_237115_("commands.brivilia.lexmech_failed"));
            return 0;
        }
        // Marks the command-spawned mech persistent so it does not despawn.
        mech.m_21530_();
        commandSpawns++;
        source.m_288197_(() -> Component.m_237115_("commands.brivilia.lexmech"), true);
        return 1;
    }


    /**
     * Returns null only when the entity type yields no instance. Otherwise it positions the
     * entity, gives body and head the same yaw, runs spawn finalization with the local difficulty
     * and adds it to the level.
     */
    public static LexMech40 spawn(ServerLevel level, double x, double y, double z, float yaw,
            MobSpawnType reason) {
        LexMech40 mech = LexMechRegistry40.MECH.m_20615_(level);
        if (mech == null) {
            return null;
        }
        mech.m_7678_(x, y, z, yaw, 0.0F);
        mech.m_5616_(yaw);
        mech.f_20883_ = yaw;
        mech.m_6518_(level, level.m_6436_(mech.m_20183_()), reason,
                null, null);
        level.m_47205_(mech);
        return mech;
    }

    @SubscribeEvent
    public static void natural(TickEvent.ServerTickEvent e) {
        // Runs only in the end phase of a server tick and only when natural spawning is enabled in
        // the config.
        if (e.phase != TickEvent.Phase.END || !LexMechConfig40.naturalSpawn()) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Only try once per minute
        if (server == null || server.m_129921_() % 1200 != 600) {
            return;
        }
        ServerLevel level = server.m_129880_(Level.f_46428_);
        // Natural spawns happen only in the overworld, with the mob-spawning game rule on and
        // difficulty above peaceful.
        if (level == null || !level.m_46469_().m_46207_(GameRules.f_46134_)
                || level.m_46791_() == Difficulty.PEACEFUL) {
            return;
        }
        for (ServerPlayer p : level.m_6907_()) {
            // Skips spectators and creative players, and anyone with a LexMech40 already within
            // 128 blocks. A uniform draw at or above spawnChance also skips the player, so 0.1
            // gives a 10% chance.
            if (p.m_5833_() || p.m_7500_() || level.f_46441_.m_188500_() >= LexMechConfig40.spawnChance()
                    || !level.m_45976_(LexMech40.class,
                    new AABB(p.m_20183_()).m_82400_(128.0)).isEmpty()) {
                continue;
            }
            double ang = level.f_46441_.m_188500_() * Math.PI * 2.0;
            // Picks a random point on a ring: spawnMinDistance plus 0 to 20 blocks, so a minimum
            // of 40 places it 40 to 60 blocks away at a random angle.
            double dist = LexMechConfig40.spawnMinDistance() + level.f_46441_.m_188500_() * 20.0;
            int x = Mth.m_14107_(p.m_20185_() + Math.cos(ang) * dist);
            int z = Mth.m_14107_(p.m_20189_() + Math.sin(ang) * dist);
            // Skips columns whose chunk is not loaded, so the heightmap lookup below only reads
            // loaded chunks.
            if (!level.m_46805_(new BlockPos(x, 64, z))) {
                continue;
            }
            BlockPos top = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    new BlockPos(x, 0, z));
            // The block under the spot must pass the state check, and the spot itself must hold no
            // fluid.
            if (!level.m_8055_(top.m_7495_()).m_60804_(level, top.m_7495_())
                    || !level.m_6425_(top).m_76178_()) {
                continue;
            }
            AABB room = LexMechRegistry40.MECH.m_20585_(top.m_123341_() + 0.5, top.m_123342_(),
                    top.m_123343_() + 0.5);
            // The mech's full bounding box at the spot must be free of collisions and contain no
            // liquid.
            if (!level.m_45772_(room) || level.m_46855_(room)) {
                continue;
            }
            // Face the player
            float yaw = (float) Math.toDegrees(
                    Math.atan2(p.m_20189_() - z, p.m_20185_() - x)) - 90.0F;
            if (spawn(level, top.m_123341_() + 0.5, top.m_123342_(), top.m_123343_() + 0.5, yaw,
                    MobSpawnType.NATURAL) != null) {
                // Counts only spawns where the entity was actually created.
                naturalSpawns++;
            }
        }
    }

    /**
     * Increments commandSpawns for any LexMech40 passed in and ignores all other entities.
     */
    static void noteSpawn(Entity e) {
        if (e instanceof LexMech40) {
            commandSpawns++;
        }
    }

    public static int naturalSpawns;
    public static int commandSpawns;
}
