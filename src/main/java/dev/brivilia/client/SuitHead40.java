package dev.brivilia.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import dev.brivilia.item.ShazamSuitItem;
import dev.brivilia.item.SuitPieces;
import dev.brivilia.item.SuitStyle;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderPlayerEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;

/**
 * Client rendering of the suit heads. For a suited player the skin head and hat are hidden and the
 * suit head is drawn in their place, with its wig, the blast expressions and the heat-driven eye
 * glow. Also provides the armor models for armor stands and mobs, and the item renderer.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class SuitHead40 {

  private static final Logger LOGGER = LogUtils.getLogger();

  // ---- the contract -------------------------------------------------------

  public static final float EYE_FULL_AT = 0.15F;

  /** Heat above which the white-hot core starts to rise... */
  public static final float CORE_FROM = 0.85F;
  /** ...and reaches full at full heat only. */
  public static final float CORE_FULL = 1.0F;

  /** Packed full-bright light used by the glow passes. */
  static final int FULL_BRIGHT = 15728880;

  /** The optional eye heat API, looked up by reflection. */
  static final String EYE_HEAT_CLASS = "dev.brivilia.uplift37.EyeAfterglow40";

  /** The default eye red. */
  public static final int DEFAULT_EYE_TINT = 0xFFFF3B1E;

  // ---- textures -----------------------------------------------------------

  private static final ResourceLocation[] HEAD   = new ResourceLocation[SuitStyle.VALUES.length];
  private static final ResourceLocation[] EYES   = new ResourceLocation[SuitStyle.VALUES.length];
  private static final ResourceLocation[] CORE   = new ResourceLocation[SuitStyle.VALUES.length];
  private static final ResourceLocation[] VEINS  = new ResourceLocation[SuitStyle.VALUES.length];
  private static final ResourceLocation[] FROWN  = new ResourceLocation[SuitStyle.VALUES.length];
  private static final ResourceLocation[] GRIT   = new ResourceLocation[SuitStyle.VALUES.length];
  private static final ResourceLocation[] SCREAM = new ResourceLocation[SuitStyle.VALUES.length];
  /** Eye alpha of the last glow pass — QA-readable. */
  public static float lastFade = 0;
  /** Blast hold seconds at the last expression read, -1 when not blasting. QA-readable. */
  public static float lastBlastHold = -1;
  /** The smoothed face passes — so a QA can READ the render-loop state. */
  public static float lastFrown = 0F;
  public static float lastGrit = 0F;
  public static float lastScream = 0F;
  /** The smoothed vein intensity. Read by QA. */
  public static float lastExprVeins = 0F;
  /** Frames the frown pass drew. */
  public static long expressionPasses = 0;

  static {
    // Every texture array is indexed by style ordinal and filled once, when the class loads.
    for (SuitStyle s : SuitStyle.VALUES) {
      HEAD[s.ordinal()]   = new ResourceLocation("brivilia", "textures/entity/" + s.headId() + ".png");
      EYES[s.ordinal()]   = new ResourceLocation("brivilia", "textures/entity/" + s.headId() + "_eyes.png");
      CORE[s.ordinal()]   = new ResourceLocation("brivilia", "textures/entity/" + s.headId() + "_eyes_core.png");
      VEINS[s.ordinal()] = new ResourceLocation("brivilia", "textures/entity/" + s.headId() + "_veins.png");
      FROWN[s.ordinal()]  = new ResourceLocation("brivilia", "textures/entity/" + s.headId() + "_face_frown.png");
      GRIT[s.ordinal()]   = new ResourceLocation("brivilia", "textures/entity/" + s.headId() + "_face_grit.png");
      SCREAM[s.ordinal()] = new ResourceLocation("brivilia", "textures/entity/" + s.headId() + "_face_scream.png");
    }
  }

  private SuitHead40() {}

  public static ResourceLocation headTexture(SuitStyle style) {
    // A null style falls back to S2025.
    return HEAD[(style == null ? SuitStyle.S2025 : style).ordinal()];
  }

  public static ResourceLocation eyeTexture(SuitStyle style) {
    return EYES[(style == null ? SuitStyle.S2025 : style).ordinal()];
  }

  public static ResourceLocation coreTexture(SuitStyle style) {
    return CORE[(style == null ? SuitStyle.S2025 : style).ordinal()];
  }

  // ---- the suit test ------------------------------------------------------

  /** Which suit head the entity shows, the shown Shazam cap included, or null. */
  public static SuitStyle style(LivingEntity entity) {
    // A suit head piece takes priority over the shown Shazam cap.
    SuitStyle s = SuitPieces.headStyle(entity);
    return s != null ? s
        : (entity != null && ShazamLook42.headShown(entity) ? SuitStyle.SHAZAM : null);
  }

  /** Head look of a HEAD-slot stack: the shared test, plus the Shazam cap piece. */
  static SuitStyle headLookOf(ItemStack stack) {
    SuitStyle s = SuitPieces.headStyleOf(stack);
    // Only piece 8 counts as the Shazam cap.
    return s != null ? s
        : (ShazamSuitItem.pieceOf(stack) == 8 ? SuitStyle.SHAZAM : null);
  }

  public static boolean worn(LivingEntity entity) {
    return style(entity) != null;
  }

  // ---- eye-anchored effects -----------------------------------------------

  public static final float VANILLA_EYE_X = 0.1415625F;
  public static final float VANILLA_EYE_Y = -0.21460937F;
  public static final float VANILLA_EYE_Z = -0.2840625F;
  public static long eyeAnchorCalls = 0;

  /**
   * Writes the eye position for the given side relative to the head; falls back to the vanilla
   * eye and returns false when no suit head data applies.
   */
  public static boolean eyeAnchor(LivingEntity e, int side, Vector3f out) {
    SuitStyle style = e == null ? null : style(e);
    float sx = side < 0 ? -1F : 1F;
    // Styles that have no entry in the eye data fall back to the mirrored vanilla eye. A side of 0
    // counts as the positive side.
    if (style == null || style.ordinal() >= SuitHeadWigData40.EYES.length) {
      out.set(sx * VANILLA_EYE_X, VANILLA_EYE_Y, VANILLA_EYE_Z);
      return false;
    }
    float[] eye = SuitHeadWigData40.EYES[style.ordinal()];
    // Eye data is scaled by headScale / 16. For example, at the default 0.85, k = 0.053125, so an
    // eye value of 4 becomes 0.2125.
    float k = headScale(e) / 16.0F;
    out.set(sx * eye[0] * k, eye[1] * k, eye[2] * k);
    eyeAnchorCalls++;
    return true;
  }

  // ---- the size -----------------------------------------------------------

  /** The suit head's render scale. */
  public static float HEAD_SCALE = 0.85F;

  /** QA-only live head scale, keyed by entity id; empty in real play. */
  public static final Map<Integer, Float> qaHeadScales = new HashMap<>();

  public static float headScale(LivingEntity entity) {
    if (entity != null && !qaHeadScales.isEmpty()) {
      // The map is only read when it holds QA entries, so real play never looks up an entity id
      // there.
      Float v = qaHeadScales.get(entity.m_19879_());
      if (v != null) {
        return v;
      }
    }
    return HEAD_SCALE;
  }

  // ---- the glow -----------------------------------------------------------

  /** The live beam heat the eye passes read this frame — exposed so a QA can PROVE the wiring. */
  public static float lastHeat = 0;
  /** The raw API reading before the glow-mode floor. */
  public static float lastApiHeat = Float.NaN;
  /** The glow-mode floor this frame. */
  public static float lastGlowModeHeat = 0;
  /** The eye/core layer values of the last glow pass. */
  public static float lastEyeAlpha = 0;
  public static float lastEyeScale = 0;
  public static float lastCoreAlpha = 0;
  public static boolean heatApiFound = false;
  public static long heatApiFailures = 0;
  public static long captureSkips = 0;

  /** QA-pinned beam heat; NaN in real play. */
  public static float qaHeatOverride = Float.NaN;

  /** Beam heat this frame: the larger of the API heat and the glow-mode intensity, clamped. */
  public static float heat(AbstractClientPlayer player, float partial) {
    // The QA override returns before either source is read, so lastApiHeat and lastGlowModeHeat
    // keep their earlier values.
    if (!Float.isNaN(qaHeatOverride)) {
      return clamp01(qaHeatOverride);
    }
    float api = apiHeat(player, partial);
    float glowMode;
    try {
      // A throw or a non-finite value from the glow-mode call both count as no glow.
      glowMode = FlightClient8.eyeIntensity(0F, player, partial);
    } catch (Throwable t) {
      glowMode = 0F;
    }
    if (!Float.isFinite(glowMode)) {
      glowMode = 0F;
    }
    lastApiHeat = api;
    lastGlowModeHeat = glowMode;
    // A NaN API reading (API absent) counts as 0. The glow-mode value acts as a floor: api 0.3
    // with glow 0.6 gives 0.6.
    return clamp01(Math.max(Float.isNaN(api) ? 0F : api, glowMode));
  }

  public static float eyeScale(float heat) {
    return 1F;
  }

  /** The eye alpha: the heat colour's alpha when the colour API is present, otherwise the heat itself. */
  public static float eyeAlpha(float heat) {
    // Zero heat returns before the colour API is called. Without the API, the alpha equals the
    // heat: 0.5 gives 0.5. With it, an alpha byte of 0x80 gives about 0.502.
    float h = clamp01(heat);
    if (h <= 0.0F) return 0.0F;
    int c = heatColor(h);
    return heatColorApiFound ? ((c >>> 24) & 0xFF) / 255F : h;
  }

  /** The white-hot core — rises above CORE_FROM, full only at full heat. */
  public static float coreAlpha(float heat) {
    // Below CORE_FROM the value is negative, and smooth clamps it to 0. For example, heat 0.925
    // gives x = 0.5 and an alpha of 0.5, and heat 1.0 gives 1.
    return smooth((clamp01(heat) - CORE_FROM) / (CORE_FULL - CORE_FROM));
  }

  /** The additive glow render type for the style's eye texture. */
  public static RenderType eyeType(SuitStyle style) {
    return Types.eyeGlow(ensure(eyeTexture(style)));
  }

  public static RenderType coreType(SuitStyle style) {
    return Types.eyeGlow(ensure(coreTexture(style)));
  }

  /** Makes sure the suit head texture is loaded and returns it. */
  public static net.minecraft.resources.ResourceLocation readyTexture(SuitStyle style) {
    return ensure(headTexture(style));
  }

  // ---- skin-head suppression ----------------------------------------------

  // The suit head replaces the player's own head and hat: both are hidden for the suited player
  // for the duration of its render event and restored afterwards.
  private static AbstractClientPlayer hiddenFor = null;
  private static boolean hiddenHat = false;
  public static long layerCalls = 0;
  public static long layerFrames = 0;
  public static long skinHeadsHidden = 0;
  public static long eyePasses = 0;
  public static long corePasses = 0;
  public static long itemRenders = 0;
  public static long armorModelUses = 0;
  public static long groundPoseHeads = 0;
  public static long standHeadFrames = 0;
  public static long headContextSkips = 0;
  public static long textureLoads = 0;
  public static long textureFailures = 0;
  public static int lastTextureLevels = 0;
  public static String lastStyle = "none";
  public static String lastModel = "none";
  public static long frames2025 = 0, framesAbsolute = 0, framesBlack = 0, framesShazam = 0, slimFrames = 0, wideFrames = 0;

  @SubscribeEvent(priority = EventPriority.LOW)
  public static void hideSkinHead(RenderPlayerEvent.Pre event) {
    hiddenFor = null;
    // Clearing hiddenFor first means the head layer never matches a player left over from an
    // earlier render. Only suited client players that pass both checks on the player go on.
    if (!(event.getEntity() instanceof AbstractClientPlayer player) || player.m_5833_() || player.m_20145_() || style(player) == null) {
      return;
    }
    PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
    // When the skin head is already invisible, nothing is hidden and hiddenFor stays null. The
    // head layer then draws no suit head for this player.
    if (!model.f_102808_.f_104207_) {
      return; // the head is already hidden elsewhere: leave it alone
    }
    // The hat's visibility is stored so Post can put it back exactly. The head is restored to
    // visible unconditionally, because this point is only reached while it is visible.
    hiddenHat = model.f_102809_.f_104207_;
    model.f_102808_.f_104207_ = false;
    model.f_102809_.f_104207_ = false;
    hiddenFor = player;
    skinHeadsHidden++;
  }

  @SubscribeEvent(priority = EventPriority.LOW)
  public static void restoreSkinHead(RenderPlayerEvent.Post event) {
    if (hiddenFor != null && event.getEntity() == hiddenFor) {
      PlayerModel<AbstractClientPlayer> model = event.getRenderer().m_7200_();
      model.f_102808_.f_104207_ = true;
      model.f_102809_.f_104207_ = hiddenHat;
    }
    hiddenFor = null;
  }

  // ---- the render layer ---------------------------------------------------

  /** Draws the suit head on players whose skin head was hidden this frame. */
  static final class HeadLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private final boolean slim;

    HeadLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
              boolean slim) {
      super(parent);
      this.slim = slim;
    }

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbAmount, float partial, float age, float headYaw, float headPitch) {
      layerCalls++; // counts before the suit test
      // The layer is tied to the Pre/Post pair: it draws only for the one player whose skin head
      // this render event hid.
      if (player != hiddenFor) {
        return;
      }
      SuitStyle style = style(player);
      if (style == null) {
        return;
      }

      // Follow the pose of the hidden skin head, then apply the head scale.
      PlayerModel<AbstractClientPlayer> parent = m_117386_();
      net.minecraft.client.model.geom.ModelPart head = parts(style).head;
      // The head scale is applied after following the hidden skin head, so k multiplies whatever
      // scale that leaves.
      head.m_104315_(parent.f_102808_);
      float k = headScale(player);
      head.f_233553_ *= k;
      head.f_233554_ *= k;
      head.f_233555_ *= k;

      int overlay = LivingEntityRenderer.m_115338_(player, 0F);
      // Only the non-Shazam path draws into out. The Shazam branch asks for its own buffer.
      VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(ensure(headTexture(style))));
      if (style == SuitStyle.SHAZAM) {
        ShazamLook42.beginHead(player, partial, pose);
        ShazamLook42.skinHead(pose, buffers, parent, player, light, overlay, hiddenHat);
        VertexConsumer shazOut = ShazamLook42
            .headOut(buffers.m_6299_(RenderType.m_110458_(ensure(headTexture(style)))));
        head.m_104301_(pose, shazOut, light, overlay);
        if (!ShazamLook42.hairHidden(player, partial)) {
          drawWig(pose, shazOut, head, style, light, overlay, 1F, 1F, 1F, 1F);
        }
        if (!cutCapturing()) {
          ShazamLook42.eyePasses(pose, buffers, head, player, partial);
        }
        lastStyle = style.id;
        lastModel = slim ? "slim" : "default";
        layerFrames++;
        framesShazam++;
        if (slim) { slimFrames++; } else { wideFrames++; }
        return;
      }
      head.m_104301_(pose, out, light, overlay);
      drawWig(pose, out, head, style, light, overlay, 1f, 1f, 1f, 1f);
      if (ClarkHook45.look != null && !cutCapturing()) {
        ClarkHook45.look.head(pose, buffers, head, player, light, overlay, partial);
      }
      // While a cut is being captured the eyes stay cold and the expressions are skipped.
      boolean capturingCut = cutCapturing();
      float heat = capturingCut ? 0 : heat(player, partial);
      // Skipping expressionPasses also leaves e.last untouched. The first frame after a capture
      // sees a large gap, which the 10-tick cap on dt limits to 0.5 s.
      if (capturingCut) { captureSkips++; } else { expressionPasses(pose, buffers, head, style, player, light, overlay, partial); }
      glowPasses(pose, buffers, head, style, heat, player, partial);
      lastStyle = style.id;
      lastModel = slim ? "slim" : "default";
      lastHeat = heat;
      layerFrames++;
      // SHAZAM has already returned, so S2025 and any other style are counted as frames2025.
      switch (style) {
        case ABSOLUTE -> framesAbsolute++;
        case BLACK -> framesBlack++;
        default -> frames2025++;
      }
      if (slim) {
        slimFrames++;
      } else {
        wideFrames++;
      }
    }
  }

  /** Eye + core passes at the given heat, without an entity for the shimmer. */
  static void eyePasses(PoseStack pose, MultiBufferSource buffers, net.minecraft.client.model.geom.ModelPart head,
                        SuitStyle style, float heat) {
    glowPasses(pose, buffers, head, style, heat, null, 0);
  }

  /** The heat colour's alpha with the eye red as its colour. */
  public static int eyeRed(float heat) {
    // The & binds before the |. This keeps only the top alpha byte of the heat colour and sets the
    // colour bits to 0xFF3B1E. For example, 0x80FFFFFF becomes 0x80FF3B1E.
    return heatColor(heat) & ~0xFFFFFF | 0xFF3B1E;
  }

  static void glowPasses(PoseStack pose, MultiBufferSource buffers, net.minecraft.client.model.geom.ModelPart head,
                         SuitStyle style, float heat, LivingEntity entity, float partial) {
    float a = eyeAlpha(heat), s = eyeScale(heat), c = coreAlpha(heat);
    lastEyeAlpha = a;
    lastEyeScale = s;
    lastCoreAlpha = c;
    lastFade = a;
    // The last* values are written before this check, so a cold frame still reports zeros. Passes
    // below 0.002 are skipped as invisible.
    if (heat <= 0.002F || a <= 0.002F) {
      return;
    }
    lastEyeTint = eyeRed(heat);
    head.m_104306_(pose, buffers.m_6299_(eyeType(style)), FULL_BRIGHT, OverlayTexture.f_118083_,
        1F, 1F, 1F, a);
    eyePasses++;
    if (c > 0.002F) {
      // The core shimmers, deterministic from game time and entity id.
      float shimmer = 1F;
      if (entity != null) {
        // Taking game time modulo 1000 keeps t small enough for a float to keep the partial tick.
        // Adding the entity id offsets the phase, so two players do not shimmer in step.
        float t = (entity.m_9236_().m_46467_() % 1000 + partial) * 0.9F + entity.m_19879_();
        // The shimmer ranges from 0.92 - 0.08 = 0.84 up to 0.92 + 0.08 = 1.00, so it only ever
        // dims the core.
        shimmer = 0.92F + 0.05F * Mth.m_14031_(t) + 0.03F * Mth.m_14031_(t * 2.3F + 1F);
      }
      head.m_104306_(pose, buffers.m_6299_(coreType(style)), FULL_BRIGHT, OverlayTexture.f_118083_,
          1F, 1F, 1F, c * shimmer);
      corePasses++;
    }
  }

  // ---- the facial expressions ---------------------------------------------

  public static final float FLARE_SCALE_EXPRESSION = 0.60F;
  static final float FLARE_EASE_IN  = 0.5F;
  static final float FLARE_EASE_OUT = 0.3F;
  public static float lastFlareScale = 1F;

  /** Seconds of held blast before the expressions open. */
  public static final float EXPRESSION_AFTER = 10.0F;

  /** Per-player expression state. */
  static final class Expression {
    int start = -1; // game time the current blast started, -1 when not blasting
    int end = -1; // game time the last blast ended
    float endHold = 0; // how long that blast was held, in seconds
    float last;
    float frown, grit, scream, veins; // the four fades
    // The seeded mouth schedule: spans of seconds after the expressions open.
    float[] spanEnd = new float[0]; // seconds at which each span ends
    int[] spanState = new int[0]; // 1 = grit, 2 = scream, per span
  }

  static Expression expressionState(AbstractClientPlayer player, float partial) {
    int id = player.m_19879_();
    Expression e = EXPRESSIONS.get(id);
    if (e == null) {
      // Passing 64 tracked players drops every entry, including live blasts. A player who is still
      // blasting is then restarted with a fresh start tick and a new schedule.
      if (EXPRESSIONS.size() > 64) EXPRESSIONS.clear(); // keep the map from growing
      e = new Expression();
      // Starting last at the current time makes the first dt 0 instead of the whole game time.
      e.last = player.m_9236_().m_46467_() + partial;
      EXPRESSIONS.put(id, e);
    }
    return e;
  }

  static void trackBlast(AbstractClientPlayer player, Expression e) {
    int blast;
    // Any failure reading the abilities counts as not blasting, which ends a blast being tracked.
    try { blast = ClientPowers.getAbilities(player).blastTicks(); } catch (Throwable t) { blast = 0; }
    if (blast > 0) {
      // start is set only once per blast, so the schedule is drawn once. Later ticks of the same
      // blast keep it.
      if (e.start < 0) { e.start = (int) player.m_9236_().m_46467_(); schedule(e, player.m_19879_()); }
    } else if (e.start >= 0) {
      e.end = (int) player.m_9236_().m_46467_();
      // The hold is stored in seconds, from ticks / 20. For example, 240 ticks held gives endHold
      // = 12.
      e.endHold = (e.end - e.start) / 20.0F;
      e.start = -1;
    }
  }

  /**
   * Scale for the eye flare: eases toward FLARE_SCALE_EXPRESSION once a blast has been held past
   * EXPRESSION_AFTER, and eases back after it ends. 1 for unsuited or untracked players.
   */
  public static float flareScale(LivingEntity e, float partial) {
    if (!(e instanceof AbstractClientPlayer player)) {
      return 1F;
    }
    // flareScale only reads the tracked state and never advances it. A player with no entry gets
    // 1.
    Expression x = EXPRESSIONS.get(player.m_19879_());
    if (x == null || style(player) == null) {
      return 1F;
    }
    float now = player.m_9236_().m_46467_() + partial, f;
    // The flare eases in over 0.5 s after 10 s of hold. For example, at 10.25 s, f = smooth(0.5) =
    // 0.5 and k = 0.8. From 10.5 s, f = 1 and k = 0.6.
    if (x.start >= 0) { // blasting: the flare eases in
      float hold = (now - x.start) / 20.0F;
      f = smooth(clamp01((hold - EXPRESSION_AFTER) / FLARE_EASE_IN));
    } else if (x.end >= 0) { // after the blast: ease back out from where it ended
      // A blast released before EXPRESSION_AFTER gives atEnd = 0, so the flare stays at 1. A blast
      // held 12 s eases back over 0.3 s. At 0.15 s after release, f = 0.5 and k = 0.8.
      float atEnd = smooth(clamp01((x.endHold - EXPRESSION_AFTER) / FLARE_EASE_IN));
      if (atEnd <= 0F) {
        f = 0F;
      } else {
        float pass = clamp01(((now - x.end) / 20.0F) / FLARE_EASE_OUT);
        f = atEnd * (1F - smooth(pass));
      }
    } else {
      f = 0F;
    }
    float k = 1F + (FLARE_SCALE_EXPRESSION - 1F) * f;
    lastFlareScale = k;
    return k;
  }

  private static final Map<Integer, Expression> EXPRESSIONS = new HashMap<>();

  /** Tracks blast starts and ends for suited players each client tick; drops all state without a level. */
  @SubscribeEvent
  public static void trackBlasts(net.minecraftforge.event.TickEvent.ClientTickEvent event) {
    // Only the END phase is handled, so blast tracking runs once per client tick.
    if (event.phase != net.minecraftforge.event.TickEvent.Phase.END) {
      return;
    }
    net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
    // With no level loaded, all state is dropped, so entity ids from an earlier world cannot match
    // new players.
    if (mc.f_91073_ == null) {
      if (!EXPRESSIONS.isEmpty()) {
        EXPRESSIONS.clear();
      }
      return;
    }
    for (AbstractClientPlayer p : mc.f_91073_.m_6907_()) {
      if (style(p) == null) {
        continue;
      }
      // A partial of 0 is used because this runs per tick. The partial here only seeds last for
      // new entries.
      trackBlast(p, expressionState(p, 0F));
    }
  }

  /** Advances the player's expression fades for this frame. */
  static Expression expression(AbstractClientPlayer player, float partial) {
    Expression e = expressionState(player, partial);
    long gameTime = player.m_9236_().m_46467_();
    float now = gameTime + partial;
    trackBlast(player, e);
    // hold is -1 when not blasting, which keeps live false.
    float hold = e.start < 0 ? -1F : (now - e.start) / 20.0F;
    boolean live = hold >= EXPRESSION_AFTER;
    int mouth = 0;
    if (live) {
      float t = hold - EXPRESSION_AFTER;
      // Once hold reaches EXPRESSION_AFTER, the mouth takes the state of the first span that has
      // not yet ended. For example, with spans ending at 1.7 s and 4.2 s, t = 2 picks the second
      // span. Past the last span it stays at grit.
      mouth = 1; // grit once the schedule has run out
      for (int i = 0; i < e.spanEnd.length; i++) {
        if (t < e.spanEnd[i]) {
          mouth = e.spanState[i];
          break;
        }
      }
    }
    // dt is in seconds. A negative gap gives 0, and gaps over 10 ticks are capped at 0.5 s. For
    // example, one tick gives 1/20 = 0.05 s, so a frown step is 0.05 / 0.5 = 0.1 and the frown
    // reaches full in 10 ticks.
    float dt = Math.max(0F, Math.min(10F, now - e.last)) / 20.0F;
    e.last = now;
    e.frown = approach(e.frown, live ? 1F : 0F, dt / 0.5F);
    e.veins = approach(e.veins, live ? 1F : 0F, dt / 0.5F);
    // While live, a mouth fades fully in within 0.2 s. Otherwise it fades out over 0.3 s. Grit and
    // scream aim at opposite targets, so one rises while the other falls.
    float mouthRate = dt / (live ? 0.2F : 0.3F);
    e.grit = approach(e.grit, mouth == 1 ? 1F : 0F, mouthRate);
    e.scream = approach(e.scream, mouth == 2 ? 1F : 0F, mouthRate);
    lastBlastHold = hold;
    return e;
  }

  /** Seeded alternating grit/scream spans of 1 to 3 seconds, fixed per player and blast start. */
  static void schedule(Expression e, int id) {
    // The seed depends on both the entity id and the blast's start tick. The same blast therefore
    // always gets the same schedule, whether it is read from the tick handler or the frame.
    Random rnd = new Random(id * 341873128712L + e.start * 132897987541L);
    int n = 120;
    e.spanEnd = new float[n];
    e.spanState = new int[n];
    // The first mouth is picked at random, and then the states alternate. Grit and scream never
    // follow themselves.
    int state = rnd.nextBoolean() ? 1 : 2;
    float at = 0F;
    for (int i = 0; i < n; i++) {
      // Each span lasts 1 + 2 * [0, 1) = [1, 3) seconds. With 120 spans, the schedule covers 120
      // to 360 seconds after the expressions open.
      at += 1F + 2F * rnd.nextFloat();
      e.spanEnd[i] = at;
      e.spanState[i] = state;
      state = state == 1 ? 2 : 1;
    }
  }

  static float approach(float v, float target, float step) {
    return v < target ? Math.min(target, v + step) : Math.max(target, v - step);
  }

  static void expressionPasses(PoseStack pose, MultiBufferSource buffers, net.minecraft.client.model.geom.ModelPart head,
                               SuitStyle style, AbstractClientPlayer player, int light, int overlay, float partial) {
    Expression e = expression(player, partial);
    lastFrown = e.frown;
    lastGrit = e.grit;
    lastScream = e.scream;
    lastExprVeins = e.veins;
    int i = style.ordinal();
    if (e.frown > 0.002F) {
      head.m_104306_(pose, buffers.m_6299_(RenderType.m_110473_(ensure(FROWN[i]))), light, overlay,
          1F, 1F, 1F, e.frown);
      expressionPasses++;
    }
    if (e.grit > 0.002F) {
      head.m_104306_(pose, buffers.m_6299_(RenderType.m_110473_(ensure(GRIT[i]))), light, overlay,
          1F, 1F, 1F, e.grit);
    }
    if (e.scream > 0.002F) {
      head.m_104306_(pose, buffers.m_6299_(RenderType.m_110473_(ensure(SCREAM[i]))), light, overlay,
          1F, 1F, 1F, e.scream);
    }
    if (e.veins > 0.002F) {
      int tint = DEFAULT_EYE_TINT;
      // The veins use the default eye red and full-bright light. Their alpha has a floor of 0.12:
      // veins at 0.01 give 0.1288, and veins at 1 give 1.0.
      head.m_104306_(pose, buffers.m_6299_(RenderType.m_234338_(ensure(VEINS[i]))), FULL_BRIGHT,
          OverlayTexture.f_118083_, (tint >> 16 & 0xFF) / 255F, (tint >> 8 & 0xFF) / 255F,
          (tint & 0xFF) / 255F, 0.12F + 0.88F * e.veins);
    }
  }

  /** Returns false when the optional cut capture API is absent or fails. */
  private static boolean cutCapturing() {
    // The capture method is looked up once. It is kept only if it is a static method returning
    // boolean. A missing class, a missing method or a wrong signature all mean "not capturing".
    if (!captureLooked) {
      captureLooked = true;
      try {
        java.lang.reflect.Method m = Class.forName("dev.brivilia.cut25.Cut25Client")
            .getMethod("capturing");
        capturing = java.lang.reflect.Modifier.isStatic(m.getModifiers())
            && m.getReturnType() == boolean.class ? m : null;
      } catch (Throwable t) {
        capturing = null;
      }
    }
    if (capturing == null) {
      return false;
    }
    try {
      // The method is invoked on every call. A throw during the call also reads as not capturing.
      return (Boolean) capturing.invoke(null);
    } catch (Throwable t) {
      return false;
    }
  }

  // ---- the head parts -----------------------------------------------------

  static final class Parts {
    final net.minecraft.client.model.geom.ModelPart head;

    Parts(net.minecraft.client.model.geom.ModelPart root) {
      head = root.m_171324_("head");
    }
  }

  private static final Parts[] PARTS = new Parts[SuitStyle.VALUES.length];

  static Parts parts(SuitStyle style) {
    // A null style uses the S2025 slot. Each slot is built lazily on its first use.
    int i = (style == null ? SuitStyle.S2025 : style).ordinal();
    if (PARTS[i] == null) {
      PARTS[i] = new Parts(root(0F, false));
    }
    return PARTS[i];
  }

  private static final StandHeadModel[] STAND_MODELS = new StandHeadModel[SuitStyle.VALUES.length];
  private static final MobHeadModel[] MOB_MODELS = new MobHeadModel[SuitStyle.VALUES.length];

  /**
   * Armor model for armor stands and mobs wearing the suit head. The stand model draws at the
   * armor stand's 0.9375 scale times the head scale; the mob model uses a slightly inflated head.
   * Both hide the hat cube.
   */
  public static HumanoidModel<?> armorModel(LivingEntity entity, ItemStack stack) {
    SuitStyle style = headLookOf(stack);
    ensure(headTexture(style));
    armorModelUses++;
    int i = (style == null ? SuitStyle.S2025 : style).ordinal();
    if (entity instanceof ArmorStand) {
      if (STAND_MODELS[i] == null) {
        // There is one stand model per style, shared by every stand. The scale is written on each
        // call, so the model draws with the scale of the entity it was last handed.
        STAND_MODELS[i] = new StandHeadModel(root(0F, true), SuitStyle.VALUES[i]);
      }
      STAND_MODELS[i].scale = headScale(entity);
      return STAND_MODELS[i];
    }
    if (MOB_MODELS[i] == null) {
      // The mob model is inflated by 0.05 and built once per style. It takes no per-entity scale.
      MOB_MODELS[i] = new MobHeadModel(root(0.05F, true), SuitStyle.VALUES[i]);
    }
    return MOB_MODELS[i];
  }

  /** Head and hat cubes on the player model's proportions, optionally with empty limb parts. */
  static net.minecraft.client.model.geom.ModelPart root(float headInflate, boolean limbs) {
    MeshDefinition mesh = new MeshDefinition();
    PartDefinition root = mesh.m_171576_();
    root.m_171599_("head", CubeListBuilder.m_171558_()
            .m_171514_(0, 0).m_171488_(-4F, -8F, -4F, 8F, 8F, 8F, new CubeDeformation(headInflate)),
        PartPose.f_171404_);
    root.m_171599_("hat", CubeListBuilder.m_171558_()
            .m_171514_(32, 0).m_171488_(-4F, -8F, -4F, 8F, 8F, 8F, new CubeDeformation(headInflate + 0.5F)),
        PartPose.f_171404_);
    if (limbs) {
      for (String limb : new String[]{"body", "right_arm", "left_arm", "right_leg", "left_leg"}) {
        root.m_171599_(limb, CubeListBuilder.m_171558_().m_171481_(0F, 0F, 0F, 0F, 0F, 0F),
            PartPose.f_171404_); // HumanoidModel needs these parts; they stay empty
      }
    }
    // The mesh is laid out for a 64x64 texture.
    return LayerDefinition.m_171565_(mesh, 64, 64).m_171564_();
  }

  /** The suit head on an armor stand, drawn at the stand's armor scale. */
  static final class StandHeadModel extends HumanoidModel<LivingEntity> {
    static final float PLAYER_SCALE = 0.9375F;
    private final SuitStyle style;
    float scale = 1f;

    StandHeadModel(net.minecraft.client.model.geom.ModelPart root, SuitStyle style) {
      super(root);
      this.style = style;
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay,
                               float r, float g, float b, float a) {
      // For example, 0.9375 * 0.85 = 0.796875. The scale is reset to 1 in finally, so the shared
      // head is never left scaled, even if drawing throws.
      float k = PLAYER_SCALE * scale;
      f_102808_.f_233553_ = f_102808_.f_233554_ = f_102808_.f_233555_ = k;
      // The hat is hidden only for this draw, and its earlier visibility is put back in finally.
      boolean hat = this.f_102809_.f_104207_;
      this.f_102809_.f_104207_ = false;
      try {
        super.m_7695_(pose, out, light, overlay, r, g, b, a);
        drawWig(pose, out, f_102808_, style, light, overlay, r, g, b, a);
      } finally {
        f_102808_.f_233553_ = f_102808_.f_233554_ = f_102808_.f_233555_ = 1F;
        this.f_102809_.f_104207_ = hat;
      }
      standHeadFrames++;
    }
  }

  /** The suit head on any other humanoid mob. */
  static final class MobHeadModel extends HumanoidModel<LivingEntity> {
    private final SuitStyle style;

    MobHeadModel(net.minecraft.client.model.geom.ModelPart root, SuitStyle style) {
      super(root);
      this.style = style;
    }

    @Override
    public void m_7695_(PoseStack pose, VertexConsumer out, int light, int overlay,
                               float r, float g, float b, float a) {
      boolean hat = this.f_102809_.f_104207_;
      this.f_102809_.f_104207_ = false;
      try {
        super.m_7695_(pose, out, light, overlay, r, g, b, a);
      } finally {
        this.f_102809_.f_104207_ = hat;
      }
      // The wig is drawn after the model and under the baby transform when that flag is set. The
      // push/pop pair is balanced by the finally.
      pose.m_85836_();
      try {
        if (f_102610_) { // the baby head transform
          pose.m_85841_(0.75F, 0.75F, 0.75F);
          pose.m_252880_(0F, 1F, 0F);
        }
        drawWig(pose, out, f_102808_, style, light, overlay, r, g, b, a);
      } finally {
        pose.m_85849_();
      }
    }
  }

  // ---- the item -----------------------------------------------------------

  private static ItemRenderer40 itemRenderer;

  public static BlockEntityWithoutLevelRenderer itemRenderer() {
    if (itemRenderer == null) {
      itemRenderer = new ItemRenderer40();
    }
    return itemRenderer;
  }

  static final class ItemRenderer40 extends BlockEntityWithoutLevelRenderer {
    /** GUI scale per style. */
    static final float[] GUI_SCALE = {0.85F, 0.75F, 0.85F};

    private final Parts[] parts = new Parts[SuitStyle.VALUES.length];

    ItemRenderer40() {
      super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    @Override
    public void m_6213_(ResourceManager manager) {
      // Nothing to reload: the parts are built lazily per style.
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource buffers, int light, int overlay) {
      SuitStyle style = headLookOf(stack);
      if (style == null) {
        return;
      }
      if (context == ItemDisplayContext.HEAD) {
        // Nothing is drawn in the HEAD display context. The counter records those skips.
        headContextSkips++;
        return;
      }
      int i = style.ordinal();
      if (parts[i] == null) {
        parts[i] = new Parts(root(0F, false));
      }
      Parts p = parts[i];
      pose.m_85836_();
      try {
        if (context == ItemDisplayContext.GUI) {
          // Styles past the end of GUI_SCALE use its last entry.
          float k = GUI_SCALE[Math.min(GUI_SCALE.length - 1, i)];
          // Translating to 0.5, scaling, and translating back scales the head about the centre of
          // the unit cube, so it stays centred in the slot.
          pose.m_252880_(0.5F, 0.5F, 0.5F);
          pose.m_85841_(k, k, k);
          pose.m_252880_(-0.5F, -0.5F, -0.5F);
        }
        pose.m_252880_(0.5F, 0F, 0.5F);
        pose.m_85841_(-1F, -1F, 1F);
        p.head.m_233569_();
        p.head.f_104204_ = (float) Math.PI;
        VertexConsumer out = buffers.m_6299_(RenderType.m_110458_(ensure(headTexture(style))));
        p.head.m_104301_(pose, out, light, OverlayTexture.f_118083_);
        drawWig(pose, out, p.head, style, light, OverlayTexture.f_118083_, 1f, 1f, 1f, 1f);
      } finally {
        pose.m_85849_();
      }
      itemRenders++;
    }
  }

  private static final Set<ResourceLocation> FAILED = new HashSet<>();

  static ResourceLocation ensure(ResourceLocation loc) {
    TextureManager textures = Minecraft.m_91087_().m_91097_();
    // A texture already registered under this location that is not a Tex gets replaced. Locations
    // in FAILED are returned as they are, so a dead texture is not retried every frame.
    if (textures.m_174786_(loc, null) instanceof Tex || FAILED.contains(loc)) {
      return loc; // already uploaded, or already known dead
    }
    textures.m_118495_(loc, new Tex(loc));
    // If the manager holds no Tex after registering, the load is treated as failed.
    if (!(textures.m_174786_(loc, null) instanceof Tex)) {
      FAILED.add(loc); // not retried until the next resource reload
      textureFailures++;
      LOGGER.warn("Superman Rise: suit head texture {} not loaded", loc);
    }
    return loc;
  }

  /** A texture uploaded with the mip levels from {@link SuitTexture37#decode}, up to MAX_LEVEL. */
  static final class Tex extends AbstractTexture {
    static final int MAX_LEVEL = 2;

    private final ResourceLocation location;
    private int levels = -1;

    Tex(ResourceLocation location) {
      this.location = location;
    }

    @Override
    public void m_6704_(ResourceManager manager) throws IOException {
      NativeImage[] mips = SuitTexture37.decode(manager, location);
      try {
        int w = mips[0].m_84982_(), h = mips[0].m_85084_();
        // At most MAX_LEVEL + 1 levels are uploaded. Five decoded levels upload 0 to 2, and a
        // single level uploads only level 0 with no mipmaps.
        int max = Math.min(MAX_LEVEL, mips.length - 1);
        TextureUtil.prepareImage(m_117963_(), max, w, h);
        for (int i = 0; i <= max; i++) {
          NativeImage img = mips[i];
          // Nulling each entry before upload makes the finally close only images that were never
          // handed over, including levels above max.
          mips[i] = null; // the upload closes it
          // Each level halves the size. A 64x64 image is 16x16 at level 2.
          img.m_85013_(i, 0, 0, 0, 0, w >> i, h >> i, false, true, max > 0, true);
        }
        levels = max;
      } catch (RuntimeException e) {
        throw new IOException("Cannot upload " + location, e);
      } finally {
        for (NativeImage img : mips) {
          if (img != null) {
            img.close();
          }
        }
      }
      // Filtering is set after upload, once levels is known. The two arguments are ignored by the
      // override.
      m_117960_(false, false);
      anisotropy(m_117963_());
      textureLoads++;
      lastTextureLevels = levels;
    }

    /** Up to 4x anisotropic filtering where the extension is available. */
    private static void anisotropy(int id) {
      try {
        if (GL.getCapabilities().GL_EXT_texture_filter_anisotropic) {
          float limit = GL11.glGetFloat(34047); // GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT
          GlStateManager._bindTexture(id);
          // The limit is clamped to the range [1, 4].
          GlStateManager._texParameter(3553, 34046, Math.max(1F, Math.min(4F, limit))); // GL_TEXTURE_MAX_ANISOTROPY_EXT
        }
      } catch (Throwable ignored) {
        // Anisotropy is optional.
      }
    }

    @Override
    public void m_117960_(boolean blur, boolean mipmap) {
      // Trilinear minification when mip levels exist, nearest otherwise; nearest magnification.
      m_117966_();
      // levels stays -1 until a load succeeds, which selects the no-mip filter.
      GlStateManager._texParameter(3553, 10241, levels > 0 ? 9987 : 9728);
      GlStateManager._texParameter(3553, 10240, 9728);
    }

    public int levels() {
      return levels;
    }
  }

  /** The additive eye-glow render types, one per texture. */
  static final class Types extends RenderType {
    private static final Map<ResourceLocation, RenderType> EYE_TYPES = new HashMap<>();

    /** Never instantiated: only here to reach RenderType's protected members. */
    private Types(String name, VertexFormat format, VertexFormat.Mode mode, int size, boolean crumbling,
                  boolean sort, Runnable setup, Runnable clear) {
      super(name, format, mode, size, crumbling, sort, setup, clear);
    }

    static RenderType eyeGlow(ResourceLocation texture) {
      // One render type is cached per texture, and all of them share the same name.
      return EYE_TYPES.computeIfAbsent(texture, t -> {
        return RenderType.m_173215_("brivilia_head40_eye_glow",
            DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false,
            RenderType.CompositeState.m_110628_()
                .m_173292_(f_173073_)
                .m_173290_(new RenderStateShard.TextureStateShard(t, false, false))
                .m_110685_(f_110139_)
                .m_110661_(f_110110_)
                .m_110663_(f_110113_)
                .m_110687_(f_110115_)
                .m_110691_(false));
      });
    }

  }

  private static boolean eyeHeatLooked = false;
  private static Method eyeHeat;

  /**
   * Reads the optional eye heat API, accepting a float or double partial tick. NaN when the API is
   * absent, 0 when the call fails.
   */
  private static float apiHeat(AbstractClientPlayer player, float partial) {
    // The lookup and its log line happen once per session.
    if (!eyeHeatLooked) {
      eyeHeatLooked = true;
      eyeHeat = findEyeHeat();
      heatApiFound = eyeHeat != null;
      LOGGER.info("Superman Rise suit heads: eye heat API {}",
          heatApiFound ? EYE_HEAT_CLASS + "." + eyeHeat.getName() : "not found (the eyes only glow with the Y toggle)");
    }
    Method m = eyeHeat;
    if (m == null) {
      return Float.NaN;
    }
    try {
      // The parameter type decides the call, with the partial widened to double when the method
      // takes one.
      Object r = m.getParameterTypes()[1] == float.class ? m.invoke(null, player, partial)
          : m.invoke(null, player, (double) partial);
      // A result that is not a Number counts as 0.
      float v = r instanceof Number n ? n.floatValue() : 0;
      return Float.isFinite(v) ? v : 0; // nan/inf never reach the glow
    } catch (Throwable t) {
      heatApiFailures++;
      return 0;
    }
  }

  private static boolean heatColorLooked = false;
  private static Method heatColorMethod;
  public static boolean heatColorApiFound = false;
  public static int lastEyeTint = 0;

  /** Eye colour for a heat from the optional colour API, the default red without it. Looked up once. */
  public static int heatColor(float heat) {
    if (!heatColorLooked) {
      heatColorLooked = true;
      try {
        Method m = Class.forName(EYE_HEAT_CLASS).getMethod("eyeHeatColor", float.class);
        heatColorMethod = Modifier.isStatic(m.getModifiers()) && m.getReturnType() == int.class ? m : null;
      } catch (Throwable ignored) {
        heatColorMethod = null;
      }
      heatColorApiFound = heatColorMethod != null;
      LOGGER.info("Superman Rise suit heads: eye heat colour API {}",
          heatColorApiFound ? EYE_HEAT_CLASS + ".eyeHeatColor" : "not found (red)");
    }
    Method m = heatColorMethod;
    if (m == null) {
      return DEFAULT_EYE_TINT;
    }
    try {
      // A throw or bad cast falls back to red and is counted in the same failure counter as the
      // heat API.
      return ((Number) m.invoke(null, heat)).intValue();
    } catch (Throwable t) {
      heatApiFailures++;
      return DEFAULT_EYE_TINT;
    }
  }

  private static Method findEyeHeat() {
    try {
      Class<?> c = Class.forName(EYE_HEAT_CLASS);
      for (Method m : c.getMethods()) {
        Class<?>[] p = m.getParameterTypes();
        Class<?> r = m.getReturnType();
        // The first public static eyeHeat taking a player-compatible type and a float or double,
        // and returning a float or double, is used. Class.getMethods has no fixed order, so
        // overloads that both match are not ranked.
        if (!m.getName().equals("eyeHeat") || !Modifier.isStatic(m.getModifiers())
            || p.length != 2 || !p[0].isAssignableFrom(AbstractClientPlayer.class)
            || (p[1] != float.class && p[1] != double.class)
            || (r != float.class && r != double.class)) {
          continue;
        }
        return m;
      }
    } catch (Throwable ignored) {
      // The optional API is not present.
    }
    return null;
  }

  private static boolean captureLooked = false;
  private static Method capturing;

  static float clamp01(float v) {
    return v < 0 ? 0 : v > 1 ? 1 : v;
  }

  static float smooth(float x) {
    float t = clamp01(x);
    return t * t * (3 - 2 * t);
  }

  // ---- registration -------------------------------------------------------

  /** Adds the head layer to every player skin and clears failed textures on resource reload. */
  @Mod.EventBusSubscriber(modid = "brivilia", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
  public static final class HeadSetup {

    public static int layersAdded = 0;

    private HeadSetup() {}

    @SubscribeEvent
    public static void addSuitHeadLayers(net.minecraftforge.client.event.EntityRenderersEvent.AddLayers event) {
      for (String skin : event.getSkins()) {
        PlayerRenderer renderer = event.getSkin(skin);
        if (renderer != null) {
          // Only the skin named "slim" gets a slim layer. Every other skin counts as wide.
          renderer.m_115326_(new HeadLayer(renderer, "slim".equals(skin)));
          layersAdded++;
        }
      }
    }

    @SubscribeEvent
    public static void registerSuitHeadReload(net.minecraftforge.client.event.RegisterClientReloadListenersEvent event) {
      // Each resource reload empties FAILED, so textures that failed earlier are tried again.
      event.registerReloadListener((ResourceManagerReloadListener) manager -> FAILED.clear());
    }
  }

  // ---- the wig ------------------------------------------------------------

  public static int wigQuads(int style) {
    // Out-of-range indices are clamped: -3 reads style 0.
    return Wig.of(SuitStyle.VALUES[Math.max(0, Math.min(SuitStyle.VALUES.length - 1, style))]).quads;
  }

  /** Per-style wig mesh decoded from {@link SuitHeadWigData40#QUADS}, drawn at the head bone. */
  static final class Wig {
    private static final Wig[] WIGS = new Wig[SuitStyle.VALUES.length];

    // Outward normal for each face direction 0..5.
    static final float[] NX = {-1, 1, 0, 0, 0, 0};
    static final float[] NY = {0, 0, -1, 1, 0, 0};
    static final float[] NZ = {0, 0, 0, 0, -1, 1};

    /**
     * These scratch buffers are shared by every wig and every call, so render must not run on two
     * threads at once.
     */
    private static final org.joml.Vector4f POS = new org.joml.Vector4f();
    private static final org.joml.Vector3f NRM = new org.joml.Vector3f();
    private static final float[] TN = new float[18]; // transformed normals, one triple per face

    final int quads;
    final float[] pos;  // four corners per quad
    final byte[] dir;   // face direction, index into NX/NY/NZ
    final float[] uv;   // one texel centre per quad

    static Wig of(SuitStyle style) {
      int i = (style == null ? SuitStyle.S2025 : style).ordinal();
      if (WIGS[i] == null) {
        // Styles without wig data get a wig of zero quads.
        WIGS[i] = new Wig(i < SuitHeadWigData40.QUADS.length
            ? SuitHeadWigData40.QUADS[i] : "");
      }
      return WIGS[i];
    }

    /** Seven base64 digits per quad: direction, plane, two spans of two, and the colour swatch. */
    Wig(String data) {
      final String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
      // Characters beyond the last whole group of 7 are ignored. For example, 15 characters give 2
      // quads.
      quads = data.length() / 7;
      pos = new float[quads * 12];
      dir = new byte[quads];
      uv = new float[quads * 2];
      final float tex = 256F;
      for (int q = 0; q < quads; q++) {
        int o = q * 7;
        int d = abc.indexOf(data.charAt(o));
        // Digit 0 maps to -1, digit 32 to 0, and digit 63 to 0.96875.
        float p   = (abc.indexOf(data.charAt(o + 1)) - 32) / 32F; // digits 0..63 mapped to -1..1
        float a0  = (abc.indexOf(data.charAt(o + 2)) - 32) / 32F;
        float a1  = (abc.indexOf(data.charAt(o + 3)) - 32) / 32F;
        float b0  = (abc.indexOf(data.charAt(o + 4)) - 32) / 32F;
        float b1  = (abc.indexOf(data.charAt(o + 5)) - 32) / 32F;
        int swatch = abc.indexOf(data.charAt(o + 6));
        float[] fs;
        // Each case fixes the face's plane coordinate to p and lists its four corners in a set
        // order. Direction 5 and any other digit take the default order.
        switch (d) {
          case 0 -> fs = new float[]{p, a0, b0, p, a0, b1, p, a1, b1, p, a1, b0};
          case 1 -> fs = new float[]{p, a0, b1, p, a0, b0, p, a1, b0, p, a1, b1};
          case 2 -> fs = new float[]{a1, p, b1, a0, p, b1, a0, p, b0, a1, p, b0};
          case 3 -> fs = new float[]{a1, p, b0, a0, p, b0, a0, p, b1, a1, p, b1};
          case 4 -> fs = new float[]{a1, b0, p, a0, b0, p, a0, b1, p, a1, b1, p};
          default -> fs = new float[]{a0, b0, p, a1, b0, p, a1, b1, p, a0, b1, p};
        }
        float[] corners = fs;
        System.arraycopy(corners, 0, pos, q * 12, 12);
        // The direction is clamped into 0 to 5 so the normal lookup stays inside TN. For example,
        // -1 from a character outside the alphabet becomes 0.
        dir[q] = (byte) Math.max(0, Math.min(5, d));
        // For example, swatch 0 gives u = 1/256 and swatch 5 gives u = 11/256. Every quad reads
        // the row at v = 193/256.
        uv[q * 2] = (2 * swatch + 1) / tex; // centre of a 2px swatch
        uv[q * 2 + 1] = 193F / tex;
      }
    }

    void render(PoseStack.Pose pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
      org.joml.Matrix4f m = pose.m_252922_(); // already at the head bone
      org.joml.Matrix3f nm = pose.m_252943_();
      // The six face normals are transformed once per call, not once per vertex.
      for (int d = 0; d < 6; d++) {
        NRM.set(NX[d], NY[d], NZ[d]);
        nm.transform(NRM);
        TN[d * 3] = NRM.x;
        TN[d * 3 + 1] = NRM.y;
        TN[d * 3 + 2] = NRM.z;
      }
      for (int q = 0; q < quads; q++) {
        int n = dir[q] * 3;
        float u = uv[q * 2], v = uv[q * 2 + 1];
        for (int c = 0; c < 4; c++) {
          int i = q * 12 + c * 3;
          POS.set(pos[i], pos[i + 1], pos[i + 2], 1F);
          m.transform(POS);
          out.m_5954_(POS.x, POS.y, POS.z, r, g, b, a, u, v, overlay, light,
              TN[n], TN[n + 1], TN[n + 2]);
        }
      }
    }
  }

  /** Draws the style's wig under the head part's transform, unless the head is hidden. */
  static void drawWig(PoseStack pose, VertexConsumer out, net.minecraft.client.model.geom.ModelPart head,
                      SuitStyle style, int light, int overlay, float r, float g, float b, float a) {
    // The wig follows the head's visibility. Hiding the head also hides the wig.
    if (qaHideWig || !head.f_104207_) {
      return;
    }
    pose.m_85836_();
    try {
      head.m_104299_(pose);
      Wig.of(style).render(pose.m_85850_(), out, light, overlay, r, g, b, a);
    } finally {
      pose.m_85849_();
    }
    wigFrames++;
  }

  public static long wigFrames = 0;

  /** QA-only: hides the wig. */
  public static boolean qaHideWig = false;
}
