// Stand-in for Minecraft's net.minecraft.world.InteractionResultHolder, written for this mod from its callers; not the real class.
package net.minecraft.world;

/** The result of using an item, with the stack that results. */
public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    public InteractionResult result() { return result; }
    public T object() { return object; }
}
