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

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The picker's hologram: a stand-in player wearing the suit, drawn by the player renderer into an offscreen buffer,
 * with a per-texel zone map and depth map read back for picking.
 */
public final class IronPickHolo43 {
    static final float YAW = 180.0f, TURN = 22.0f, TILT = -7.0f, FEET = 0.885f, SCALE = 0.44f;
    /**
     * PAD_R times the buffer width is passed to the shader as HoloPad.
     */
    static final float PAD_R = 0.42f, POP_S = 0.45f;
    /**
     * The orthographic camera sees depths NEAR to FAR; the model view moves back by EYE, so the
     * entity origin ends at z = Z0 - EYE = -1950, inside that range. FAR - NEAR (3900) also scales
     * depth into height.
     */
    static final float NEAR = 100.0f, FAR = 4000.0f, EYE = 2000.0f, Z0 = 50.0f, SS = 2.0f;
    /**
     * Ten seconds: an unchanged picture is reused for at most this long before update() draws it
     * again.
     */
    static final long PERIOD_NS = 10_000_000_000L;
    /**
     * Indices into the parts() array; drawPart also uses the index as the piece-mask bit (1 <<
     * part).
     */
    static final int P_HEAD = 0, P_BODY = 1, P_RARM = 2, P_LARM = 3, P_RLEG = 4, P_LLEG = 5;
    /** Zone boxes in model pixels, relative to each zone's part pivot: min x, y, z then max x, y, z. */
    static final float[][] ZONE_BOX = {{-4.9f, -9.4f, -4.9f, 4.9f, 0.6f, 4.9f},
        {-4.7f, -0.2f, -2.9f, 4.7f, 12.3f, 2.9f}, {-3.7f, -2.7f, -2.7f, 1.7f, 4.6f, 2.7f},
        {-3.7f, 4.6f, -2.7f, 1.7f, 13.2f, 2.7f}, {-1.7f, -2.7f, -2.7f, 3.7f, 4.6f, 2.7f},
        {-1.7f, 4.6f, -2.7f, 3.7f, 13.2f, 2.7f}, {-2.7f, -0.2f, -2.7f, 2.7f, 6.0f, 2.7f},
        {-2.7f, 6.0f, -2.7f, 2.7f, 12.7f, 2.7f}, {-2.7f, -0.2f, -2.7f, 2.7f, 6.0f, 2.7f},
        {-2.7f, 6.0f, -2.7f, 2.7f, 12.7f, 2.7f}};
    static final Logger LOG = LoggerFactory.getLogger("brivilia");
    /**
     * The compositing shader; ready() is false while it is null, so nothing is drawn.
     */
    static ShaderInstance shader;
    /**
     * Folds each part's coverage into the zone map; while null, idPasses() returns false and zones
     * come from boxes.
     */
    static ShaderInstance idShader;
    private static TextureTarget target;
    /**
     * The zone map, nearest-filtered so that id values are never blended between texels.
     */
    private static TextureTarget ids;
    /**
     * Per-part coverage buffer shared by both slots. update() resizes it to the current target
     * before a remap.
     */
    private static TextureTarget scratch;
    /**
     * Reused while guardFor is the same player object, and made again when the player changes.
     */
    private static InventoryScreen guard;
    private static LocalPlayer guardFor;
    private static RemotePlayer standIn;
    /**
     * The `now` passed to the last update() that reached drawing; it is set even when that draw
     * failed.
     */
    private static long renderedAt;
    /**
     * True while the target holds a finished picture; draw() does nothing without it.
     */
    private static boolean fresh;
    static boolean failed;
    /**
     * Per-zone transform from model pixels to buffer pixels, and its inverse in ZI, filled by
     * zones().
     */
    private static final Matrix4f[] ZM = new Matrix4f[10];
    private static final Matrix4f[] ZI = new Matrix4f[10];
    /**
     * True only after zones() filled ZM and ZI from a player renderer; centre() and drawZones()
     * need it.
     */
    private static boolean zonesReady;
    /**
     * Six parts by nine floats in save()'s layout: the pose the post-render handler saw, and the
     * live pose kept aside while that one is loaded.
     */
    private static final float[][] DRAWN = new float[6][9];
    private static final float[][] LIVE = new float[6][9];
    /**
     * Set by the post-render handler; update() clears it before drawing, so an earlier record is
     * never used.
     */
    private static boolean drawnSeen;
    /**
     * True only across the dispatcher call in update(), so the handler ignores every other player
     * render.
     */
    private static boolean rendering;
    /**
     * One red byte per texel in glReadPixels order, so row 0 is the bottom of the buffer. Decoded
     * through LUT.
     */
    private static byte[] idMap = new byte[0];
    /**
     * Window depth per texel of target; values near 1 mean nothing was drawn there.
     */
    private static float[] depthMap = new float[0];
    private static int mapW, mapH;
    /**
     * True once readMaps() filled idMap and depthMap at mapW by mapH; zoneAt(), qaBorder() and the
     * map branch of centre() require it.
     */
    private static boolean mapReady;
    private static final byte[] LUT = new byte[256];
    /**
     * Second PickLook value passed to the shader unless qaOld replaces it with 1.
     */
    static final float SEE = 0.68f;

    private IronPickHolo43() {
    }

    /**
     * Registered on the mod bus on the client only, where shader registration events are fired.
     */
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class IronPickSetup43 {
        private IronPickSetup43() {
        }

        @SubscribeEvent
        public static void ironPickShaders43(RegisterShadersEvent e) {
            try {
                // The vertex format matches the quad draw() builds with it.
                e.registerShader(new ShaderInstance(e.getResourceProvider(),
                    new ResourceLocation("brivilia", "ironhud43_pick"), DefaultVertexFormat.f_85817_),
                    s -> shader = s);
            } catch (Throwable t) {
                // With no hologram shader ready() is false, so update() and draw() both do
                // nothing.
                shader = null;
                error = "shader: " + t;
                LOG.error("Iron Man HUD: the picker's hologram shader failed to load, the picker shows its outline only", t);
            }
            try {
                e.registerShader(new ShaderInstance(e.getResourceProvider(),
                    new ResourceLocation("brivilia", "ironhud43_pickid"), DefaultVertexFormat.f_85814_),
                    s -> idShader = s);
            } catch (Throwable t) {
                // Only the per-part zone map is lost; update() falls back to drawing boxes.
                idShader = null;
                idError = "id shader: " + t;
                LOG.error("Iron Man HUD: the picker's zone-map shader failed to load, its zones fall back to boxes", t);
            }
        }
    }

    /** Records the stand-in's model part poses as they were when the player renderer drew it. */
    @Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
    public static final class IronPickDrawn43 {
        private IronPickDrawn43() {
        }

        @SubscribeEvent(priority = EventPriority.HIGH)
        public static void ironPickDrawn43(RenderPlayerEvent.Post e) {
            if (!rendering || standIn == null || e.getEntity() != standIn) return;
            ModelPart[] parts = parts((PlayerModel<?>) e.getRenderer().m_7200_());
            // The six parts are recorded in parts() order, matching DRAWN's rows.
            for (int i = 0; i < 6; i++) save(parts[i], DRAWN[i]);
            drawnSeen = true;
        }
    }

