// Stand-in for Minecraft's com.mojang.blaze3d.vertex.Tesselator, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.vertex;

public class Tesselator {
}
