package dev.brivilia.lexmech40.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.brivilia.lexmech40.LexMech40;
import dev.brivilia.lexmech40.LexMechGeo40;
import dev.brivilia.lexmech40.LexMechPose40;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Mech pieces torn off by a part break or thrown by the blow-up. Each piece is the part subtree
 * under its root, frozen in the pose it had when it came off, flown as one rigid body (gravity,
 * drag, spin, bounces on the ground) and drawn with its heat spots until it sinks away.
 */
@Mod.EventBusSubscriber(modid = "brivilia", value = Dist.CLIENT)
public final class LexMechWreck41 {
    private static final int MAX_PIECES = 32;
    private static final double GRAVITY = 0.06, DRAG = 0.985;
    /** Height of the root pivot kept above the ground while the piece lies there. */
    private static final double CLEARANCE = 0.35;
    /** How far a piece sinks between its settle time and the end of its life. */
    private static final float SINK = 0.8F;

    private static final List<Piece> PIECES = new ArrayList<>();
    private static LexMechModel40 model;

    public static int spawned, bounces, piecesDrawn;

    private LexMechWreck41() {}

    private static final class Piece {
        final int mechId, root;
        final int[] hide;
        final LexMechPose40 pose = new LexMechPose40();
        final Vector3f pos = new Vector3f(), prev = new Vector3f(), vel = new Vector3f();
        final Quaternionf rot = new Quaternionf(), prevRot = new Quaternionf();
        final Vector3f axis = new Vector3f();
        final float life, settle;
        float spin;
        int age;
        boolean resting;

        Piece(int mechId, int root, int[] hide, float life, float settle) {
            this.mechId = mechId;
            this.root = root;
            this.hide = hide == null ? new int[0] : hide.clone();
            this.life = life;
            this.settle = settle;
        }
    }

    private static LexMechModel40 model() {
        if (model == null) {
            model = new LexMechModel40(Minecraft.m_91087_().m_167973_().m_171103_(LexMechModel40.LAYER));
        }
        return model;
    }

    /**
     * Tears the subtree under rootPart off the mech as it stands in pose: it leaves at its posed
     * world place with the given velocity (blocks per tick) and spin (radians per tick), lives
     * lifeTicks and starts sinking into the ground at secondTicks. hideParts stay hidden on it.
     */
    public static void spawn(LexMech40 mech, LexMechPose40 pose, float partial, int rootPart, int[] hideParts,
            Vec3 velocity, float spin, float lifeTicks, float secondTicks) {
        if (mech == null || pose == null || rootPart < 0 || rootPart >= LexMechGeo40.PARTS.size()) return;
        Piece p = new Piece(mech.m_19879_(), rootPart, hideParts, lifeTicks, Math.min(secondTicks, lifeTicks));
        copy(pose, p.pose);
        // The root's posed frame, through the entity transform the mech renderer uses.
        LexMechModel40 m = model();
        m.apply(p.pose);
        PoseStack stack = new PoseStack();
        stack.m_85837_(Mth.m_14139_(partial, mech.f_19854_, mech.m_20185_()),
                Mth.m_14139_(partial, mech.f_19855_, mech.m_20186_()),
                Mth.m_14139_(partial, mech.f_19856_, mech.m_20189_()));
        stack.m_252781_(new Quaternionf().rotationY((float) Math.toRadians(180.0F - LexMechAnim40.yaw(mech, partial))));
        stack.m_85841_(-1.0F, -1.0F, 1.0F);
        stack.m_252880_(0.0F, -1.501F, 0.0F);
        if (!m.chain(rootPart, stack)) return;
        Matrix4f frame = stack.m_85850_().m_252922_();
        frame.getTranslation(p.pos);
        frame.getNormalizedRotation(p.rot);
        p.prev.set(p.pos);
        p.prevRot.set(p.rot);
        if (velocity != null) p.vel.set((float) velocity.f_82479_, (float) velocity.f_82480_, (float) velocity.f_82481_);
        // Tumble about an axis across the flight, or a random one for a piece dropped straight.
        Vector3f across = new Vector3f(p.vel.z, 0.0F, -p.vel.x);
        if (across.lengthSquared() < 1.0E-6F) {
            double a = mech.m_217043_().m_188500_() * Math.PI * 2.0;
            across.set((float) Math.cos(a), 0.0F, (float) Math.sin(a));
        }
        p.axis.set(across).normalize();
        p.spin = spin;
        if (PIECES.size() >= MAX_PIECES) PIECES.remove(0);
        PIECES.add(p);
        spawned++;
    }