    /**
     * The order fixed here is the one P_ constants, ZONE_PART, PART_ZONE and the DRAWN and LIVE
     * rows index into.
     */
    static ModelPart[] parts(PlayerModel<?> m) {
        return new ModelPart[]{m.f_102808_, m.f_102810_, m.f_102811_, m.f_102812_, m.f_102813_, m.f_102814_};
    }

    /**
     * Slots 0 to 2 are the values zones() divides by 16 and uses as the pivot, 3 to 5 the angles
     * it rotates by, and 6 to 8 its scales.
     */
    static void save(ModelPart p, float[] o) {
        o[0] = p.f_104200_; o[1] = p.f_104201_; o[2] = p.f_104202_;
        o[3] = p.f_104203_; o[4] = p.f_104204_; o[5] = p.f_104205_;
        o[6] = p.f_233553_; o[7] = p.f_233554_; o[8] = p.f_233555_;
    }

    /**
     * Exact inverse of save(): writes the nine values back in the same slots.
     */
    static void load(ModelPart p, float[] o) {
        p.f_104200_ = o[0]; p.f_104201_ = o[1]; p.f_104202_ = o[2];
        p.f_104203_ = o[3]; p.f_104204_ = o[4]; p.f_104205_ = o[5];
        p.f_233553_ = o[6]; p.f_233554_ = o[7]; p.f_233555_ = o[8];
    }

    static boolean ready() {
        return shader != null && !failed;
    }

    private static void swap() {
        Slot o = OTHER;
        TextureTarget tt = target; target = o.target; o.target = tt;
        tt = ids; ids = o.ids; o.ids = tt;
        byte[] im = idMap; idMap = o.idMap; o.idMap = im;
        float[] dm = depthMap; depthMap = o.depthMap; o.depthMap = dm;
        int i = mapW; mapW = o.mapW; o.mapW = i;
        i = mapH; mapH = o.mapH; o.mapH = i;
        boolean b = mapReady; mapReady = o.mapReady; o.mapReady = b;
        b = fresh; fresh = o.fresh; o.fresh = b;
        b = zonesReady; zonesReady = o.zonesReady; o.zonesReady = b;
        b = mapBoxes; mapBoxes = o.mapBoxes; o.mapBoxes = b;
        long l = renderedAt; renderedAt = o.renderedAt; o.renderedAt = l;
        l = drawnVersion; drawnVersion = o.drawnVersion; o.drawnVersion = l;
        String s = idSource; idSource = o.idSource; o.idSource = s;
        s = lastSize; lastSize = o.lastSize; o.lastSize = s;
        // ZM, ZI and the slot's matrix arrays are final, so the matrices are exchanged by copying
        // values through tmp, not by swapping references.
        Matrix4f tmp = new Matrix4f();
        for (int z = 0; z < 10; z++) {
            float f = CU[z]; CU[z] = o.cu[z]; o.cu[z] = f;
            f = CV[z]; CV[z] = o.cv[z]; o.cv[z] = f;
            b = SHOWN[z]; SHOWN[z] = o.shown[z]; o.shown[z] = b;
            i = zoneTexels[z]; zoneTexels[z] = o.texels[z]; o.texels[z] = i;
            tmp.set(ZM[z]); ZM[z].set(o.zm[z]); o.zm[z].set(tmp);
            tmp.set(ZI[z]); ZI[z].set(o.zi[z]); o.zi[z].set(tmp);
        }
    }

    /**
     * A filter of 0 skips the filter call; scratch is made that way.
     */
    private static TextureTarget makeTarget(int w, int h, int filter) {
        TextureTarget t = new TextureTarget(w, h, true, Minecraft.f_91002_);
        t.m_83931_(0.0f, 0.0f, 0.0f, 0.0f);
        if (filter != 0) t.m_83936_(filter);
        return t;
    }

    /**
     * Returns true only when new buffers were made or the current ones resized, which update()
     * treats as a stale picture. Example with current 400x600 and other slot 300x500: a request
     * for 300x500 swaps the slots. A request for 500x700 with an empty other slot moves 400x600
     * aside and makes new buffers. With both slots filled and neither size matching, the current
     * one is resized.
     */
    private static boolean ensure(int w, int h) {
        boolean made = false;
        if (target != null && (target.f_83915_ != w || target.f_83916_ != h)
            && OTHER.target != null && OTHER.target.f_83915_ == w && OTHER.target.f_83916_ == h) {
            // The swapped-in slot keeps its own fresh and mapReady, so returning false lets its
            // picture and maps be reused as they are.
            swap();
            slotSwaps++;
            return false;
        }
        if (target == null) {
            target = makeTarget(w, h, GL11.GL_LINEAR);
            ids = makeTarget(w, h, GL11.GL_NEAREST);
            made = true;
        } else if (target.f_83915_ != w || target.f_83916_ != h) {
            if (OTHER.target == null) {
                // Keep the old-size buffers in the other slot and make new ones for this size.
                swap();
                target = makeTarget(w, h, GL11.GL_LINEAR);
                ids = makeTarget(w, h, GL11.GL_NEAREST);
            } else {
                // Both slots hold buffers here, so only the current one changes size and the other
                // keeps its own.
                target.m_83941_(w, h, Minecraft.f_91002_);
                target.m_83936_(GL11.GL_LINEAR);
                ids.m_83941_(w, h, Minecraft.f_91002_);
                ids.m_83936_(GL11.GL_NEAREST);
            }
            made = true;
        }
        // scratch is made once at the first size; its size is matched to the target later, in
        // update(), only when a remap is due.
        if (scratch == null) scratch = makeTarget(w, h, 0);
        // New or resized buffers hold no valid zone map, so the next update() must read the maps
        // again.
        if (made) mapReady = false;
        return made;
    }

    private static Screen guard(LocalPlayer p) {
        if (guard == null || guardFor != p) {
            guard = new InventoryScreen(p);
            guardFor = p;
        }
        return guard;
    }

    private static ItemStack standInChest = ItemStack.f_41583_;
    /** Tags cleared from the copy of the chest piece the stand-in wears. */
    static final String[] STRIP = {"Mk85Parts", "Mk85PartsT", "Mk85PartsF", "Mk85PartsK",
        "Mk85Glasses", "Mk85GlassesT", "Mk85MaskOpen", "Mk85MaskT",
        "Mk85Nanite", "Mk85Hits", "Mk85Xfer", "Mk85XferT"};
    /** Returns true when the stand-in was rebuilt or its chest piece changed. */
    private static boolean standIn(Minecraft mc, LocalPlayer p) {
        boolean changed = false;
        if (standIn == null || standIn.m_9236_() != mc.f_91073_) {
            standIn = new RemotePlayer(mc.f_91073_, p.m_36316_());
            standInChest = ItemStack.f_41583_;
            changed = true;
        }
        ItemStack chest = p.m_6844_(EquipmentSlot.CHEST);
        if (chest.m_41720_() != standInChest.m_41720_()) {
            standInChest = chest.m_41777_();
            ItemStack shown = chest.m_41777_();
            if (!shown.m_41619_()) {
                CompoundTag tag = shown.m_41784_();
                for (String k : STRIP) tag.m_128473_(k);
                tag.m_128379_("Mk85Deployed", true);
                tag.m_128379_("Mk85Formed", true);
                tag.m_128356_("Mk85Changed", -100000L);
            }
            standIn.m_8061_(EquipmentSlot.CHEST, shown);
            changed = true;
        }
        RemotePlayer s = standIn;
        s.f_20883_ = YAW; s.f_20884_ = YAW; s.m_146922_(YAW); s.f_19859_ = YAW;
        s.f_20885_ = YAW; s.f_20886_ = YAW; s.m_146926_(0.0f); s.f_19860_ = 0.0f;
        return changed;
    }

