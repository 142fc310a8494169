package dev.brivilia.ironman43.hud;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexSorting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IronHolo43 {

    static final float YAW = 180.0f;
    static final float TURN = 25.0f;
    static final float TILT = -8.0f;
    /**
     * Divided by the target's size to fill HoloTexel, so a 1000-pixel-wide target gives 0.002.
     */
    static final float SS = 2.0f;
    /**
     * Ten seconds in nanoseconds, the longest a finished render is reused before update draws
     * again.
     */
    static final long PERIOD_NS = 10_000_000_000L;
    static final Logger LOG = LoggerFactory.getLogger("brivilia");

    public static long standInRenders = 0;
    static ShaderInstance shader;
    private static TextureTarget target;
    private static InventoryScreen guard;
    private static LocalPlayer guardFor;
    private static RemotePlayer standIn;
    private static ItemStack standInChest = ItemStack.f_41583_;
    private static long renderedAt;
    /**
     * True only after a render into the current target has completed, and cleared when the target
     * is created or resized and when a render throws.
     */
    private static boolean fresh;
    /**
     * Sticky: once set, ready returns false and draw returns early for the rest of the session.
     */
    static boolean failed;

    private IronHolo43() {}

    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class IronHoloSetup43 {

        private IronHoloSetup43() {}

        @SubscribeEvent
        public static void ironHoloShaders43(RegisterShadersEvent event) {
            try {
                event.registerShader(
                        new ShaderInstance(
                                event.getResourceProvider(),
                                new ResourceLocation("brivilia", "ironhud43_holo"),
                                DefaultVertexFormat.f_85817_),
                        instance -> shader = instance);
            } catch (Throwable failure) {
                shader = null;
                IronHud43.holoError = "shader: " + failure;
                LOG.error("Iron Man HUD: the hologram shader failed to load, the suit hologram stays off", failure);
            }
        }
    }

    static boolean ready() {
        return shader != null && !failed;
    }

    /**
     * Returns true when the target was created or resized, which update uses to drop the old
     * render; for example, a call with 1920x1080 after 1280x720 returns true, and a second
     * identical call returns false.
     */
    private static boolean ensure(int w, int h) {
        if (target == null) {
            target = new TextureTarget(w, h, true, Minecraft.f_91002_);
            target.m_83931_(0.0f, 0.0f, 0.0f, 0.0f);
            target.m_83936_(9729);
            return true;
        }
        if (target.f_83915_ != w || target.f_83916_ != h) {
            target.m_83941_(w, h, Minecraft.f_91002_);
            target.m_83936_(9729);
            return true;
        }
        return false;
    }

    /**
     * Caches one InventoryScreen per player object, so a different LocalPlayer instance gets a
     * fresh screen.
     */
    private static Screen guard(LocalPlayer player) {
        if (guard == null || guardFor != player) {
            guard = new InventoryScreen(player);
            guardFor = player;
        }
        return guard;
    }

    private static boolean standIn(Minecraft mc, LocalPlayer player) {
        boolean changed = false;
        if (standIn == null || standIn.m_9236_() != mc.f_91073_) {
            standIn = new RemotePlayer(mc.f_91073_, player.m_36316_());
            standInChest = ItemStack.f_41583_;
            changed = true;
        }
        ItemStack chest = player.m_6844_(EquipmentSlot.CHEST);
        if (chest.m_41720_() != standInChest.m_41720_()) {
            standInChest = chest.m_41777_();
            standIn.m_8061_(EquipmentSlot.CHEST, standInChest.m_41777_());
            changed = true;
        }
        RemotePlayer stand = standIn;
        stand.f_20883_ = YAW;
        stand.f_20884_ = YAW;
        stand.m_146922_(YAW);
        stand.f_19859_ = YAW;
        stand.f_20885_ = YAW;
        stand.f_20886_ = YAW;
        stand.m_146926_(0.0f);
        stand.f_19860_ = 0.0f;
        return changed;
    }

    static boolean update(Minecraft mc, LocalPlayer player, float pt, int sw, int sh, long now, GuiGraphics guiGraphics) {
        // Screens smaller than 8 pixels on either side, or no loaded level, give false without
        // touching the target.
        if (!ready() || sw < 8 || sh < 8 || mc.f_91073_ == null) {
            return false;
        }
        // Each side is capped at 2048, so a 3840x2160 screen gets a 2048x2048 target.
        boolean remade = ensure(Math.min(sw, 2048), Math.min(sh, 2048));
        if (remade) {
            fresh = false;
        }
        boolean changed;
        try {
            changed = standIn(mc, player);
        } catch (Throwable failure) {
            failed = true;
            IronHud43.holoError = "stand-in: " + failure;
            LOG.error("Iron Man HUD: the hologram's stand-in could not be made, the hologram stays off", failure);
            return false;
        }
        // Reuse the last render until the stand-in changes or the period runs out.
        if (fresh && !changed && (now - renderedAt) < PERIOD_NS) {
            return true;
        }
        guiGraphics.m_280262_();
        long startNs = System.nanoTime();
        RenderTarget mainTarget = mc.m_91385_();
        // Everything saved here is put back in finally, so the main frame continues with its own
        // projection, vertex sorting, screen and GUI flag even if rendering throws.
        Matrix4f savedProjection = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting savedSorting = RenderSystem.getVertexSorting();
        PoseStack modelView = RenderSystem.getModelViewStack();
        EntityRenderDispatcher dispatcher = mc.m_91290_();
        Screen savedScreen = mc.f_91080_;
        boolean hideGui = mc.f_91066_.f_92062_;
        RemotePlayer stand = standIn;
        TextureTarget holo = target;
        // Paired with modelView.m_85849_ in finally, which keeps the stack depth balanced on both
        // paths.
        modelView.m_85836_();
        try {
            holo.m_83954_(Minecraft.f_91002_);
            holo.m_83947_(true);
            // The y axis runs downward from the top edge, and depth covers 100 to 4000; with the
            // -2000 shift the model at z 50 sits at -1950, well inside that range.
            RenderSystem.setProjectionMatrix(new Matrix4f()
                    .setOrtho(0.0f, holo.f_83915_, holo.f_83916_, 0.0f, 100.0f, 4000.0f), VertexSorting.f_276633_);
            modelView.m_166856_();
            modelView.m_85837_(0.0, 0.0, -2000.0);
            RenderSystem.applyModelViewMatrix();
            PoseStack poseStack = new PoseStack();
            // The model is scaled to 38% of the target height and placed at the horizontal centre,
            // 90% of the way down; for a height of 1080, size is 410.4 and the origin lands at y
            // 972.
            float size = holo.f_83916_ * 0.38f;
            poseStack.m_85837_(holo.f_83915_ * 0.5, holo.f_83916_ * 0.9, 50.0);
            poseStack.m_252931_(new Matrix4f().scaling(size, size, -size));
            // The half turn about Z turns the model upright in this y-down space, and the tilt and
            // turn then follow, for example -8 degrees becoming about -0.14 radians.
            poseStack.m_252781_(new Quaternionf().rotateZ((float) Math.PI));
            poseStack.m_252781_(new Quaternionf().rotateX(TILT * ((float) Math.PI / 180f)));
            poseStack.m_252781_(new Quaternionf().rotateY(TURN * ((float) Math.PI / 180f)));
            Lighting.m_166384_();
            // Render with an inventory screen set and the GUI hidden, restored in finally.
            mc.f_91080_ = guard(player);
            mc.f_91066_.f_92062_ = true;
            dispatcher.m_252923_(new Quaternionf());
            dispatcher.m_114468_(false);
            MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
            RenderSystem.runAsFancy(() -> dispatcher.m_114384_(stand, 0.0, 0.0, 0.0, 0.0f, 1.0f, poseStack, buffers, 15728880));
            buffers.m_109911_();
            // Set only after the dispatcher call and the buffer call have both returned.
            fresh = true;
            standInRenders++;
        } catch (Throwable failure) {
            failed = true;
            fresh = false;
            IronHud43.holoError = "render: " + failure;
            LOG.error("Iron Man HUD: the suit hologram failed, it stays off", failure);
            // Calls m_109911_ on the shared buffer source once more after a failure, swallowing
            // any error it raises so that the catch block cannot throw.
            try {
                mc.m_91269_().m_110104_().m_109911_();
            } catch (Throwable ignored) {
            }
        } finally {
            mc.f_91080_ = savedScreen;
            mc.f_91066_.f_92062_ = hideGui;
            dispatcher.m_114468_(true);
            modelView.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(savedProjection, savedSorting);
            Lighting.m_84931_();
            // The main target is bound again last, after all other state has been restored.
            mainTarget.m_83947_(true);
        }
        // Reached on failure as well, so the timing and counters include failed attempts; the
        // return value then reports the cleared fresh flag.
        renderedAt = now;
        IronHud43.holoRenders++;
        IronHud43.lastHoloMs = (System.nanoTime() - startNs) * 1e-6f;
        // Exponential moving average with weight 0.1: an average of 2 ms followed by a 12 ms
        // render becomes 3 ms.
        IronHud43.holoMsAvg += (IronHud43.lastHoloMs - IronHud43.holoMsAvg) * 0.1f;
        IronHud43.lastHoloSize = holo.f_83915_ + "x" + holo.f_83916_;
        return fresh;
    }

    /**
     * The quad holds four x,y pairs, and they get texture coordinates (0,1), (0,0), (1,0) and
     * (1,1) in that order. Tint and deep are packed 0xRRGGBB with alpha forced to 1, so 0x33CCFF
     * gives 0.2, 0.8, 1.0.
     */
    static void draw(Matrix4f matrix, float[] quad, float clock, float intensity, float hurt, int tint, int deep) {
        ShaderInstance active = shader;
        TextureTarget holo = target;
        if (active == null || holo == null || !fresh || failed) {
            return;
        }
        active.m_173350_("Sampler0", holo);
        active.m_173356_("ModelViewMat").m_5679_(RenderSystem.getModelViewMatrix());
        active.m_173356_("ProjMat").m_5679_(RenderSystem.getProjectionMatrix());
        active.m_173356_("HoloParams").m_5805_(clock, intensity, hurt, 0.0f);
        active.m_173356_("HoloTint").m_5805_(((tint >> 16) & 0xFF) / 255.0f, ((tint >> 8) & 0xFF) / 255.0f, (tint & 0xFF) / 255.0f, 1.0f);
        active.m_173356_("HoloDeep").m_5805_(((deep >> 16) & 0xFF) / 255.0f, ((deep >> 8) & 0xFF) / 255.0f, (deep & 0xFF) / 255.0f, 1.0f);
        active.m_173356_("HoloTexel").m_5805_(SS / holo.f_83915_, SS / holo.f_83916_, 0.0f, 0.0f);
        BufferBuilder builder = Tesselator.m_85913_().m_85915_();
        builder.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        builder.m_252986_(matrix, quad[0], quad[1], 0.0f).m_7421_(0.0f, 1.0f).m_5752_();
        builder.m_252986_(matrix, quad[2], quad[3], 0.0f).m_7421_(0.0f, 0.0f).m_5752_();
        builder.m_252986_(matrix, quad[4], quad[5], 0.0f).m_7421_(1.0f, 0.0f).m_5752_();
        builder.m_252986_(matrix, quad[6], quad[7], 0.0f).m_7421_(1.0f, 1.0f).m_5752_();
        BufferBuilder.RenderedBuffer rendered = builder.m_231175_();
        active.m_173363_();
        RenderSystem.enableBlend();
        // ONE with ONE_MINUS_SRC_ALPHA treats the shader's colour as already multiplied by alpha,
        // and the default blend is restored after the upload.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        BufferUploader.m_231209_(rendered);
        active.m_173362_();
        RenderSystem.defaultBlendFunc();
        IronHud43.holoFrames++;
    }
}
