/*
 * Draws the soldier entity with its weapons. The render entry point interpolates body yaw, head
 * yaw, pitch and walk state from the entity and passes them to the model's computePose before the
 * superclass render runs. That render calls the scale and rotation hooks, draws the model, then
 * runs the layers, which read model.pose for the same frame. The decal layer places textured quads
 * on posed body parts. The gun layer places holsters, the rifle, the pistol and a loose pistol mag
 * on posed bones and, outside capture, reports muzzle points and gun matrices to LexFx40 and
 * LexProps41. Static counters, shared by every instance, tally frames of each kind.
 */
package dev.brivilia.lex40.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.cut25.Cut25Client;
import dev.brivilia.cut25.Limb38Client;
import dev.brivilia.lex40.LexRegistry40;
import dev.brivilia.lex40.LexSoldier40;
import dev.brivilia.lex40.geo.LexGuns40;
import dev.brivilia.lex40.geo.LexPose40;
import dev.brivilia.lex40.geo.LexSoldierLayout40;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** Renders the soldier from its baked pose, with the skin decals on the body
 *  parts and the rifle, pistol, holsters and mags on the posed bones. */
public class LexSoldierRenderer40 extends MobRenderer<LexSoldier40, LexSoldierModel40> {
    /**
     * Returned for every soldier by the texture lookup below, whatever the entity's state.
     */
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("brivilia", "textures/entity/lexcorp_soldier.png");
    /**
     * Sheet for DecalLayer, drawn through its own render type; quad divides its UVs by 1024 and
     * 512 to fit this sheet.
     */
    public static final ResourceLocation DECALS =
            new ResourceLocation("brivilia", "textures/entity/lexcorp_decals.png");
    /**
     * Uniform factor applied first in the scale hook; 0.9375 is 15/16 of the model's size.
     */
    public static final float SCALE = 0.9375f;

    /**
     * Lets a subclass pick a different model layer and leave out decals; the gun layer is always
     * added, and after the decal layer, so it runs second.
     */
    protected LexSoldierRenderer40(EntityRendererProvider.Context context,
            net.minecraft.client.model.geom.ModelLayerLocation layer, boolean decals) {
        super(context, new LexSoldierModel40(context.m_174023_(layer)), 0.5f);
        if (decals) this.m_115326_(new DecalLayer(this));
        this.m_115326_(new GunLayer(this));
    }

    /**
     * Default setup: the soldier's main layer with decals on.
     */
    public LexSoldierRenderer40(EntityRendererProvider.Context context) {
        this(context, LAYER, true);
    }

    /**
     * Being static, this is set when the class loads, so it is ready before the constructor above
     * reads it.
     */
    public static final net.minecraft.client.model.geom.ModelLayerLocation LAYER =
            new net.minecraft.client.model.geom.ModelLayerLocation(
                    new ResourceLocation("brivilia", "lexcorp_soldier"), "main");

    @Override
    public ResourceLocation m_5478_(LexSoldier40 entity) {
        return TEXTURE;
    }

    /**
     * Frame counters are plain statics shared by all soldier renderers and only ever incremented
     * here; lastWeaponDrawn stays -1 until drawRifle first runs and then holds the last rifle
     * index.
     */
    public static long frames, gunFrames, decalFrames, magDetachedFrames;
    public static int lastWeaponDrawn = -1;
    public static long pistolFrames;
    public static long holsterFrames, holsteredPistolFrames, pistolMagFrames,
            captureSkips, noFlipFrames, rootFrames;

    /**
     * Scales the body, then optionally applies the root bone matrix from the model's pose.
     */
    @Override
    protected void m_7546_(LexSoldier40 entity, PoseStack poseStack, float partialTick) {
        poseStack.m_85841_(SCALE, SCALE, SCALE);
        // A non-identity root bone matrix is applied about a pivot above the feet.
        float[] root = this.m_7200_().pose.root;
        // Only translation and the diagonal are tested; an identity array skips the block, so
        // rootFrames counts only frames where the root moved.
        if (root[12] != 0 || root[13] != 0 || root[14] != 0
                || root[0] != 1 || root[5] != 1 || root[10] != 1) {
            poseStack.m_252880_(0, -1.501f, 0);
            org.joml.Matrix4f m = new org.joml.Matrix4f(
                    root[0], root[1], root[2], root[3], root[4], root[5], root[6], root[7],
                    root[8], root[9], root[10], root[11],
                    root[12] / 16f, root[13] / 16f, root[14] / 16f, 1f);
            poseStack.m_252931_(m);
            org.joml.Matrix3f normal = new org.joml.Matrix3f(
                    root[0], root[1], root[2], root[4], root[5], root[6], root[8], root[9], root[10]);
            // The same 3x3 part goes into the normal matrix so shading turns with the body;
            // translation is left out because normals ignore it.
            poseStack.m_85850_().m_252943_().mul(normal);
            // Undoes the shift at the top of the block, so the matrix acts about the pivot instead
            // of the origin.
            poseStack.m_252880_(0, 1.501f, 0);
            rootFrames++;
        }
    }

