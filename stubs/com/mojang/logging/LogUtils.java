// Stand-in for Minecraft's com.mojang.logging.LogUtils, written for this mod from its callers; not the real class.
package com.mojang.logging;

public class LogUtils {
}
