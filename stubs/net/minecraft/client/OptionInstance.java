// Stand-in for Minecraft's net.minecraft.client.OptionInstance, written for this mod from its callers; not the real class.
package net.minecraft.client;

/** One game option's current value. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    /** get */
    public T m_231551_() {
        return value;
    }
}
