// Stand-in for Forge's net.minecraftforge.client.settings.KeyConflictContext, written for this mod from its callers; not the real class.
package net.minecraftforge.client.settings;

import net.minecraft.client.Minecraft;

public enum KeyConflictContext implements IKeyConflictContext {
    /** Active whenever the game is running. */
    UNIVERSAL {
        @Override
        public boolean isActive() {
            return true;
        }
    },
    /** Active in game, with no screen open. */
    IN_GAME {
        @Override
        public boolean isActive() {
            Minecraft mc = Minecraft.m_91087_();
            return mc == null || mc.f_91080_ == null;
        }
    }
}
