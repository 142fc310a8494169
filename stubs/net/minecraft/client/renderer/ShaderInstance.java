// Stand-in for Minecraft's net.minecraft.client.renderer.ShaderInstance, written for this mod from its callers; not the real class.
package net.minecraft.client.renderer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.shaders.AbstractUniform;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL20;

/**
 * A core shader: its JSON ({@code assets/<ns>/shaders/core/<name>.json}) names the vertex and fragment
 * programs ({@code <program>.vsh} / {@code .fsh} beside it), the samplers and the uniforms with their
 * defaults. The programs are compiled and linked on the real GL context; a missing file fails with an
 * IOException, a program that does not compile or link with one naming the GL log. The vanilla shaders
 * the game itself names are built in: they hold their uniforms as values and have no program.
 */
public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final VertexFormat format;
    private final int program;
    private final Map<String, Uniform> uniforms = new LinkedHashMap<>();
    private final List<String> samplerNames = new ArrayList<>();
    private final Map<String, Object> samplers = new LinkedHashMap<>();

    public final Uniform f_173308_;
    public final Uniform f_173309_;
    public final Uniform f_173310_;
    public final Uniform f_173311_;
    public final Uniform f_173312_;
    public final Uniform light0Direction;
    public final Uniform light1Direction;
    public final Uniform f_173315_;
    public final Uniform f_173316_;
    public final Uniform f_173317_;
    public final Uniform f_202432_;
    public final Uniform f_173319_;
    public final Uniform f_200956_;
    public final Uniform f_267422_;

    public ShaderInstance(ResourceManager resources, ResourceLocation location, VertexFormat format) throws IOException {
        this.name = location.toString();
        this.format = format;
        String base = "shaders/core/";
        JsonObject json;
        try (InputStream in = resources.m_215595_(new ResourceLocation(location.m_135827_(), base + location.m_135815_() + ".json"));
             Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("invalid shader json " + location + ": " + e.getMessage(), e);
        }
        readSamplersAndUniforms(json);
        // Minecraft passes both sources through its preprocessor, which expands #moj_import lines.
        // Here the text goes to GL unchanged, so a program that uses #moj_import fails to compile.
        String vsh = read(resources, location, base, json.get("vertex").getAsString(), ".vsh");
        String fsh = read(resources, location, base, json.get("fragment").getAsString(), ".fsh");
        this.program = link(vsh, fsh);
        // Every uniform from the JSON stays in the map even when the linked program has no such
        // name. Minecraft maps only the uniforms it finds, so its lookups give null for the rest.
        for (Uniform u : uniforms.values()) u.setLocation(Uniform.m_85624_(program, u.getName()));
        f_173308_ = uniforms.get("ModelViewMat");
        f_173309_ = uniforms.get("ProjMat");
        f_173310_ = uniforms.get("TextureMat");
        f_173311_ = uniforms.get("ScreenSize");
        f_173312_ = uniforms.get("ColorModulator");
        light0Direction = uniforms.get("Light0_Direction");
        light1Direction = uniforms.get("Light1_Direction");
        f_173315_ = uniforms.get("FogStart");
        f_173316_ = uniforms.get("FogEnd");
        f_173317_ = uniforms.get("FogColor");
        f_202432_ = uniforms.get("FogShape");
        f_173319_ = uniforms.get("GameTime");
        f_200956_ = uniforms.get("IViewRotMat");
        f_267422_ = uniforms.get("GlintAlpha");
    }

    /** A vanilla shader the game names: the standard uniforms as values and no program. */
    ShaderInstance(String name, VertexFormat format, String... samplerNames) {
        this.name = name;
        this.format = format;
        this.program = 0;
        for (String s : samplerNames) this.samplerNames.add(s);
        f_173308_ = add("ModelViewMat", Uniform.MAT4, 16);
        f_173309_ = add("ProjMat", Uniform.MAT4, 16);
        f_173310_ = add("TextureMat", Uniform.MAT4, 16);
        f_173311_ = add("ScreenSize", Uniform.FLOAT, 2);
        f_173312_ = add("ColorModulator", Uniform.FLOAT, 4);
        light0Direction = add("Light0_Direction", Uniform.FLOAT, 3);
        light1Direction = add("Light1_Direction", Uniform.FLOAT, 3);
        f_173315_ = add("FogStart", Uniform.FLOAT, 1);
        f_173316_ = add("FogEnd", Uniform.FLOAT, 1);
        f_173317_ = add("FogColor", Uniform.FLOAT, 4);
        f_202432_ = add("FogShape", Uniform.INT, 1);
        f_173319_ = add("GameTime", Uniform.FLOAT, 1);
        f_200956_ = add("IViewRotMat", Uniform.MAT3, 9);
        f_267422_ = add("GlintAlpha", Uniform.FLOAT, 1);
    }

    private Uniform add(String uniformName, int type, int count) {
        Uniform u = new Uniform(uniformName, type, count);
        uniforms.put(uniformName, u);
        return u;
    }

    private void readSamplersAndUniforms(JsonObject json) throws IOException {
        if (json.has("samplers")) {
            for (JsonElement e : json.getAsJsonArray("samplers")) samplerNames.add(e.getAsJsonObject().get("name").getAsString());
        }
        if (json.has("uniforms")) {
            for (JsonElement e : json.getAsJsonArray("uniforms")) {
                JsonObject o = e.getAsJsonObject();
                String uniformName = o.get("name").getAsString();
                int type = Uniform.getTypeFromString(o.get("type").getAsString());
                if (type < 0) throw new IOException("shader " + name + ": uniform " + uniformName + " has an unknown type");
                int count = o.get("count").getAsInt();
                Uniform u = add(uniformName, type, count);
                JsonArray values = o.getAsJsonArray("values");
                // Minecraft requires the values array and rejects any length other than 1 or
                // count. This stub takes a missing array as no default and hands any other length
                // on unchanged.
                if (values != null) {
                    float[] v = new float[values.size()];
                    for (int i = 0; i < v.length; i++) v[i] = values.get(i).getAsFloat();
                    if (v.length == 1 && count > 1) {
                        float[] fill = new float[count];
                        java.util.Arrays.fill(fill, v[0]);
                        v = fill;
                    }
                    u.m_5941_(v);
                }
            }
        }
    }

    private static String read(ResourceManager resources, ResourceLocation shader, String base, String program, String ext)
            throws IOException {
        ResourceLocation ref = program.contains(":") ? new ResourceLocation(program) : new ResourceLocation(shader.m_135827_(), program);
        try (InputStream in = resources.m_215595_(new ResourceLocation(ref.m_135827_(), base + ref.m_135815_() + ext))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private int link(String vsh, String fsh) throws IOException {
        int vs = compile(GL20.GL_VERTEX_SHADER, vsh);
        int fs = compile(GL20.GL_FRAGMENT_SHADER, fsh);
        int id = GL20.glCreateProgram();
        GL20.glAttachShader(id, vs);
        GL20.glAttachShader(id, fs);
        List<String> attributes = format.attributeNames();
        for (int i = 0; i < attributes.size(); i++) GL20.glBindAttribLocation(id, i, attributes.get(i));
        GL20.glLinkProgram(id);
        GL20.glDeleteShader(vs);
        GL20.glDeleteShader(fs);
        if (GL20.glGetProgrami(id, GL20.GL_LINK_STATUS) == 0) {
            String log = GL20.glGetProgramInfoLog(id);
            GL20.glDeleteProgram(id);
            throw new IOException("shader " + name + " does not link: " + log.trim());
        }
        return id;
    }

    private int compile(int type, String source) throws IOException {
        int id = GL20.glCreateShader(type);
        GL20.glShaderSource(id, source);
        GL20.glCompileShader(id);
        if (GL20.glGetShaderi(id, GL20.GL_COMPILE_STATUS) == 0) {
            String log = GL20.glGetShaderInfoLog(id);
            GL20.glDeleteShader(id);
            throw new IOException("shader " + name + ": " + (type == GL20.GL_VERTEX_SHADER ? "vertex" : "fragment")
                    + " program does not compile: " + log.trim());
        }
        return id;
    }

    /** The GL program id (0 for a built-in shader). */
    public int m_108943_() {
        return program;
    }

    /** The uniform by name, or null when the shader has none. */
    public Uniform m_173348_(String uniformName) {
        return uniforms.get(uniformName);
    }

    /** The uniform by name, or one that ignores its values when the shader has none. */
    public AbstractUniform m_173356_(String uniformName) {
        Uniform u = uniforms.get(uniformName);
        // Each miss builds a new AbstractUniform, where Minecraft hands back one shared dummy.
        return u != null ? u : new AbstractUniform();
    }

    /** Sets a sampler: a texture id (Integer), a render target or a texture. */
    public void m_173350_(String samplerName, Object texture) {
        samplers.put(samplerName, texture);
    }

    private static int textureId(Object texture) {
        if (texture instanceof Integer i) return i;
        if (texture instanceof RenderTarget t) return t.m_83975_();
        if (texture instanceof AbstractTexture t) return t.m_117963_();
        return 0;
    }

    /** apply: binds the program, its samplers to units 0.. and sends the uniforms. */
    public void m_173363_() {
        if (program == 0) return;
        GL20.glUseProgram(program);
        for (int i = 0; i < samplerNames.size(); i++) {
            String s = samplerNames.get(i);
            Object texture = samplers.get(s);
            if (texture == null) continue;
            GlStateManager._activeTexture(GL13.GL_TEXTURE0 + i);
            GlStateManager._bindTexture(textureId(texture));
            int location = Uniform.m_85624_(program, s);
            if (location >= 0) GL20.glUniform1i(location, i);
        }
        GlStateManager._activeTexture(GL13.GL_TEXTURE0);
        for (Uniform u : uniforms.values()) u.m_85633_();
    }

    /** clear: unbinds the program. */
    public void m_173362_() {
        if (program == 0) return;
        // Minecraft's clear also binds texture 0 on each unit a sampler used. This stub leaves
        // those textures bound.
        GL20.glUseProgram(0);
    }

    @Override
    public void close() {
        if (program != 0) GL20.glDeleteProgram(program);
    }

    @Override
    public String toString() {
        return "shader " + name;
    }
}
