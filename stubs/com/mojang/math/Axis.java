// Stand-in for Minecraft's com.mojang.math.Axis, written for this mod from its callers; not the real class.
package com.mojang.math;

public class Axis {
}
