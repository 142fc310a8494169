// Stand-in for Minecraft's net.minecraft.world.entity.monster.EnderMan, written for this mod from its callers; not the real class.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** An enderman, possibly carrying a block. */
public class EnderMan extends Monster implements NeutralMob {
    private BlockState carried;

    public EnderMan(EntityType<? extends EnderMan> type, Level level) {
        super(type, level);
    }

    public BlockState m_32530_() { return carried; }
    public void m_32521_(BlockState state) { this.carried = state; }
}