    /** Draws the hologram into its buffers when due. Returns whether a fresh picture is available. */
    static boolean update(Minecraft mc, LocalPlayer p, int w, int h, long now, GuiGraphics g) {
        // Returns false without drawing when not ready, when either side is under 8 pixels, or
        // when there is no level.
        if (!ready() || w < 8 || h < 8 || mc.f_91073_ == null) return false;
        // Each side is capped at 2048; a 3000x1000 request uses 2048x1000.
        if (ensure(Math.min(w, 2048), Math.min(h, 2048))) fresh = false;
        boolean changed;
        try {
            if (standIn(mc, p)) standInVersion++;
            changed = drawnVersion != standInVersion;
        } catch (Throwable t) {
            // A failure here turns the hologram off through ready() until failed is cleared.
            failed = true;
            error = "stand-in: " + t;
            LOG.error("Iron Man HUD: the picker's stand-in could not be made", t);
            return false;
        }
        // The QA flags force a redraw. qaRerender is consumed here, and qaRemap is consumed once
        // remap has read it, so each acts for one call.
        boolean force = qaRerender || qaRemap || qaBoxes != mapBoxes;
        qaRerender = false;
        // Example: drawn at 0 s and called again at 4 s with nothing changed, this returns true
        // without drawing; at 10 s the picture is redrawn.
        if (fresh && !changed && !force && now - renderedAt < PERIOD_NS) return true;
        // The zone and depth maps are rebuilt only when the geometry may have changed.
        boolean remap = !mapReady || changed || qaRemap || qaBoxes != mapBoxes;
        qaRemap = false;
        g.m_280262_();
        long t0 = System.nanoTime();
        RenderTarget main = mc.m_91385_();
        Matrix4f proj = new Matrix4f(RenderSystem.getProjectionMatrix());
        VertexSorting sort = RenderSystem.getVertexSorting();
        PoseStack mv = RenderSystem.getModelViewStack();
        EntityRenderDispatcher d = mc.m_91290_();
        Screen screen = mc.f_91080_;
        boolean hideGui = mc.f_91066_.f_92062_;
        RemotePlayer s = standIn;
        TextureTarget t = target;
        PlayerModel<?> model = null;
        mv.m_85836_();
        try {
            // Before a remap, scratch is made to match target so that per-part coverage lines up
            // texel for texel with the zone map.
            if (remap && (scratch.f_83915_ != t.f_83915_ || scratch.f_83916_ != t.f_83916_))
                scratch.m_83941_(t.f_83915_, t.f_83916_, Minecraft.f_91002_);
            t.m_83954_(Minecraft.f_91002_);
            t.m_83947_(true);
            // The ortho has y = 0 at the top and y growing down in buffer pixels, which centre()
            // relies on for box centres.
            RenderSystem.setProjectionMatrix(new Matrix4f().setOrtho(0.0f, t.f_83915_, t.f_83916_, 0.0f, NEAR, FAR),
                VertexSorting.f_276633_);
            mv.m_166856_();
            mv.m_85837_(0.0, 0.0, -EYE);
            RenderSystem.applyModelViewMatrix();
            PoseStack ps = new PoseStack();
            // sc is in buffer pixels per model unit. The negative z scale and the half turn about
            // Z put the model upright and facing the camera before the tilt and the turn.
            float sc = t.f_83916_ * SCALE;
            ps.m_85837_(t.f_83915_ * 0.5, t.f_83916_ * FEET, Z0);
            ps.m_252931_(new Matrix4f().scaling(sc, sc, -sc));
            ps.m_252781_(new Quaternionf().rotateZ((float) Math.PI));
            ps.m_252781_(new Quaternionf().rotateX(TILT * (float) Math.PI / 180.0f));
            ps.m_252781_(new Quaternionf().rotateY(TURN * (float) Math.PI / 180.0f));
            // Captured before drawing, since zones() and the per-part passes build on this same
            // base transform.
            Matrix4f base = new Matrix4f(ps.m_85850_().m_252922_());
            Lighting.m_166384_();
            // Both are swapped only for this draw and put back in finally, even when drawing
            // throws.
            mc.f_91080_ = guard(p);
            mc.f_91066_.f_92062_ = true;
            d.m_252923_(new Quaternionf());
            d.m_114468_(false);
            MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
            drawnSeen = false;
            rendering = true;
            try {
                RenderSystem.runAsFancy(() ->
                    d.m_114384_(s, 0.0, 0.0, 0.0, 0.0f, 1.0f, ps, buffers, 0xF000F0));
            } finally {
                rendering = false;
            }
            // The batched vertices are flushed while target is still bound, so they land in the
            // hologram and not on the screen.
            buffers.m_109911_();
            if (remap) {
                EntityRenderer<?> r = d.m_114382_(s);
                // Only when the handler recorded the drawn pose and boxes are not forced: the
                // model is set to that pose, and LIVE keeps its current values for finally to
                // write back.
                if (r instanceof PlayerRenderer pr && drawnSeen && !qaBoxes) {
                    // Put the model back into the pose it was drawn in; the live pose is restored afterwards.
                    model = (PlayerModel<?>) pr.m_7200_();
                    ModelPart[] parts = parts(model);
                    for (int i = 0; i < 6; i++) {
                        save(parts[i], LIVE[i]);
                        load(parts[i], DRAWN[i]);
                    }
                }
                // Runs even without a recorded pose, in which case the zone matrices use the
                // model's current values.
                zones(r, base);
                long i0 = System.nanoTime();
                // When boxes are forced or the per-part passes fail, ids is cleared again and
                // bound, since a failed pass may have left partial coverage in it.
                if (qaBoxes || !idPasses(s, model, ps, buffers)) {
                    ids.m_83954_(Minecraft.f_91002_);
                    ids.m_83947_(true);
                    drawZones();
                    idSource = "boxes";
                } else idSource = "parts";
                // Recorded so that a later change of qaBoxes differs from mapBoxes and forces a
                // remap.
                mapBoxes = qaBoxes;
                readMaps();
                lastIdMs = (System.nanoTime() - i0) * 1.0e-6f;
                idMaps++;
            } else keptMaps++;
            fresh = true;
            drawnVersion = standInVersion;
            renders++;
        } catch (Throwable e) {
            // Failure also clears fresh so draw() stops, and tries to flush the shared buffers so
            // nothing half-built is left in them.
            failed = true;
            fresh = false;
            error = "render: " + e;
            LOG.error("Iron Man HUD: the picker's hologram failed, it stays off", e);
            try {
                mc.m_91269_().m_110104_().m_109911_();
            } catch (Throwable ignored) {
            }
        } finally {
            // Restores the live pose only when it was replaced above.
            if (model != null) {
                ModelPart[] parts = parts(model);
                for (int i = 0; i < 6; i++) load(parts[i], LIVE[i]);
            }
            mc.f_91080_ = screen;
            mc.f_91066_.f_92062_ = hideGui;
            d.m_114468_(true);
            mv.m_85849_();
            RenderSystem.applyModelViewMatrix();
            RenderSystem.setProjectionMatrix(proj, sort);
            Lighting.m_84931_();
            // The main render target is bound again last, so later screen drawing goes to the
            // screen.
            main.m_83947_(true);
        }
        // Set even after a failure, so lastMs and lastSize always describe the latest attempt.
        renderedAt = now;
        lastMs = (System.nanoTime() - t0) * 1.0e-6f;
        lastSize = t.f_83915_ + "x" + t.f_83916_;
        return fresh;
    }

