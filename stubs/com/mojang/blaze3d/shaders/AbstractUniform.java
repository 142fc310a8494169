// Stand-in for Minecraft's com.mojang.blaze3d.shaders.AbstractUniform, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/** A shader input that takes values; this base one (a name the shader lacks) ignores them. */
public class AbstractUniform {
    public void m_5985_(float x) { }
    public void m_7971_(float x, float y) { }
    public void m_5889_(float x, float y, float z) { }
    public void m_5805_(float x, float y, float z, float w) { }
    public void m_200759_(Matrix3f m) { }
    public void m_5679_(Matrix4f m) { }
}
