/*
 * Draws the Mark 85 on players and armour stands that wear the housing, as render layers that the
 * setup class adds when entity renderers are built. For players, the layer saves the head pose and
 * clamps the head's turn against the body. It then lets renderSuit pick one branch (nano, damaged,
 * deployed with a PBR helmet, mask head or stock head, or housing) and restores the pose and suit
 * variant in a finally block. The stand layer follows the same branches without the head clamp.
 * Both layers share static state with other code: lastState, the counters, the SuitVariant43
 * variant and the saved real head pose.
 */
package dev.brivilia.ironman43.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.kosmx.playerAnim.impl.IUpperPartHelper;
import dev.brivilia.client.SuitHead40;
import dev.brivilia.ironman43.IronMan43;
import dev.brivilia.ironman43.NanoMask43;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.model.ArmorStandArmorModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.LoggerFactory;

/**
 * Draws the Mark 85 onto players and armour stands wearing its housing: the nano suit,
 * the damaged view, the deployed suit with its helmet, or the retracted housing.
 */
public final class Mk85Layer43 extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /** The player's own head pose, kept while the layer limits the head's turn. */
    static final float[] REAL_HEAD = new float[3];
    /**
     * The player whose unclamped head pose REAL_HEAD holds; overwritten on every drawn call and
     * not cleared afterwards.
     */
    static AbstractClientPlayer realHeadFor;

    /**
     * True when the layer was added to the renderer for the "slim" skin; passed to
     * Mk85Render43.drawSuit for players only.
     */
    private final boolean slim;

    /** The state drawn last: none, nano, retracted, damaged, mask or deployed. */
    public static String lastState = "none";

    /** Calls of the player layer this session. */
    public static long layerCalls;

    /** Whether the upper-part flag was cleared on a layer. */
    public static boolean upperPartCleared;

    /** Largest head turn off the body, in degrees, while the suit is drawn. */
    static final float HEAD_YAW = 40.0F;
    /**
     * Largest head nod off the body, in degrees; the pitch is clamped but, unlike the yaw, not
     * passed through the inner Mth call first.
     */
    static final float HEAD_PITCH = 8.0F;

    /**
     * The cast through Object lets the compiler accept the cast; it only succeeds when the runtime
     * class implements IUpperPartHelper, and any failure is swallowed so the layer still works.
     */
    public Mk85Layer43(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent, boolean slim) {
        super(parent);
        this.slim = slim;
        // Turns the player-animator's upper-part handling off for this layer, where available.
        try {
            ((IUpperPartHelper) (Object) this).setUpperPart(false);
            // Reached only when setUpperPart returned normally, so the flag records whether the
            // cast worked.
            upperPartCleared = true;
        } catch (Throwable t) {
        }
    }

    /** True while a world is loaded and no inventory screen is open. */
    static boolean inWorld() {
        var mc = Minecraft.m_91087_();
        return mc.f_91073_ != null && !(mc.f_91080_ instanceof EffectRenderingInventoryScreen);
    }

    @Override
    public void m_6494_(
            PoseStack pose,
            MultiBufferSource buffers,
            int light,
            AbstractClientPlayer player,
            float limbSwing,
            float limbAmount,
            float partialTick,
            float ageInTicks,
            float headYaw,
            float headPitch
    ) {
        // Counted before the early return, so skipped players are counted too.
        layerCalls++;
        // Either player check or a missing housing skips the layer without touching the variant or
        // the head pose.
        if (player.m_20145_() || player.m_5833_()
                || !IronMan43.wearsHousing(player)) {
            return;
        }
        // The token returned by begin must reach SuitVariant43.end, which the finally block below
        // guarantees.
        int variant = SuitVariant43.begin(player);
        final var model = this.m_117386_();
        // The three head rotations are saved before clamping so they can be written back after
        // drawing.
        float headX = model.f_102808_.f_104203_;
        float headY = model.f_102808_.f_104204_;
        float headZ = model.f_102808_.f_104205_;
        REAL_HEAD[0] = headX;
        REAL_HEAD[1] = headY;
        REAL_HEAD[2] = headZ;
        realHeadFor = player;
        // Limit the head's turn relative to the body while the suit is drawn; the real pose is restored after.
        float hx = Mth.m_14036_(Mth.m_14177_((headY - model.f_102810_.f_104204_) * (180F / (float) Math.PI)), -HEAD_YAW, HEAD_YAW);
        float hy = Mth.m_14036_((headX - model.f_102810_.f_104203_) * (180F / (float) Math.PI), -HEAD_PITCH, HEAD_PITCH);
        model.f_102808_.f_104204_ = model.f_102810_.f_104204_ + hx * 0.017453292F;
        model.f_102808_.f_104203_ = model.f_102810_.f_104203_ + hy * 0.017453292F;
        // The third rotation is copied from the body, so any head tilt there is dropped while
        // drawing.
        model.f_102808_.f_104205_ = model.f_102810_.f_104205_;
        try {
            renderSuit(pose, buffers, light, player, model, partialTick);
        } finally {
            model.f_102808_.f_104203_ = headX;
            model.f_102808_.f_104204_ = headY;
            model.f_102808_.f_104205_ = headZ;
            SuitVariant43.end(variant);
        }
    }

    private void renderSuit(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                            PlayerModel<AbstractClientPlayer> model, float partialTick) {
        // Overlay for this entity with a zero flash factor, shared by every branch below.
        int overlay = LivingEntityRenderer.m_115338_(player, 0.0F);
        // A true result means the nano renderer drew this frame. lastIdle then chooses between
        // "retracted" and "nano". The PBR helmet is drawn only while active, when it is ready and
        // when NanoPartsRender43 is not keeping its own helmet.
        if (NanoRender43.drawPlayer(pose, buffers, light, player, model, overlay, partialTick, inWorld())) {
            lastState = NanoRender43.lastIdle ? "retracted" : "nano";
            if (!NanoRender43.lastIdle && PbrHelmet43.ready() && !NanoPartsRender43.helmetKept(player)) {
                PbrHelmet43.drawNano(pose, buffers, light, player, model, overlay, partialTick, inWorld());
            }
            NanoPartsRender43.drawPlayer(pose, buffers, light, player, model, overlay, partialTick, inWorld());
            return;
        }
        // Deploy progress; 0.5 is the split between the full suit and the retracted housing.
        float deploy = IronManClient43.progress(player, partialTick);

        // The damaged view is tested before the deployed branch, so it takes over whenever
        // progress is at least 0.5 and damageView reports true.
        if (deploy >= 0.5F && NanoPartsRender43.damageView(player, partialTick)) {
            NanoPartsRender43.drawPlayer(pose, buffers, light, player, model, overlay, partialTick, inWorld());
            lastState = "damaged";
            return;
        }
        if (deploy >= 0.5F) {
            // With the PBR helmet ready it replaces the head; otherwise the flat mask head may stand in.
            boolean pbrReady = PbrHelmet43.ready();
            // Short-circuit: NanoRender43.maskHead is only consulted when the PBR helmet is not
            // ready.
            boolean maskHead = !pbrReady && NanoRender43.maskHead(player, partialTick);
            // When another head replaces the suit's built-in head, that head is drawn at scale
            // 0.0001 so it is effectively hidden; otherwise SuitHead40 supplies the scale.
            Mk85Render43.drawSuit(
                    pose,
                    buffers,
                    model,
                    player,
                    Mk85Render43.animation(player),
                    light,
                    overlay,
                    slim,
                    partialTick,
                    IronManClient43.reveal(player, partialTick),
                    inWorld(),
                    pbrReady || maskHead ? 0.0001F : SuitHead40.headScale(player)
            );
            if (pbrReady) {
                PbrHelmet43.drawPlayer(pose, buffers, light, player, model, overlay, partialTick, inWorld());
                // Under the PBR helmet, maskHead is recomputed from NanoClient43.mask and only
                // affects the reported state.
                maskHead = NanoClient43.mask(player, partialTick) != 0;
            } else if (maskHead) {
                NanoRender43.drawMaskHead(pose, buffers, light, player, model, overlay, partialTick, inWorld());
            }
            lastState = maskHead ? "mask" : "deployed";
        } else {
            Mk85Render43.drawHousing(
                    pose,
                    buffers,
                    model,
                    Mk85Render43.animation(player),
                    light,
                    overlay,
                    partialTick,
                    inWorld()
            );
            // The plain housing reports the same "retracted" label as an idle nano suit.
            lastState = "retracted";
        }
    }

    /** The Mark 85 on an armour stand, drawn onto the stand's armour model. */
    public static final class StandLayer extends RenderLayer<ArmorStand, ArmorStandArmorModel> {

        public StandLayer(RenderLayerParent<ArmorStand, ArmorStandArmorModel> parent) {
            super(parent);
        }

        /**
         * Unlike the player layer, only one entity check and the housing test guard this layer,
         * and the stand's head is not clamped.
         */
        @Override
        public void m_6494_(
                PoseStack pose,
                MultiBufferSource buffers,
                int light,
                ArmorStand armorStand,
                float limbSwing,
                float limbAmount,
                float partialTick,
                float ageInTicks,
                float headYaw,
                float headPitch
        ) {
            if (armorStand.m_20145_() || !IronMan43.wearsHousing(armorStand)) {
                return;
            }
            // Paired with end in the finally block, as in the player layer.
            int variant = SuitVariant43.begin(armorStand);
            try {
                renderStand(pose, buffers, light, armorStand, partialTick);
            } finally {
                SuitVariant43.end(variant);
            }
        }

        private void renderStand(PoseStack pose, MultiBufferSource buffers, int light, ArmorStand armorStand,
                                 float partialTick) {
            int overlay = LivingEntityRenderer.m_115338_(armorStand, 0.0F);
            // The stand's deployed flag is passed in, and a true result means the nano renderer
            // drew the stand.
            if (NanoRender43.drawStand(pose, buffers, light, m_117386_(), overlay,
                    IronMan43.deployed(armorStand), inWorld())) {
                // standFrames grows once for each of the three drawn paths: nano, deployed and
                // housing.
                Mk85Render43.standFrames++;
                return;
            }
            if (IronMan43.deployed(armorStand)) {
                // Restored below only when applyStand changed the model.
                boolean slimSk = SuitFrame43.applyStand(m_117386_());
                // The finally block restores the stand model even if drawing throws.
                try {
                    boolean pbrReady = PbrHelmet43.ready();
                    boolean maskStand = !pbrReady && NanoRender43.standVisor(armorStand);
                    // No animation and slim false are passed. Float.MAX_VALUE fills the slot where
                    // players pass IronManClient43.reveal, and scale 1F replaces the player's
                    // headScale.
                    Mk85Render43.drawSuit(pose, buffers, m_117386_(), armorStand,
                            null, light, overlay, false, partialTick, Float.MAX_VALUE,
                            inWorld(), (pbrReady || maskStand) ? 0.0001F : 1F);
                    if (pbrReady) {
                        // The PBR helmet is drawn on the stand's head part, with the mask's open
                        // state taken from NanoMask43.
                        PbrHelmet43.drawStand(pose, buffers, light,
                                m_117386_().f_102808_, overlay,
                                NanoMask43.open(armorStand),
                                inWorld());
                    } else if (maskStand) {
                        NanoRender43.drawStandMaskHead(pose, buffers, light, m_117386_(),
                                overlay, inWorld());
                    }
                } finally {
                    if (slimSk) SuitFrame43.restore();
                }
                Mk85Render43.standFrames++;
                return;
            }
            // Housing for a stand that is not deployed, drawn with no animation.
            Mk85Render43.drawHousing(pose, buffers, m_117386_(), null, light, overlay, partialTick,
                    inWorld());
            Mk85Render43.standFrames++;
        }
    }

    /** Adds the suit layers and the toggle key on the client; the counters are kept for the healthcheck. */
    @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class IronManSetup43 {

        /**
         * Grows by one for each skin renderer that received the layer.
         */
        public static int playerLayers;
        /**
         * Becomes 1 only when the armour-stand renderer was found and the layer was added without
         * throwing.
         */
        public static int standLayers;

        private IronManSetup43() {}

        @SubscribeEvent
        public static void addIronManLayers43(EntityRenderersEvent.AddLayers event) {
            // Each skin's renderer first gets SuitFrame43.install and then its own layer; a null
            // renderer is skipped.
            for (String skin : event.getSkins()) {
                var renderer = (PlayerRenderer) event.getSkin(skin);
                if (renderer == null) {
                    continue;
                }
                SuitFrame43.install(renderer);
                renderer.m_115326_(new Mk85Layer43(renderer, "slim".equals(skin)));
                playerLayers++;
            }
            // Any throwable while adding the stand layer is logged as a warning, so the player
            // layers already added remain.
            try {
                LivingEntityRenderer<ArmorStand, ArmorStandArmorModel> stand = event.getRenderer(EntityType.f_20529_);
                if (stand != null) {
                    stand.m_115326_(new StandLayer(stand));
                    standLayers++;
                }
            } catch (Throwable t) {
                LoggerFactory.getLogger("brivilia")
                        .warn("Superman Rise: Mark 85 armour-stand layer not added", t);
            }
        }

        @SubscribeEvent
        public static void registerIronManKeys43(RegisterKeyMappingsEvent event) {
            // Registers the suit toggle key mapping with the client.
            event.register(IronManClient43.TOGGLE);
        }
    }
}
