/*
 * Drives the client-side effects of solar absorption from the per-player layers in
 * Solar26Client.LAYERS. tick runs once per client tick: it refreshes the cached sun direction,
 * plays a one-shot chime when a player's energy crosses full, starts one positional Hum per nearby
 * active player, prunes hums whose player left or whose sound went stale, and sets localTint from
 * the local player's aura. overlay reads localTint each frame to paint a gold vignette, and reset
 * drops every hum and the tint. Public static fields hold counters and last-seen values.
 */
package dev.brivilia.solar26;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side solar absorption effects: the looping charge hum, the full-charge
 * chime and the first-person aura tint.
 */
public final class SolarAbsorbFx {
    public static final int CORE_RGB = 0xFFE27A, GOLD_RGB = 0xFFC43D, AMBER_RGB = 0xFF9A1F;
    static final ResourceLocation ATLAS = new ResourceLocation("brivilia", "textures/fx/solar38.png");
    public static final float VIGNETTE = 0.5f;
    private static final ResourceLocation HUM = new ResourceLocation("brivilia", "solar_charge");
    /**
     * At most one hum per player; tick replaces an entry whose sound went stale, and tick or reset
     * remove entries, ending the Hum first.
     */
    private static final Map<AbstractClientPlayer, Hum> HUMS = new HashMap<>();
    /**
     * Ticks a hum may go without passing m_120403_ (and without reporting m_7801_) before it
     * counts as stale and is replaced or dropped.
     */
    private static final long HUM_RETRY = 20;
    /**
     * Written by tick and read by overlay; zero means no vignette.
     */
    private static float localTint;
    /**
     * Shared sun direction, (0, 1, 0) until updateSun first runs.
     */
    private static float sunX, sunY = 1, sunZ;

    private SolarAbsorbFx() {}

    public static int frames, streamsLastFrame;
    public static float lastIntensity, lastChestGlow;
    /**
     * tick compares this field by identity, so the initial constant forces one sun computation
     * before the 20-tick cadence applies.
     */
    public static Vec3 lastSunDir = Vec3.f_82478_;
    public static int motes;
    public static int chimes; // one-shot full-charge chimes fired
    public static int humStarts, activeHums, humResets, tintFrames;
    public static int ringFrames, lastRayCount;
    public static float lastDirectionSpread;
    public static int lastMoteCount;
    // aura counters
    public static int auraFrames;
    public static float lastAuraLevel;
    public static int lastAuraMode;
    public static int auraFadeFrames, auraGrowFrames, auraHoldFrames;
    public static int auraFadeDrawFrames, auraHeroFrames;
    public static int auraArmFrames;
    public static int lastAuraHeroes, lastAuraQuads;
    public static int maxAuraQuads;
    public static int lastSparkleCount;
    public static int lastHeroVertices;
    public static int maxHeroVertices;
    public static long sparkles;
    public static long shellQuads;
    public static long shellCulled;
    public static long haloQuads;
    public static long shellTexelParts;
    public static int shellFlatFaces;
    public static float lastShellGrow;
    public static int shellRebakes;
    public static int auraPackets, auraLayersAdded, auraStaleFrames, auraOtherPasses, auraBudgetSkips;
    public static int auraFailures, auraBendFailures;

    /**
     * Pose amount scaled by a smoothstep ramp over the first 60 absorb ticks, from 0.35 up to 1;
     * absorbTicks 30 with partial 0 gives t 0.5, smoothstep 0.5 and a factor of 0.675.
     */
    static float intensity(Solar26Client.Layer layer, float partial) {
        float pose = layer.amount(0, partial);
        if (pose <= 0) return 0;
        float t = Math.min(1, (layer.absorbTicks + partial) / 60);
        return pose * (0.35f + 0.65f * t * t * (3 - 2 * t));
    }

    /**
     * Stored energy out of 100 mapped to [0, 1]; 50 gives 0.5 and anything above 100 gives 1.
     */
    static float energy(AbstractClientPlayer player) {
        return Mth.m_14036_(player.getPersistentData().m_128457_("sr_energy26") / 100, 0, 1);
    }

    static Vec3 sunDirection(Minecraft mc, float partial) {
        ClientLevel level = mc.f_91073_; updateSun(level, partial); return new Vec3(sunX, sunY, sunZ);
    }

