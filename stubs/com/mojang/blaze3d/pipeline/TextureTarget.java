// Stand-in for Minecraft's com.mojang.blaze3d.pipeline.TextureTarget, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.pipeline;

public class TextureTarget {
}