    /**
     * Adds the entity's bladeOffset to the yaw before the superclass rotation, turning the whole
     * body by that extra amount.
     */
    @Override
    protected void m_7523_(LexSoldier40 entity, PoseStack poseStack, float ageInTicks, float rotationYaw, float partialTicks) {
        super.m_7523_(entity, poseStack, ageInTicks, rotationYaw + entity.bladeOffset(partialTicks), partialTicks);
    }

    /**
     * Returns zero while the entity is dying or grounded, counting each such frame; otherwise the
     * superclass value is used.
     */
    @Override
    protected float m_6441_(LexSoldier40 entity) {
        if (entity.isDying() || entity.grounded()) { noFlipFrames++; return 0f; }
        return super.m_6441_(entity);
    }

    @Override
    public void m_7392_(LexSoldier40 entity, float entityYaw, float partialTick, PoseStack poseStack,
            MultiBufferSource buffer, int packedLight) {
        frames++;
        LexSoldierModel40 out = this.m_7200_();
        // Both yaws are interpolated between the previous and current tick by partialTick.
        float bodyYaw = Mth.m_14189_(partialTick, entity.f_20884_, entity.f_20883_);
        float headYaw = Mth.m_14189_(partialTick, entity.f_20886_, entity.f_20885_);
        // Head yaw relative to the body: body 30 and head 50 give 20.
        float netHead = headYaw - bodyYaw;
        float pitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        float walkPos = 0f, walkSpeed = 0f;
        // Walk values stay zero while seated on a vehicle that wants a sitting rider, or when the
        // m_6084_ check fails, so the legs hold still.
        boolean seated = entity.m_20159_() && entity.m_20202_() != null
                && entity.m_20202_().shouldRiderSit();
        if (!seated && entity.m_6084_()) {
            // Speed is capped at 1, so a raw value of 1.4 becomes 1.
            walkSpeed = Math.min(1f, entity.f_267362_.m_267711_(partialTick));
            walkPos = entity.f_267362_.m_267590_(partialTick);
        }
        // Age is tick count plus partialTick, smooth between ticks. This call must come before the
        // superclass render, since the model and both layers read the pose it computes.
        out.computePose(entity, partialTick, walkPos, walkSpeed, entity.f_19797_ + partialTick, netHead, pitch);
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }

    /** Puts a bone's baked matrix on the pose stack as translation, rotation
     *  and uniform scale. */
    static void applyMatrix(PoseStack poseStack, float[] m) {
        poseStack.m_252880_(m[12], m[13], m[14]);
        org.joml.Matrix3f rot = new org.joml.Matrix3f(
                m[0], m[1], m[2], m[4], m[5], m[6], m[8], m[9], m[10]);
        float scale = (float) Math.sqrt(m[0] * m[0] + m[1] * m[1] + m[2] * m[2]);
        rot.scale(1f / scale);
        poseStack.m_252781_(new org.joml.Quaternionf().setFromNormalized(rot));
        poseStack.m_85841_(scale, scale, scale);
    }

    /** A pose-stack point taken into view space, then out to world orientation
     *  through the inverse view rotation. The result is relative to the camera,
     *  so the caller adds the camera position. */
    static org.joml.Vector3f viewToWorld(PoseStack poseStack, float x, float y, float z) {
        org.joml.Vector4f view = new org.joml.Vector4f(x, y, z, 1f)
                .mul(poseStack.m_85850_().m_252922_());
        org.joml.Vector3f world = new org.joml.Vector3f(view.x, view.y, view.z);
        com.mojang.blaze3d.systems.RenderSystem.getInverseViewRotationMatrix().transform(world);
        return world;
    }

