// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BooleanProperty, written for this mod from its callers; not the real class.
package net.minecraft.world.level.block.state.properties;

public class BooleanProperty extends Property<Boolean> {
    protected BooleanProperty(String name) {
        super(name, Boolean.class);
    }

    public static BooleanProperty create(String name) {
        return new BooleanProperty(name);
    }
}
