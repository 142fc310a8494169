// Stand-in for Minecraft's net.minecraft.client.model.geom.builders.CubeListBuilder, written for this mod from its callers; not the real class.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.List;

/** The cubes of one part, each with its texture offset. */
public class CubeListBuilder {
    final List<CubeDefinition> cubes = new ArrayList<>();
    private int u, v;

    /** create */
    public static CubeListBuilder m_171558_() {
        return new CubeListBuilder();
    }

    /** texOffs */
    public CubeListBuilder m_171514_(int u, int v) {
        this.u = u;
        this.v = v;
        return this;
    }

    /** addBox */
    public CubeListBuilder m_171481_(float x, float y, float z, float w, float h, float d) {
        cubes.add(new CubeDefinition(u, v, x, y, z, w, h, d, CubeDeformation.f_171458_));
        return this;
    }

    /** addBox, grown */
    public CubeListBuilder m_171488_(float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
        cubes.add(new CubeDefinition(u, v, x, y, z, w, h, d, grow));
        return this;
    }

    record CubeDefinition(int u, int v, float x, float y, float z, float w, float h, float d, CubeDeformation grow) {
    }
}
