// Stand-in for Minecraft's net.minecraft.world.InteractionResultHolder, written for this mod from its callers; not the real class.
package net.minecraft.world;

/** The result of using an item. */
public class InteractionResultHolder<T> {
    private final InteractionResult result;

    public InteractionResultHolder(InteractionResult result) {
        this.result = result;
    }

    public InteractionResult result() { return result; }
}