    /**
     * Builds each zone's transform from model pixels to the hologram buffer, from the entity base transform and the
     * pose of the zone's model part, together with its inverse.
     */
    static final int[] ZONE_PART = {0, 1, 2, 2, 3, 3, 4, 4, 5, 5};

    /**
     * Upper and lower zones of one part get the same matrix, built only from that part. A point in
     * model pixels is scaled by 1/16, so the box corner (4.9, 0.6, 4.9) becomes (0.30625, 0.0375,
     * 0.30625) before the part's scale, rotation and pivot, and the base transform.
     */
    static void zones(EntityRenderer<?> r, Matrix4f base) {
        // Cleared first so a renderer that is not a player renderer leaves the zones unusable
        // rather than stale.
        zonesReady = false;
        if (!(r instanceof PlayerRenderer pr)) return;
        ModelPart[] parts = parts((PlayerModel<?>) pr.m_7200_());
        // These mirror, scale and shift steps match the ones idPasses applies before drawing each
        // part, so the zone inverses match the part drawings.
        Matrix4f ent = new Matrix4f(base).scale(-1.0f, -1.0f, 1.0f).scale(0.9375f).translate(0.0f, -1.501f, 0.0f);
        for (int z = 0; z < 10; z++) {
            ModelPart p = parts[ZONE_PART[z]];
            Matrix4f zm = new Matrix4f(ent).translate(p.f_104200_ / 16f, p.f_104201_ / 16f, p.f_104202_ / 16f);
            // Rotation and scale are applied only when they differ from identity; the rotation
            // takes the three angles in Z, Y, X order.
            if (p.f_104203_ != 0 || p.f_104204_ != 0 || p.f_104205_ != 0)
                zm.rotate(new Quaternionf().rotationZYX(p.f_104205_, p.f_104204_, p.f_104203_));
            if (p.f_233553_ != 1 || p.f_233554_ != 1 || p.f_233555_ != 1) zm.scale(p.f_233553_, p.f_233554_, p.f_233555_);
            zm.scale(0.0625f);
            ZM[z].set(zm);
            zm.invert(ZI[z]);
        }
        zonesReady = true;
    }

    /** Reflective handles into the suit renderer, looked up once. */
    private static boolean suitLooked;
    private static Method drawSuitM, helmetReadyM, helmetDrawM, variantBeginM, variantEndM, headScaleM;
    private static Field pieceMaskF, pieceTopF, pieceCutF;

    /**
     * The lookup runs only once, since suitLooked is set before it, so a failed lookup is never
     * retried. Returns true only when drawSuit and pieceMask were both found.
     */
    static boolean suit() {
        if (suitLooked) return drawSuitM != null && pieceMaskF != null;
        suitLooked = true;
        try {
            Class<?> r = Class.forName("dev.brivilia.ironman43.client.Mk85Render43");
            for (Method m : r.getMethods())
                if (m.getName().equals("drawSuit") && m.getParameterCount() == 12) drawSuitM = m;
            pieceMaskF = r.getDeclaredField("pieceMask");
            pieceTopF = r.getDeclaredField("PIECE_TOP");
            pieceCutF = r.getDeclaredField("PIECE_CUT");
            pieceMaskF.setAccessible(true);
            pieceTopF.setAccessible(true);
            pieceCutF.setAccessible(true);
            Class<?> h = Class.forName("dev.brivilia.ironman43.client.PbrHelmet43");
            helmetReadyM = h.getMethod("ready");
            for (Method m : h.getMethods())
                if (m.getName().equals("drawPlayer") && m.getParameterCount() == 8) helmetDrawM = m;
            Class<?> v = Class.forName("dev.brivilia.ironman43.client.SuitVariant43");
            variantBeginM = v.getMethod("begin", LivingEntity.class);
            variantEndM = v.getMethod("end", int.class);
            // Optional; without it the head is drawn at full scale.
            try {
                headScaleM = Class.forName("dev.brivilia.client.SuitHead40").getMethod("headScale", LivingEntity.class);
            } catch (Throwable ignored) {}
        } catch (Throwable t) {
            // Any missing class, method or field here disables the per-part zone map, and all
            // later calls return false.
            drawSuitM = null;
            idError = "suit: " + t;
            LOG.warn("Iron Man HUD: the suit's parts cannot be drawn alone, the picker's zones fall back to boxes", t);
        }
        return drawSuitM != null && pieceMaskF != null;
    }