    private static void copy(LexMechPose40 from, LexMechPose40 to) {
        int n = from.rx.length;
        System.arraycopy(from.rx, 0, to.rx, 0, n);
        System.arraycopy(from.ry, 0, to.ry, 0, n);
        System.arraycopy(from.rz, 0, to.rz, 0, n);
        System.arraycopy(from.ox, 0, to.ox, 0, n);
        System.arraycopy(from.oy, 0, to.oy, 0, n);
        System.arraycopy(from.oz, 0, to.oz, 0, n);
        System.arraycopy(from.visible, 0, to.visible, 0, n);
    }

    public static void tick(ClientLevel level) {
        if (level == null) return;
        for (int i = PIECES.size() - 1; i >= 0; i--) {
            Piece p = PIECES.get(i);
            p.prev.set(p.pos);
            p.prevRot.set(p.rot);
            if (++p.age > p.life) {
                PIECES.remove(i);
                continue;
            }
            if (p.age > p.settle) {
                // Sinking: straight down, slowly, through the ground.
                p.resting = true;
                p.pos.y -= SINK / Math.max(1.0F, p.life - p.settle);
                continue;
            }
            if (p.resting) continue;
            p.vel.y -= GRAVITY;
            p.vel.mul((float) DRAG);
            Vector3f next = new Vector3f(p.pos).add(p.vel);
            double floor = floor(level, next.x, p.pos.y, next.z);
            if (next.y < floor + CLEARANCE) {
                next.y = (float) (floor + CLEARANCE);
                if (p.vel.y < -0.12F) {
                    // Bounce: most of the fall and a third of the slide are lost, the spin halves.
                    p.vel.set(p.vel.x * 0.65F, -p.vel.y * 0.3F, p.vel.z * 0.65F);
                    p.spin *= 0.5F;
                    bounces++;
                } else {
                    p.vel.zero();
                    p.spin = 0.0F;
                    p.resting = true;
                }
            }
            p.pos.set(next);
            if (p.spin != 0.0F) p.rot.premul(new Quaternionf().rotationAxis(p.spin, p.axis));
        }
    }

    /** Top of the highest collision shape at or below y in the column, or y - 64 when none is near. */
    private static double floor(ClientLevel level, double x, double y, double z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int top = Mth.m_14107_(y);
        for (int by = top; by > top - 8; by--) {
            pos.m_122178_(Mth.m_14107_(x), by, Mth.m_14107_(z));
            BlockState state = level.m_8055_(pos);
            if (state.m_60795_()) continue;
            VoxelShape shape = state.m_60812_(level, pos);
            if (shape.m_83281_()) continue;
            double h = by + shape.m_83297_(Direction.Axis.Y);
            if (h <= y + 1.0e-6) return h;
        }
        return y - 64.0;
    }

    public static void clear() {
        PIECES.clear();
    }

    public static boolean hasPieces(int mechEntityId) {
        for (Piece p : PIECES) if (p.mechId == mechEntityId) return true;
        return false;
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_ENTITIES || PIECES.isEmpty()) return;
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91073_ == null) return;
        float pt = event.getPartialTick();
        Vec3 cam = event.getCamera().m_90583_();
        PoseStack stack = event.getPoseStack();
        MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
        LexMechModel40 m = model();
        BlockPos.MutableBlockPos lightPos = new BlockPos.MutableBlockPos();
        Vector3f at = new Vector3f();
        Quaternionf q = new Quaternionf();
        for (Piece p : PIECES) {
            m.apply(p.pose);
            for (int h : p.hide) if (h >= 0 && h < LexMechGeo40.PARTS.size()) m.part(h).f_104207_ = false;
            ModelPart root = m.part(p.root);
            // The root's own pivot and rotation are carried by the flight frame.
            root.f_104200_ = root.f_104201_ = root.f_104202_ = 0.0F;
            root.f_104203_ = root.f_104204_ = root.f_104205_ = 0.0F;
            root.f_104207_ = true;
            p.prev.lerp(p.pos, pt, at);
            p.prevRot.slerp(p.rot, pt, q);
            lightPos.m_122169_(at.x, at.y + 0.5, at.z);
            int light = LevelRenderer.m_109541_(mc.f_91073_, lightPos);
            stack.m_85836_();
            stack.m_85837_(at.x - cam.f_82479_, at.y - cam.f_82480_, at.z - cam.f_82481_);
            stack.m_252781_(q);
            // Asked for each piece: the heat spots below take another buffer from the same source.
            root.m_104306_(stack, buffers.m_6299_(m.m_103119_(LexMechRenderer40.TEX)), light, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
            LexMechHeat40.renderPiece(stack, buffers, p.mechId, p.root, m, pt);
            stack.m_85849_();
            piecesDrawn++;
        }
        buffers.m_109912_(m.m_103119_(LexMechRenderer40.TEX));
        LexMechHeat40.endPieces(buffers);
    }
}