    /** Full pose-stack-to-world matrix through the current inverse view
     *  rotation, offset by the camera position. */
    static org.joml.Matrix4f worldTransform(PoseStack poseStack) {
        org.joml.Matrix4f inverse = new org.joml.Matrix4f()
                .set(com.mojang.blaze3d.systems.RenderSystem.getInverseViewRotationMatrix());
        org.joml.Matrix4f world = inverse.mul(poseStack.m_85850_().m_252922_(), new org.joml.Matrix4f());
        net.minecraft.world.phys.Vec3 eye =
                net.minecraft.client.Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
        world.m30((float) (world.m30() + eye.f_82479_));
        world.m31((float) (world.m31() + eye.f_82480_));
        world.m32((float) (world.m32() + eye.f_82481_));
        return world;
    }

    /** Rotation from the item-model frame into the gun bone's frame. */
    static final org.joml.Quaternionf JSON_TO_GUN = new org.joml.Quaternionf(0.70710677f, 0f, -0.70710677f, 0f);

    /** Renders a baked model on the current bone, shifted, turned into the gun
     *  frame and scaled up to model units. */
    static void drawGunModel(PoseStack poseStack, MultiBufferSource buffer, net.minecraft.world.item.ItemStack stack,
            net.minecraft.client.resources.model.BakedModel model, int light, int overlay) {
        poseStack.m_85836_();
        poseStack.m_252880_(0f, 0f, -7.5f);
        poseStack.m_252781_(JSON_TO_GUN);
        poseStack.m_85841_(8f, 8f, 8f);
        net.minecraft.client.Minecraft.m_91087_().m_91291_().m_115143_(stack,
                net.minecraft.world.item.ItemDisplayContext.NONE, false, poseStack, buffer, light, overlay, model);
        poseStack.m_85849_();
    }

