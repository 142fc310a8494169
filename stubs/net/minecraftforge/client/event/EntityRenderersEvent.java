// Stand-in for Forge's net.minecraftforge.client.event.EntityRenderersEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.client.event;

public class EntityRenderersEvent {
    public static class AddLayers {
    }
    public static class RegisterLayerDefinitions {
    }
    public static class RegisterRenderers {
    }
}
