// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
