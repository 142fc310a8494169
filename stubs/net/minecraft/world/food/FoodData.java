// Stand-in for Minecraft's net.minecraft.world.food.FoodData, written for this mod from its callers; not the real class.
package net.minecraft.world.food;

public class FoodData {
}
