// Stand-in for Minecraft's com.mojang.blaze3d.shaders.Uniform, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL20;

/**
 * A named shader uniform (ints, floats or a matrix) holding its values; {@code m_85633_} sends them
 * to its location in the program when the program has one.
 */
public class Uniform extends AbstractUniform {
    public static final int INT = 0, FLOAT = 4, MAT2 = 8, MAT3 = 9, MAT4 = 10;

    private final String name;
    private final int type;
    private final int count;
    private final int[] ints;
    private final float[] floats;
    private int location = -1;
    private boolean dirty = true;

    public Uniform(String name, int type, int count) {
        this.name = name;
        this.type = type;
        this.count = count;
        this.ints = type <= 3 ? new int[count] : null;
        this.floats = type > 3 ? new float[count] : null;
    }

    /** The location of a uniform in a program (-1 when it has none). */
    public static int m_85624_(int program, CharSequence name) {
        return program == 0 ? -1 : GL20.glGetUniformLocation(program, name);
    }

    /** GL type code from the JSON name ("int", "float", "matrix4x4", ...). */
    public static int getTypeFromString(String type) {
        return switch (type) {
            case "int" -> INT;
            case "float" -> FLOAT;
            case "matrix2x2" -> MAT2;
            case "matrix3x3" -> MAT3;
            case "matrix4x4" -> MAT4;
            default -> -1;
        };
    }

    public String getName() { return name; }

    public void setLocation(int location) { this.location = location; }

    private void put(int i, float v) {
        if (i >= count) return;
        if (floats != null) floats[i] = v;
        else ints[i] = (int) v;
        dirty = true;
    }

    @Override public void m_5985_(float x) { put(0, x); }
    @Override public void m_7971_(float x, float y) { put(0, x); put(1, y); }
    @Override public void m_5889_(float x, float y, float z) { put(0, x); put(1, y); put(2, z); }
    @Override public void m_5805_(float x, float y, float z, float w) { put(0, x); put(1, y); put(2, z); put(3, w); }
    public void m_5941_(float[] values) { for (int i = 0; i < values.length; i++) put(i, values[i]); }
    public void m_142617_(int x) { put(0, x); }

    @Override
    public void m_200759_(Matrix3f m) {
        float[] a = new float[9];
        m.get(a);
        m_5941_(a);
    }

    @Override
    public void m_5679_(Matrix4f m) {
        float[] a = new float[16];
        m.get(a);
        m_5941_(a);
    }

    /** upload: sends the values to the bound program. */
    public void m_85633_() {
        if (!dirty || location < 0) return;
        dirty = false;
        if (ints != null) {
            switch (count) {
                case 1 -> GL20.glUniform1iv(location, ints);
                case 2 -> GL20.glUniform2iv(location, ints);
                case 3 -> GL20.glUniform3iv(location, ints);
                default -> GL20.glUniform4iv(location, ints);
            }
            return;
        }
        switch (type) {
            case MAT2 -> GL20.glUniformMatrix2fv(location, false, floats);
            case MAT3 -> GL20.glUniformMatrix3fv(location, false, floats);
            case MAT4 -> GL20.glUniformMatrix4fv(location, false, floats);
            default -> {
                switch (count) {
                    case 1 -> GL20.glUniform1fv(location, floats);
                    case 2 -> GL20.glUniform2fv(location, floats);
                    case 3 -> GL20.glUniform3fv(location, floats);
                    default -> GL20.glUniform4fv(location, floats);
                }
            }
        }
    }
}
