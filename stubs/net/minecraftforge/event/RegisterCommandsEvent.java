// Stand-in for Forge's net.minecraftforge.event.RegisterCommandsEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.event;

public class RegisterCommandsEvent {
}
