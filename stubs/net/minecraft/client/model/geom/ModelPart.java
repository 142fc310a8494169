// Stand-in for Minecraft's net.minecraft.client.model.geom.ModelPart, written for this mod from its callers; not the real class.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Stream;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * A model part: cubes, a pivot in pixels, a rotation in radians, a scale, visibility and named
 * children. Rendering sends each visible cube's six quads to the vertex consumer.
 */
public final class ModelPart {
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public float f_233553_ = 1.0f;
    public float f_233554_ = 1.0f;
    public float f_233555_ = 1.0f;
    public boolean f_104207_ = true;
    public boolean f_233556_;
    private final List<Cube> cubes;
    /** children by name */
    private final Map<String, ModelPart> f_104213_;
    private PartPose initialPose = PartPose.f_171404_;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.f_104213_ = children;
    }

    /** getChild */
    public ModelPart m_171324_(String name) {
        ModelPart child = f_104213_.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** True when the part has no cubes of its own. */
    public boolean m_171326_() {
        return cubes.isEmpty();
    }

    /** This part and every part below it. */
    public Stream<ModelPart> m_171331_() {
        return Stream.concat(Stream.of(this), f_104213_.values().stream().flatMap(ModelPart::m_171331_));
    }

    /** setPos */
    public void m_104227_(float x, float y, float z) {
        f_104200_ = x;
        f_104201_ = y;
        f_104202_ = z;
    }

    /** setRotation */
    public void m_171327_(float xRot, float yRot, float zRot) {
        f_104203_ = xRot;
        f_104204_ = yRot;
        f_104205_ = zRot;
    }

    /** loadPose */
    public void m_171322_(PartPose pose) {
        f_104200_ = pose.x;
        f_104201_ = pose.y;
        f_104202_ = pose.z;
        f_104203_ = pose.xRot;
        f_104204_ = pose.yRot;
        f_104205_ = pose.zRot;
        f_233553_ = 1.0f;
        f_233554_ = 1.0f;
        f_233555_ = 1.0f;
    }

    /** setInitialPose */
    public void m_233560_(PartPose pose) {
        initialPose = pose;
    }

    /** resetPose: back to the pose it was baked with */
    public void m_233569_() {
        m_171322_(initialPose);
    }

    /** copyFrom: position and rotation of another part */
    public void m_104315_(ModelPart other) {
        f_233553_ = other.f_233553_;
        f_233554_ = other.f_233554_;
        f_233555_ = other.f_233555_;
        f_104203_ = other.f_104203_;
        f_104204_ = other.f_104204_;
        f_104205_ = other.f_104205_;
        f_104200_ = other.f_104200_;
        f_104201_ = other.f_104201_;
        f_104202_ = other.f_104202_;
    }

    /** translateAndRotate: applies the pivot (in blocks), rotation (Z, Y, X) and scale. */
    public void m_104299_(PoseStack pose) {
        pose.m_252880_(f_104200_ / 16.0f, f_104201_ / 16.0f, f_104202_ / 16.0f);
        if (f_104203_ != 0.0f || f_104204_ != 0.0f || f_104205_ != 0.0f) {
            pose.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        if (f_233553_ != 1.0f || f_233554_ != 1.0f || f_233555_ != 1.0f) pose.m_85841_(f_233553_, f_233554_, f_233555_);
    }

    /** render, white */
    public void m_104301_(PoseStack pose, VertexConsumer out, int light, int overlay) {
        m_104306_(pose, out, light, overlay, 1.0f, 1.0f, 1.0f, 1.0f);
    }

    /** render with a colour */
    public void m_104306_(PoseStack pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
        if (!f_104207_ || (cubes.isEmpty() && f_104213_.isEmpty())) return;
        pose.m_85836_();
        m_104299_(pose);
        if (!f_233556_) {
            for (Cube cube : cubes) cube.m_171332_(pose.m_85850_(), out, light, overlay, r, g, b, a);
        }
        for (ModelPart child : f_104213_.values()) child.m_104306_(pose, out, light, overlay, r, g, b, a);
        pose.m_85849_();
    }

    /** visit every cube with its pose and path (the child names from here, "" for own cubes). */
    public void m_171309_(PoseStack pose, Visitor visitor) {
        visit(pose, visitor, "");
    }

    private void visit(PoseStack pose, Visitor visitor, String path) {
        if (cubes.isEmpty() && f_104213_.isEmpty()) return;
        pose.m_85836_();
        m_104299_(pose);
        for (int i = 0; i < cubes.size(); i++) visitor.m_171341_(pose.m_85850_(), path, i, cubes.get(i));
        String prefix = path.isEmpty() ? "" : path + "/";
        f_104213_.forEach((name, child) -> child.visit(pose, visitor, prefix + name));
        pose.m_85849_();
    }

    @FunctionalInterface
    public interface Visitor {
        void m_171341_(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    /** A box: corners in pixels, six textured faces. */
    public static class Cube {
        public final float f_104335_, f_104336_, f_104337_, f_104338_, f_104339_, f_104340_;
        private final Face[] faces = new Face[6];

        public Cube(int u, int v, float x, float y, float z, float w, float h, float d, float growX, float growY,
                    float growZ, float texWidth, float texHeight) {
            f_104335_ = x;
            f_104336_ = y;
            f_104337_ = z;
            f_104338_ = x + w;
            f_104339_ = y + h;
            f_104340_ = z + d;
            float x0 = x - growX, y0 = y - growY, z0 = z - growZ;
            float x1 = x + w + growX, y1 = y + h + growY, z1 = z + d + growZ;
            // Corners: lower (y0) and upper (y1) rings.
            float[] a = {x0, y0, z0}, b = {x1, y0, z0}, c = {x1, y1, z0}, e = {x0, y1, z0};
            float[] f = {x0, y0, z1}, g = {x1, y0, z1}, h2 = {x1, y1, z1}, i = {x0, y1, z1};
            // Texture layout of a box: top and bottom above the four sides.
            float u0 = u, u1 = u + d, u2 = u + d + w, u3 = u + d + w + w, u4 = u + d + w + d, u5 = u + d + w + d + w;
            float v0 = v, v1 = v + d, v2 = v + d + h;
            faces[0] = new Face(new float[][]{g, f, a, b}, u1, v0, u2, v1, texWidth, texHeight, 0, -1, 0);
            faces[1] = new Face(new float[][]{c, e, i, h2}, u2, v1, u3, v0, texWidth, texHeight, 0, 1, 0);
            faces[2] = new Face(new float[][]{a, f, i, e}, u0, v1, u1, v2, texWidth, texHeight, -1, 0, 0);
            faces[3] = new Face(new float[][]{b, a, e, c}, u1, v1, u2, v2, texWidth, texHeight, 0, 0, -1);
            faces[4] = new Face(new float[][]{g, b, c, h2}, u2, v1, u4, v2, texWidth, texHeight, 1, 0, 0);
            faces[5] = new Face(new float[][]{f, g, h2, i}, u4, v1, u5, v2, texWidth, texHeight, 0, 0, 1);
        }

        /** compile: sends the six quads, transformed by the pose. */
        public void m_171332_(PoseStack.Pose pose, VertexConsumer out, int light, int overlay, float r, float g, float b, float a) {
            Matrix4f m = pose.m_252922_();
            Matrix3f n = pose.m_252943_();
            Vector4f p = new Vector4f();
            Vector3f nn = new Vector3f();
            for (Face face : faces) {
                n.transform(nn.set(face.nx, face.ny, face.nz));
                for (int k = 0; k < 4; k++) {
                    float[] at = face.corners[k];
                    m.transform(p.set(at[0] / 16.0f, at[1] / 16.0f, at[2] / 16.0f, 1.0f));
                    out.m_5954_(p.x(), p.y(), p.z(), r, g, b, a, face.u[k], face.v[k], overlay, light, nn.x(), nn.y(), nn.z());
                }
            }
        }
    }

    private static final class Face {
        final float[][] corners;
        final float[] u = new float[4], v = new float[4];
        final float nx, ny, nz;

        Face(float[][] corners, float uA, float vA, float uB, float vB, float texWidth, float texHeight,
             float nx, float ny, float nz) {
            this.corners = corners;
            // corner order: (uB,vA) (uA,vA) (uA,vB) (uB,vB)
            u[0] = uB / texWidth;
            v[0] = vA / texHeight;
            u[1] = uA / texWidth;
            v[1] = vA / texHeight;
            u[2] = uA / texWidth;
            v[2] = vB / texHeight;
            u[3] = uB / texWidth;
            v[3] = vB / texHeight;
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
        }
    }
}
