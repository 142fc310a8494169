/*
 * Runs the client side of the nano suit on each client tick and render pass. It works out each
 * wearer's deploy, retract and mask phase from the change ticks stored on the housing stack, turns
 * transform and hood presses into network toggles, and plays the staged suit, mask and footstep
 * sounds. state() and mask() also write animT and maskT as a side effect, so formT(), progress(),
 * skinHidden() and the render handlers read whatever the last state() call left. Render Pre
 * handlers save model part flags and remember the player, and Post handlers put them back only for
 * that same entity. The per-player maps are keyed by entity id and are cleared whenever the client
 * level object changes.
 */
package dev.brivilia.ironman43.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.brivilia.anim39.Anim39;
import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.ironman43.IronManNet43;
import dev.brivilia.ironman43.NanoMask43;
import dev.brivilia.ironman43.NanoParts43;
import dev.brivilia.ironman43.NanoSuit43;
import dev.brivilia.shazam42.client.Shazam42Client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.EntityBoundSoundInstance;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

/**
 * Client side of the nano suit: deploy/retract and mask timing derived from the
 * synced change ticks, hiding of vanilla skin parts while the suit forms, the
 * transform and hood keys, and the suit sounds (tap, deploy, complete, retract,
 * mask and footsteps).
 *
 * qaTime / qaMask override the clock so the animation can be driven without a
 * real toggle.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class NanoClient43 {
    private NanoClient43() {}
    
    /**
     * Phase codes returned by state(); progress(), skinHidden() and the render handlers switch on
     * them.
     */
    public static final int IDLE_RETRACTED = 0;
    public static final int IDLE_DEPLOYED = 1;
    public static final int DEPLOYING = 2;
    public static final int RETRACTING = 3;
    
    public static final float DEPLOY_SECONDS = 4.04f;
    /**
     * Length of the deploy timeline in animT units: a qaTime deploy ends here, and progress()
     * divides animT by it. It equals TAP plus the 2.05 forming span, so a real deploy also reaches
     * 1.0 exactly when its window closes.
     */
    public static final float DEPLOY_DESIGN = 2.3999999f;
    /**
     * Retract length in real seconds; while retracting, animT is the elapsed time itself.
     */
    public static final float RETRACT_SECONDS = 1.45f;
    
    /**
     * animT value at the end of the tap stage, which is where formT() crosses zero.
     */
    public static final float TAP = 0.35f;
    public static final float TAP_CONTACT1 = 0.16f;
    public static final float TAP_CONTACT = 0.25f;
    // Forming time (at the suit's form rate) after which the completion sound plays.
    public static final float COMPLETE_AT = 1.85f;
    /**
     * While retracting, the skin stays hidden until formT() reaches this value: animT 0.47, which
     * is 0.47 s after the change.
     */
    public static final float RELEASE_END = 0.12f;
    
    final static SoundEvent SND_TAP = SoundEvent.m_262824_(new ResourceLocation(
        "brivilia", "ironman43.nano_tap"));
    final static SoundEvent SND_DEPLOY = SoundEvent.m_262824_(new ResourceLocation(
        "brivilia", "ironman43.nano_deploy"));
    final static SoundEvent SND_COMPLETE = SoundEvent.m_262824_(new ResourceLocation(
        "brivilia", "ironman43.nano_complete"));
    final static SoundEvent SND_RETRACT = SoundEvent.m_262824_(new ResourceLocation(
        "brivilia", "ironman43.nano_retract"));
        
    /**
     * NaN means the real clock is used; any other value is taken as animT in seconds, and qaDir
     * above zero means deploy, otherwise retract.
     */
    public static float qaTime = Float.NaN;
    public static int qaDir = 1;
    /**
     * Diagnostic counters and labels; the code here only increments or overwrites them.
     */
    public static long keyPresses;
    public static long keySends;
    public static long keyBlocked;
    public static long soundsTap;
    public static long soundsDeploy;
    public static long soundsComplete;
    public static long soundsRetract;
    public static String lastSound = "none";
    public static String lastKeyName = "?";
    
    /**
     * Written by state() only while deploying or retracting (and by the qaTime branch), so callers
     * must call state() first in the same frame.
     */
    public static float animT;

    /**
     * Reset to true on each real-clock state() call and set false during a deploy whose tap time
     * is zero or less.
     */
    public static boolean tapOn = true;

    /**
     * Latched by the key and mouse handlers and consumed once on the next client tick.
     */
    private static boolean pressed;
    
    // Per player: {change tick, sound stage}; stage 0 waiting, 4 first tap played,
    // 1 tapped, 2 deploy flowing, 9 done.
    private static final Map<Integer, long[]> SEEN = new HashMap<>();

    /**
     * Compared by identity, so any new level object, including null, triggers the reset in tick().
     */
    private static Object lastLevel;

    /**
     * Example with tapSeconds 0.5 and formRate 1: deploying lasts while elapsed < 2.55 s; at 0.25
     * s animT is 0.25*0.35/0.5 = 0.175 (tap scaled into 0..TAP), and at 1.5 s animT is 0.35 + 1.0
     * = 1.35. Past the window the suit is idle deployed, and a retract is timed in plain seconds.
     */
    public static int state(LivingEntity e, float pt) {
        ItemStack housing = IronMan43.housing(e);
        // An empty housing wins over the qa override as well.
        if (housing.m_41619_()) return IDLE_RETRACTED;
        if (!Float.isNaN(qaTime)) {
            boolean deploy = qaDir > 0;
            float total = deploy ? DEPLOY_DESIGN : RETRACT_SECONDS;
            // Before the qa clip starts the suit shows the state it starts from, and after it ends
            // the state it reaches.
            if (qaTime < 0) return deploy ? IDLE_RETRACTED : IDLE_DEPLOYED;
            if (qaTime >= total) return deploy ? IDLE_DEPLOYED : IDLE_RETRACTED;
            animT = qaTime;
            return deploy ? DEPLOYING : RETRACTING;
        }
        boolean deployed = IronMan43.deployed(housing);
        long changed = NanoSuit43.changed(housing);
        tapOn = true;
        // Long.MIN_VALUE marks a housing with no recorded change, so only the steady state
        // applies.
        if (changed == Long.MIN_VALUE) return deployed ? IDLE_DEPLOYED : IDLE_RETRACTED;
        // Ticks to seconds at 20 per second; the partial tick smooths the value between ticks.
        float elapsed = (e.m_9236_().m_46467_() - changed + pt) / 20.0f;
        // Returns the state before the change, so a change stamped for a future tick is not shown
        // early.
        if (elapsed < 0 /* change tick not reached yet */)
            return deployed ? IDLE_RETRACTED : IDLE_DEPLOYED;
        if (deployed) {
            float tapSec = NanoSuit43.tapSeconds(housing);
            float rate = NanoSuit43.formRate(housing);
            // At the window's end animT reaches TAP + 2.05 = DEPLOY_DESIGN, whatever the rate.
            if (elapsed < tapSec + 2.05f / rate) {
                animT = elapsed <= tapSec
                    ? (tapSec <= 0 ? TAP : elapsed * TAP / tapSec)
                    : TAP + (elapsed - tapSec) * rate;
                tapOn = tapSec > 0;
                return DEPLOYING;
            }
            return IDLE_DEPLOYED;
        }
        if (elapsed < RETRACT_SECONDS) {
            animT = elapsed;
            return RETRACTING;
        }
        return IDLE_RETRACTED;
    }

    /**
     * Seconds into forming after the tap; negative during the tap stage.
     */
    public static float formT() {
        return animT - TAP;
    }
    
    public static float qaMask = Float.NaN;
    public static int qaMaskDir = 1;
    private static AbstractClientPlayer armsHiddenFor;
    /**
     * The mask only animates on a fully deployed suit; any other suit phase reports closed. As in
     * state(), a change tick not yet reached returns the opposite of the stored flag, and maskT
     * holds the elapsed seconds of the transition.
     */
    public static int mask(LivingEntity e, float pt) {
        ItemStack housing = IronMan43.housing(e);
        if (housing.m_41619_() || state(e, pt) != IDLE_DEPLOYED) return MASK_CLOSED;
        if (!Float.isNaN(qaMask)) {
            maskT = Math.max(0, qaMask);
            if (qaMaskDir > 0) return qaMask >= NanoMask43.openSeconds(housing) ? MASK_OPEN : MASK_OPENING;
            return qaMask >= NanoMask43.closeSeconds(housing) ? MASK_CLOSED : MASK_CLOSING;
        }
        boolean open = NanoMask43.open(housing);
        long changed = NanoMask43.changed(housing);
        if (changed == Long.MIN_VALUE) return open ? MASK_OPEN : MASK_CLOSED;
        float elapsed = (e.m_9236_().m_46467_() - changed + pt) / 20.0f;
        if (elapsed < 0) return open ? MASK_CLOSED : MASK_OPEN;
        maskT = elapsed;
        if (open) return elapsed < NanoMask43.openSeconds(housing) ? MASK_OPENING : MASK_OPEN;
        return elapsed < NanoMask43.closeSeconds(housing) ? MASK_CLOSING : MASK_CLOSED;
    }

    /**
     * Example: deploying with animT 1.2 gives 1.2 / 2.4 = 0.5; retracting at 0.29 s gives 1 -
     * 0.29/1.45 = 0.8.
     */
    public static float progress(LivingEntity e, float pt) {
        switch (state(e, pt)) {
            case IDLE_DEPLOYED: return 1.0f;
            case DEPLOYING: return animT / DEPLOY_DESIGN;
            case RETRACTING: return 1.0f - animT / RETRACT_SECONDS;
            default: return 0.0f;
        }
    }

    /**
     * During deploy the vanilla skin vanishes once forming reaches NanoRender43.coverT(); during
     * retract it stays hidden only for the first RELEASE_END of forming time.
     */
    public static boolean skinHidden(LivingEntity e, float pt) {
        switch (state(e, pt)) {
            case IDLE_DEPLOYED:
                return true;
            case DEPLOYING:
                return formT() >= NanoRender43.coverT();
            case RETRACTING:
                return formT() < RELEASE_END;
            default:
                return false;
        }
    }

    /**
     * Saved flags of the four arm parts: indices 0-1 are the pair hidden for the right arm, 2-3
     * the pair for the left.
     */
    private static final boolean[] ARM_WAS = new boolean[4];
    public static long armsHidden;
    public static long armsHiddenRight;
    private static AbstractClientPlayer kitHiddenFor;
    /**
     * Clears last frame's targets first, so a Post event for some other entity never restores
     * stale flags. It acts only on a transitioning wearer whose skin is still partly shown. It
     * either hides all ten body parts and lets NanoRender43 draw the kit skin, or falls back to
     * hiding just the arm pairs.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void hideArms(RenderPlayerEvent.Pre event) {
        armsHiddenFor = null;
        kitHiddenFor = null;

        NanoRender43.kitSkinFor = null;
        if (!(event.getEntity() instanceof AbstractClientPlayer p)) return;
        if (p.m_5833_() || p.m_20145_() || !IronMan43.wearsHousing(p)) return;
        int phase = state(p, event.getPartialTick());
        if (phase != DEPLOYING && phase != RETRACTING) return;
        if (skinHidden(p, event.getPartialTick())) return;
        boolean deploy = phase == DEPLOYING;
        float formTime = formT();
        // A deploy takes the kit path only once the tap stage is over (formTime >= 0); a retract
        // always tries it.
        if ((!deploy || formTime >= 0) && NanoRender43.kitBody(Mk85Mesh43.segs()))
        {
            PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
            ModelPart[] parts = kitParts(model);
            for (int k = 0; k < parts.length; k++) {
                // Saved before clearing, so restoreArms can put back the exact prior flags.
                KIT_WAS[k] = parts[k].f_104207_;
                parts[k].f_104207_ = false;
            }
            kitHiddenFor = p;
            NanoRender43.kitSkinFor = p;
            kitSkinFrames++;
            boolean rightHidden = NanoRender43.armSkinHidden(deploy, formTime, true);
            boolean leftHidden = NanoRender43.armSkinHidden(deploy, formTime, false);
            // Tells the renderer which kit arms to leave bare: index 0 is right, index 1 is left.
            NanoRender43.KIT_ARM_HIDDEN[0] = rightHidden;
            NanoRender43.KIT_ARM_HIDDEN[1] = leftHidden;
            if (rightHidden) armsHiddenRight++;
            if (rightHidden || leftHidden) armsHidden++;
            return;
        }
        boolean r = NanoRender43.armSkinHidden(deploy, formTime, true);
        boolean l = NanoRender43.armSkinHidden(deploy, formTime, false);
        // Nothing hidden means armsHiddenFor stays null, so restoreArms changes nothing.
        if (!r && !l) return;
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
        ARM_WAS[0] = model.f_102811_.f_104207_;
        ARM_WAS[1] = model.f_103375_.f_104207_;
        ARM_WAS[2] = model.f_102812_.f_104207_;
        ARM_WAS[3] = model.f_103374_.f_104207_;
        if (r) {
            model.f_102811_.f_104207_ = false;
            model.f_103375_.f_104207_ = false;
            armsHiddenRight++;
        }
        if (l) {
            model.f_102812_.f_104207_ = false;
            model.f_103374_.f_104207_ = false;
        }
        armsHiddenFor = p;
        armsHidden++;
    }

    /**
     * One saved flag per kitParts entry, in the same order.
     */
    private static final boolean[] KIT_WAS = new boolean[10];
    public static long kitSkinFrames;
    /**
     * Builds a new array on each call, always in the same order, so index k lines up with
     * KIT_WAS[k] between Pre and Post.
     */
    private static ModelPart[] kitParts(PlayerModel<AbstractClientPlayer> model) {
        return new ModelPart[]{
            model.f_102810_, model.f_103378_,
            model.f_102811_, model.f_103375_,
            model.f_102812_, model.f_103374_,
            model.f_102813_, model.f_103377_,
            model.f_102814_, model.f_103376_
        };
    }
    /**
     * Restores only for the entity that was changed in Pre, and clears both targets in any case so
     * later Post events skip them.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void restoreArms(RenderPlayerEvent.Post event) {
        if (kitHiddenFor != null && event.getEntity() == kitHiddenFor) {
            ModelPart[] parts = kitParts(event.getRenderer().m_7200_());
            for (int k = 0; k < parts.length; k++) parts[k].f_104207_ = KIT_WAS[k];
        }
        kitHiddenFor = null;
        if (armsHiddenFor != null && event.getEntity() == armsHiddenFor) {
            PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
            model.f_102811_.f_104207_ = ARM_WAS[0];
            model.f_103375_.f_104207_ = ARM_WAS[1];
            model.f_102812_.f_104207_ = ARM_WAS[2];
            model.f_103374_.f_104207_ = ARM_WAS[3];
        }
        armsHiddenFor = null;
    }

    private static AbstractClientPlayer headHiddenFor;
    private static boolean headWas;
    private static boolean hatWas;
    public static long headsReplaced;
    public static long headFrames;
    public static long headlessFrames;
    public static String lastHeadBy = "none";
    public static String lastHeadless = "";
    private static AbstractClientPlayer frameFor;
    private static boolean frameVanillaHead;
    private static float frameT;
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void hideHead(RenderPlayerEvent.Pre event) {
        headHiddenFor = null;
        frameFor = null;
        if (!(event.getEntity() instanceof AbstractClientPlayer p)) return;
        if (p.m_5833_() || p.m_20145_() || !IronMan43.wearsHousing(p)) return;
        int phase = state(p, event.getPartialTick());
        if (phase != DEPLOYING && phase != RETRACTING) return;
        PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
        frameFor = p;
        frameT = animT;
        NanoRender43.headDrawnFor = null;
        frameVanillaHead = model.f_102808_.f_104207_;
        // If the head and hat are both already hidden there is nothing to replace, so the flags
        // stay untouched.
        boolean drawn = NanoRender43.drawsHead(phase == DEPLOYING, formT())
            && (model.f_102808_.f_104207_ || model.f_102809_.f_104207_);
        if (!drawn) return;
        headWas = model.f_102808_.f_104207_;
        hatWas = model.f_102809_.f_104207_;
        model.f_102808_.f_104207_ = false;
        model.f_102809_.f_104207_ = false;
        headHiddenFor = p;
        frameVanillaHead = false;
        headsReplaced++;
    }
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void restoreHead(RenderPlayerEvent.Post event) {
        if (headHiddenFor != null && event.getEntity() == headHiddenFor) {
            PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
            model.f_102808_.f_104207_ = headWas;
            model.f_102809_.f_104207_ = hatWas;
        }
        headHiddenFor = null;
        if (frameFor != null && event.getEntity() == frameFor) {
            headFrames++;
            boolean nano = NanoRender43.headDrawnFor == frameFor && NanoRender43.lastHeadVisible > 0
                && NanoRender43.lastHeadCells >= NanoRender43.lastHeadVisible * 0.95f;
            if (frameVanillaHead) lastHeadBy = "vanilla";
            else if (nano) lastHeadBy = "nano";
            else {
                lastHeadBy = "none";
                headlessFrames++;
                lastHeadless = String.format("t %.3f: %d of %d head cells", frameT,
                    NanoRender43.lastHeadCells, NanoRender43.lastHeadVisible);
            }
        }
        frameFor = null;
    }

    public static final int MASK_CLOSED = 0;
    public static final int MASK_OPENING = 1;
    public static final int MASK_OPEN = 2;
    public static final int MASK_CLOSING = 3;
    public static float maskT;
    private static boolean maskPressed;
    public static long maskKeyPresses;
    public static long maskKeySends;
    public static long maskKeyBlocked;
    public static long glassesKeySends;
    public static long soundsMaskOpen;
    public static long soundsMaskClose;

    /**
     * Both keys are the bindings held by Shazam42Client, so its rebinding applies here.
     */
    static KeyMapping transformKey() { return Shazam42Client.TRANSFORM; }

    static KeyMapping hoodKey() { return Shazam42Client.HOOD; }

    public static String lastHoodName = "?";

    @SubscribeEvent
    public static void key(InputEvent.Key event) {
        if (event.getAction() != GLFW.GLFW_PRESS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        var key = InputConstants.m_84827_(event.getKey(), event.getScanCode());
        if (transformKey().isActiveAndMatches(key)) pressed = true;
        if (hoodKey().isActiveAndMatches(key)) maskPressed = true;
    }

    @SubscribeEvent
    public static void mouse(InputEvent.MouseButton.Pre event) {
        if (event.getAction() != GLFW.GLFW_PRESS) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91080_ != null) return;
        var key = InputConstants.Type.MOUSE.m_84895_(event.getButton());
        if (transformKey().isActiveAndMatches(key)) pressed = true;
        if (hoodKey().isActiveAndMatches(key)) maskPressed = true;
    }
    
    /**
     * Consumes one hood press. On a worn but retracted, idle suit it sends the glasses packet
     * instead. On a formed, idle deployed suit it sends a mask toggle unless the mask is still
     * busy. In every other case the press is counted and dropped.
     */
    static void maskKey(Minecraft mc) {
        if (!maskPressed) return;
        maskPressed = false;
        maskKeyPresses++;
        LocalPlayer local = mc.f_91074_;
        ItemStack housing = IronMan43.housing(local);
        if (!housing.m_41619_() && local.m_6084_() && !local.m_5833_()
            && !IronMan43.deployed(housing) && state(local, 0) == IDLE_RETRACTED) {
            NanoParts43.sendGlasses();
            glassesKeySends++;
            return;
        }
        if (housing.m_41619_() || !local.m_6084_() || local.m_5833_()
            || !NanoSuit43.formed(housing) || state(local, 0) != IDLE_DEPLOYED) return;
        if (NanoMask43.busy(housing, mc.f_91073_.m_46467_())) { maskKeyBlocked++; return; }
        NanoMask43.sendToggle();
        maskKeySends++;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Runs once per tick at END; a level change resets the maps and pending presses so that
        // entity ids from the old level are not reused.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        if (lastLevel != mc.f_91073_) {
            lastLevel = mc.f_91073_;
            SEEN.clear();
            MASK_SEEN.clear();
            STEPS.clear();
            PHASE.clear();
            pressed = false;
            maskPressed = false;
        }
        // With no level or player, presses are discarded rather than carried over.
        if (mc.f_91073_ == null || mc.f_91074_ == null) { pressed = false; maskPressed = false; return; }

        // Names of the keys as currently bound.
        lastKeyName = transformKey().m_90863_().getString();
        lastHoodName = hoodKey().m_90863_().getString();

        // The hood press is handled before the transform press within the same tick.
        maskKey(mc);
        
        if (pressed) {
            pressed = false;
            keyPresses++;
            LocalPlayer local = mc.f_91074_;
            ItemStack housing = IronMan43.housing(local);
            if (!housing.m_41619_() && local.m_6084_() && !local.m_5833_()) {
                // A transform is refused while either the suit or the mask is still mid-change.
                if (NanoSuit43.busy(housing, mc.f_91073_.m_46467_())
                    || NanoMask43.busy(housing, mc.f_91073_.m_46467_())) {
                    keyBlocked++;
                } else {
                    IronManNet43.sendToggle();
                    keySends++;
                }
            }
        }
        boolean anyWorn = false;
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            if (IronMan43.wearsHousing(p)) {
                NanoTapPose43.install(p);
                anyWorn = true;
            }
        }
        // Called once per tick when at least one loaded player wears a housing.
        if (anyWorn) NanoFace43.ready();

        SuitPrewarm43.tick(mc);
        sounds(mc);
        maskSounds(mc);
        steps(mc);
    }

    final static SoundEvent SND_STEP = SoundEvent.m_262824_(new ResourceLocation(
        "brivilia", "ironman43.suit_step"));

    /**
     * Fallback stride: the step index is floor(distance / 4.71569), so 9.5 gives 2 and 14.2 gives
     * 3, which counts as a footfall.
     */
    static final float STEP_LEN = 4.71569f;
    private static final Map<Integer, Integer> STEPS = new HashMap<>();
    private static final Map<Integer, Float> PHASE = new HashMap<>();
    public static long soundsStep;

    /**
     * Plays a footstep for each deployed, grounded wearer within 32 blocks. It uses the Anim39
     * gait phase when available and otherwise counts strides from p.f_267362_. Only one of STEPS
     * or PHASE holds a player at a time, so switching detector never compares across the two.
     */
    static void steps(Minecraft mc) {
        if (!Float.isNaN(qaTime)) return;
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            ItemStack housing = IronMan43.housing(p);
            if (housing.m_41619_() || !p.m_6084_() || p.m_5833_() || !p.m_20096_()
                || p.m_20069_()) { STEPS.remove(p.m_19879_()); PHASE.remove(p.m_19879_()); continue; }
            if (p.m_20280_(mc.f_91074_) > 32.0 * 32.0
                || !NanoSuit43.formed(housing) || state(p, 0) != IDLE_DEPLOYED) {
                STEPS.remove(p.m_19879_());
                PHASE.remove(p.m_19879_());
                continue;
            }
            boolean strike;
            float gait;
            // A LinkageError from Anim39 sends this player to the stride fallback instead of
            // breaking the tick.
            try { gait = Anim39.gaitPhase(p, 1.0f); } catch (LinkageError down) { gait = Float.NaN; }
            if (!Float.isNaN(gait)) {
                STEPS.remove(p.m_19879_());
                Float last = PHASE.put(p.m_19879_(), gait);
                // A strike is the phase wrapping by more than half a cycle or crossing 0.5 upward:
                // 0.9 to 0.1 and 0.4 to 0.6 both count.
                strike = last != null && (gait < last
                    ? last - gait > 0.5f
                    : last < 0.5f && gait >= 0.5f);
            } else {
                PHASE.remove(p.m_19879_());
                int step = Mth.m_14143_(p.f_267362_.m_267756_() / STEP_LEN);
                Integer prev = STEPS.put(p.m_19879_(), step);
                strike = prev != null && prev != step;
            }
            // Strikes at low walk speed (0.2 or less) stay silent.
            if (!strike || !(p.f_267362_.m_267731_() > 0.2f)) continue;
            try {
                var rng = p.m_217043_();
                // Volume is 0.18 rather than 0.40 when p.m_6047_() is true; pitch varies between
                // 0.92 and 1.08.
                mc.m_91106_().m_120367_(new SimpleSoundInstance(SND_STEP, SoundSource.PLAYERS,
                    p.m_6047_() ? 0.18f : 0.40f, 0.92f + 0.16f * rng.m_188501_(),
                    RandomSource.m_216327_(), p.m_20185_(), p.m_20186_(), p.m_20189_()));
                soundsStep++;
            } catch (Throwable t) { }
        }
        // Pruned only past 64 combined entries, dropping ids that no longer resolve to an entity.
        if (STEPS.size() + PHASE.size() > 64) {
            STEPS.keySet().removeIf(id -> mc.f_91073_.m_6815_(id) == null);
            PHASE.keySet().removeIf(id -> mc.f_91073_.m_6815_(id) == null);
        }
    }

    final static SoundEvent SND_MASK_OPEN = SoundEvent.m_262824_(new ResourceLocation(
        "brivilia", "ironman43.nano_mask_open"));
    final static SoundEvent SND_MASK_CLOSE = SoundEvent.m_262824_(new ResourceLocation(
        "brivilia", "ironman43.nano_mask_close"));
    /**
     * Last mask change tick already handled, per player id.
     */
    private static final Map<Integer, Long> MASK_SEEN = new HashMap<>();

    /**
     * Plays one sound per mask change tick, and only if the change is under 10 ticks old when
     * first seen, so players joining or coming into range later hear nothing. A change tick still
     * in the future is not recorded, so it is retried on later ticks.
     */
    static void maskSounds(Minecraft mc) {
        if (!Float.isNaN(qaMask)) return;
        long now = mc.f_91073_.m_46467_();
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            ItemStack housing = IronMan43.housing(p);
            long changed = housing.m_41619_() ? Long.MIN_VALUE : NanoMask43.changed(housing);
            if (changed == Long.MIN_VALUE) { MASK_SEEN.remove(p.m_19879_()); continue; }
            Long seen = MASK_SEEN.get(p.m_19879_());
            if (seen != null && seen == changed) continue;
            if (now < changed) continue;
            MASK_SEEN.put(p.m_19879_(), changed);
            if (now - changed >= 10) continue;
            boolean open = NanoMask43.open(housing);
            play(mc, p, open ? SND_MASK_OPEN : SND_MASK_CLOSE, 0.80f);
            if (open) soundsMaskOpen++; else soundsMaskClose++;
            lastSound = open ? "mask_open" : "mask_close";
        }
        if (MASK_SEEN.size() > 64)
            MASK_SEEN.keySet().removeIf(id -> mc.f_91073_.m_6815_(id) == null);
    }

    /**
     * Runs each wearer through sound stages keyed to the change tick. Example deploy with
     * tapSeconds 0.7 and rate 1: the first tap plays at tick 6 (round 6.4), the second at 10, the
     * deploy flow at 14 and complete at round((0.7 + 1.85) * 20) = 51. A retract uses TAP, giving
     * 3, 5 and 7, then stops at stage 9.
     */
    static void sounds(Minecraft mc) {
        long now = mc.f_91073_.m_46467_();
        if (!Float.isNaN(qaTime)) return;
        for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
            ItemStack housing = IronMan43.housing(p);
            if (housing.m_41619_()) { SEEN.remove(p.m_19879_()); continue; }
            long changed = NanoSuit43.changed(housing);
            if (changed == Long.MIN_VALUE) continue;
            boolean deploy = IronMan43.deployed(housing);
            float tapSec = deploy ? NanoSuit43.tapSeconds(housing) : TAP;
            float rate = deploy ? NanoSuit43.formRate(housing) : 0.5555556f;
            int tap1Tick = Math.round(0.45714286f * tapSec * 20);
            int tapTick = Math.round(0.71428573f * tapSec * 20);
            int flowTick = Math.round(tapSec * 20);
            int doneTick = Math.round((tapSec + COMPLETE_AT / rate) * 20);
            long[] rec = SEEN.get(p.m_19879_());
            // On a deploy, an earlier change tick seen while tapped or flowing replaces the stored
            // tick in place, keeping the stage instead of replaying the tap.
            if (rec != null && rec[0] != changed && deploy
                && changed < rec[0] && rec[1] >= 1 && rec[1] <= 2)
                rec[0] = changed;
            if (rec == null || rec[0] != changed) {
                // A change first seen at 10 ticks or older starts at stage 9 and stays silent;
                // with no tap time it starts at the flow stage.
                rec = new long[]{changed, now - changed < 10 ? (tapSec <= 0 ? 1 : 0) : 9};
                SEEN.put(p.m_19879_(), rec);
            } else if (rec[1] == 0 && tapSec <= 0) {
                rec[1] = 1;
            }
            long age = now - changed;
            // The first tap plays only inside its window; a tick that jumps past tapTick goes
            // straight to the second tap.
            if (rec[1] == 0 && age >= tap1Tick && age < tapTick) {
                play(mc, p, SND_TAP, 0.6f);
                soundsTap++;
                lastSound = "tap1";
                rec[1] = 4;
            }
            if ((rec[1] == 0 || rec[1] == 4) && age >= tapTick) {
                play(mc, p, SND_TAP, 0.9f);
                soundsTap++;
                lastSound = "tap";
                rec[1] = 1;
            }
            if (rec[1] == 1 && age >= flowTick) {
                play(mc, p, deploy ? SND_DEPLOY : SND_RETRACT, 1.0f);
                if (deploy) { soundsDeploy++; lastSound = "deploy"; }
                else { soundsRetract++; lastSound = "retract"; }
                rec[1] = deploy ? 2 : 9;
            }
            if (rec[1] == 2 && age >= doneTick) {
                // If the completion point was passed by 10 ticks or more, the stage ends without a
                // sound.
                if (age < doneTick + 10) {
                    play(mc, p, SND_COMPLETE, 1.0f);
                    soundsComplete++;
                    lastSound = "complete";
                }
                rec[1] = 9;
            }
        }
        if (SEEN.size() > 64) {
            Iterator<Integer> ids = SEEN.keySet().iterator();
            while (ids.hasNext())
                if (mc.f_91073_.m_6815_(ids.next()) == null) ids.remove();
        }
    }

    /**
     * Attaches the sound to the player so it follows them, at pitch 1 with a seed from the
     * player's random source; any Throwable is swallowed so one failed sound does not stop the
     * per-player loops.
     */
    static void play(Minecraft mc, AbstractClientPlayer p, SoundEvent sound, float vol) {
        try {
            mc.m_91106_().m_120367_(new EntityBoundSoundInstance(sound, SoundSource.PLAYERS,
                vol, 1.0f, p, p.m_217043_().m_188505_()));
        } catch (Throwable t) { }
    }
}
