// Stand-in for Forge's net.minecraftforge.client.event.RegisterShadersEvent, written for this mod from its callers; not the real class.
package net.minecraftforge.client.event;

import java.util.List;
import java.util.function.Consumer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.eventbus.api.Event;

/** Mod-bus event: each registered shader's consumer is called once the loader has it (after the post). */
public class RegisterShadersEvent extends Event {
    public record Loaded(ShaderInstance shader, Consumer<ShaderInstance> onLoaded) {
    }

    private final ResourceManager resourceProvider;
    private final List<Loaded> shaders;

    public RegisterShadersEvent(ResourceManager resourceProvider, List<Loaded> shaders) {
        this.resourceProvider = resourceProvider;
        this.shaders = shaders;
    }

    public ResourceManager getResourceProvider() {
        return resourceProvider;
    }

    public void registerShader(ShaderInstance shaderInstance, Consumer<ShaderInstance> onLoaded) {
        shaders.add(new Loaded(shaderInstance, onLoaded));
    }
}