    /** Looks up an extra baked model; null when it is absent or the missing model. */
    static net.minecraft.client.resources.model.BakedModel extra(ResourceLocation id) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
        net.minecraft.client.resources.model.BakedModel m = mc.m_91304_().getModel(id);
        return m == null || m == mc.m_91304_().m_119409_() ? null : m;
    }

    /**
     * Separate pieces for the split pistol and the holster, each looked up through extra on every
     * frame.
     */
    public static final ResourceLocation PISTOL_FRAME =
            new ResourceLocation("brivilia", "item/lexcorp_pistol_frame");
    public static final ResourceLocation PISTOL_SLIDE =
            new ResourceLocation("brivilia", "item/lexcorp_pistol_slide");
    public static final ResourceLocation PISTOL_MAG =
            new ResourceLocation("brivilia", "item/lexcorp_pistol_mag");
    public static final ResourceLocation HOLSTER =
            new ResourceLocation("brivilia", "item/lexcorp_holster");
    public static final ResourceLocation HOLSTER_STRAPS =
            new ResourceLocation("brivilia", "item/lexcorp_holster_straps");

    /** Decal UVs are given in pixels of a 1024x512 sheet. */
    static final class DecalLayer extends RenderLayer<LexSoldier40, LexSoldierModel40> {
        DecalLayer(RenderLayerParent<LexSoldier40, LexSoldierModel40> parent) { super(parent); }

        /**
         * Maps a decal's part index to six body parts; 4 gives f_102812_, while 3, 5, 7 and
         * anything else give null and the decal is skipped.
         */
        private ModelPart part(LexSoldierModel40 model, int which) {
            return switch (which) {
                case 0 -> model.f_102808_;
                case 1 -> model.f_102810_;
                case 2 -> model.f_102811_;
                case 4 -> model.f_102812_;
                case 6 -> model.f_102813_;
                case 8 -> model.f_102814_;
                default -> null;
            };
        }

        @Override
        public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                LexSoldier40 entity, float limbSwing, float limbSwingAmount, float partialTick,
                float ageInTicks, float netHeadYaw, float headPitch) {
            LexSoldierModel40 model = this.m_117386_();
            // One vertex consumer serves every decal in the layout list.
            VertexConsumer out = buffer.m_6299_(RenderType.m_110473_(DECALS));
            int overlay = LivingEntityRenderer.m_115338_(entity, 0f);

            for (LexSoldierLayout40.Decal decal : LexSoldierLayout40.DECALS) {
                ModelPart part = part(model, decal.part());
                // Skip missing, hidden or skip-drawn parts.
                if (part == null || !part.f_104207_ || part.f_233556_) continue;
                poseStack.m_85836_();
                // Applying the part's transform makes each decal follow its posed part.
                part.m_104299_(poseStack); // the part's own transform
                quad(poseStack, out, decal, packedLight, overlay);
                poseStack.m_85849_();
            }
            // Counted once per render call, not once per decal.
            decalFrames++;
        }

        /** Emits one decal quad just outside the given face of its part. */
        private static void quad(PoseStack poseStack, VertexConsumer out,
                LexSoldierLayout40.Decal decal, int light, int overlay) {
            // The 0.03 pixel push outward keeps the quad from fighting the part's own surface.
            float w = decal.w() / 2f, h = decal.h() / 2f, off = 0.03f;
            float x0, y0, z0, x1, y1, z1, x2, y2, z2, x3, y3, z3, nx = 0, nz = 0;
            float px = decal.plane(), ay = decal.c1(), ax = decal.c0();
            switch (decal.face()) {
                case 0 -> { // -x face
                    x0 = x1 = x2 = x3 = px - off;
                    y0 = y1 = ay - h; y2 = y3 = ay + h;
                    // Each face orders its corners so the decal reads the right way round when
                    // seen from outside.
                    z0 = ax + w; z1 = ax - w; z2 = ax - w; z3 = ax + w;
                    nx = -1f; }
                case 1 -> { // +x face
                    x0 = x1 = x2 = x3 = px + off;
                    y0 = y1 = ay - h; y2 = y3 = ay + h;
                    z0 = ax - w; z1 = ax + w; z2 = ax + w; z3 = ax - w;
                    nx = 1f; }
                case 2 -> { // -z face
                    x0 = ax - w; x1 = ax + w; x2 = ax + w; x3 = ax - w;
                    y0 = y1 = ay - h; y2 = y3 = ay + h;
                    z0 = z1 = z2 = z3 = px - off; nz = -1f; }
                default -> { // +z face
                    x0 = ax + w; x1 = ax - w; x2 = ax - w; x3 = ax + w;
                    y0 = y1 = ay - h; y2 = y3 = ay + h;
                    z0 = z1 = z2 = z3 = px + off; nz = 1f; }
            }
            // Pixels to sheet fractions: a u0 of 512 becomes 0.5, a v0 of 256 becomes 0.5.
            float u0 = decal.u0() / 1024f, u1 = decal.u1() / 1024f;
            float v0 = decal.v0() / 512f, v1 = decal.v1() / 512f;
            Matrix4f pose = poseStack.m_85850_().m_252922_();
            Matrix3f normal = poseStack.m_85850_().m_252943_();
            float[][] uv = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
            float[][] pos = {{x0, y0, z0}, {x1, y1, z1}, {x2, y2, z2}, {x3, y3, z3}};
            // Corners go out from last to first, giving the winding that faces along the normal;
            // the normal is passed through the pose's normal matrix.
            for (int i = 3; i >= 0; i--) {
                out.m_252986_(pose, pos[i][0] / 16f, pos[i][1] / 16f, pos[i][2] / 16f)
                        .m_85950_(1f, 1f, 1f, 1f).m_7421_(uv[i][0], uv[i][1])
                        .m_86008_(overlay).m_85969_(light).m_252939_(normal, nx, 0f, nz).m_5752_();
            }
        }
    }

    /** Draws the holsters, the rifle, the pistol and a loose pistol mag on the
     *  bones of the baked pose, and records muzzle and gun transforms for the
     *  effects. */
    static final class GunLayer extends RenderLayer<LexSoldier40, LexSoldierModel40> {
        GunLayer(RenderLayerParent<LexSoldier40, LexSoldierModel40> parent) { super(parent); }

        @Override
        public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int packedLight,
                LexSoldier40 entity, float limbSwing, float limbSwingAmount, float partialTick,
                float ageInTicks, float netHeadYaw, float headPitch) {
            LexSoldierModel40 model = this.m_117386_();
            LexPose40 pose = model.pose;
            // capturing stops the muzzle and gun matrices from being recorded; a cutting slot of 0
            // or more ends the pass after the holsters.
            boolean capturing = Cut25Client.capturing();
            boolean limbCapture = Limb38Client.cuttingSlot() >= 0;
            int overlay = LivingEntityRenderer.m_115338_(entity, 0f);
            int hidden = Limb38Client.hiddenMask(entity);
            for (int side = 0; side < 2; side++) {
                // Bit 2 hides side 0's leg and bit 6 side 1's, so a mask of 4 drops only the first
                // holster.
                boolean legHidden = (hidden & (side == 0 ? 1 << 2 : 1 << 6)) != 0;
                if (pose.holsterRig[side] && !legHidden) drawHolster(poseStack, buffer, packedLight, overlay, pose, side);
            }

            // Holsters are drawn even during a limb capture; the weapons and the loose mag are
            // not, and each skip is counted.
            if (limbCapture) { captureSkips++; return; }
            if (pose.rifleDrawn) drawRifle(poseStack, buffer, packedLight, overlay, entity, pose, model.weapon, capturing);
            if (pose.pistolDrawn) drawPistol(poseStack, buffer, packedLight, overlay, entity, pose, capturing);

            // State 1 puts the pistol mag on its own bone; state 0 leaves it to drawPistol, and
            // other states draw it nowhere.
            if (pose.pistolMagState == 1) {
                net.minecraft.client.resources.model.BakedModel mag = extra(PISTOL_MAG);
                if (mag != null) {
                    poseStack.m_85836_();
                    // The 1/16 scale makes applyMatrix's pixel translation come out in units, as
                    // in every later bone draw.
                    poseStack.m_85841_(1 / 16f, 1 / 16f, 1 / 16f);
                    applyMatrix(poseStack, pose.pistolMag);
                    drawGunModel(poseStack, buffer,
                            new net.minecraft.world.item.ItemStack(LexRegistry40.PISTOL),
                            mag, packedLight, overlay);
                    poseStack.m_85849_();
                    pistolMagFrames++;
                }
            }
        }

        /**
         * The straps follow the thigh bone, while the shell and an optional holstered pistol
         * follow the holster bone; each missing extra model is skipped on its own.
         */
        private void drawHolster(PoseStack poseStack, MultiBufferSource buffer, int light, int overlay,
                LexPose40 pose, int side) {
            net.minecraft.client.resources.model.BakedModel shell = extra(LexSoldierRenderer40.HOLSTER);
            net.minecraft.client.resources.model.BakedModel straps = extra(LexSoldierRenderer40.HOLSTER_STRAPS);
            net.minecraft.world.item.ItemStack pistol = new net.minecraft.world.item.ItemStack(LexRegistry40.PISTOL);
            if (straps != null) {
                poseStack.m_85836_();
                poseStack.m_85841_(1 / 16f, 1 / 16f, 1 / 16f);
                applyMatrix(poseStack, pose.thigh[side]);
                drawGunModel(poseStack, buffer, pistol, straps, light, overlay);
                poseStack.m_85849_();
            }
            poseStack.m_85836_();
            poseStack.m_85841_(1 / 16f, 1 / 16f, 1 / 16f);
            applyMatrix(poseStack, pose.holster[side]);
            if (shell != null) drawGunModel(poseStack, buffer, pistol, shell, light, overlay);
            if (pose.holsterGun[side]) {
                // The holstered pistol uses the whole item model, fetched without a level or
                // entity.
                net.minecraft.client.resources.model.BakedModel full =
                        net.minecraft.client.Minecraft.m_91087_().m_91291_().m_174264_(pistol, null, null, 0);
                drawGunModel(poseStack, buffer, pistol, full, light, overlay);
                holsteredPistolFrames++;
            }
            poseStack.m_85849_();
            holsterFrames++;
        }

        private void drawRifle(PoseStack poseStack, MultiBufferSource buffer, int light, int overlay,
                LexSoldier40 entity, LexPose40 pose, int w, boolean capturing) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            net.minecraft.world.item.ItemStack stack = entity.m_21205_();
            // A held stack that is not a Rifle is swapped for a fresh M4A1 when w is 1 and an AK47
            // otherwise, so a gun is always drawn; w must index IDS and MUZZLE.
            if (!(stack.m_41720_() instanceof LexRegistry40.Rifle))
                stack = new net.minecraft.world.item.ItemStack(w == 1
                        ? LexRegistry40.M4A1 : LexRegistry40.AK47);
            String id = dev.brivilia.lex40.geo.LexGuns40.IDS[w];
            net.minecraft.client.resources.model.BakedModel full = mc.m_91291_()
                    .m_174264_(stack, entity.m_9236_(), entity, entity.m_19879_());
            net.minecraft.client.resources.model.BakedModel body = full;
            // Any nonzero mag state uses the magless body when that model exists; only state 1
            // draws a loose mag below, so other nonzero states show no mag.
            if (pose.magState != 0) {
                net.minecraft.client.resources.model.BakedModel nomag =
                        extra(new ResourceLocation("brivilia", "item/" + id + "_nomag"));
                if (nomag != null) body = nomag;
            }
            poseStack.m_85836_();
            poseStack.m_85841_(1 / 16f, 1 / 16f, 1 / 16f);
            applyMatrix(poseStack, pose.gun);
            if (!capturing) {
                float[] mz = LexGuns40.MUZZLE[w];
                org.joml.Vector3f spawn = viewToWorld(poseStack, mz[0], mz[1], mz[2]);
                // A second point 4 units further along the bone's z; spawn minus back points out
                // of the barrel with a length set by the bone's scale, not normalised.
                org.joml.Vector3f back = viewToWorld(poseStack, mz[0], mz[1], mz[2] + 4f);
                net.minecraft.world.phys.Vec3 eye =
                        mc.f_91063_.m_109153_().m_90583_();
                LexFx40.recordMuzzle(entity.m_19879_(),
                        eye.f_82479_ + spawn.x, eye.f_82480_ + spawn.y, eye.f_82481_ + spawn.z,
                        spawn.x - back.x, spawn.y - back.y, spawn.z - back.z);
                // Slot 0 or 1 for the rifles; the pistol uses slot 2.
                LexProps41.recordGun(entity.m_19879_(), 0 + w, worldTransform(poseStack));
            }
            drawGunModel(poseStack, buffer, stack, body, light, overlay);
            poseStack.m_85849_();
            if (pose.magState == 1) {
                net.minecraft.client.resources.model.BakedModel mag =
                        extra(new ResourceLocation("brivilia", "item/" + id + "_mag"));
                if (mag != null) {
                    poseStack.m_85836_();
                    poseStack.m_85841_(1 / 16f, 1 / 16f, 1 / 16f);
                    applyMatrix(poseStack, pose.mag);
                    drawGunModel(poseStack, buffer, stack, mag, light, overlay);
                    poseStack.m_85849_();
                    magDetachedFrames++;
                }
            }
            gunFrames++;
            // Records the index used, whether the held or the substitute rifle.
            lastWeaponDrawn = w;
        }

        private void drawPistol(PoseStack poseStack, MultiBufferSource buffer, int light, int overlay,
                LexSoldier40 entity, LexPose40 pose, boolean capturing) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.m_91087_();
            net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(LexRegistry40.PISTOL);
            net.minecraft.client.resources.model.BakedModel frame = extra(PISTOL_FRAME);
            net.minecraft.client.resources.model.BakedModel slide = extra(PISTOL_SLIDE);
            net.minecraft.client.resources.model.BakedModel mag = extra(PISTOL_MAG);
            poseStack.m_85836_();
            poseStack.m_85841_(1 / 16f, 1 / 16f, 1 / 16f);
            applyMatrix(poseStack, pose.pistol);
            if (!capturing) {
                float[] mz = dev.brivilia.lex40.geo.LexPistol41.MUZZLE;
                org.joml.Vector3f spawn = viewToWorld(poseStack, mz[0], mz[1], mz[2]);
                // The pistol's back point sits 3 units along z, closer than the rifle's 4.
                org.joml.Vector3f back = viewToWorld(poseStack, mz[0], mz[1], mz[2] + 3f);
                net.minecraft.world.phys.Vec3 eye =
                        mc.f_91063_.m_109153_().m_90583_();
                LexFx40.recordMuzzle(entity.m_19879_(),
                        eye.f_82479_ + spawn.x, eye.f_82480_ + spawn.y, eye.f_82481_ + spawn.z,
                        spawn.x - back.x, spawn.y - back.y, spawn.z - back.z);
                LexProps41.recordGun(entity.m_19879_(), 2, worldTransform(poseStack));
            }
            // Both split pieces are needed; if either is missing the whole item is drawn instead,
            // and the mag is then not drawn separately.
            if (frame != null && slide != null) {
                drawGunModel(poseStack, buffer, stack, frame, light, overlay);
                poseStack.m_85836_();
                // pose.slide moves the slide along the bone's z before drawGunModel's own shift
                // and turn, so its value is in bone units.
                poseStack.m_252880_(0f, 0f, pose.slide);
                drawGunModel(poseStack, buffer, stack, slide, light, overlay);
                poseStack.m_85849_();
                // The mag is drawn in the pistol only while it is seated.
                if (pose.pistolMagState == 0 && mag != null)
                    drawGunModel(poseStack, buffer, stack, mag, light, overlay);
            } else {
                // Whole-item fallback when the split models are missing.
                net.minecraft.client.resources.model.BakedModel full =
                        mc.m_91291_().m_174264_(stack, null, null, 0);
                drawGunModel(poseStack, buffer, stack, full, light, overlay);
            }
            poseStack.m_85849_();
            pistolFrames++;
        }
    }
}
