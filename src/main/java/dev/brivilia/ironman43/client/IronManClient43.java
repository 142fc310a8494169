package dev.brivilia.ironman43.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.IPlayerModel;
import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.ironman43.IronManNet43;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderArmEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.client.settings.KeyConflictContext;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Iron Man client side: suit progress and visibility (shared with {@link NanoClient43}), the toggle key,
 *  hiding the player's skin under the suit, the first-person Mark 85 arm and the housing tooltip. */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class IronManClient43 {

    private IronManClient43() {}

    /** Key that asks the server to toggle the suit while the housing is worn. */
    public static final KeyMapping TOGGLE = new KeyMapping("key.brivilia.ironman_suit", KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM, InputConstants.f_84822_.m_84873_(), "key.categories.brivilia");

    /** Progress at or above which the suit counts as shown while {@link #qaProgress} is set. */
    public static final float SHOW_SUIT_AT = 0.5F;
    /** Test override: when not NaN, {@link #progress} returns it and {@link #suitShown} compares it with
     *  {@link #SHOW_SUIT_AT}. NaN in normal play. */
    public static float qaProgress = Float.NaN;
    /** Diagnostic counters. */
    public static long keyToggles;
    public static long skinHidden;
    public static long firstPersonArms;
    public static long firstPersonFailures;
    public static long tooltipsTrimmed;
    public static String lastFirstPersonArm = "none";

    /** Suit progress for the current partial tick, from the shared {@link NanoClient43} ramp. */
    public static float progress(LivingEntity le, float partial) {
        // A set override wins over the shared ramp. NaN marks "no override", and isNaN is needed
        // because NaN never compares equal to itself.
        if (!Float.isNaN(qaProgress)) return qaProgress;
        return NanoClient43.progress(le, partial);
    }

    /** Deploy-mesh visibility gate: always {@code Float.MAX_VALUE}, so {@code min(progress, reveal) == progress}. */
    public static float reveal(LivingEntity le, float partial) {
        return Float.MAX_VALUE;
    }

    /** Is the Iron Man suit presently shown? */
    public static boolean suitShown(LivingEntity le, float partial) {
        // Under the override, visibility follows the SHOW_SUIT_AT threshold rather than
        // NanoClient43. The housing is still required, so 0.7 without the housing gives false.
        if (!Float.isNaN(qaProgress))
            return IronMan43.wearsHousing(le) && qaProgress >= SHOW_SUIT_AT;
        return IronMan43.wearsHousing(le) && NanoClient43.skinHidden(le, partial);
    }

    /** Consumes the keybind: each press asks the server to flip the suit toggle while the housing is worn. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent e) {
        // Runs in the END phase only, so key presses are handled once per tick rather than twice.
        if (e.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.m_91087_();
        // Each true result from m_90859_ is one request. Without a player or housing, the result
        // is dropped and nothing is sent.
        while (TOGGLE.m_90859_()) {
            if (mc.f_91074_ != null && IronMan43.wearsHousing(mc.f_91074_)) {
                IronManNet43.sendToggle();
                keyToggles++;
            }
        }
    }

    // hideSkin..restoreSkin wrap the vanilla player render: while the suit shows, the skin ModelParts are
    // made invisible, and their previous visibility is put back afterwards. hiddenFor is the Pre→Post bridge.
    private static AbstractClientPlayer hiddenFor;
    /**
     * The index order must match the parts arrays in both hideSkin and restoreSkin, or visibility
     * is restored to the wrong part.
     */
    private static final boolean[] HIDDEN = new boolean[12];   // 6 own parts + 6 outer (hat/jacket/sleeves/pants)

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void hideSkin(RenderPlayerEvent.Pre event) {
        // Cleared first, so a Pre that returns early leaves no stale target for the following
        // Post.
        hiddenFor = null;
        if (!(event.getEntity() instanceof AbstractClientPlayer p) || p.m_5833_() || p.m_20145_()) return;
        if (!suitShown(p, event.getPartialTick())) return;
        var m = event.getRenderer().m_7200_();
        ModelPart[] parts = {m.f_102808_, m.f_102809_, m.f_102810_, m.f_103378_, m.f_102811_, m.f_102812_,
                m.f_103375_, m.f_103374_, m.f_102813_, m.f_102814_, m.f_103377_, m.f_103376_};
        // Saves each part's own visibility before clearing it, so parts that were already hidden
        // stay hidden after restoreSkin.
        for (int i = 0; i < parts.length; i++) { HIDDEN[i] = parts[i].f_104207_; parts[i].f_104207_ = false; }
        // Set only after every part was saved; restoreSkin acts only for this same entity.
        hiddenFor = p;
        skinHidden++;
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void restoreSkin(RenderPlayerEvent.Post event) {
        // Identity check: a Post for any other player leaves the model parts untouched.
        if (hiddenFor != null && event.getEntity() == hiddenFor) {
            var m = event.getRenderer().m_7200_();
            ModelPart[] parts = {m.f_102808_, m.f_102809_, m.f_102810_, m.f_103378_, m.f_102811_, m.f_102812_,
                    m.f_103375_, m.f_103374_, m.f_102813_, m.f_102814_, m.f_103377_, m.f_103376_};
            for (int i = 0; i < parts.length; i++) parts[i].f_104207_ = HIDDEN[i];
        }
        // Cleared on every Post, so one Pre pairs with at most one restore.
        hiddenFor = null;
    }

    /** First-person models built from the player model layers, cached per arm variant. */
    private static PlayerModel<AbstractClientPlayer> fpWide, fpSlim;

    /**
     * Built lazily on first use and reused afterwards, one model per arm variant.
     */
    static PlayerModel<AbstractClientPlayer> firstPersonModel(boolean slim) {
        PlayerModel<AbstractClientPlayer> m = slim ? fpSlim : fpWide;
        if (m == null) {
            m = new PlayerModel<>(Minecraft.m_91087_().m_167973_()
                    .m_171103_(slim ? ModelLayers.f_171166_ : ModelLayers.f_171162_), slim);
            if (slim) fpSlim = m; else fpWide = m;
        }
        return m;
    }

    /** Draws the Mark 85 arm in place of the vanilla first-person hand while the suit is shown. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void firstPerson(RenderArmEvent event) {
        // begin and end are paired in finally, so the variant is reset even when a renderer throws
        // or returns early. The renderers are tried in order and the first that returns true
        // handles the arm.
        int variant = SuitVariant43.begin(event.getPlayer());
        try { if (NanoPartsRender43.firstPerson(event)) return; if (NanoRender43.firstPerson(event)) return; firstPersonIn(event); }
        finally { SuitVariant43.end(variant); }
    }

    private static void firstPersonIn(RenderArmEvent event) {
        AbstractClientPlayer p = event.getPlayer();
        if (p == null || p.m_5833_() || !suitShown(p, Minecraft.m_91087_().m_91296_())) return;
        try {
            // Any skin name other than "slim", including null, uses the wide model.
            boolean slim = "slim".equals(p.m_108564_());
            PlayerModel<AbstractClientPlayer> m = firstPersonModel(slim);
            // non-entity model, stale between calls: reset the state a previous pose may have left
            m.f_102608_ = 0f; m.f_102817_ = false; m.f_102818_ = 0f;
            // let PlayerAnimator prepare the first-person pose when it is present
            prepFirstPerson(m, p);
            // Order matters: reset, then PlayerAnimator prep, then m_6973_, then the arm override
            // below.
            m.m_6973_(p, 0f, 0f, 0f, 0f, 0f);
            boolean net = event.getArm() == HumanoidArm.RIGHT;
            ModelPart arm = net ? m.f_102811_ : m.f_102812_;
            // arm hangs straight, no forward tilt
            arm.f_104203_ = 0f;
            Mk85Render43.drawFirstPersonArm(event.getPoseStack(), event.getMultiBufferSource(), arm, net, slim,
                    event.getPackedLight(), Minecraft.m_91087_().m_91296_());
            // Cancelled only after drawing succeeded. A throw before this line leaves the vanilla
            // hand in place.
            event.setCanceled(true);
            lastFirstPersonArm = net ? "right" : "left";
            firstPersonArms++;
        } catch (Throwable t) {
            firstPersonFailures++;     // stock arm stays — never block the hand
        }
    }

    private static void prepFirstPerson(PlayerModel<AbstractClientPlayer> m, AbstractClientPlayer p) {
        // Once disabled, PlayerAnimator is not retried for the rest of the session.
        if (!paAvailable) return;
        try {
            // Prepares the pose only when PlayerAnimator's own first-person mode is off.
            if (m instanceof IPlayerModel ipm
                    && p instanceof IAnimatedPlayer ia
                    && !ia.playerAnimator_getAnimation().getFirstPersonMode().isEnabled())
                ipm.playerAnimator_prepForFirstPersonRender();
        } catch (Throwable t) { paAvailable = false; }
    }

    private static boolean paAvailable = true;   // flips off (sticky, no spam) if PlayerAnimator ever fails

    /** Cuts the housing's tooltip down to its name line. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tooltip(ItemTooltipEvent event) {
        // LOWEST priority, so lines added by other listeners are removed too.
        if (!IronMan43.isHousing(event.getItemStack())) return;
        List<Component> lines = event.getToolTip();
        // Keeps line 0 only; tooltips with zero or one line are left as they are.
        if (lines.size() > 1) { Component name = lines.get(0); lines.clear(); lines.add(name); tooltipsTrimmed++; }
    }
}
