// Stand-in for Minecraft's net.minecraft.client.Minecraft, written for this mod from its callers; not the real class.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import java.util.function.Function;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.main.GameLog;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * The client: options, HUD, screens, sound, particles, the client level with its local player, and the
 * render objects. The start (Main) drives it: {@link #tick()} once per game tick, {@link #frame()} once
 * per frame.
 */
public class Minecraft {
    /** ON_OSX */
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");

    private static Minecraft instance;

    /** options */
    public final Options f_91066_;
    /** font */
    public final Font f_91062_;
    /** gui (the HUD) */
    public final Gui f_91065_;
    /** mouseHandler */
    public final MouseHandler f_91067_ = new MouseHandler();
    /** particleEngine */
    public final ParticleEngine f_91061_ = new ParticleEngine();
    /** gameRenderer */
    public final GameRenderer f_91063_;
    /** levelRenderer */
    public final LevelRenderer f_91060_;
    /** gameMode */
    public MultiPlayerGameMode f_91072_;
    /** level */
    public ClientLevel f_91073_;
    /** player */
    public LocalPlayer f_91074_;
    /** crosshairPickEntity: the entity under the crosshair, or null. */
    public Entity f_91076_;
    /** screen */
    public Screen f_91080_;

    private final Window window;
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager(ResourceManager.ASSETS);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final BlockColors blockColors = new BlockColors();
    private final ModelManager modelManager = new ModelManager();
    private final ToastComponent toasts = new ToastComponent();
    private final RenderTarget mainRenderTarget;
    private ClientPacketListener connection;
    private MinecraftServer singleplayerServer;
    private Entity cameraEntity;
    private boolean pause;
    private float partialTick = 1.0F;
    /** What the open screen drew in the last frame. */
    private GuiGraphics lastScreenDrawing;
    /** What the HUD drew in the last frame. */
    private GuiGraphics lastHudDrawing;

    public Minecraft(Window window) {
        instance = this;
        this.window = window;
        this.f_91066_ = new Options();
        this.f_91062_ = new Font();
        this.f_91065_ = new net.minecraftforge.client.gui.overlay.ForgeGui(this);
        this.f_91063_ = new GameRenderer();
        this.f_91060_ = new LevelRenderer();
        this.mainRenderTarget = new TextureTarget(window.m_85441_(), window.m_85442_(), true, f_91002_);
    }

    /** getInstance */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** useShaderTransparency: only with "fabulous" graphics, which the stand-in does not use. */
    public static boolean m_91085_() {
        return false;
    }

    /** useFancyGraphics: the stand-in runs with fancy graphics. */
    public static boolean m_91405_() {
        return true;
    }

    // ---- joining a world --------------------------------------------------------------------------

    /** Enters the integrated server's world as the given player: the client level and local player. */
    public void join(MinecraftServer server, ClientLevel level, LocalPlayer player, ClientPacketListener connection) {
        this.singleplayerServer = server;
        this.connection = connection;
        this.f_91072_ = new MultiPlayerGameMode();
        this.f_91073_ = level;
        this.f_91074_ = player;
        this.cameraEntity = player;
        f_91061_.m_107342_(level);
        level.m_7967_(player);
        f_91067_.m_91601_();
    }

    // ---- accessors the mod calls ------------------------------------------------------------------

    public Window m_91268_() {
        return window;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    /** getResourceManager: the client's assets. */
    public ResourceManager m_91098_() {
        return ResourceManager.ASSETS;
    }

    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    public BlockEntityRenderDispatcher m_167982_() {
        return blockEntityRenderDispatcher;
    }

    public EntityModelSet m_167973_() {
        return entityRenderDispatcher.modelSet();
    }

    public BlockColors m_91298_() {
        return blockColors;
    }

    public ModelManager m_91304_() {
        return modelManager;
    }

    public ToastComponent m_91300_() {
        return toasts;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    /** getTextureAtlas: looks sprites up in the atlas. */
    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) {
        return name -> ((TextureAtlas) textureManager.m_118506_(atlas)).m_118316_(name);
    }

    /** getSingleplayerServer */
    public MinecraftServer m_91092_() {
        return singleplayerServer;
    }

    /** getConnection */
    public ClientPacketListener m_91403_() {
        return connection;
    }

    /** isPaused: a pausing screen is open in single player. */
    public boolean m_91104_() {
        return pause;
    }

    /** getFrameTime: the partial tick of the frame being drawn. */
    public float m_91296_() {
        return partialTick;
    }

    /** getCameraEntity */
    public Entity m_91288_() {
        return cameraEntity;
    }

    /** isWindowActive: the stand-in's (hidden) window counts as focused. */
    public boolean m_91302_() {
        return true;
    }

    /** shouldEntityAppearGlowing: a glowing entity. */
    public boolean m_91314_(Entity entity) {
        return entity.isGlowing();
    }

    // ---- screens ----------------------------------------------------------------------------------

    /** setScreen: closes the open screen and opens this one (null: back to the game). */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        if (old != null && old != screen) old.m_7861_();
        f_91080_ = screen;
        if (screen != null) {
            f_91067_.m_91602_();
            KeyMapping.releaseAll();
            screen.m_6575_(this, window.m_85445_(), window.m_85446_());
            GameLog.add("screen", "open " + screen.getClass().getName());
        } else {
            f_91067_.m_91601_();
            if (old != null) GameLog.add("screen", "closed " + old.getClass().getName());
        }
        pause = f_91080_ != null && f_91080_.m_7043_();
    }

    /** What the open screen drew in the last frame (null before a frame). */
    public GuiGraphics lastScreenDrawing() {
        return lastScreenDrawing;
    }

    public GuiGraphics lastHudDrawing() {
        return lastHudDrawing;
    }

    // ---- the client tick and the frame ------------------------------------------------------------

    /**
     * One client tick: the typed input (handed in by the start through the given runnable: key
     * mappings and input events; the real game polls them between ticks, so they are in before
     * START), ClientTickEvent START, the HUD and screen tick, the game's key handling, the level's entities
     * (the local player first gets what the server changed about it, moves itself and tells the
     * server; then the other entities' state arrives, so each twin's old position is the last
     * tick's), particles and sounds, then ClientTickEvent END.
     */
    public void tick(Runnable input) {
        input.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        pause = f_91080_ != null && f_91080_.m_7043_();
        f_91065_.tick();
        if (f_91080_ != null) f_91080_.m_86600_();
        handleKeybinds();
        if (f_91073_ != null && !pause) {
            if (connection != null) connection.receiveOwn();
            boolean flying = f_91074_ != null && f_91074_.m_150110_().f_35935_;
            f_91073_.tickEntities();
            f_91063_.m_109148_();
            f_91060_.m_109823_();
            if (connection != null) {
                connection.sendPosition(flying);
                connection.receive();
            }
            f_91061_.tick();
        }
        soundManager.tick(pause);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * The game's own key handling: F5 cycles the camera type; E opens the inventory (the creative one for a
     * creative player); each attack click attacks (or swings),
     * each use click uses the held item (InputEvent.InteractionKeyMappingTriggered first; cancelled, it
     * only swings if asked to).
     */
    private void handleKeybinds() {
        while (f_91066_.f_92103_.m_90859_()) {
            f_91066_.m_92157_(f_91066_.m_92176_().m_90614_());
        }
        if (f_91074_ == null || f_91080_ != null) return;
        while (f_91066_.f_92092_.m_90859_()) {
            m_91152_(f_91074_.m_7500_() ? new CreativeModeInventoryScreen(f_91074_) : new InventoryScreen(f_91074_));
        }
        if (f_91080_ != null) return;
        pick();
        while (f_91066_.f_92096_.m_90859_()) startAttack();
        while (f_91066_.f_92095_.m_90859_()) startUseItem();
    }

    /** Entities are hit within this reach, blocks within BLOCK_REACH (survival). */
    private static final double ENTITY_REACH = 3.0;
    private static final double BLOCK_REACH = 4.5;
    /** hitResult: what the crosshair points at (block or entity), or null. */
    public HitResult f_91077_;

    /** pick: the block and the entity under the crosshair, from the camera entity's eyes. */
    public void pick() {
        Entity eye = m_91288_();
        f_91076_ = null;
        f_91077_ = null;
        if (eye == null || f_91073_ == null) return;
        Vec3 from = eye.m_20299_(1.0F);
        Vec3 look = eye.m_20252_(1.0F);
        Vec3 to = from.m_82549_(look.m_82490_(BLOCK_REACH));
        BlockHitResult block = f_91073_.m_45547_(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, eye));
        double blockDist = block.m_6662_() == HitResult.Type.MISS ? Double.MAX_VALUE : block.m_82450_().m_82554_(from);
        if (block.m_6662_() != HitResult.Type.MISS) f_91077_ = block;
        Vec3 reach = from.m_82549_(look.m_82490_(ENTITY_REACH));
        double best = Math.min(ENTITY_REACH, blockDist);
        for (Entity e : f_91073_.entityList()) {
            if (e == eye || e.m_5833_() || !e.m_6087_()) continue;
            AABB box = e.m_20191_().m_82400_(e.m_6143_());
            var hit = box.m_82371_(from, reach);
            double d = box.m_82390_(from) ? 0.0 : hit.map(h -> h.m_82554_(from)).orElse(Double.MAX_VALUE);
            if (d < best) {
                best = d;
                f_91076_ = e;
                f_91077_ = new EntityHitResult(e, hit.orElse(from));
            }
        }
    }

    /** consumesAction */
    private static boolean consumes(InteractionResult r) {
        return r == InteractionResult.SUCCESS || r == InteractionResult.CONSUME || r == InteractionResult.CONSUME_PARTIAL;
    }

    private void startAttack() {
        InputEvent.InteractionKeyMappingTriggered event =
                new InputEvent.InteractionKeyMappingTriggered(0);
        if (MinecraftForge.EVENT_BUS.post(event)) {
            if (event.shouldSwingHand()) f_91074_.swing(InteractionHand.MAIN_HAND);
            return;
        }
        ServerPlayer sp = connection == null ? null : connection.serverPlayer();
        if (f_91076_ != null && sp != null) {
            Entity target = sp.m_9236_().m_6815_(f_91076_.m_19879_());
            if (target != null) sp.attack(target);
            f_91074_.resetAttackStrengthTicker();
        }
        if (event.shouldSwingHand()) {
            f_91074_.swing(InteractionHand.MAIN_HAND);
            if (sp != null) sp.swing(InteractionHand.MAIN_HAND);
        }
    }

    /**
     * Uses the held item: on the block under the crosshair first (useOn), else in the air (use), on
     * the client and then on the server, as the use packets do.
     */
    private void startUseItem() {
        ServerPlayer sp = connection == null ? null : connection.serverPlayer();
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered event =
                    new InputEvent.InteractionKeyMappingTriggered(1);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                if (event.shouldSwingHand()) f_91074_.swing(hand);
                return;
            }
            ItemStack held = f_91074_.m_21120_(hand);
            ItemStack serverHeld = sp == null ? ItemStack.f_41583_ : sp.m_21120_(hand);
            if (f_91077_ instanceof BlockHitResult block && !serverHeld.m_41619_()) {
                InteractionResult r = serverHeld.m_41720_().m_6225_(new UseOnContext(sp, hand, block));
                if (consumes(r)) {
                    if (event.shouldSwingHand()) f_91074_.swing(hand);
                    return;
                }
            }
            if (held.m_41619_() && serverHeld.m_41619_()) continue;
            if (!held.m_41619_()) held.m_41720_().m_7203_(f_91073_, f_91074_, hand);
            if (!serverHeld.m_41619_()) {
                InteractionResultHolder<ItemStack> r = serverHeld.m_41720_().m_7203_(sp.m_9236_(), sp, hand);
                if (consumes(r.result())) return;
            }
        }
    }

    /**
     * One frame: RenderTickEvent START, the level (GameRenderer), the HUD and the open screen, then
     * RenderTickEvent END.
     */
    public void frame() {
        float partial = pause ? 1.0F : partialTick;
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partial));
        f_91063_.m_109093_(partial, System.nanoTime(), f_91073_ != null);
        int w = window.m_85445_(), h = window.m_85446_();
        if (f_91073_ != null && f_91074_ != null) {
            GuiGraphics hud = new GuiGraphics(this, renderBuffers.m_110104_());
            ((net.minecraftforge.client.gui.overlay.ForgeGui) f_91065_).renderOverlays(hud, partial, w, h);
            hud.m_280262_();
            lastHudDrawing = hud;
        }
        if (f_91080_ != null) {
            GuiGraphics g = new GuiGraphics(this, renderBuffers.m_110104_());
            double scale = window.m_85449_();
            int mx = (int) (f_91067_.m_91589_() / scale), my = (int) (f_91067_.m_91594_() / scale);
            try {
                f_91080_.m_88315_(g, mx, my, partial);
            } catch (RuntimeException | LinkageError e) {
                GameLog.error("screen " + f_91080_.getClass().getName() + " failed to render", e);
            }
            g.m_280262_();
            lastScreenDrawing = g;
        }
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partial));
    }
}
