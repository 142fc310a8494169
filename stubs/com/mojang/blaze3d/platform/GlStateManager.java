// Stand-in for Minecraft's com.mojang.blaze3d.platform.GlStateManager, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static class DestFactor {
    }
    public static class SourceFactor {
    }
}