    /**
     * Needs the id shader, a model set to the drawn pose, ready zones and the suit renderer;
     * otherwise it returns false so update() draws boxes. Each of the six parts is drawn alone
     * into scratch, then folded into ids.
     */
    static boolean idPasses(RemotePlayer s, PlayerModel<?> model, PoseStack ps, MultiBufferSource.BufferSource buffers) {
        if (idShader == null || model == null || !zonesReady || !suit()) return false;
        ids.m_83954_(Minecraft.f_91002_);
        // Integer.MIN_VALUE marks that begin has not returned yet, so end is called only for a
        // variant that was begun.
        int variant = Integer.MIN_VALUE;
        try {
            variant = (int) variantBeginM.invoke(null, s);
            for (int part = 0; part < 6; part++) {
                scratch.m_83954_(Minecraft.f_91002_);
                scratch.m_83947_(true);
                // Push and pop keep ps at the base transform from update() for the next part.
                ps.m_85836_();
                try {
                    ps.m_85841_(-1.0f, -1.0f, 1.0f);
                    ps.m_85841_(0.9375f, 0.9375f, 0.9375f);
                    ps.m_252880_(0.0f, -1.501f, 0.0f);
                    drawPart(part, ps, buffers, s, model);
                } finally {
                    ps.m_85849_();
                    // Flush the part's quads into scratch while it is still bound.
                    buffers.m_109911_();
                }
                // ids is bound only after the part's quads were flushed into scratch, so fold
                // writes into the zone map.
                ids.m_83947_(true);
                fold(part);
            }
            return true;
        } catch (Throwable e) {
            idError = "parts: " + e;
            LOG.warn("Iron Man HUD: the picker's zone map from the suit's parts failed, its zones fall back to boxes", e);
            return false;
        } finally {
            if (variant != Integer.MIN_VALUE) {
                try { variantEndM.invoke(null, variant); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Draws one suit part alone into the current target: the helmet through its own renderer when it is ready,
     * otherwise the suit renderer restricted to that part's piece mask.
     */
    static void drawPart(int part, PoseStack ps, MultiBufferSource buffers, RemotePlayer s, PlayerModel<?> model)
        throws Exception {
        // The head goes through the helmet renderer when that reports ready; otherwise every part,
        // the head included, goes through drawSuit restricted by pieceMask.
        int light = 0xF000F0, overlay = OverlayTexture.f_118083_;
        if (part == 0 && helmetDrawM != null && Boolean.TRUE.equals(helmetReadyM.invoke(null))) {
            helmetDrawM.invoke(null, ps, buffers, light, s, model, overlay, 1.0f, false);
            return;
        }
        // Every entry of both arrays is set to the float extremes before each part is drawn.
        float[] top = (float[]) pieceTopF.get(null);
        float[] cut = (float[]) pieceCutF.get(null);
        Arrays.fill(top, -Float.MAX_VALUE);
        Arrays.fill(cut, Float.MAX_VALUE);
        float head = 0.0001f;
        if (part == 0 && headScaleM != null) head = (float) headScaleM.invoke(null, s);
        else if (part == 0) head = 1.0f;
        // Selects one piece by bit, e.g. part 3 sets 8. It is set back to -1 in finally, even if
        // drawSuit throws.
        pieceMaskF.setInt(null, 1 << part);
        try {
            drawSuitM.invoke(null, ps, buffers, model, s, null, light, overlay, "slim".equals(s.m_108564_()), 1.0f,
                Float.MAX_VALUE, false, head);
        } finally {
            pieceMaskF.setInt(null, -1);
        }
    }

    /**
     * For each part: its upper zone, its lower zone (-1 for head and body), and the split height
     * in model pixels between them. These match the ZONE_BOX rows, e.g. part 2 covers zones 2 and
     * 3 split at y = 4.6.
     */
    static final int[] PART_ZONE = {0, 1, 2, 4, 6, 8};
    static final int[] PART_LOWER = {-1, -1, 3, 5, 7, 9};
    static final float ELBOW = 4.6f, KNEE = 6.0f;
    static final float[] PART_SPLIT = {0, 0, ELBOW, ELBOW, KNEE, KNEE};

    /** Folds one part's coverage from scratch into the zone map, split between its upper and lower zone. */
    static void fold(int part) {
        // Draws a quad with corners at -1 and 1 through the id shader, which reads scratch and the
        // part's inverse zone matrix. Depth test LESS with writes on means that where parts
        // overlap, the one written nearer stays. The upper zone's inverse serves both zones of a
        // part, since zones() gives them the same matrix.
        ShaderInstance sh = idShader;
        sh.m_173350_("Sampler0", scratch.m_83980_());
        sh.m_173356_("PartInv").m_5679_(ZI[PART_ZONE[part]]);
        sh.m_173356_("PartGeo").m_5805_(ids.f_83916_, FAR - NEAR, EYE - NEAR, 0.0f);
        sh.m_173356_("PartZone").m_5805_(PART_ZONE[part], PART_LOWER[part], PART_SPLIT[part], 0.0f);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LESS);
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        RenderSystem.disableCull();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85814_);
        b.m_5483_(-1.0, -1.0, 0.0).m_5752_();
        b.m_5483_(1.0, -1.0, 0.0).m_5752_();
        b.m_5483_(1.0, 1.0, 0.0).m_5752_();
        b.m_5483_(-1.0, 1.0, 0.0).m_5752_();
        BufferBuilder.RenderedBuffer rb = b.m_231175_();
        sh.m_173363_();
        BufferUploader.m_231209_(rb);
        sh.m_173362_();
        // The depth function and culling go back to the values the rest of the drawing expects.
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.enableCull();
    }

    /**
     * Reads the zone map from ids and the depth from target into the arrays, then recomputes the
     * zone centres. The arrays are reallocated only when the texel count changes.
     */
    static void readMaps() {
        int w = ids.f_83915_, h = ids.f_83916_;
        int n = w * h;
        if (idMap.length != n) {
            idMap = new byte[n];
            depthMap = new float[n];
        }
        // n * 4 bytes fits both reads: one byte per texel for the ids, then four per texel for the
        // float depth.
        ByteBuffer bb = MemoryUtil.memAlloc(n * 4);
        try {
            // Alignment 1 packs rows tightly, so a 301-texel row takes 301 bytes, not 304, and
            // idMap indexes as r * w + c. It is set back to 4 in finally.
            GlStateManager._pixelStore(GL11.GL_PACK_ALIGNMENT, 1);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, ids.f_83920_);
            GL11.glReadPixels(0, 0, w, h, GL11.GL_RED, GL11.GL_UNSIGNED_BYTE, bb);
            bb.get(idMap, 0, n);
            bb.clear();
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, target.f_83920_);
            GL11.glReadPixels(0, 0, w, h, GL11.GL_DEPTH_COMPONENT, GL11.GL_FLOAT, bb.asFloatBuffer());
            bb.asFloatBuffer().get(depthMap, 0, n);
        } finally {
            GlStateManager._pixelStore(GL11.GL_PACK_ALIGNMENT, 4);
            GL30.glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, 0);
            MemoryUtil.memFree(bb);
        }
        // Size and centres are set before mapReady, so readers that check mapReady see complete
        // maps.
        mapW = w;
        mapH = h;
        centres();
        mapReady = true;
    }

    private static final float[] CU = new float[10];
    private static final float[] CV = new float[10];
    private static final boolean[] SHOWN = new boolean[10];
    static {
        // LUT example: byte 60 gives floor(3.5) - 1 = 2, and byte 69 also gives 2, so each id
        // tolerates up to 9 counts of drift either way. Byte 0 gives -1, and 255 gives 12, clamped
        // to 9.
        for (int i = 0; i < 10; i++) {
            ZM[i] = new Matrix4f();
            ZI[i] = new Matrix4f();
        }
        // Zone ids are stored as (zone + 1) * 20; this maps a byte back to its zone, -1 for none.
        for (int i = 0; i < 256; i++)
            LUT[i] = (byte) Mth.m_14045_((int) Math.floor(i / 20.0 + 0.5) - 1, -1, 9);
    }

    /**
     * Each zone's centre is the texel of that zone nearest the centroid of all its texels, so it always lies on the
     * zone itself.
     */
    static void centres() {
        // Two passes: first sum and count each zone's texels to get its centroid, then pick the
        // texel with the smallest squared distance to it. The strict < keeps the first in scan
        // order on a tie, e.g. texels (10,20) and (12,20) around centroid (11,20) give (10,20).
        int w = mapW, h = mapH;
        double[] sx = new double[10], sy = new double[10];
        int[] cnt = new int[10];
        for (int i = 0, r = 0; r < h; r++) {
            for (int c = 0; c < w; c++, i++) {
                int z = LUT[idMap[i] & 0xFF];
                if (z >= 0) {
                    sx[z] += c;
                    sy[z] += r;
                    cnt[z]++;
                }
            }
        }
        float[] best = new float[10];
        int[] bc = new int[10], br = new int[10];
        Arrays.fill(best, Float.MAX_VALUE);
        for (int z = 0; z < 10; z++)
            if (cnt[z] > 0) {
                sx[z] /= cnt[z];
                sy[z] /= cnt[z];
            }
        for (int i = 0, r = 0; r < h; r++) {
            for (int c = 0; c < w; c++, i++) {
                int z = LUT[idMap[i] & 0xFF];
                if (z < 0) continue;
                float dx = (float) (c - sx[z]), dy = (float) (r - sy[z]);
                float dd = dx * dx + dy * dy;
                if (dd < best[z]) {
                    best[z] = dd;
                    bc[z] = c;
                    br[z] = r;
                }
            }
        }
        // A zone with no texels gets SHOWN false; its CU and CV then hold values for texel 0,
        // which callers skip by checking SHOWN. CV flips the bottom-first row into a fraction from
        // the top.
        for (int z = 0; z < 10; z++) {
            zoneTexels[z] = cnt[z];
            SHOWN[z] = cnt[z] > 0;
            CU[z] = (bc[z] + 0.5f) / w;
            CV[z] = 1.0f - (br[z] + 0.5f) / h;
        }
    }

    /**
     * x and y are fractions of the map; out-of-range values clamp to the edge texel, e.g. 0.5 on a
     * 400-wide map reads column 200. mapW must already be set by readMaps().
     */
    static int idAt(float x, float y) {
        int c = Mth.m_14045_((int) Math.floor(x * mapW), 0, mapW - 1);
        int r = Mth.m_14045_((int) Math.floor(y * mapH), 0, mapH - 1);
        return LUT[idMap[r * mapW + c] & 0xFF];
    }

    /** Height of the drawn surface toward the viewer at a map point, or -10000 where nothing was drawn. */
    static float heightAt(float x, float y) {
        int c = Mth.m_14045_((int) Math.floor(x * mapW), 0, mapW - 1);
        int r = Mth.m_14045_((int) Math.floor(y * mapH), 0, mapH - 1);
        float d = depthMap[r * mapW + c];
        // Depth at or above 0.99999 counts as empty. Otherwise height grows as depth falls,
        // measured from a fixed reference and scaled by the 3900 span.
        return d < 0.99999f ? (0.47435898f - d) * (FAR - NEAR) : -1.0e4f;
    }

    /** The zone at a map point; on a miss, the first zone found up to two texels away. */
    static int zoneNear(float x, float y) {
        // Each ring checks one step right, left, up the array and down the array in that order, at
        // one texel and then two, and keeps the first hit.
        int z = idAt(x, y);
        for (int k = 1; k <= 2 && z < 0; k++) {
            float ox = (float) k / mapW, oy = (float) k / mapH;
            int a = idAt(x + ox, y), b = idAt(x - ox, y), c = idAt(x, y + oy), d = idAt(x, y - oy);
            z = a >= 0 ? a : b >= 0 ? b : c >= 0 ? c : d;
        }
        return z;
    }

    /**
     * The zone under a point of the drawn hologram, following the shader's bob, the magnification of a popping zone
     * and the sideways sway that shifts each texel by its height.
     */
    public static int zoneAt(float u, float v, float time, float cursor, int pop, float popT) {
        // Returns -1 outside 0..1 or before any map was read. v is flipped to the map's
        // bottom-first rows and shifted by the same bob the shader uses, at most 0.005.
        if (!mapReady || u < 0 || v < 0 || u > 1 || v > 1) return -1;
        float fx = u, fy = 1.0f - v - (float) Math.sin(time * 1.7f) * 0.005f;
        float sx = fx, sy = fy;
        boolean popped = false;
        // The zoom factor peaks at 1.24 when popT is 0.5, and the point is pulled toward the
        // popping zone's centre. Example with centre x 0.5: fx 0.624 maps to 0.6. The zoomed point
        // is used only if it lands on that zone.
        if (pop >= 0 && pop < 10 && popT > 0 && popT < 1 && SHOWN[pop]) {
            float pk = (float) Math.sin(Math.PI * popT), sc = 1.0f + 0.24f * pk;
            float cx = CU[pop], cy = 1.0f - CV[pop];
            float zx = cx + (fx - cx) / sc, zy = cy + (fy - cy) / sc;
            if (idAt(zx, zy) == pop) {
                sx = zx;
                sy = zy;
                popped = true;
            }
        }
        // The sway amplitude is 0.045 and falls to 30 percent as cursor reaches 1. Only x shifts,
        // by height times theta in texels.
        float theta = (float) Math.sin(time * 0.52f) * 0.045f * (1.0f - 0.7f * Mth.m_14036_(cursor, 0.0f, 1.0f));
        if (!popped && Math.abs(theta) > 1.0e-4f) {
            // March the ray down from the top in twelve steps, then bisect the first step that meets the surface.
            float hmax = 0.6f * mapH * SCALE, tx = 1.0f / mapW;
            float hPrev = hmax;
            boolean found = false;
            for (int i = 0; i <= 12; i++) {
                float hRay = hmax - 2.0f * hmax * i / 12;
                if (heightAt(fx - hRay * theta * tx, fy) >= hRay) {
                    float lo = hRay, hi = hPrev;
                    for (int j = 0; j < 4; j++) {
                        float mid = 0.5f * (lo + hi);
                        if (heightAt(fx - mid * theta * tx, fy) >= mid) lo = mid;
                        else hi = mid;
                    }
                    sx = fx - lo * theta * tx;
                    found = true;
                    break;
                }
                hPrev = hRay;
            }
            // When no sample meets the surface, the point is looked up unswayed.
            if (!found) sx = fx;
        }
        return zoneNear(sx, sy);
    }

    // Uses the time, cursor and pop of the last drawn frame.
    public static int zoneAt(float u, float v) {
        // Before any draw, lastPop is -1 and the rest are 0, so there is no pop and only the
        // time-0 values apply.
        return zoneAt(u, v, lastTime, lastCursor, lastPop, lastPopT);
    }
    /** A zone's centre as fractions of the hologram, from the zone map when it is read, else from its box. */
    public static boolean centre(int z, float[] out) {
        // Both paths give y as a fraction from the top: the map path flips bottom-first rows, and
        // the box path divides the y-down buffer pixels by the height. The box path needs only
        // zonesReady, not a read map.
        if (z < 0 || z >= 10 || target == null) return false;
        if (mapReady && SHOWN[z]) {
            out[0] = CU[z];
            out[1] = CV[z];
            return true;
        }
        if (!zonesReady) return false;
        float[] q = ZONE_BOX[z];
        Vector4f c = new Vector4f((q[0] + q[3]) * 0.5f, (q[1] + q[4]) * 0.5f, (q[2] + q[5]) * 0.5f, 1.0f);
        ZM[z].transform(c);
        out[0] = c.x / target.f_83915_;
        out[1] = c.y / target.f_83916_;
        return true;
    }

    /**
     * QA only: points on either side of a border between zones a and b, stepped at least {@code in} texels into each
     * zone until they pick back to it, with the sway of the current moment. Returns false when the zones don't touch.
     */
    public static boolean qaBorder(int a, int b, int in, float[] out) {
        // Each edge entry is {column, row, dc, dr}: the texel on zone a's side and the step that
        // leads into zone b. The middle entry in scan order is used. out receives zone a's point
        // in slots 0 and 1 and zone b's in 2 and 3.
        if (!mapReady) return false;
        int w = mapW, h = mapH;
        List<int[]> edge = new ArrayList<>();
        for (int r = 0; r < h; r++) {
            for (int c = 0; c < w; c++) {
                int z = LUT[idMap[r * w + c] & 0xFF];
                if (c + 1 < w) {
                    int zr = LUT[idMap[r * w + c + 1] & 0xFF];
                    if (z == a && zr == b) edge.add(new int[]{c, r, 1, 0});
                    else if (z == b && zr == a) edge.add(new int[]{c + 1, r, -1, 0});
                }
                if (r + 1 < h) {
                    int zu = LUT[idMap[(r + 1) * w + c] & 0xFF];
                    if (z == a && zu == b) edge.add(new int[]{c, r, 0, 1});
                    else if (z == b && zu == a) edge.add(new int[]{c, r + 1, 0, -1});
                }
            }
        }
        if (edge.isEmpty()) return false;
        int[] e = edge.get(edge.size() / 2);
        // Seconds from the nanosecond clock, wrapped at one hour.
        float t = (float) (System.nanoTime() / 1.0e6 % 3.6e6 / 1000.0);
        // The cursor value comes from IronPick43.grow through easeOut, or 1 once grow reaches 1.
        float k = IronPick43.grow < 1.0f ? IronPick43.easeOut(IronPick43.grow) : 1.0f;
        // Side 0 starts on a's texel and steps away from b; side 1 starts on b's texel and steps
        // further into b. Each walk takes at least `in` steps and at most in + 8. After `in` steps
        // it stops once the placed point picks back to its zone, and it stops early at the map
        // edge or where the zone ends.
        for (int side = 0; side < 2; side++) {
            int want = side == 0 ? a : b;
            int c = side == 0 ? e[0] : e[0] + e[2];
            int r = side == 0 ? e[1] : e[1] + e[3];
            int dc = side == 0 ? -e[2] : e[2];
            int dr = side == 0 ? -e[3] : e[3];
            int i = 0;
            while (i < in + 8 && (i < in || !placed(c, r, t, k, side, out)
                || zoneAt(out[side * 2], out[side * 2 + 1], t, k, -1, 0.0f) != want)) {
                int nc = c + dc, nr = r + dr;
                if (nc < 0 || nr < 0 || nc >= w || nr >= h || LUT[idMap[nr * w + nc] & 0xFF] != want) break;
                c = nc;
                r = nr;
                i++;
            }
            placed(c, r, t, k, side, out);
        }
        return true;
    }

    /**
     * Inverse of zoneAt's mapping: x moves by height times theta over mapW where zoneAt subtracts
     * it, and the bob is added before the flip to v, so zoneAt lands back on this texel. Empty
     * texels get no shift.
     */
    private static boolean placed(int c, int r, float t, float k, int side, float[] out) {
        float x = (c + 0.5f) / mapW, y = (r + 0.5f) / mapH;
        float theta = (float) Math.sin(t * 0.52f) * 0.045f * (1.0f - 0.7f * k);
        float hh = heightAt(x, y);
        float dx = hh > -1000.0f ? hh * theta / mapW : 0.0f;
        float bob = (float) Math.sin(t * 1.7f) * 0.005f;
        out[side * 2] = x + dx;
        out[side * 2 + 1] = 1.0f - (y + bob);
        return true;
    }

    /**
     * Same clock and cursor values as qaBorder, with no pop.
     */
    public static int qaPick(float u, float v) {
        float t = (float) (System.nanoTime() / 1.0e6 % 3.6e6 / 1000.0);
        float k = IronPick43.grow < 1.0f ? IronPick43.easeOut(IronPick43.grow) : 1.0f;
        return zoneAt(u, v, t, k, -1, 0.0f);
    }

    /** Fallback zone map: each zone's box drawn in its id colour. */
    static void drawZones() {
        // Draws into whatever target is bound, which update() has set to ids. Zone z is written as
        // red (z + 1) * 20 / 255, e.g. zone 2 as 60, which LUT maps back to 2. With depth LEQUAL,
        // the nearer box wins where boxes overlap.
        if (!zonesReady) return;
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.disableBlend();
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(GL11.GL_LEQUAL);
        RenderSystem.depthMask(true);
        RenderSystem.disableCull();
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        Vector4f v = new Vector4f();
        for (int z = 0; z < 10; z++) {
            float[] q = ZONE_BOX[z];
            float c = (z + 1) * 20.0f / 255.0f;
            float[][] corners = new float[8][3];
            for (int i = 0; i < 8; i++) {
                // Bit 0 of i picks min or max x, bit 1 y and bit 2 z, so each face below lists
                // four corners sharing one bit.
                v.set((i & 1) == 0 ? q[0] : q[3], (i & 2) == 0 ? q[1] : q[4], (i & 4) == 0 ? q[2] : q[5], 1.0f);
                ZM[z].transform(v);
                corners[i][0] = v.x;
                corners[i][1] = v.y;
                corners[i][2] = v.z;
            }
            int[][] faces = {{0, 1, 3, 2}, {4, 5, 7, 6}, {0, 1, 5, 4}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 3, 7, 5}};
            for (int[] f : faces)
                for (int k : f)
                    b.m_5483_(corners[k][0], corners[k][1], corners[k][2]).m_85950_(c, 0.0f, 0.0f, 1.0f).m_5752_();
        }
        BufferUploader.m_231202_(b.m_231175_());
        RenderSystem.enableCull();
    }

    /**
     * renders counts update() calls that finished a drawing, and draws counts the quads draw()
     * submitted.
     */
    public static long renders, draws;
    public static float lastMs;
    public static String error = "";
    public static String lastSize = "";
    /** Which pass produced the zone map: "parts", "boxes" or "none". */
    public static String idSource = "none";
    public static String idError = "";
    public static float lastIdMs;
    public static long idMaps;
    /**
     * Texel count per zone from the last centres() call.
     */
    public static final int[] zoneTexels = new int[10];
    /**
     * qaIds sets the second PickSel value, qaRerender and qaRemap each force one redraw or remap,
     * and qaBoxes forces the box map, with any change of it forcing a remap.
     */
    public static boolean qaIds;
    public static boolean qaRerender;
    public static boolean qaOld;
    public static boolean qaRemap;
    public static boolean qaBoxes;
    public static boolean lastWhite;
    /**
     * Counts redraws that reused the existing zone and depth maps.
     */
    public static long keptMaps;
    /**
     * Whether the current map came from boxes being forced; compared with qaBoxes to detect a
     * toggle.
     */
    private static boolean mapBoxes;
    public static long slotSwaps;
    /**
     * Values from the last draw(), used by zoneAt(u, v).
     */
    private static float lastTime, lastCursor, lastPopT;
    private static int lastPop = -1;

    static final float ASPECT = 0.62f;
    /** A second set of buffers and maps, kept for the other size the hologram is drawn at. */
    private static final class Slot {
        TextureTarget target, ids;
        byte[] idMap = new byte[0];
        float[] depthMap = new float[0];
        int mapW, mapH;
        boolean mapReady, fresh, zonesReady, mapBoxes;
        long renderedAt;
        /**
         * -1 never equals standInVersion, which starts at 0, so a slot first swapped in is always
         * redrawn.
         */
        long drawnVersion = -1;
        String idSource = "none", lastSize = "";
        final float[] cu = new float[10], cv = new float[10];
        final boolean[] shown = new boolean[10];
        final int[] texels = new int[10];
        final Matrix4f[] zm = new Matrix4f[10], zi = new Matrix4f[10];
        Slot() {
            for (int i = 0; i < 10; i++) {
                zm[i] = new Matrix4f();
                zi[i] = new Matrix4f();
            }
        }
    }
    private static final Slot OTHER = new Slot();

    /**
     * drawnVersion starts at -1 so the first update() always counts as changed.
     */
    private static long standInVersion, drawnVersion = -1L;

    /**
     * x0, y0, x1, y1 of the last rectangle draw; the corner-array overload leaves it untouched.
     */
    public static final float[] lastRect = new float[4];
    /** Draws the hologram on the screen rectangle x0, y0 to x1, y1 and remembers that rectangle. */
    static void draw(Matrix4f m, float x0, float y0, float x1, float y1, float time, float alpha, int[] states,
                     float[] prog, int hover, float cursor, int pop, float popT, int selected, boolean white) {
        lastRect[0] = x0;
        lastRect[1] = y0;
        lastRect[2] = x1;
        lastRect[3] = y1;
        // Corners run from (x0, y0) through (x0, y1), (x1, y1) to (x1, y0). With screen y growing
        // down, the upper edge gets v = 1, matching the target whose rows are stored bottom first.
        draw(m, new float[]{x0, y0, x0, y1, x1, y1, x1, y0}, y1 - y0, time, alpha, states, prog, hover, cursor,
            pop, popT, selected, white);
    }

    static void draw(Matrix4f m, float[] c, float height, float time, float alpha, int[] states,
                     float[] prog, int hover, float cursor, int pop, float popT, int selected, boolean white) {
        ShaderInstance sh = shader;
        TextureTarget t = target;
        // Returns without drawing when there is no shader, no target, no fresh picture, or after a
        // failure.
        if (sh == null || t == null || !fresh || failed) return;
        boolean wh = white && !qaOld;
        sh.m_173356_("PickLook").m_5805_(wh ? 1.0f : 0.0f, qaOld ? 1.0f : SEE, 0, 0);
        lastWhite = wh;
        // Stored so that zoneAt(u, v) picks with the same motion as this frame.
        lastTime = time;
        lastCursor = cursor;
        lastPop = pop;
        lastPopT = popT;
        // Sampler0 and Sampler1 are the picture and the zone map of the current slot; states and
        // prog must hold at least ten entries each.
        sh.m_173350_("Sampler0", t);
        sh.m_173350_("Sampler1", ids);
        sh.m_173350_("Sampler2", t.m_83980_());
        sh.m_173356_("ModelViewMat").m_5679_(RenderSystem.getModelViewMatrix());
        sh.m_173356_("ProjMat").m_5679_(RenderSystem.getProjectionMatrix());
        sh.m_173356_("PickParams").m_5805_(time, alpha, hover, cursor);
        sh.m_173356_("PickA").m_5805_(states[0], states[1], states[2], states[3]);
        sh.m_173356_("PickB").m_5805_(states[4], states[5], states[6], states[7]);
        sh.m_173356_("PickC").m_5805_(states[8], states[9], 0, 0);
        sh.m_173356_("PickD").m_5805_(prog[0], prog[1], prog[2], prog[3]);
        sh.m_173356_("PickE").m_5805_(prog[4], prog[5], prog[6], prog[7]);
        sh.m_173356_("PickF").m_5805_(prog[8], prog[9], 0, 0);
        // Hologram texels per screen pixel, clamped, for the shader's sampling.
        double gs = Minecraft.m_91087_().m_91268_().m_85449_();
        // Example: a 600-texel-high target in a 200-pixel rectangle at GUI scale 2 gives 600 / 400
        // = 1.5; at 100 pixels it would be 3, clamped to 2.
        float tps = (float) Mth.m_14008_(t.f_83916_ / Math.max(1.0, height * gs), 0.5, 2.0);
        sh.m_173356_("HoloTexel").m_5805_(1.0f / t.f_83915_, 1.0f / t.f_83916_, tps, FAR - NEAR);
        sh.m_173356_("HoloGeo").m_5805_(0.11500001f, 0.47435898f, t.f_83916_ * SCALE, TILT * (float) Math.PI / 180.0f);
        sh.m_173356_("HoloPad").m_5805_(t.f_83915_ * PAD_R, 0.2f, 0, 0);
        sh.m_173356_("PickSel").m_5805_(selected, qaIds ? 1.0f : 0.0f, 0.0f, 0.0f);
        float[] pc = new float[2];
        // The zoom centre goes to the shader with y flipped; with no pop running, the shader gets
        // -1 and the middle of the picture.
        if (pop >= 0 && popT > 0 && popT < 1 && centre(pop, pc))
            sh.m_173356_("PickZoom").m_5805_(pop, popT, pc[0], 1.0f - pc[1]);
        else
            sh.m_173356_("PickZoom").m_5805_(-1.0f, 0.0f, 0.5f, 0.5f);
        BufferBuilder b = Tesselator.m_85913_().m_85915_();
        b.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85817_);
        b.m_252986_(m, c[0], c[1], 0.0f).m_7421_(0.0f, 1.0f).m_5752_();
        b.m_252986_(m, c[2], c[3], 0.0f).m_7421_(0.0f, 0.0f).m_5752_();
        b.m_252986_(m, c[4], c[5], 0.0f).m_7421_(1.0f, 0.0f).m_5752_();
        b.m_252986_(m, c[6], c[7], 0.0f).m_7421_(1.0f, 1.0f).m_5752_();
        BufferBuilder.RenderedBuffer rb = b.m_231175_();
        sh.m_173363_();
        RenderSystem.enableBlend();
        // The picture is blended as premultiplied colour, then the default blend function is set
        // back.
        RenderSystem.blendFunc(GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
        BufferUploader.m_231209_(rb);
        sh.m_173362_();
        RenderSystem.defaultBlendFunc();
        draws++;
    }

    static Vector3f unused() {
        return new Vector3f();
    }
}
