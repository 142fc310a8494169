/*
 * Turns the LexMechGeo40 part list into a cube mesh and a matching ModelPart array indexed by part
 * id, then drives those parts from a LexMechPose40. Each frame the prepare hook fills the pose
 * through LexMechAnim40.fill. The setup hook copies that pose into the parts' positions, rotations
 * and visibility before the root renders. The model owns the pose object and exposes it through
 * pose(). chain and chainFrom replay part transforms onto a PoseStack so callers can place things
 * on a posed part. Both the constructor and layer need every parent listed before its children.
 */
package dev.brivilia.lexmech40.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.brivilia.lexmech40.LexMech40;
import dev.brivilia.lexmech40.LexMechGeo40;
import dev.brivilia.lexmech40.LexMechPose40;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

// Cube model built from LexMechGeo40; part transforms are written from a pose
// computed by LexMechAnim40.
public final class LexMechModel40 extends EntityModel<LexMech40> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(new ResourceLocation("brivilia", "lexcorp_mech"), "main");

    private final ModelPart root;
    /**
     * Filled in list order, so a parent's ModelPart is already present when a child is looked up
     * through it.
     */
    private final ModelPart[] parts = new ModelPart[LexMechGeo40.PARTS.size()];
    private final LexMechPose40 pose = new LexMechPose40();

    public static long posedFrames;

    public LexMechModel40(ModelPart root) {
        super(RenderType::m_110458_);
        this.root = root;
        for (LexMechGeo40.Part p : LexMechGeo40.PARTS) {
            // Parts with a negative parent are fetched from the baked root; children are fetched
            // from their already resolved parent.
            parts[p.id] = p.parent < 0 ? root.m_171324_(p.name) : parts[p.parent].m_171324_(p.name);
        }
    }

    public static LayerDefinition layer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition[] defs = new PartDefinition[LexMechGeo40.PARTS.size()];
        for (LexMechGeo40.Part p : LexMechGeo40.PARTS) {
            CubeListBuilder b = CubeListBuilder.m_171558_();
            for (LexMechGeo40.Box box : p.boxes) {
                // Each box sets its own texture offset before its cube is added, so boxes in one
                // part can use different texture regions.
                b.m_171514_(box.u, box.v).m_171481_(box.x, box.y, box.z, box.w, box.h, box.d);
            }
            PartDefinition parent = p.parent < 0 ? mesh.m_171576_() : defs[p.parent];
            // Stored by id so that later children can attach to this definition.
            defs[p.id] = parent.m_171599_(p.name, b, PartPose.m_171423_(p.px, p.py, p.pz, p.rx, p.ry, p.rz));
        }
        // UV offsets are laid out against a 512 by 256 texture.
        return LayerDefinition.m_171565_(mesh, 512, 256);
    }

    public LexMechPose40 pose() {
        return pose;
    }

    // The pose is computed here, once per frame, from the entity.
    @Override
    public void m_6839_(LexMech40 m, float limbSwing, float limbSwingAmount, float partialTick) {
        LexMechAnim40.fill(pose, m, partialTick);
        posedFrames++;
    }

    // Writes the computed pose into the parts.
    @Override
    public void m_6973_(LexMech40 m, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        // Only copies the stored pose, so repeated setup calls in one frame give the same part
        // transforms without recomputing them.
        apply();
    }

    public void apply() {
        apply(pose);
    }

    public ModelPart part(int id) {
        return parts[id];
    }

    // Applies the transforms from the given ancestor down to the part; false if the
    // ancestor is not in the chain or a part on the way is hidden.
    public boolean chainFrom(int root, int part, PoseStack stack) {
        int[] chain = CHAINS[part];
        int start = -1;
        // A root that is neither an ancestor of the part nor the part itself gives false before
        // any transform is pushed. A false return from the hidden check leaves the earlier
        // transforms already applied to the stack.
        for (int i = 0; i < chain.length; i++) if (chain[i] == root) { start = i; break; }
        if (start < 0) return false;
        for (int i = start; i < chain.length; i++) {
            ModelPart mp = parts[chain[i]];
            if (!mp.f_104207_) return false;
            mp.m_104299_(stack);
        }
        return true;
    }

    public void apply(LexMechPose40 p) {
        for (LexMechGeo40.Part def : LexMechGeo40.PARTS) {
            ModelPart mp = parts[def.id];
            int i = def.id;
            // Positions are the rest position plus the pose offset, while rotations replace the
            // rest rotation outright, so a zero pose rotation drops any rx, ry or rz from the
            // definition.
            mp.f_104200_ = def.px + p.ox[i];
            mp.f_104201_ = def.py + p.oy[i];
            mp.f_104202_ = def.pz + p.oz[i];
            mp.f_104203_ = p.rx[i];
            mp.f_104204_ = p.ry[i];
            mp.f_104205_ = p.rz[i];
            mp.f_104207_ = p.visible[i];
        }
    }

    @Override
    public void m_7695_(PoseStack stack, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        // Rendering the root draws every part through the hierarchy; the colour and alpha
        // arguments let the glow and damage layers tint the same mesh.
        root.m_104306_(stack, out, light, overlay, r, g, b, a);
    }

    // Part ids from the topmost ancestor down to each part.
    private static final int[][] CHAINS = new int[LexMechGeo40.PARTS.size()][];
    static {
        for (LexMechGeo40.Part p : LexMechGeo40.PARTS) {
            int n = 0;
            for (int q = p.id; q >= 0; q = LexMechGeo40.PARTS.get(q).parent) n++;
            int[] c = new int[n];
            for (int q = p.id; q >= 0; q = LexMechGeo40.PARTS.get(q).parent) c[--n] = q;
            CHAINS[p.id] = c;
        }
    }

    // Applies the root and every transform down to the part; false if any of them is hidden.
    public boolean chain(int part, PoseStack stack) {
        // Unlike chainFrom, this also applies the root ModelPart's own transform before the part
        // chain.
        if (!root.f_104207_) return false;
        root.m_104299_(stack);
        for (int id : CHAINS[part]) {
            ModelPart mp = parts[id];
            if (!mp.f_104207_) return false;
            mp.m_104299_(stack);
        }
        return true;
    }
}
