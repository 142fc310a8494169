// Stand-in for Minecraft's com.mojang.blaze3d.platform.Lighting, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.platform;

public class Lighting {
}
