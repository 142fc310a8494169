// Stand-in for Forge's net.minecraftforge.common.MinecraftForge, written for this mod from its callers; not the real class.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game bus: gameplay, tick, render and server events. */
    public static final IEventBus EVENT_BUS = new EventBus("forge");
}
