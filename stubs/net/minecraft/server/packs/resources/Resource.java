// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource, written for this mod from its callers; not the real class.
package net.minecraft.server.packs.resources;

public class Resource {
}
