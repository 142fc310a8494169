/*
 * Keeps per-player firing state for scorch marks and feeds it to the marks, smoke and draw helpers
 * once per client tick and once per rendered frame. The END-phase tick resets everything when the
 * level changes or the feature is off. It then refreshes a pen per player in ScorchMarks40.pens(),
 * keyed by entity id, collects the pens that are firing or down into the active array, and
 * advances marks and smoke before copying their counters into the public fields. In each frame the
 * cutout stage (or the particles stage as a fallback) lays and draws marks and captures the level
 * pose. The AFTER_LEVEL stage reuses that pose for smoke. Failures are counted, and only the first
 * is logged.
 */
package dev.brivilia.scorch40.client;

import com.mojang.logging.LogUtils;

import dev.brivilia.client.ClientPowers;
import dev.brivilia.scorch40.Scorch40Config;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * Client entry for scorch marks. The tick tracks which players are firing and gathers their
 * hit candidates; the render stages lay and draw the marks and the smoke.
 * Public fields are counters for QA.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ScorchClient40 {
    static final Logger LOG = LogUtils.getLogger();

    public static final int CAP = 4096;
    /**
     * These counters mirror fields of ScorchMarks40, ScorchDraw40, ScorchSmoke40 and
     * ScorchTexture40; publish copies them at the end of each tick that does not fail, so between
     * ticks they hold the last published values.
     */
    public static int segments;
    public static int spots;
    public static int maxSegments;
    public static int segmentsEver;
    public static int spotsEver;
    public static int dropped;
    public static int removedByBlock;
    public static int expired;
    public static int commits;
    public static int breaksPlane;
    public static int breaksJump;
    public static int breaksOther;
    public static int layFrames;
    public static int firstPersonLayFrames;
    public static int blastLayFrames;
    public static int drawFrames;
    public static int lastDrawnSegments;
    public static int lastDrawnSpots;
    public static int clippedPieces;
    public static int charQuads;
    public static int hotQuads;
    public static int smokeQuads;
    public static int wisps;
    public static int wispsSpawned;
    public static int smokeFrames;
    public static int firingPlayers;
    public static int remoteFiringPlayers;
    public static int cutoutFrames;
    public static int textureUploads;
    /**
     * Incremented on every failure passed to fail; lastError keeps only the most recent place and
     * exception text.
     */
    public static int errors;
    public static String lastError = "";
    /**
     * Set by marks in each frame that lays, not by publish.
     */
    public static double lastLayMicros;
    public static double lastDrawMicros;
    public static int fallbackFrames;

    /**
     * Compared by identity with the current level; a different level triggers clearAll, and marks
     * draws nothing until the tick has adopted the new level here.
     */
    private static Object lastLevel;
    private static boolean warned;

    /**
     * Filled by marks from the frame's pose stack and read again by smoke in the same frame;
     * poseThisFrame says whether the copy belongs to the current frame.
     */
    private static final Matrix4f LEVEL_POSE = new Matrix4f();
    private static boolean poseThisFrame;
    /**
     * Cleared at AFTER_SKY and set at AFTER_CUTOUT_BLOCKS, so the particles fallback runs only in
     * frames where the cutout stage did not.
     */
    private static boolean cutoutThisFrame;

    /**
     * The first activeN slots hold this tick's firing or down pens; capacity starts at 8 and
     * doubles, and slots past activeN are kept null so no player is referenced from here.
     */
    private static ScorchMarks40.Pen[] active = new ScorchMarks40.Pen[8];
    private static int activeN;

    private ScorchClient40() {
    }

    /**
     * The active array keeps its capacity, but every slot is nulled and the count drops to zero.
     */
    static void clearAll() {
        ScorchMarks40.clear();
        ScorchSmoke40.clear();
        activeN = 0;
        for (int i = 0; i < active.length; i++) active[i] = null;
    }

    /** QA hook: clears all marks and smoke. */
    public static void qaClearAll() {
        clearAll();
    }

    /**
     * After the first failure, warned stays set, so later failures only bump errors and overwrite
     * lastError.
     */
    private static void fail(String where, Throwable e) {
        errors++;
        lastError = where + ": " + e;
        if (!warned) {
            warned = true;
            LOG.error("Scorch40: " + where + " failed (further errors are only counted)", e);
        }
    }

    @SubscribeEvent
    public static void scorch40ClientTick(TickEvent.ClientTickEvent event) {
        // Work runs once per client tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        try {
            // With no level, state is cleared once on the transition and lastLevel is forgotten,
            // so later empty ticks cost nothing.
            if (level == null) {
                if (lastLevel != null) {
                    clearAll();
                    lastLevel = null;
                }
                return;
            }
            if (level != lastLevel) {
                clearAll();
                lastLevel = level;
            }
            if (!Scorch40Config.scorchMarks()) {
                // Disabled: clear once if anything is still around.
                if (ScorchMarks40.alive > 0 || ScorchMarks40.spotsAlive > 0
                        || ScorchSmoke40.n > 0 || !ScorchMarks40.pens().isEmpty()) {
                    clearAll();
                }
                return;
            }
            if (mc.m_91104_()) return;
            // This tick value stamps every pen seen below; the removeIf pass treats any other
            // stamp as a departed player.
            long tick = level.m_46467_();
            int firing = 0;
            int remote = 0;
            // The active list is rebuilt from scratch on each tick.
            activeN = 0;
            for (AbstractClientPlayer p : level.m_6907_()) {
                ScorchMarks40.Pen pen = ScorchMarks40.pens().get(p.m_19879_());
                if (pen == null) {
                    pen = new ScorchMarks40.Pen();
                    ScorchMarks40.pens().put(p.m_19879_(), pen);
                }
                pen.player = p;
                // The player reference is refreshed on every tick because a pen outlives a single
                // entity object.
                pen.seen = tick;

                boolean on = false;
                boolean blast = false;
                // A pen counts as firing only when all of these checks pass and the ultimate phase
                // is not 3; otherwise both on and blast stay false.
                if (ClientPowers.suited(p) && !p.m_20145_() && !p.m_5833_()) {
                    ClientPowers.AbilityState ability = ClientPowers.getAbilities(p);
                    // No marks during ultimate phase 3.
                    if (ability.ultimatePhase() != 3) {
                        blast = ability.blastTicks() > 0;
                        on = blast || ClientPowers.get(p).heating();
                    }
                }
                // Switching between blast and heat while firing restarts the firing count.
                if (on && pen.firing && pen.blast != blast) pen.firingTicks = 0;
                pen.firing = on;
                pen.blast = blast;
                // This counts consecutive firing ticks: the first firing tick gives 1, and any
                // non-firing tick resets it to 0.
                pen.firingTicks = on ? pen.firingTicks + 1 : 0;
                // Hit candidates are only gathered for the non-blast beam.
                candidates(level, pen, p, on && !blast);
                if (on) {
                    firing++;
                    if (p != mc.f_91074_) remote++;
                }
                // The array is grown before the write below, so with 8 full slots a 9th pen gets a
                // 16-slot array.
                if ((on || pen.down) && activeN == active.length) {
                    ScorchMarks40.Pen[] grown = new ScorchMarks40.Pen[activeN * 2];
                    System.arraycopy(active, 0, grown, 0, activeN);
                    active = grown;
                }
                // A pen that is down but no longer firing stays active, so marks keeps calling lay
                // for it.
                if (on || pen.down) active[activeN++] = pen;
            }
            // Null out stale slots past the active count.
            for (int i = activeN; i < active.length && active[i] != null; i++) active[i] = null;
            // Every active pen was stamped this tick, so a map no larger than activeN can hold no
            // stale pen and the scan is skipped.
            if (ScorchMarks40.pens().size() > activeN) {
                // Drop pens of players no longer in the level.
                ScorchMarks40.pens().values().removeIf(pen -> {
                    if (pen.seen != tick) {
                        // penUp runs before the pen leaves the map, and the player reference is
                        // dropped with it.
                        ScorchMarks40.penUp(pen);
                        pen.player = null;
                        return true;
                    }
                    return false;
                });
            }
            firingPlayers = firing;
            remoteFiringPlayers = remote;
            // Marks advance before smoke, and publish runs last so the counters reflect this
            // tick's results.
            ScorchMarks40.tick(level, tick);
            ScorchSmoke40.tick(level, tick);
            publish();
        } catch (RuntimeException | LinkageError e) {
            // A marks-layer fault must never reach the shared client tick.
            fail("tick", e);
        }
    }

    /** Collects living entities near the player's 32-block view ray as hit candidates. */
    private static void candidates(ClientLevel level, ScorchMarks40.Pen pen, AbstractClientPlayer p,
                                   boolean want) {
        // Stale entity references are nulled so a pen that stops beaming holds no entities.
        if (!want) {
            for (int i = 0; i < pen.candN; i++) pen.cand[i] = null;
            pen.candN = 0;
            return;
        }
        Vec3 eye = p.m_146892_();
        Vec3 end = eye.m_82549_(p.m_20252_(1f).m_82490_(32.0));
        // The search box spans from the eye to a point 32 blocks along the look direction and is
        // expanded by 3; the shooter is excluded by the filter.
        List<LivingEntity> list = level.m_6443_(LivingEntity.class,
                new AABB(eye, end).m_82400_(3.0), e -> e != p && e.m_6084_());
        int n = list.size();
        // The array grows to the larger of n and double its length: with 4 slots, 5 hits give 8
        // slots and 20 hits give 20.
        if (n > pen.cand.length) pen.cand = new LivingEntity[Math.max(n, pen.cand.length * 2)];
        for (int i = 0; i < n; i++) pen.cand[i] = list.get(i);
        // Slots between the new count and the old count still point at last tick's entities.
        for (int i = n; i < pen.candN; i++) pen.cand[i] = null; // clear the stale tail
        pen.candN = n;
    }

    private static void publish() {
        segments = ScorchMarks40.alive;
        spots = ScorchMarks40.spotsAlive;
        maxSegments = ScorchMarks40.maxAlive;
        segmentsEver = ScorchMarks40.segmentsEver;
        spotsEver = ScorchMarks40.spotsEver;
        dropped = ScorchMarks40.dropped;
        removedByBlock = ScorchMarks40.removedByBlock;
        expired = ScorchMarks40.expired;
        commits = ScorchMarks40.commits;
        breaksPlane = ScorchMarks40.breaksPlane;
        breaksJump = ScorchMarks40.breaksJump;
        breaksOther = ScorchMarks40.breaksOther;
        layFrames = ScorchMarks40.layFrames;
        firstPersonLayFrames = ScorchMarks40.firstPersonLayFrames;
        blastLayFrames = ScorchMarks40.blastLayFrames;
        drawFrames = ScorchMarks40.drawFrames;
        lastDrawnSegments = ScorchMarks40.lastDrawnSegments;
        lastDrawnSpots = ScorchMarks40.lastDrawnSpots;
        clippedPieces = ScorchMarks40.clippedPieces;
        charQuads = ScorchDraw40.lastCharQuads;
        hotQuads = ScorchDraw40.lastHotQuads;
        smokeQuads = ScorchDraw40.lastSmokeQuads;
        wisps = ScorchSmoke40.n;
        wispsSpawned = ScorchSmoke40.spawned;
        smokeFrames = ScorchSmoke40.drawnFrames;
        textureUploads = ScorchTexture40.uploads;
    }

    // ---- marks after cutout blocks (or after particles as fallback), smoke after the level ---

    @SubscribeEvent
    public static void scorch40RenderStage(RenderLevelStageEvent event) {
        RenderLevelStageEvent.Stage stage = event.getStage();
        if (stage == RenderLevelStageEvent.Stage.AFTER_SKY) cutoutThisFrame = false;
        else if (stage == RenderLevelStageEvent.Stage.AFTER_CUTOUT_BLOCKS) {
            cutoutThisFrame = true;
            marks(event);
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
            // Fallback when the cutout stage did not run this frame and shader transparency is off.
            if (!cutoutThisFrame && !Minecraft.m_91085_()) {
                fallbackFrames++;
                marks(event);
            }
        } else if (stage == RenderLevelStageEvent.Stage.AFTER_LEVEL) smoke(event);
    }

    private static void marks(RenderLevelStageEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        // The flag is reset first, so any early return below leaves smoke skipped for this frame.
        poseThisFrame = false;
        if (level == null || level != lastLevel || !Scorch40Config.scorchMarks()) return;
        try {
            float partial = event.getPartialTick();
            double now = (double) level.m_46467_() + partial;
            // The pose is copied before laying so that smoke later in the frame can reuse it even
            // if drawing returns early.
            LEVEL_POSE.set(event.getPoseStack().m_85850_().m_252922_());
            poseThisFrame = true;
            long t0 = Util.m_137569_();
            for (int i = 0; i < activeN; i++) {
                ScorchMarks40.Pen pen = active[i];
                if (pen == null || pen.player == null) continue;
                // Only pens that are firing or down lay new marks; the rest stay in the list
                // without work.
                if (pen.firing || pen.down) ScorchMarks40.lay(level, pen, partial, now);
            }
            long t1 = Util.m_137569_();
            lastLayMicros = (t1 - t0) / 1000.0;
            // Laying still ran and was timed; drawing is skipped when no segment or spot is alive.
            if (ScorchMarks40.alive == 0 && ScorchMarks40.spotsAlive == 0) return;
            // Without a texture, nothing is drawn and cutoutFrames is not incremented.
            if (!ScorchDraw40.texture()) return;
            Camera camera = event.getCamera();
            Vec3 cp = camera.m_90583_();
            ScorchDraw40.begin(cp.f_82479_, cp.f_82480_, cp.f_82481_, camera.m_253058_(), LEVEL_POSE);
            ScorchMarks40.draw(now);
            ScorchDraw40.flushMarks();
            lastDrawMicros = (Util.m_137569_() - t1) / 1000.0;
            cutoutFrames++;
        } catch (RuntimeException | LinkageError e) {
            // abandon is called before the failure is recorded, after any begin that ran above.
            ScorchDraw40.abandon();
            fail("marks", e);
        }
    }

    // ---- AFTER_LEVEL — smoke billboards over everything --------------------------------------

    private static void smoke(RenderLevelStageEvent event) {
        // Smoke needs a pose captured by marks earlier in this frame; the flag is cleared in both
        // paths so the next frame must capture a fresh one.
        if (!poseThisFrame || ScorchSmoke40.n == 0) {
            poseThisFrame = false;
            return;
        }
        poseThisFrame = false;
        try {
            if (!ScorchDraw40.texture()) return;
            Camera camera = event.getCamera();
            Vec3 cp = camera.m_90583_();
            ScorchDraw40.begin(cp.f_82479_, cp.f_82480_, cp.f_82481_, camera.m_253058_(), LEVEL_POSE);
            ScorchSmoke40.draw(camera, event.getPartialTick());
            ScorchDraw40.flushSmoke();
        } catch (RuntimeException | LinkageError e) {
            ScorchDraw40.abandon();
            fail("smoke", e);
        }
    }

    @SubscribeEvent
    public static void scorch40LoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Clearing lastLevel makes the next level seen by the tick count as new.
        clearAll();
        lastLevel = null;
    }
}
