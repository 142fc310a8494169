/*
 * Decodes a fixed set of texture images on worker threads ahead of time, then registers them as
 * textures on the calling thread, one per call. start() turns every path into a location and
 * counts those that are already registered or absent from resources. It queues an asynchronous
 * decode for each of the rest in the static JOBS list. Each step() takes the first finished decode
 * from JOBS, wraps it in an Ahead texture, registers it and updates the public counters. Ahead
 * hands its pre-decoded image to the first load, so registration does not read the file again.
 */
package dev.brivilia.ironman43.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SimpleTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Asynchronous texture registration. Call {@link #start()} once resources are loaded;
 * call {@link #step()} repeatedly until it returns true. Registered textures behave
 * like normal SimpleTexture instances for the GL thread; only image decode happens on workers.
 */
public final class TexAhead43 {
    /** Pack-relative paths, no namespace prefix. */
    static final String[] PATHS = {
            "textures/fx/ironman43c/cannon.png","textures/fx/ironman43c/cannon_s.png","textures/fx/ironman43c/cannon_g.png","textures/fx/ironman43c/cannon_p.png","textures/fx/ironman43c/cannon_e.png",
            "textures/fx/ironman43c/white.png","textures/fx/ironman43c/nano.png","textures/fx/ironman43c/nano_s.png","textures/fx/ironman43c/nano_g.png","textures/fx/ironman43c/nano_gd.png",
            "textures/fx/ironman43c/paint1.png","textures/fx/ironman43c/paint2.png","textures/fx/ironman43c/paint3.png","textures/fx/ironman43c/nano1.png","textures/fx/ironman43c/nano2.png",
            "textures/fx/ironman43c/nano3.png","textures/fx/ironman43c/glow.png","textures/fx/ironman43c/beam.png","textures/fx/ironman43c/flare.png","textures/fx/ironman43c/clawpbr_glow.png",
            "textures/entity/ironman/weapons43.png","textures/entity/ironman/weapons43_glow.png","textures/entity/ironman/weapons43_white.png",
            "textures/entity/ironman/weapons43_bloom.png","textures/entity/ironman/weapons43_flame.png","textures/entity/ironman/weapons43_jet.png","textures/entity/ironman/weapons43_jet_add.png",
            "textures/fx/ironman43w/hex.png","textures/fx/ironman43w/glow.png","textures/fx/ironman43w/beam.png","textures/fx/ironman43w/ring.png","textures/fx/ironman43w/flare.png",
            "textures/fx/ironman43w/slash.png","textures/fx/ironman43w/crack.png","textures/fx/ironman43w/dust.png","textures/fx/ironman43w/arraypbr_glow.png","textures/fx/ironman43w/katarpbr_glow.png","textures/fx/ironman43w/malletpbr_glow.png","textures/fx/ironman43w/rampbr_glow.png",
            "textures/fx/ironman43/rep_beam.png","textures/fx/ironman43/rep_flare.png","textures/fx/ironman43/rep_glow.png","textures/fx/ironman43/rep_ring.png","textures/fx/ironman43/rep_white.png","textures/fx/ironman43/rep_nano.png","textures/fx/ironman43/rep_nano1.png","textures/fx/ironman43/rep_nano2.png","textures/fx/ironman43/rep_nano3.png","textures/fx/ironman43/rep_nano_glint.png",
            "textures/fx/ironman43/uni_beam.png","textures/fx/ironman43/uni_core.png","textures/fx/ironman43/uni_flare.png","textures/fx/ironman43/uni_glow.png","textures/fx/ironman43/uni_ring.png",
            "textures/fx/ironman43l/white.png","textures/fx/ironman43l/nano.png","textures/fx/ironman43l/nano1.png","textures/fx/ironman43l/nano2.png","textures/fx/ironman43l/nano3.png","textures/fx/ironman43l/nano_glint.png",
            "textures/fx/ironman43f/core.png","textures/fx/ironman43f/diamond.png","textures/fx/ironman43f/flame.png","textures/fx/ironman43f/glow.png","textures/fx/ironman43f/plume.png","textures/fx/ironman43f/ring.png","textures/fx/ironman43f/smoke.png","textures/fx/ironman43f/vapour.png",
            "textures/clash43/atlas.png","textures/clash43/atlas_alpha.png",
        };

    private static final class Job {
        final ResourceLocation loc;
        /**
         * Completes with the decoded TextureImage; the wildcard type is cast back to TextureImage
         * in send.
         */
        final CompletableFuture<?> image; // TextureImage after load
        Job(ResourceLocation l, CompletableFuture<?> i) { loc = l; image = i; }
    }

    /** SimpleTexture subtype whose first load uses an already-decoded image. */
    private static final class Ahead extends SimpleTexture {
        private TextureImage image; // handed out once; the caller owns it afterwards
        Ahead(ResourceLocation l, TextureImage img) { super(l); image = img; }

        /**
         * The first load returns the image given to the constructor. Every later load, such as a
         * reload, falls back to the superclass and reads the resource itself.
         */
        @Override protected TextureImage m_6335_(ResourceManager rm) {
            TextureImage i = image; image = null; // don't hold it twice
            return i != null ? i : super.m_6335_(rm);
        }

        static CompletableFuture<?> decode(ResourceManager rm, ResourceLocation loc) {
            // The supplier runs on the executor from Util.m_183991_() rather than on the thread
            // that called start().
            return CompletableFuture.supplyAsync(() -> TextureImage.m_118155_(rm, loc), Util.m_183991_());
        }

        /**
         * Returns the registered texture, or null when the image is null or the location already
         * has a texture; step counts a null result as skipped.
         */
        static Ahead send(TextureManager tm, ResourceLocation loc, Object decoded) {
            TextureImage img = (TextureImage) decoded;
            if (img == null) return null;
            if (tm.m_174786_(loc, null) != null) { // someone got there first
                // The image never reached a texture, so nothing else would release its native
                // memory.
                img.close();
                return null;
            }
            Ahead t = new Ahead(loc, img);
            // From here the texture manager holds t, and its first load consumes img.
            tm.m_118495_(loc, t);
            return t;
        }
    }

    private static final List<Job> JOBS = new ArrayList<>();
    /**
     * Set by the first start() and never cleared, so later calls queue nothing.
     */
    private static boolean started;

    // counters
    public static int registered, skipped, missing, failed;
    /**
     * Largest time, in nanoseconds, that one successful send plus its read-back took inside
     * step().
     */
    public static long longestNanos;
    public static long frame; // incremented by Frames43 every render frame

    private TexAhead43() {}

    /** Queue a decode for every path that exists and isn't registered yet. */
    public static void start() {
        if (started) return;
        started = true;
        Minecraft mc = Minecraft.m_91087_();
        TextureManager tm = mc.m_91097_();
        ResourceManager rm = mc.m_91098_();
        for (String p : PATHS) {
            ResourceLocation loc = new ResourceLocation("brivilia", p);
            // A location that already has a texture is counted in skipped and is not decoded.
            if (tm.m_174786_(loc, null) != null) { skipped++; continue; }
            // There is no resource for this location, so it is counted in missing and no decode is
            // queued.
            if (rm.m_213713_(loc).isEmpty()) { missing++; continue; }
            JOBS.add(new Job(loc, Ahead.decode(rm, loc)));
        }
    }

    /** Drain one finished decode per call. Returns true once no jobs remain. */
    public static boolean step() {
        // Scans in queue order and passes over unfinished decodes, so a slow one does not hold
        // back later ones; at most one job is handled per call. Example: with jobs [A pending, B
        // done], B is registered, [A] remains and the call returns false.
        for (int i = 0; i < JOBS.size(); i++) {
            Job job = JOBS.get(i);
            if (!job.image.isDone()) continue;
            // Removing the job before registering it means each job is handled only once;
            // returning right after makes the index shift harmless.
            JOBS.remove(i);
            long t0 = System.nanoTime();
            TextureManager tm = Minecraft.m_91087_().m_91097_();
            Ahead t = Ahead.send(tm, job.loc, job.image.getNow(null));
            // A null send is counted as skipped and is not timed. Otherwise the slot is read back,
            // and the job counts as registered only if the slot still holds t.
            if (t == null) { skipped++; return JOBS.isEmpty(); }
            else if (tm.m_174786_(job.loc, null) == t) registered++;
            else failed++;   // something replaced the slot under us
            longestNanos = Math.max(longestNanos, System.nanoTime() - t0);
            return JOBS.isEmpty();
        }
        // Reached when nothing finished during this call. Before start() the list is empty, so
        // this returns true.
        return JOBS.isEmpty();
    }

    /**
     * Unlike step(), this stays false until start() has run.
     */
    public static boolean done() { return started && JOBS.isEmpty(); }

    /** Counts render frames. */
    @Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
    public static final class Frames43 {
        private Frames43() {}
        @SubscribeEvent public static void texAheadFrame43(TickEvent.RenderTickEvent e) {
            // Counting only the START phase adds one per render tick rather than two.
            if (e.phase == TickEvent.Phase.START) frame++;
        }
    }
}
