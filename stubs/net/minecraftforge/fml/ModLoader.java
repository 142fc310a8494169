// Part of the stand-in game (no Forge class of this shape): Forge's mod loading, written for this mod from its callers.
package net.minecraftforge.fml;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.GameLog;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.ModelEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterDimensionSpecialEffectsEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.gui.overlay.GuiOverlayManager;
import net.minecraftforge.client.gui.overlay.NamedGuiOverlay;
import net.minecraftforge.common.ForgeHooks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.MutableHashedLinkedMap;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLLoadCompleteEvent;
import net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.RegisterEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Loads the mod as Forge does, for the client distribution: finds the {@code @Mod} class on the
 * classpath, constructs it, initialises and registers each of its {@code @Mod.EventBusSubscriber}
 * classes, loads the configs registered so far (ModConfigEvent.Loading; a config registered
 * later loads at once), then posts the lifecycle events in order. The client parts read what the events
 * collected from the getters here. Call {@link #load()} once the game's Minecraft (options,
 * window with its GL context) exists, before the first tick; {@link #serverStarting} once the
 * integrated server starts; {@link #serverStopping} and {@link #serverStopped} when it stops; {@link #watchConfigs}
 * once a tick.
 */
public final class ModLoader {
    /** Host and library packages: their classes are never the mod's. */
    private static final List<String> HOST = List.of("net/minecraft/", "net/minecraftforge/", "com/mojang/",
            "dev/kosmx/", "org/", "io/", "javax/", "java/", "jdk/", "sun/", "com/sun/", "com/google/", "it/unimi/",
            "kotlin/", "META-INF/");
    private static final String MOD_DESC = "Lnet/minecraftforge/fml/common/Mod;";
    private static final String SUBSCRIBER_DESC = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";

    private static boolean loaded;
    private static boolean configsLoaded;
    private static final Map<ModelLayerLocation, Supplier<LayerDefinition>> LAYER_DEFINITIONS = new LinkedHashMap<>();
    private static final Map<EntityType<?>, EntityRendererProvider<?>> ENTITY_RENDERERS = new LinkedHashMap<>();
    private static final List<PreparableReloadListener> RELOAD_LISTENERS = new ArrayList<>();
    private static final Set<ResourceLocation> ADDITIONAL_MODELS = new LinkedHashSet<>();
    private static final Map<ResourceLocation, DimensionSpecialEffects> DIMENSION_EFFECTS = new HashMap<>();

    private ModLoader() {
    }

    /** Runs the whole client-side loading once; later calls do nothing. */
    public static synchronized void load() {
        if (loaded) return;
        loaded = true;
        net.minecraft.server.Bootstrap.m_135870_();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        Scan scan = scan();
        if (scan.mods.isEmpty()) {
            GameLog.error("no @Mod class found on the classpath", null);
        }
        for (Class<?> modClass : scan.mods) {
            construct(modClass, scan.subscribers);
        }

        // configs load once the mods are constructed (their specs registered), before the registries
        configsLoaded = true;
        for (ModConfig config : new ArrayList<>(ModLoadingContext.get().configs())) {
            loadConfig(config);
        }

        // registry events, blocks and items first, then the rest by name
        for (Registry<?> r : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.ATTRIBUTE,
                BuiltInRegistries.CREATIVE_MODE_TAB, BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.FLUID,
                BuiltInRegistries.MOB_EFFECT, BuiltInRegistries.PARTICLE_TYPE, BuiltInRegistries.SOUND_EVENT)) {
            post(modBus, new RegisterEvent(r.m_123023_(), r));
        }
        post(modBus, new EntityAttributeCreationEvent(ForgeHooks.attributesToFill()));
        postWithWork(modBus, new FMLCommonSetupEvent());
        postWithWork(modBus, new FMLClientSetupEvent());

        List<KeyMapping> keys = new ArrayList<>();
        post(modBus, new RegisterKeyMappingsEvent(keys));
        Minecraft mc = Minecraft.m_91087_();
        if (mc != null && mc.f_91066_ != null) {
            for (KeyMapping k : keys) mc.f_91066_.addMapping(k);
        }

        post(modBus, new EntityRenderersEvent.RegisterLayerDefinitions(LAYER_DEFINITIONS));
        post(modBus, new EntityRenderersEvent.RegisterRenderers(ENTITY_RENDERERS));

        List<RegisterShadersEvent.Loaded> shaders = new ArrayList<>();
        post(modBus, new RegisterShadersEvent(ResourceManager.ASSETS, shaders));
        for (RegisterShadersEvent.Loaded s : shaders) {
            try {
                s.onLoaded().accept(s.shader());
            } catch (RuntimeException | LinkageError e) {
                GameLog.error("shader loaded callback threw", e);
            }
        }

        List<NamedGuiOverlay> overlays = new ArrayList<>(GuiOverlayManager.getOverlays());
        post(modBus, new RegisterGuiOverlaysEvent(overlays));
        GuiOverlayManager.setOverlays(overlays);

        post(modBus, new RegisterClientReloadListenersEvent(RELOAD_LISTENERS));
        for (PreparableReloadListener l : RELOAD_LISTENERS) {
            try {
                l.reload(ResourceManager.ASSETS);
            } catch (RuntimeException | LinkageError e) {
                GameLog.error("reload listener " + l + " threw", e);
            }
        }
        post(modBus, new ModelEvent.RegisterAdditional(ADDITIONAL_MODELS));
        post(modBus, new RegisterDimensionSpecialEffectsEvent(DIMENSION_EFFECTS));

        buildCreativeTabs(modBus);
        postWithWork(modBus, new FMLLoadCompleteEvent());
    }

    // ---- the mod and its subscribers ----

    private record Scan(List<Class<?>> mods, List<String> subscribers) {
    }

    private static void construct(Class<?> modClass, List<String> subscriberNames) {
        String modId = modClass.getAnnotation(Mod.class).value();
        ModLoadingContext.get().setActiveModId(modId);
        ModList.get().add(modId);
        try {
            modClass.getDeclaredConstructor().newInstance();
        } catch (java.lang.reflect.InvocationTargetException e) {
            GameLog.error("constructing mod " + modId + " (" + modClass.getName() + ") threw", e.getCause());
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            GameLog.error("cannot construct mod " + modId + " (" + modClass.getName() + ")", e);
        }
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();
        ClassLoader cl = modClass.getClassLoader();
        for (String name : subscriberNames) {
            try {
                Class<?> c = Class.forName(name, false, cl);
                Mod.EventBusSubscriber sub = c.getAnnotation(Mod.EventBusSubscriber.class);
                if (sub == null) continue;
                String owner = sub.modid().isEmpty() ? modId : sub.modid();
                if (!owner.equals(modId) || !Arrays.asList(sub.value()).contains(Dist.CLIENT)) continue;
                Class.forName(name, true, cl);
                (sub.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
            } catch (ExceptionInInitializerError e) {
                GameLog.error("initialising event subscriber " + name + " threw", e.getCause());
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                GameLog.error("cannot register event subscriber " + name, e);
            }
        }
    }

    /** Classes of the classpath outside the host packages whose class file names the @Mod / @EventBusSubscriber annotation. */
    private static Scan scan() {
        List<Class<?>> mods = new ArrayList<>();
        Set<String> subscribers = new TreeSet<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : ModLoader.class.getClassLoader();
        for (Path p : classpath()) {
            String entry = p.toString();
            try {
                if (Files.isDirectory(p)) {
                    try (Stream<Path> files = Files.walk(p)) {
                        for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                            String rel = p.relativize(f).toString().replace('\\', '/');
                            if (isHost(rel)) continue;
                            classify(rel, Files.readAllBytes(f), mods, subscribers, cl);
                        }
                    }
                } else if (entry.endsWith(".jar") && Files.isRegularFile(p)) {
                    try (JarFile jar = new JarFile(p.toFile())) {
                        for (JarEntry e : Collections.list(jar.entries())) {
                            String rel = e.getName();
                            if (!rel.endsWith(".class") || isHost(rel)) continue;
                            try (InputStream in = jar.getInputStream(e)) {
                                classify(rel, in.readAllBytes(), mods, subscribers, cl);
                            }
                        }
                    }
                }
            } catch (IOException e) {
                GameLog.error("scanning classpath entry " + entry, e);
            }
        }
        return new Scan(mods, new ArrayList<>(subscribers));
    }

    /** The mod files on the class path: each root (directory or jar) that holds a META-INF/mods.toml, as Forge finds them. */
    private static List<Path> classpath() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : ModLoader.class.getClassLoader();
        Set<Path> out = new LinkedHashSet<>();
        try {
            for (java.net.URL u : Collections.list(cl.getResources("META-INF/mods.toml"))) {
                if ("jar".equals(u.getProtocol())) {
                    out.add(Path.of(((java.net.JarURLConnection) u.openConnection()).getJarFileURL().toURI()));
                } else {
                    out.add(Path.of(u.toURI()).getParent().getParent());
                }
            }
        } catch (IOException | java.net.URISyntaxException e) {
            GameLog.error("finding mod files", e);
        }
        return new ArrayList<>(out);
    }

    private static boolean isHost(String rel) {
        for (String h : HOST) if (rel.startsWith(h)) return true;
        return false;
    }

    private static void classify(String rel, byte[] bytes, List<Class<?>> mods, Set<String> subscribers, ClassLoader cl) {
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        String name = rel.substring(0, rel.length() - ".class".length()).replace('/', '.');
        if (text.contains(SUBSCRIBER_DESC)) subscribers.add(name);
        if (text.contains(MOD_DESC)) {
            try {
                Class<?> c = Class.forName(name, false, cl);
                if (c.isAnnotationPresent(Mod.class)) mods.add(c);
            } catch (ClassNotFoundException | LinkageError e) {
                GameLog.error("cannot load " + name, e);
            }
        }
    }

    // ---- lifecycle helpers ----

    private static void post(IEventBus bus, Event event) {
        bus.post(event);
    }

    /** Posts the event, then runs the work its listeners enqueued. */
    private static void postWithWork(IEventBus bus, ParallelDispatchEvent event) {
        bus.post(event);
        for (List<Runnable> work = event.takeWork(); !work.isEmpty(); work = event.takeWork()) {
            for (Runnable r : work) {
                try {
                    r.run();
                } catch (RuntimeException | LinkageError e) {
                    GameLog.error("work enqueued on " + event.getClass().getSimpleName() + " threw", e);
                }
            }
        }
    }

    /**
     * Each tab: what its own display generator lists, then BuildCreativeModeTabContentsEvent edits
     * it; the tab keeps the result (its parent tab list).
     */
    private static void buildCreativeTabs(IEventBus modBus) {
        net.minecraft.world.item.CreativeModeTabs.bootstrap();
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            ResourceLocation id = BuiltInRegistries.CREATIVE_MODE_TAB.m_7981_(tab);
            MutableHashedLinkedMap<ItemStack, CreativeModeTab.TabVisibility> entries = BuildCreativeModeTabContentsEvent.newEntries();
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(tab,
                    ResourceKey.m_135785_(BuiltInRegistries.CREATIVE_MODE_TAB.m_123023_(), id), entries);
            try {
                if (tab.generator() != null) tab.generator().m_257865_(new CreativeModeTab.ItemDisplayParameters(false), event);
            } catch (RuntimeException | LinkageError e) {
                GameLog.error("creative tab " + id + " display items threw", e);
            }
            post(modBus, event);
            List<ItemStack> parent = new ArrayList<>();
            for (Map.Entry<ItemStack, CreativeModeTab.TabVisibility> e : entries) {
                if (e.getValue() != CreativeModeTab.TabVisibility.SEARCH_TAB_ONLY) parent.add(e.getKey());
            }
            tab.setDisplayItems(parent);
        }
    }

    /** Loads a config's values from its file, posts ModConfigEvent.Loading, then writes the file back. */
    private static void loadConfig(ModConfig config) {
        readConfig(config, new ModConfigEvent.Loading(config));
    }

    /**
     * Reads a config's file by its rules, posts the event on the mod bus, writes the file back and notes it as
     * seen, so that neither the write-back nor what the handlers save counts as a change.
     */
    private static void readConfig(ModConfig config, ModConfigEvent event) {
        config.getSpec().load(FMLPaths.CONFIGDIR.get().resolve(config.getFileName()));
        post(FMLJavaModLoadingContext.get().getModEventBus(), event);
        config.getSpec().save();
        config.getSpec().fileSeen();
    }

    /**
     * Forge's config file watcher, once a tick: a config whose file changed since the loader last read or
     * wrote it (an edit on disk, or a save through the spec) is read again by the same rules as at the start,
     * gets ModConfigEvent.Reloading, and is written back.
     */
    public static void watchConfigs() {
        for (ModConfig config : new ArrayList<>(ModLoadingContext.get().configs())) {
            if (!config.getSpec().fileChanged()) continue;
            GameLog.add("config", "reloaded " + config.getFileName());
            readConfig(config, new ModConfigEvent.Reloading(config));
        }
    }

    /** A config registered after the config phase loads at once. */
    static void configRegistered(ModConfig config) {
        if (configsLoaded) loadConfig(config);
    }

    // ---- server ----

    /** The integrated server starts: ServerStartingEvent, RegisterCommandsEvent with its dispatcher, ServerStartedEvent. */
    public static void serverStarting(MinecraftServer server) {
        ServerLifecycleHooks.setCurrentServer(server);
        serverEvent(new ServerStartingEvent());
        serverEvent(new RegisterCommandsEvent(server.m_129892_().m_82094_()));
        serverEvent(new ServerStartedEvent());
    }

    /** The integrated server begins to stop, its players and levels still there: ServerStoppingEvent. */
    public static void serverStopping() {
        serverEvent(new ServerStoppingEvent());
    }

    /** The integrated server has stopped, its levels unloaded: ServerStoppedEvent; no server runs. */
    public static void serverStopped() {
        serverEvent(new ServerStoppedEvent());
        ServerLifecycleHooks.setCurrentServer(null);
    }

    /** A server lifecycle or level event on the Forge bus, its name logged first (`log` shows the steps in order). */
    public static void serverEvent(Event event) {
        String name = event.getClass().getName();
        GameLog.add("server", name.substring(name.lastIndexOf('.') + 1).replace('$', '.')
                + (event instanceof LevelEvent e ? " " + (e.getLevel().f_46443_ ? "client" : "server") + " level" : ""));
        MinecraftForge.EVENT_BUS.post(event);
    }

    // ---- what the client parts read ----

    public static Map<ModelLayerLocation, Supplier<LayerDefinition>> layerDefinitions() {
        return Collections.unmodifiableMap(LAYER_DEFINITIONS);
    }

    public static Map<EntityType<?>, EntityRendererProvider<?>> entityRenderers() {
        return Collections.unmodifiableMap(ENTITY_RENDERERS);
    }

    /**
     * Called by the entity render dispatcher once it has built the renderers (by type, and the
     * player renderers by skin "default" / "slim"): posts EntityRenderersEvent.AddLayers.
     */
    public static void addLayers(Map<EntityType<?>, EntityRenderer<?>> renderers,
            Map<String, EntityRenderer<? extends Player>> playerRenderers, EntityModelSet models) {
        post(FMLJavaModLoadingContext.get().getModEventBus(), new EntityRenderersEvent.AddLayers(renderers, playerRenderers, models));
    }

    public static Map<ResourceLocation, DimensionSpecialEffects> dimensionEffects() {
        return Collections.unmodifiableMap(DIMENSION_EFFECTS);
    }
}
