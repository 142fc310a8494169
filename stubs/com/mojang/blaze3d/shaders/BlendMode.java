// Stand-in for Minecraft's com.mojang.blaze3d.shaders.BlendMode, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.shaders;

public class BlendMode {
}