    /**
     * The angle is the level's time value times a full turn; y is floored at 0.25 so the direction
     * keeps some height, the x-y pair is divided by its length, and z stays 0.
     */
    private static void updateSun(ClientLevel level, float partial) {
        float hour = level.m_46942_(partial), angle = hour * 3.1415927F * 2, x = -Mth.m_14031_(angle), y = Mth.m_14089_(angle);
        y = Math.max(.25F, y); float len = Mth.m_14116_(x * x + y * y); sunX = x / len; sunY = y / len; sunZ = 0;
    }

    /**
     * Reuses the chest point cached on the layer only when it was taken on this same game tick at
     * nearly the same partial; otherwise it falls back to the player position raised by 1 or 1.25,
     * depending on m_6047_.
     */
    static Vec3 chest(Solar26Client.Layer layer, AbstractClientPlayer player, float partial) {
        if (layer.chest != null && layer.chestTime == player.m_9236_().m_46467_() && Math.abs(layer.chestPartial - partial) < 0.001F) return layer.chest;
        return Solar26Client.position(player, partial).m_82520_(0, player.m_6047_() ? 1 : 1.25, 0);
    }

    static void tick(Minecraft mc, long now) {
        if (mc.f_91073_ == null) return; Vec3 cam = mc.f_91063_.m_109153_().m_90583_();
        // The sun direction is recomputed every 20 ticks, not every tick.
        if (now % 20 == 0 || lastSunDir == Vec3.f_82478_) lastSunDir = sunDirection(mc, 1);
        boolean firstPerson = mc.f_91066_.m_92176_().m_90612_();
        SoundManager sounds = mc.m_91106_();
        for (Map.Entry<AbstractClientPlayer, Solar26Client.Layer> en : Solar26Client.LAYERS.entrySet()) {
            AbstractClientPlayer player = en.getKey(); Solar26Client.Layer layer = en.getValue();
            float intensity = intensity(layer, 1), energy = energy(player);
            boolean active = intensity > .05F && Solar26Client.usable(player);
            // The chime plays only on the tick energy crosses 0.999 from below; a negative
            // lastEnergy means no earlier reading, so a player first seen already full stays
            // silent.
            if (active && layer.lastEnergy >= 0 && layer.lastEnergy < .999F && energy >= .999F) {
                Vec3 chest = chest(layer, player, 1); RandomSource rand = RandomSource.m_216327_();
                sounds.m_120367_(new SimpleSoundInstance(SoundEvents.f_144243_, SoundSource.PLAYERS, 1, 1.4F, rand, chest.f_82479_, chest.f_82480_, chest.f_82481_));
                chimes++; // energy just reached full
            }
            layer.lastEnergy = energy;
            if (player == mc.f_91074_) lastIntensity = intensity;
            // Distance runs from the camera to a point 1.25 above the player's feet.
            double dx = player.m_20185_() - cam.f_82479_, dy = player.m_20186_() + 1.25 - cam.f_82480_, dz = player.m_20189_() - cam.f_82481_;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        Hum hum = HUMS.get(player);
        // A hum starts when the player is active and within 24 blocks and either has none or the
        // old one is stale by the same test the pruning loop uses; the 0.05 start threshold sits
        // above the 0.02 at which Hum stops itself.
        if (active && dist < 24 && (hum == null || (!sounds.m_120403_(hum) && (hum.m_7801_() || now - hum.startedAt >= HUM_RETRY)))) {
            // The old Hum is ended before its replacement is stored and played.
            if (hum != null) hum.end(); hum = new Hum(player, layer, now); HUMS.put(player, hum); sounds.m_120367_(hum); humStarts++;
        }
        }
        float aura = 0; if (mc.f_91074_ != null) { aura = Solar26Client.auraLevel(mc.f_91074_, 1); lastAuraLevel = aura; lastAuraMode = Solar26Client.auraMode(mc.f_91074_); }
        // Tint applies only in first person while the camera follows the local player, so at most
        // 0.5 when aura is 1.
        localTint = firstPerson && mc.m_91288_() == mc.f_91074_ ? VIGNETTE * aura : 0;
        Iterator<Map.Entry<AbstractClientPlayer, Hum>> it = HUMS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<AbstractClientPlayer, Hum> en = it.next(); Hum hum = en.getValue(); AbstractClientPlayer player = en.getKey();
            // Removed players or those in another level have their hum stopped if it is still
            // playing; stale hums are only ended and dropped, and the loop above starts a new one
            // later if the player is still active.
            boolean stop = player.m_213877_() || player.m_9236_() != mc.f_91073_;
            boolean stale = !sounds.m_120403_(hum) && (hum.m_7801_() || now - hum.startedAt >= HUM_RETRY);
            if (stop || stale) { if (stop && sounds.m_120403_(hum)) sounds.m_120399_(hum); hum.end(); it.remove(); }
        }
        activeHums = HUMS.size();
    }

    /**
     * humResets counts only resets that found hums to clear.
     */
    static void reset(Minecraft mc) {
        if (!HUMS.isEmpty()) {
            SoundManager sounds = mc.m_91106_();
            for (Hum hum : HUMS.values()) { if (sounds.m_120403_(hum)) sounds.m_120399_(hum); hum.end(); }
            HUMS.clear(); humResets++;
        }
        activeHums = 0; localTint = 0;
        SolarAuraFx.reset(); // aura effects do not survive a world swap
    }

    static void overlay(GuiGraphics graphics, int width, int height) {
        // Gradient ends use GOLD_RGB, whose alpha byte is zero, so each band fades from tinted
        // gold to transparent.
        float tint = localTint; if (tint < .01F || !Minecraft.m_91087_().f_91066_.m_92176_().m_90612_()) return; tintFrames++;
        // With tint 0.5 the top edge gets alpha(0.5 * 0.32 * 0.5 = 0.08), which is 20 out of 255.
        graphics.m_280024_(0, 0, width, height / 3, alpha(VIGNETTE * .32f * tint) | 0xFFC43D, GOLD_RGB);
        graphics.m_280024_(0, height - height / 4, width, height, GOLD_RGB, alpha(VIGNETTE * .2f * tint) | 0xFFC43D);
        // Side bands span width/8 but at least 8 pixels, split into 8 strips whose alpha falls
        // with fade squared; at width 320 each strip is 5 pixels and strip 0 has fade 0.9375.
        int max = Math.max(8, width / 8);
        for (int i = 0; i < 8; i++) {
            float fade = 1 - (i + .5f) / 8; int color = alpha(VIGNETTE * .22f * tint * fade * fade) | 0xFFC43D;
            int left0 = max * i / 8, left1 = max * (i + 1) / 8;
            if (left1 > left0) { graphics.m_280509_(left0, 0, left1, height, color); graphics.m_280509_(width - left1, 0, width - left0, height, color); }
        }
    }

    /**
     * Clamps a * 255 to 0..255 and shifts it into the top byte so it can be OR-ed with an RGB
     * value; 0.08 gives 0x14000000.
     */
    private static int alpha(float a) { return Mth.m_14045_((int)(a * 255), 0, 255) << 24; }

    /**
     * Looping positional sound that follows its player; f_119573_ starts at 0.01 until the first
     * tick sets it to 0.32 times intensity.
     */
    private static final class Hum extends AbstractTickableSoundInstance {
        private final AbstractClientPlayer player; private final Solar26Client.Layer layer; final long startedAt;
        Hum(AbstractClientPlayer player, Solar26Client.Layer layer, long now) {
            super(SoundEvent.m_262824_(HUM), SoundSource.PLAYERS, RandomSource.m_216327_());
            this.player = player; this.layer = layer; startedAt = now; f_119578_ = true; f_119579_ = 0; f_119573_ = .01F;
            f_119575_ = player.m_20185_(); f_119576_ = player.m_20186_() + 1.2; f_119577_ = player.m_20189_();
        }
        /**
         * Stops itself when the player is removed, no longer usable, or intensity drops below
         * 0.02; otherwise it tracks the player at y + 1.2 and sets f_119574_ from 0.85 at empty
         * energy to 1.1 at full.
         */
        @Override public void m_7788_() {
            float intensity = SolarAbsorbFx.intensity(layer, 1);
            if (player.m_213877_() || !Solar26Client.usable(player) || intensity < .02F) m_119609_();
            else { f_119575_ = player.m_20185_(); f_119576_ = player.m_20186_() + 1.2; f_119577_ = player.m_20189_(); f_119573_ = .32F * intensity; f_119574_ = .85F + .25F * SolarAbsorbFx.energy(player); }
        }
        void end() { m_119609_(); }
        @Override public boolean m_7784_() { return true; }
    }

    /**
     * Registered on the mod bus for the client only; the overlay draws above all other layers and
     * ignores the gui and partial arguments.
     */
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Overlay {
        private Overlay() {}
        @SubscribeEvent public static void register(RegisterGuiOverlaysEvent event) {
            event.registerAboveAll("solar_absorb37", (ForgeGui gui, GuiGraphics graphics, float partial, int width, int height) -> SolarAbsorbFx.overlay(graphics, width, height));
        }
    }
}
