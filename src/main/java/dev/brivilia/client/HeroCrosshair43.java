/*
 * Draws a custom crosshair as a GUI overlay registered above the vanilla crosshair, and cancels
 * the vanilla element while the hero style applies in first person. Each drawn frame casts a block
 * ray and then an entity ray of up to RANGE blocks from the player's eye. It eases a red tint
 * toward any living target and draws the bars in real framebuffer pixels, with an optional charge
 * ring. Between frames it keeps easing and pop state in static fields, and it publishes the
 * frame's outcome into public static fields. The AFTER_SKY level-stage capture runs before the GUI
 * overlay in a frame, so the recorded camera position comes from the same frame.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.brivilia.combo24.Combo24Client;
import dev.brivilia.finisher40.client.Finisher40Camera;
import dev.brivilia.punch24.Punch24Client;
import dev.brivilia.shazam42.Shazam42;
import dev.brivilia.shazam42.client.Shazam42Camera;
import dev.brivilia.ultimate26.Ultimate26Client;
import dev.brivilia.uplift37.Uplift37Camera;

import net.minecraft.Util;
import net.minecraft.client.AttackIndicatorStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * Paints the shared hero crosshair: a drawn cross on the screen centre, in
 * place of the vanilla one. The cross stays centred, also over the
 * third-person aim, and is entirely hidden where it does not belong
 * (combat cameras, menus, spectator). The precise hit position under the
 * cross is computed every rendered frame, also when the style is set to
 * vanilla.
 *
 * <p>State communication: the cross goes red under a living entity
 * (smoothed, so the cue fades rather than flipping), the suit's own colour
 * rides the edges, and the outer ring shows the carried charge.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class HeroCrosshair43 {

    /**
     * One icon sheet serves both the fallback 15×15 cross at the sheet origin and the
     * attack-indicator icons on the row at v=94.
     */
    private static final ResourceLocation VANILLA_ICONS =
        new ResourceLocation("textures/gui/icons.png");

    /** The longest precise-aim ray; far misses fall back to this point. */
    public static final double RANGE = 128.0;

    private static final float SMOOTH_MS = 50f;

    /**
     * Codes returned by hero(). draw and charge switch on them to pick colours and the charge
     * source, and NONE gets no edge pass.
     */
    private static final int NONE = 0;
    private static final int SUPERMAN = 1;
    private static final int SHAZAM = 2;

    // Render-thread level-stage capture.
    private static final Matrix4f PROJ = new Matrix4f();
    private static final Matrix4f VIEW = new Matrix4f();
    private static final Vector4f TMP = new Vector4f();
    /**
     * Holds its starting value until the first AFTER_SKY capture, so lastCam* reports that value
     * on frames before any level render.
     */
    private static Vec3 camPos = Vec3.f_82478_;
    /**
     * Capture time in milliseconds; Long.MIN_VALUE means no capture has happened yet.
     */
    private static long matricesAt = Long.MIN_VALUE;

    // Client render state (frame- and render-thread-owned).
    private static float smoothX;
    private static float smoothY;
    /**
     * Long.MIN_VALUE marks "no drawn previous frame". overlay writes it on every early return, so
     * the next drawn frame counts as fresh and snaps rather than eases.
     */
    private static long lastFrame = Long.MIN_VALUE;
    /**
     * A switch between shoulder and first-person view also makes the frame fresh.
     */
    private static boolean lastShoulder;
    /**
     * Tint in 0..1, eased toward 1 while a living entity is under the ray and toward 0 otherwise.
     */
    private static float redness;
    /**
     * Entity id of the living target, or Integer.MIN_VALUE for none. Losing a target and
     * reacquiring the same one therefore starts a new pop.
     */
    private static int lastTarget = Integer.MIN_VALUE;
    /**
     * Time of the last target acquisition; Long.MIN_VALUE until the first one.
     */
    private static long popAt = Long.MIN_VALUE;

    // Last-frame state, refreshed every rendered frame.
    public static int frames;
    /**
     * Each drawn frame increments frames and exactly one of shoulderFrames or firstFrames, so
     * those two always sum to frames.
     */
    public static int shoulderFrames;
    public static int firstFrames;
    /**
     * vanillaCancels counts Pre events this class cancelled. vanillaShown counts Post events for
     * the same element.
     */
    public static int vanillaCancels;
    public static int vanillaShown;
    public static String lastMode = "";
    public static String lastStyle = "";
    public static String lastHero = "";
    /**
     * Both pairs take the screen centre, so lastX/lastY always equal lastRawX/lastRawY.
     */
    public static float lastX, lastY;
    public static float lastRawX, lastRawY;
    public static double lastHitX, lastHitY, lastHitZ;
    /**
     * Distance from the eye to the recorded hit; exactly RANGE on a miss.
     */
    public static double lastHitDistance;
    public static String lastHitKind = "";
    public static String lastEntity = "";
    public static float lastRed, lastCharge;
    public static double lastCamX, lastCamY, lastCamZ;

    private HeroCrosshair43() {
    }

    // ------------------------------------------------------------------
    // suppression
    // ------------------------------------------------------------------

    private static int hero(final LocalPlayer p) {
        // A player who is both suited and transformed reports SUPERMAN, since this test comes
        // first.
        if (ClientPowers.suited(p)) {
            return SUPERMAN;
        }
        return Shazam42.isTransformed(p) ? SHAZAM : NONE;
    }

    /** True while a cinematic camera owns the screen — no cross may float there. */
    private static boolean cinematic(final LocalPlayer p) {
        return Combo24Client.cameraActive()
            || Uplift37Camera.active()
            || Finisher40Camera.active()
            || Shazam42Camera.active()
            || Ultimate26Client.active(p);
    }

    /**
     * Any one of these five conditions hides the cross. overlay then returns early and resets
     * lastFrame.
     */
    private static boolean hidden(final Minecraft mc, final LocalPlayer p) {
        return mc.f_91066_.f_92062_
            || mc.f_91080_ != null
            || p.m_5833_()
            || mc.m_91288_() != p
            || cinematic(p);
    }

    // ------------------------------------------------------------------
    // vanilla takeover
    // ------------------------------------------------------------------

    /**
     * Whether the hero crosshair owns the spot the vanilla one would use:
     * the style is active, the camera is in first person, no shoulder
     * overlay is active, and a hero form is worn.
     */
    private static boolean replacesVanilla(final Minecraft mc, final LocalPlayer p) {
        // Because this demands the HERO style, a VANILLA style reaches the drawing path in overlay
        // only while the shoulder view is active.
        return SkillHud42Config.crosshair() == SkillHud42Config.Crosshair.HERO
            && mc.f_91066_.m_92176_().m_90612_()
            && !ShoulderCamera.isShoulderActive()
            && hero(p) != NONE
            && !mc.f_91066_.f_92063_;
    }

    /**
     * Cancels the vanilla CROSSHAIR element while the hero crosshair
     * replaces it.
     */
    @SubscribeEvent
    public static void heroCrosshairVanilla(final RenderGuiOverlayEvent.Pre e) {
        // Pre fires for every overlay element, so only the crosshair one is handled.
        if (!e.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id())) {
            return;
        }
        final Minecraft mc = Minecraft.m_91087_();
        // The player is null before a world is joined, and then nothing is cancelled.
        if (mc.f_91074_ != null && replacesVanilla(mc, mc.f_91074_)) {
            e.setCanceled(true);
            vanillaCancels++;
        }
    }

    /**
     * Counts vanilla crosshair renders that actually happen (post-cancel).
     */
    @SubscribeEvent
    public static void heroCrosshairVanillaShown(final RenderGuiOverlayEvent.Post e) {
        if (e.getOverlay().id().equals(VanillaGuiOverlay.CROSSHAIR.id())) {
            vanillaShown++;
        }
    }

    // ------------------------------------------------------------------
    // projection capture
    // ------------------------------------------------------------------

    @SubscribeEvent
    public static void heroCrosshairMatrices(final RenderLevelStageEvent e) {
        // Only one stage per level render is captured, which keeps the copy to a single set per
        // frame.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) {
            return;
        }
        // set copies the values into the shared matrices rather than keeping references to the
        // event's objects.
        PROJ.set(e.getProjectionMatrix());
        VIEW.set(e.getPoseStack().m_85850_().m_252922_());
        camPos = e.getCamera().m_90583_();
        matricesAt = Util.m_137550_();
    }

    // ------------------------------------------------------------------
    // rendering
    // ------------------------------------------------------------------

    static void overlay(final ForgeGui gui, final GuiGraphics guiGraphics,
                        final float partial, final int screenWidth, final int screenHeight) {
        final Minecraft mc = gui.getMinecraft();
        final LocalPlayer p = mc.f_91074_;
        final SkillHud42Config.Crosshair style = SkillHud42Config.crosshair();
        // A missing player, the OFF style or any hiding condition ends the frame with no drawing
        // and no statistics update.
        if (p == null || style == SkillHud42Config.Crosshair.OFF
            || hidden(mc, p)) {
            lastFrame = Long.MIN_VALUE;
            return;
        }
        final boolean shoulder = ShoulderCamera.isShoulderActive();
        // Outside the shoulder view, drawing happens only under the same rule that made the Pre
        // handler cancel the vanilla cross.
        if (!shoulder && !replacesVanilla(mc, p)) {
            lastFrame = Long.MIN_VALUE;
            return;
        }
        final long now = Util.m_137550_();
        // A gap of more than 250 ms (for example after a pause or a hidden stretch) counts as a
        // new start, like a mode switch.
        final boolean fresh = lastFrame == Long.MIN_VALUE
            || now - lastFrame > 250L
            || shoulder != lastShoulder;
        // A fresh frame uses dt = 0, so the easing step below changes nothing and redness is
        // snapped instead.
        final float dt = fresh ? 0f : (float) (now - lastFrame);
        lastFrame = now;
        lastShoulder = shoulder;

        final Vec3 eye = p.m_20299_(partial);
        final Vec3 dir = p.m_20252_(partial);

        // precise-aim hit: blocks (outline shape) ...
        final Vec3 end = eye.m_82549_(dir.m_82490_(RANGE));
        // The block ray uses outline shapes, ignores fluids and runs the full RANGE.
        final BlockHitResult block = p.m_9236_().m_45547_(new ClipContext(eye, end,
            net.minecraft.world.level.ClipContext.Block.OUTLINE,
            net.minecraft.world.level.ClipContext.Fluid.NONE, p));
        // Defaults for a miss: the hit sits at the ray's far end, 128 blocks out.
        Vec3 hit = end;
        double reach = RANGE;
        String kind = "miss";
        if (block.m_6662_() != HitResult.Type.MISS) {
            hit = block.m_82450_();
            // reach shrinks to the block distance, so the entity search below finds only entities
            // in front of the block.
            reach = eye.m_82554_(hit);
            kind = "block";
        }
        // ... then entities, nearer than the block
        final Vec3 reachEnd = eye.m_82549_(dir.m_82490_(reach));
        final AABB box = p.m_20191_().m_82369_(dir.m_82490_(reach)).m_82400_(1.0D);
        // The search is bounded by reachEnd and by reach squared. The filter rejects p itself and
        // any entity whose m_20201_() equals p's.
        final EntityHitResult entityHit = ProjectileUtil.m_37287_(p,
            eye, reachEnd, box,
            e -> !e.m_5833_() && e.m_6087_() && e != p
                && e.m_20201_() != p.m_20201_(),
            reach * reach);
        Entity target = null;
        // An entity hit replaces the block or miss result.
        if (entityHit != null) {
            hit = entityHit.m_82450_();
            target = entityHit.m_82443_();
            kind = "entity";
        }

        // living entity under the cross → eased red cue, pop on acquire
        final boolean living = target instanceof LivingEntity le && le.m_6084_();
        final int targetId = living ? target.m_19879_() : Integer.MIN_VALUE;
        // Acquiring a target pops only when the id differs from the previous frame's.
        if (living && targetId != lastTarget) {
            popAt = now;
        }
        lastTarget = targetId;
        final float targetRed = living ? 1f : 0f;
        // eased, so the cue glides rather than flips
        redness += (targetRed - redness) * (1f - (float) Math.exp(-dt / 70f));
        if (fresh) {
            redness = targetRed;
        }

        // aim point: the cross stays on screen centre
        final float tx = screenWidth / 2f;
        final float ty = screenHeight / 2f;
        smoothX = tx;
        smoothY = ty;

        final int hero = hero(p);
        final float charge = charge(p, partial, hero);
        final double guiScale = mc.m_91268_().m_85449_();

        RenderSystem.enableBlend();
        if (style == SkillHud42Config.Crosshair.VANILLA) {
            vanillaMark(guiGraphics, smoothX, smoothY);
        } else {
            // Pop falls linearly from 1 at acquisition to 0 after 180 ms; 90 ms later it is 0.5.
            final float pop = popAt == Long.MIN_VALUE
                ? 0f : Math.max(0f, 1f - (now - popAt) / 180f);
            draw(guiGraphics, smoothX, smoothY, guiScale, hero, redness, pop, charge);
            // The shoulder view skips the attack indicator.
            if (!shoulder) {
                attackIndicator(mc, guiGraphics, p, screenWidth, screenHeight);
            }
        }
        RenderSystem.defaultBlendFunc();

        // Statistics are written only on frames that were drawn.
        frames++;
        if (shoulder) {
            shoulderFrames++;
        } else {
            firstFrames++;
        }
        lastMode = shoulder ? "shoulder" : "first";
        lastStyle = style.name();
        lastHero = hero == SUPERMAN ? "superman" : hero == SHAZAM ? "shazam" : "none";
        lastX = smoothX;
        lastY = smoothY;
        lastRawX = tx;
        lastRawY = ty;
        lastHitX = hit.f_82479_;
        lastHitY = hit.f_82480_;
        lastHitZ = hit.f_82481_;
        lastHitDistance = eye.m_82554_(hit);
        lastHitKind = kind;
        // Empty when no entity was hit; otherwise the registry key of the entity's type.
        lastEntity = target == null ? ""
            : String.valueOf(BuiltInRegistries.f_256780_.m_7981_(target.m_6095_()));
        lastRed = redness;
        lastCharge = charge;
        // Copied from the latest AFTER_SKY capture, not from this overlay call.
        lastCamX = camPos.f_82479_;
        lastCamY = camPos.f_82480_;
        lastCamZ = camPos.f_82481_;
    }

    /** 0..1 carried charge, or -1 when no ring is shown. */
    private static float charge(final LocalPlayer p, final float partial,
                                final int hero) {
        // Each source is clamped to 0..1. A hero without a visible charge falls through to −1,
        // which draw takes as "no ring".
        if (hero == SUPERMAN && Punch24Client.chargeVisible()) {
            return Mth.m_14036_(Punch24Client.chargeProgress(), 0f, 1f);
        }
        if (hero == SHAZAM && Shazam42.chargeKind(p) != 0) {
            return Mth.m_14036_(Shazam42.charge(p, partial), 0f, 1f);
        }
        return -1f;
    }

    /** The drawn cross: dark outline, eased core colour, suit-tipped edges. */
    private static void draw(final GuiGraphics g, final float x, final float y,
                             final double gs, final int hero, final float red,
                             final float pop, final float charge) {
        // All geometry is in framebuffer pixels (GUI units × scale). At scale 2: thick 1, len 6,
        // gap 5. A 320×240 GUI gives a centre block at x 320..321, a right bar at 326..332 and a
        // left bar at 309..315, 5 pixels clear on both sides.
        final float scale = (float) gs;
        final int thick = Math.max(1, Math.round(scale * 0.5f));
        final int len = Math.max(3, Math.round(scale * 3f));
        final float gapF = scale * 2.5f;
        final int gap = Math.max(2, Math.round(gapF));
        final int px = Math.round(x * scale);
        final int py = Math.round(y * scale);
        final int b0x = px - thick / 2;
        final int b0y = py - thick / 2;
        // centre of the middle block
        final float cxF = b0x + thick / 2f;
        final float cyF = b0y + thick / 2f;
        final int rightStart = (int) Math.ceil(cxF + gap);
        final int leftEnd = (int) Math.floor(cxF - gap);
        final int downStart = (int) Math.ceil(cyF + gap);
        final int upEnd = (int) Math.floor(cyF - gap);
        // The core RGB blends white into red by the redness value at 0xD9 alpha; for example, 0.5
        // gives 0xFF9D98.
        final int core = 0xD9000000 | lerp(0xFFFFFF, 0xFF3B30, red);
        final int outline = 0xCC000000 | (hero == SUPERMAN ? 0x2A1E00
            : hero == SHAZAM ? 0x041A3A : 0x000000);
        // 0 stands for "no edge", and the edge pass is skipped for a player with no hero form.
        final int edge = hero == SUPERMAN ? 0x55FFC93C
            : hero == SHAZAM ? 0x5578C8FF : 0;
        final PoseStack pose = g.m_280168_();
        pose.m_85836_();
        // integer geometry in unscaled units → the bars land exactly on
        // pixels of the real framebuffer at any GUI scale
        pose.m_85841_(1f / scale, 1f / scale, 1f);
        // edge → outline → core, each pass insetting by one pixel so the
        // stack reads as border + border + fill
        final int[][] parts = {{rightStart, b0y, rightStart + len, b0y + thick},
            {leftEnd - len, b0y, leftEnd, b0y + thick},
            {b0x, downStart, b0x + thick, downStart + len},
            {b0x, upEnd - len, b0x + thick, upEnd},
            {b0x, b0y, b0x + thick, b0y + thick}};
        // The passes run from widest to narrowest (+2, then +1, then exact), so each later fill
        // overdraws the middle of the one before.
        if (edge != 0) {
            for (final int[] q : parts) {
                g.m_280509_(q[0] - 2, q[1] - 2, q[2] + 2, q[3] + 2, edge);
            }
        }
        for (final int[] q : parts) {
            g.m_280509_(q[0] - 1, q[1] - 1, q[2] + 1, q[3] + 1, outline);
        }
        for (final int[] q : parts) {
            g.m_280509_(q[0], q[1], q[2], q[3], core);
        }
        // charge ring: a circle, sweeping clockwise from north
        if (charge >= 0f) {
            // The ring sits outside the bar tips; at scale 2 its radius is 5 + 6 + 3 = 14 pixels.
            final float r = gap + len + Math.max(3f, scale * 1.5f);
            ring(g, cxF, cyF, r, Math.max(1, thick), charge,
                hero == SUPERMAN ? 0xE6FFC93C
                    : hero == SHAZAM ? 0xE68FD0FF : 0xE6FFFFFF);
        }
        // Pops the scaled pose pushed above, so later GUI drawing is unaffected.
        pose.m_85849_();
    }

    /**
     * Clockwise arc ring (north, 12 o'clock, first); the unfilled track is
     * translucent so the charged part stays legible at a glance.
     */
    private static void ring(final GuiGraphics g, final float cx, final float cy,
                             final float r, final int thick, final float share,
                             final int color) {
        // Scans a square just larger than the ring around the floor of the centre and keeps pixels
        // whose centre lies within half of radius r. thick 1 gives a band 1.5 pixels wide.
        final int reach = (int) Math.ceil(r + thick) + 1;
        final float half = thick / 2f + 0.25f;
        for (int dy = -reach; dy <= reach; dy++) {
            for (int dx = -reach; dx <= reach; dx++) {
                final float fx = (int) Math.floor(cx) + dx + 0.5f - cx;
                final float fy = (int) Math.floor(cy) + dy + 0.5f - cy;
                final float d = (float) Math.sqrt(fx * fx + fy * fy);
                if (Math.abs(d - r) > half) {
                    continue;
                }
                // atan2(fx, −fy) is 0 straight up and 0.25 to the right, since screen y grows
                // downward, so the fraction grows clockwise. With share 0, pixels exactly above a
                // centre ending in .5 still count as filled.
                float a = (float) (Math.atan2(fx, -fy) / (Math.PI * 2.0));
                if (a < 0f) {
                    a += 1f;
                }
                final int rx = (int) Math.floor(cx) + dx;
                final int ry = (int) Math.floor(cy) + dy;
                g.m_280509_(rx, ry, rx + 1, ry + 1,
                    a <= share ? color : 0x66000000);
            }
        }
    }

    /** The vanilla sprite, in its own invert blend. */
    private static void vanillaMark(final GuiGraphics g, final float x, final float y) {
        // The inverting blend keeps the mark visible on both light and dark backgrounds. The 15×15
        // sprite is offset by −7 to centre it.
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
            GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        g.m_280218_(VANILLA_ICONS, Math.round(x) - 7, Math.round(y) - 7, 0, 0, 15, 15);
    }

    /**
     * Vanilla attack-indicator mode CROSSHAIR under the style, since the
     * vanilla crosshair element that draws it is replaced.
     */
    private static void attackIndicator(final Minecraft mc, final GuiGraphics g,
                                        final LocalPlayer p, final int w, final int h) {
        // Drawn only when the attack-indicator option is set to the crosshair position.
        if (mc.f_91066_.m_232120_().m_231551_() != AttackIndicatorStatus.CROSSHAIR) {
            return;
        }
        final float attackStrength = p.m_36403_(0f);
        boolean full = false;
        if (mc.f_91076_ instanceof LivingEntity && attackStrength >= 1f) {
            full = p.m_36333_() > 5f
                && mc.f_91076_.m_6084_();
        }
        // The icon sits centred horizontally, 9 GUI units below the centre (h/2 − 7 + 16).
        final int iconY = h / 2 - 7 + 16;
        final int iconX = w / 2 - 8;
        RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.ONE_MINUS_DST_COLOR,
            GlStateManager.DestFactor.ONE_MINUS_SRC_COLOR,
            GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ZERO);
        if (full) {
            g.m_280218_(VANILLA_ICONS, iconX, iconY, 68, 94, 16, 16);
        } else if (attackStrength < 1f) {
            // The bar fills 17 pixels at most; a strength of 0.5 fills 8.
            final int filled = (int) (attackStrength * 17f);
            g.m_280218_(VANILLA_ICONS, iconX, iconY, 36, 94, 16, 4);
            g.m_280218_(VANILLA_ICONS, iconX, iconY, 52, 94, filled, 4);
        }
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Per-channel linear blend with t clamped to 0..1, returning RGB only. The caller ORs in the
     * alpha.
     */
    private static int lerp(final int c0, final int c1, final float t) {
        final float u = Mth.m_14036_(t, 0f, 1f);
        final int r = Math.round(((c0 >> 16) & 255) + (((c1 >> 16) & 255) - ((c0 >> 16) & 255)) * u);
        final int gn = Math.round(((c0 >> 8) & 255) + (((c1 >> 8) & 255) - ((c0 >> 8) & 255)) * u);
        final int b = Math.round((c0 & 255) + ((c1 & 255) - (c0 & 255)) * u);
        return (r << 16) | (gn << 8) | b;
    }

    // ------------------------------------------------------------------
    // registration
    // ------------------------------------------------------------------

    @Mod.EventBusSubscriber(modid = "brivilia",
        bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

        private Setup() {
        }

        /**
         * Runs on the mod bus during overlay registration. Placing the overlay above the vanilla
         * crosshair makes it draw after that element on frames where both render.
         */
        @SubscribeEvent
        public static void heroCrosshairOverlay(final RegisterGuiOverlaysEvent e) {
            // above the vanilla crosshair
            e.registerAbove(VanillaGuiOverlay.CROSSHAIR.id(), "hero_crosshair43",
                HeroCrosshair43::overlay);
        }
    }
}
