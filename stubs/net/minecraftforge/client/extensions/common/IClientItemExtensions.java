// Stand-in for Forge's net.minecraftforge.client.extensions.common.IClientItemExtensions, written for this mod from its callers; not the real class.
package net.minecraftforge.client.extensions.common;

public interface IClientItemExtensions {
}
