/*
 * Draws a player's worn suit pieces as an extra render layer on a private copy of the player
 * model, then adds eye capture, halo and eye glow, cape, arms, fists, Absolute bloom and Shazam
 * effects around it. Each frame, m_6494_ picks a style for each of the chest, legs and boots bits
 * (1, 2, 4) of the worn mask or the Shazam mask, syncs animation bends onto the copy, and runs one
 * pass per piece through pass(). Each pass may leave a glow texture pending, which flushGlow()
 * draws after the passes. Per-frame state handed to SuitRelief26 (worn styles, bends, glow) is set
 * before the passes and cleared in finally blocks, and the public static counters record what each
 * frame did.
 */
package dev.brivilia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.impl.Helper;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.IUpperPartHelper;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;
import dev.brivilia.item.SuitPieces;
import dev.brivilia.item.SuitStyle;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Vector3f;

/** Suit layer: suit pieces, cape, arms and eyes. */
public final class SuperSuitLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final ResourceLocation EYES = new ResourceLocation("brivilia", "textures/entity/eyes.png");
    private final PlayerModel<AbstractClientPlayer> model;
    private final ModelPart glowingHead;
    private final boolean slim;
    private final boolean bendAware;

    /**
     * Static, so these counters and last-frame values are shared by every instance of this layer,
     * slim and wide alike.
     */
    public static long frames, chestPasses, legPasses, bootPasses, capeFrames, bendSyncs, bendSyncFailures;
    public static int lastMask;
    public static String lastChestStyle = "none", lastLegsStyle = "none", lastBootsStyle = "none";

    public static long glowPassFrames, headEyeSkips;

    /**
     * Scratch vector filled by SuitHead40.eyeAnchor on each fully dressed frame and read right
     * after; being static it is shared by all instances.
     */
    private static final Vector3f EYE_ANCHOR = new Vector3f();
    /**
     * Both render types are built once from fixed Suit2025 textures and passed to SuitBuffers39
     * together with a per-style replacement type.
     */
    private static final RenderType CAPE_2025 = RenderType.m_110452_(Suit2025.CAPE_HD);
    private static final RenderType SUIT_2025 = RenderType.m_110458_(Suit2025.SUIT);
    /**
     * Cape and arms each get their own SuitBuffers39 so the two can hold different settings; both
     * are cleared in the finally block after the arm pass.
     */
    private final SuitBuffers39 capeSource = new SuitBuffers39();
    private final SuitBuffers39 armSource = new SuitBuffers39();
    private float shazamProgress;

    public SuperSuitLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent, EntityModelSet set, boolean slim) {
        super(parent);
        this.slim = slim;
        // The suit model is built from the slim or the wide layer to match this renderer's arms,
        // and it is the model every piece pass draws.
        this.model = new PlayerModel<>(set.m_171103_(slim ? ClientEvents.SUIT_SLIM : ClientEvents.SUIT), slim);
        this.glowingHead = set.m_171103_(ClientEvents.EYE_GLOW).m_171324_("head");
        boolean ok = false;
        // If the cast or the setUpperPart call throws, ok stays false, bendAware is false, and
        // applyBodyBend never rotates the pose for this layer.
        try { ((IUpperPartHelper) (Object) this).setUpperPart(false); ok = true; upperPartCleared = true; } catch (Throwable ignored) {}
        this.bendAware = ok;
    }

    private static final class CapeMotion {
        int tick = Integer.MIN_VALUE;
        float wind = 0.045F;
        float oldWind = 0.045F;
        float turn;
        float oldTurn;
        float yaw;

        void update(AbstractClientPlayer player, boolean flying) {
            if (tick == player.f_19797_) {
                return;
            }
            float yawStep = tick == Integer.MIN_VALUE ? 0.0F : Mth.m_14177_(player.f_20883_ - yaw);
            yaw = player.f_20883_;
            tick = player.f_19797_;
            oldWind = wind;
            oldTurn = turn;
            double observed = Math.hypot(player.m_20185_() - player.f_19854_, player.m_20189_() - player.f_19856_);
            float speed = Mth.m_14036_((float) Math.max(observed, player.m_20184_().m_165924_()) * 3.0F, 0.0F, 1.0F);
            float target = 0.045F + speed * 0.28F + (flying && speed > 0.15F ? 0.1F : 0.0F);
            wind = Mth.m_14179_(0.18F, wind, target);
            turn = Mth.m_14179_(0.13F, turn, Mth.m_14036_(-yawStep * 0.025F, -0.14F, 0.14F));
        }
    }

    /**
     * Steps run in a fixed order: piece passes, glow flush, relief after-pass, then a pushed pose
     * for eyes, cape, arms and fists, and finally bloom and the Shazam after-pass outside that
     * pose.
     */
    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        // Returns before any static or relief state is touched when either player check m_20145_
        // or m_5833_ is true.
        if (player.m_20145_() || player.m_5833_()) return;
        int mask = SuitPieces.mask(player);
        // Shazam pieces are dropped while their formation is still invisible.
        int shazamMask = ShazamLook42.bodyMask(player);
        float charge = shazamMask != 0 ? ShazamLook42.progress(player, partialTick) : 0f;
        // A charge at or below 0.0005 counts as hidden; for example a charge of 0.0004 clears
        // shazamMask, and with no worn pieces the method then returns.
        if (shazamMask != 0 && charge <= 0.0005f) {
            ShazamLook42.hiddenFrames++;
            shazamMask = 0;
        }
        if (mask == 0 && shazamMask == 0) return;

        // The Clark look only applies to a fully dressed player without a Shazam transformation.
        int clark = mask == 7 && shazamMask == 0 ? ClarkHook45.state(player, partialTick) : 0;
        lastClark = clark;

        this.shazamProgress = charge;
        var parent = this.m_117386_();
        // The parent call comes before syncBends, so the bends land on the suit model after that
        // call.
        parent.m_102872_(this.model);
        syncBends(this.model, player);
        PlayerModel<AbstractClientPlayer> m = this.model;
        // setParts never touches these seven parts, so they stay off for every suit pass and also
        // after the restore in the finally block.
        m.f_102808_.f_104207_ = false;
        m.f_102809_.f_104207_ = false;
        m.f_103378_.f_104207_ = false;
        m.f_103374_.f_104207_ = false;
        m.f_103376_.f_104207_ = false;
        m.f_103375_.f_104207_ = false;
        m.f_103377_.f_104207_ = false;
        int overlay = LivingEntityRenderer.m_115338_(player, 0f);
        lastOverlay = overlay;
        // A worn piece wins over Shazam for the same bit; with mask 0 and shazamMask 3, chest and
        // legs become SHAZAM and boots stays null.
        SuitStyle chest = (mask & 1) != 0 ? SuitPieces.styleIn(player, 1) :
            (shazamMask & 1) != 0 ? SuitStyle.SHAZAM : null;
        SuitStyle legs = (mask & 2) != 0 ? SuitPieces.styleIn(player, 2) :
            (shazamMask & 2) != 0 ? SuitStyle.SHAZAM : null;
        SuitStyle boots = (mask & 4) != 0 ? SuitPieces.styleIn(player, 4) :
            (shazamMask & 4) != 0 ? SuitStyle.SHAZAM : null;
        lastChestStyle = chest == null ? "none" : chest.id;
        lastLegsStyle = legs == null ? "none" : legs.id;
        lastBootsStyle = boots == null ? "none" : boots.id;
        // The worn styles feed the relief pass this frame.
        SuitRelief26.clearGlow();
        SuitRelief26.setWorn(chest, legs, boots);

        // Pending glow is reset so nothing from an earlier frame can be flushed by this frame's
        // passes.
        glowTexture = null; glowShazam = false;
        if (shazamMask != 0) ShazamLook42.beginSuit(player, partialTick, charge, pose);
        try {
            // The Clark path replaces all three piece passes and leaves no glow pending, so the
            // flush below returns early.
            if (clark != 0) {
                ClarkHook45.look.body(pose, buffers, light, overlay, player, parent, slim, partialTick, clark);
                clarkFrames++;
            } else {
                if (chest != null) {
                    // Chest enables body and arms, legs enables body and legs, boots enables legs
                    // only; each part also stays off if the parent's matching part is off.
                    setParts(m, parent, true, true, false);
                    pass(m, pose, buffers, light, overlay, player, 1, chest);
                    chestPasses++;
                    // Shazam draws its own hands in the suit pass.
                    if (chest == SuitStyle.SHAZAM) {
                        // Only the arms stay on for the Shazam hand draw.
                        setParts(m, parent, false, true, false);
                        ShazamLook42.hands(m, pose, buffers, light, overlay, slim);
                    }
                }
                if (legs != null) { setParts(m, parent, true, false, true); pass(m, pose, buffers, light, overlay, player, 2, legs); legPasses++; }
                if (boots != null) { setParts(m, parent, false, false, true); pass(m, pose, buffers, light, overlay, player, 4, boots); bootPasses++; }
            }
            // Emission pass after every suit pass; Absolute pieces lift it with their blast level and flash.
            float absolutePower = 0f, flash = 0f;
            // Evaluated only for the emission flush, so Absolute lift never applies on the Clark
            // path.
            boolean lifted = clark == 0 && (chest == SuitStyle.ABSOLUTE || legs == SuitStyle.ABSOLUTE || boots == SuitStyle.ABSOLUTE);
            if (lifted) {
                float lvl = AbsoluteBlast40.level(player, partialTick);
                // Power stays 0 unless the level exceeds 0.002, but flash is read anyway, so a
                // flash alone can still lift the glow.
                if (lvl > 0.002f) absolutePower = lvl * AbsoluteBlast40.flicker(player, partialTick);
                flash = AbsoluteBlast40.flash(player, partialTick);
            }
            flushGlow(buffers, absolutePower, flash);
        } finally {
            // Restore parts and clear per-frame relief state even if a pass throws.
            setParts(m, null, true, true, true);
            SuitRelief26.clearBends();
            SuitRelief26.clearWorn();
            SuitRelief26.clearGlow();
        }

        // Runs after worn, bend and glow state were cleared, so SuitRelief26 sees none of this
        // frame's per-piece data here.
        SuitRelief26.afterSuit(pose, buffers, light, parent);

        // The body bend and everything up to the m_85849_ call in the finally block share this
        // pose level; the bloom and Shazam after-pass below run outside it.
        pose.m_85836_();
        try {
            applyBodyBend(pose, player);
            // Eye capture, halo and eye glow run only when all three worn bits are set.
            if (mask == 7) {
                float power = HeatVisionRenderer.eyeIntensity(player, partialTick);
                // Scale the head pivot so the eye capture lines up with an equipped head piece.
                float fx = 1f, fy = 1f, fz = 1f;
                // Each factor is the anchor coordinate over a fixed divisor, so an anchor x of
                // 0.283125 gives fx 2 and doubles that head field; without an anchor all factors
                // stay 1.
                if (SuitHead40.eyeAnchor(player, 1, EYE_ANCHOR)) {
                    fx = EYE_ANCHOR.x() / 0.1415625f;
                    fy = EYE_ANCHOR.y() / -0.21460937f;
                    fz = EYE_ANCHOR.z() / -0.2840625f;
                    anchoredCaptures++;
                }
                // The three head fields are saved and restored in a finally block so the scaled
                // values never outlive the capture, even if it throws.
                float oxS = parent.f_102808_.f_233553_, oyS = parent.f_102808_.f_233554_, ozS = parent.f_102808_.f_233555_;
                parent.f_102808_.f_233553_ = oxS * fx;
                parent.f_102808_.f_233554_ = oyS * fy;
                parent.f_102808_.f_233555_ = ozS * fz;
                try {
                    HeatVisionRenderer.captureEyes(player, pose, parent.f_102808_, partialTick);
                } finally {
                    parent.f_102808_.f_233553_ = oxS;
                    parent.f_102808_.f_233554_ = oyS;
                    parent.f_102808_.f_233555_ = ozS;
                }
                // A worn head piece skips the halo and the eye glow overlay.
                if (SuitPieces.headStyle(player) != null) {
                    headEyeSkips++;
                } else {
                    EyeHalo9.render(player, pose, buffers, parent.f_102808_, partialTick);
                    // The glow head is drawn only above a power of 0.001, with every color
                    // component set to that power.
                    if (power > 0.001f) {
                        this.glowingHead.m_104315_(parent.f_102808_);
                        this.glowingHead.m_104306_(pose, buffers.m_6299_(RenderType.m_110488_(FlightClient8.eyeTexture(EYES, player))),
                            15728880, OverlayTexture.f_118083_, power, power, power, power);
                    }
                }
            }
            // The cape needs a superman() chest and no Clark look; an S2025 chest draws it with
            // the plain buffers.
            if (chest != null && chest.superman() && clark == 0) {
                // Non-2025 suits swap in their own cape texture.
                var cape = buffers;
                if (chest != SuitStyle.S2025) {
                    var capeTex = Suit2025.capeTexture(chest);
                    // A style with no cape texture passes a null replacement type to capeSource.
                    cape = capeSource.set(buffers, CAPE_2025, capeTex == null ? null : RenderType.m_110452_(capeTex));
                }
                CapeFlow6.render(pose, cape, parent, player, partialTick, light, ClientPowers.get(player).flying());
                capeFrames++;
            }
            // Arms take the look's texture: Clark's whole texture, or the worn non-2025 chest style.
            MultiBufferSource arms = buffers;
            // Clark's texture takes precedence; with no chest, or an S2025 chest, the arms use the
            // plain buffers.
            if (clark != 0) {
                arms = armSource.set(buffers, SUIT_2025, RenderType.m_110458_(ClarkHook45.look.wholeTexture()));
            } else if (chest != null && chest != SuitStyle.S2025) {
                arms = armSource.setWhole(buffers, SUIT_2025, chest);
            }
            // A Shazam chest already drew its hands in the suit pass, so the regular arms are
            // skipped.
            if (chest != SuitStyle.SHAZAM) {
                BlastArms13.renderArms(pose, arms, parent, player, partialTick, light);
            }
            // The fists carry the Absolute glow too.
            if (chest == SuitStyle.ABSOLUTE && clark == 0) {
                AbsoluteBlast40.blastArms(pose, buffers, parent, player, partialTick, slim,
                    Suit2025.glowTexture(SuitStyle.ABSOLUTE, slim), SUIT_2025);
            }
        }
        finally { pose.m_85849_(); capeSource.clear(); armSource.clear(); }
        // This condition does not depend on the blast level, so bloom runs for any Absolute piece;
        // it is told which of the three pieces are Absolute.
        if (clark == 0 && (chest == SuitStyle.ABSOLUTE || legs == SuitStyle.ABSOLUTE || boots == SuitStyle.ABSOLUTE)) {
            AbsoluteBlast40.bloom(pose, buffers, parent, player, partialTick, slim, chest == SuitStyle.ABSOLUTE, legs == SuitStyle.ABSOLUTE, boots == SuitStyle.ABSOLUTE);
        }
        if (shazamMask != 0) ShazamLook42.afterSuit(pose, buffers, parent, player, partialTick, light, LivingEntityRenderer.m_115338_(player, 0f), shazamMask, charge, slim);
        // Recorded only for frames that reached this point, after every early return.
        lastMask = mask;
        lastSlim = slim;
        frames++;
    }

    public static boolean lastSlim;
    public static boolean upperPartCleared;
    public static int lastOverlay;
    public static long anchoredCaptures;
    public static long clarkFrames;
    public static int lastClark;

    /**
     * Draws one piece with the texture for its bit (1, 2 or 4) and slim flag, and leaves that
     * style's glow texture pending for flushGlow.
     */
    private void pass(PlayerModel<AbstractClientPlayer> m, PoseStack pose, MultiBufferSource buffers, int light,
                      int overlay, AbstractClientPlayer player, int piece, SuitStyle style) {
        // A piece with a different glow texture flushes the pending glow first.
        ResourceLocation neutralGlow = Suit2025.glowTexture(style, slim);
        // For example, an Absolute chest leaves glow A pending and a leg piece with glow B flushes
        // A first, with zero power and flash; a piece without glow flushes nothing.
        if (neutralGlow != null && glowTexture != null && !neutralGlow.equals(glowTexture)) flushGlow(buffers);
        VertexConsumer suitOut = buffers.m_6299_(RenderType.m_110458_(Suit2025.pieceTexture(style, piece, slim)));
        if (style == SuitStyle.SHAZAM) suitOut = ShazamLook42.suitOut(suitOut);
        // The last argument tells the relief pass whether this piece has a glow texture.
        SuitRelief26.renderPiece(m, pose, suitOut, light, overlay, 1f, 1f, 1f, 1f, player, slim, piece, style, neutralGlow != null);
        // Only glowing pieces replace the pending texture; a piece without glow keeps the earlier
        // one pending.
        if (neutralGlow != null) { glowTexture = neutralGlow; glowShazam = (style == SuitStyle.SHAZAM); }
    }

    /** Emission pass for the pending glow texture; no-op when nothing glowing is pending. */
    private void flushGlow(MultiBufferSource buffers) { flushGlow(buffers, 0f, 0f); }
    /**
     * Pending glow shared by pass() and flushGlow(); null means nothing is waiting.
     */
    private ResourceLocation glowTexture;
    private boolean glowShazam;
    /**
     * The pending state is read and cleared first, so a second call in a row does nothing.
     */
    private void flushGlow(MultiBufferSource buffers, float absolutePower, float flashPower) {
        var glow = glowTexture;
        boolean charging = glowShazam;
        glowTexture = null; glowShazam = false;
        // With no texture or nothing pending in SuitRelief26, the relief glow is cleared and
        // nothing is drawn.
        if (glow == null || !SuitRelief26.glowPending()) { SuitRelief26.clearGlow(); return; }
        // A Shazam glow ignores Absolute power and flash, and always draws with the boolean
        // argument true plus a bolt pulse.
        if (charging) {
            lastGlowQuads = SuitRelief26.drawGlow(ShazamLook42.glowOut(buffers.m_6299_(RenderType.m_234338_(glow))), true);
            ShazamLook42.boltPulse(buffers, slim);
            SuitRelief26.clearGlow();
            glowPassFrames++;
            return;
        }
        // Either value above 0.002 lifts the draw; for example power 0 with flash 0.5 still runs
        // the hot pass.
        boolean lifted = absolutePower > 0.002f || flashPower > 0.002f;
        lastGlowQuads = SuitRelief26.drawGlow(buffers.m_6299_(RenderType.m_234338_(glow)), lifted);
        if (lifted) {
            AbsoluteBlast40.hotPass(buffers, slim, absolutePower, flashPower);
            // Without lift the relief glow is not cleared here; the finally block in m_6494_
            // clears it.
            SuitRelief26.clearGlow();
        }
        glowPassFrames++;
    }
    /** Quads drawn by the last glow flush. */
    public static int lastGlowQuads;

    /**
     * Each part is on only if requested and the parent is null or its matching part is on; for
     * example arm true with a parent right arm off leaves f_102811_ off.
     */
    private static void setParts(PlayerModel<?> m, PlayerModel<?> p, boolean body, boolean arm, boolean leg) {
        m.f_102810_.f_104207_ = body && (p == null || p.f_102810_.f_104207_);
        m.f_102811_.f_104207_ = arm && (p == null || p.f_102811_.f_104207_);
        m.f_102812_.f_104207_ = arm && (p == null || p.f_102812_.f_104207_);
        m.f_102813_.f_104207_ = leg && (p == null || p.f_102813_.f_104207_);
        m.f_102814_.f_104207_ = leg && (p == null || p.f_102814_.f_104207_);
    }

    /**
     * Does nothing unless the constructor's setUpperPart call succeeded; any throw is counted in
     * bendSyncFailures and the pose is left as it was.
     */
    private void applyBodyBend(PoseStack stack, AbstractClientPlayer player) {
        if (!bendAware) return;
        try {
            if (Helper.isBendEnabled() && player instanceof IAnimatedPlayer animated) {
                AnimationApplier emote = animated.playerAnimator_getAnimation();
                if (emote != null && emote.isActive()) IBendHelper.rotateMatrixStack(stack, emote.getBend("body"));
            }
        } catch (Throwable ignored) { bendSyncFailures++; }
    }

    /**
     * Applies the active animation's bends to the five suit parts, or resets them with null when
     * the player has no active animation.
     */
    static void syncBends(PlayerModel<?> suit, AbstractClientPlayer player) {
        // Clear last frame's bends so the relief never uses stale angles.
        SuitRelief26.clearBends();
        try {
            // A player that is not an IAnimatedPlayer gets a null provider and takes the reset
            // branch.
            var provider = player instanceof IAnimatedPlayer a ? a.playerAnimator_getAnimation() : null;
            var helper = IBendHelper.INSTANCE;
            if (provider != null && provider.isActive()) {
                var torso = provider.getBend("torso");
                var body = provider.getBend("body");
                var rightArm = provider.getBend("rightArm");
                var leftArm = provider.getBend("leftArm");
                var rightLeg = provider.getBend("rightLeg");
                var leftLeg = provider.getBend("leftLeg");
                // Torso and body bends combine on the suit's single body part.
                float tilt = torso.getRight() + body.getRight();
                helper.bend(suit.f_102810_, torso.getLeft() + body.getLeft(), tilt);
                helper.bend(suit.f_102811_, rightArm);
                helper.bend(suit.f_102812_, leftArm);
                helper.bend(suit.f_102813_, rightLeg);
                helper.bend(suit.f_102814_, leftLeg);
                // Hand the applied angles to the relief pass.
                SuitRelief26.setBends(tilt, angle(rightArm), angle(leftArm), angle(rightLeg), angle(leftLeg));
            } else {
                helper.bend(suit.f_102810_, null);
                helper.bend(suit.f_102811_, null);
                helper.bend(suit.f_102812_, null);
                helper.bend(suit.f_102813_, null);
                helper.bend(suit.f_102814_, null);
            }
            // Counted only when no throw happened; a throw counts a failure and leaves relief
            // bends cleared from the start of this method.
            bendSyncs++;
        } catch (Throwable ignored) { bendSyncFailures++; }
    }

    /**
     * Null-safe: a missing bend or a missing right value gives 0.
     */
    private static float angle(Pair<Float, Float> bend) {
        return bend == null || bend.getRight() == null ? 0f : bend.getRight();
    }
}
