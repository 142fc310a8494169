// Stand-in for Minecraft's com.mojang.blaze3d.vertex.DefaultVertexFormat, written for this mod from its callers; not the real class.
package com.mojang.blaze3d.vertex;

import com.google.common.collect.ImmutableMap;

/** The common vertex elements and formats. */
public class DefaultVertexFormat {
    /** position, 3 floats */
    public static final VertexFormatElement f_85804_ = new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.POSITION, 3);
    /**
     * This colour element and the four below are package-private here, while Minecraft's class
     * exposes them as public constants, so code outside this package can reach them only through
     * the formats.
     */
    static final VertexFormatElement COLOR = new VertexFormatElement(0, VertexFormatElement.Type.UBYTE, VertexFormatElement.Usage.COLOR, 4);
    /** texture uv, 2 floats */
    public static final VertexFormatElement f_85806_ = new VertexFormatElement(0, VertexFormatElement.Type.FLOAT, VertexFormatElement.Usage.UV, 2);
    static final VertexFormatElement UV1 = new VertexFormatElement(1, VertexFormatElement.Type.SHORT, VertexFormatElement.Usage.UV, 2);
    static final VertexFormatElement UV2 = new VertexFormatElement(2, VertexFormatElement.Type.SHORT, VertexFormatElement.Usage.UV, 2);
    static final VertexFormatElement NORMAL = new VertexFormatElement(0, VertexFormatElement.Type.BYTE, VertexFormatElement.Usage.NORMAL, 3);
    static final VertexFormatElement PADDING = new VertexFormatElement(0, VertexFormatElement.Type.BYTE, VertexFormatElement.Usage.PADDING, 1);

    /** position, colour, uv, light, normal (blocks) */
    public static final VertexFormat f_85811_ = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", f_85804_).put("Color", COLOR).put("UV0", f_85806_).put("UV2", UV2).put("Normal", NORMAL)
            .put("Padding", PADDING).build());
    /** position, colour, uv, overlay, light, normal (entities) */
    public static final VertexFormat f_85812_ = new VertexFormat(ImmutableMap.<String, VertexFormatElement>builder()
            .put("Position", f_85804_).put("Color", COLOR).put("UV0", f_85806_).put("UV1", UV1).put("UV2", UV2)
            .put("Normal", NORMAL).put("Padding", PADDING).build());
    /** position, uv, colour, light (particles) */
    public static final VertexFormat f_85813_ = new VertexFormat(ImmutableMap.of(
            "Position", f_85804_, "UV0", f_85806_, "Color", COLOR, "UV2", UV2));
    /** position */
    public static final VertexFormat f_85814_ = new VertexFormat(ImmutableMap.of("Position", f_85804_));
    /** position, colour */
    public static final VertexFormat f_85815_ = new VertexFormat(ImmutableMap.of("Position", f_85804_, "Color", COLOR));
    /** position, uv */
    public static final VertexFormat f_85817_ = new VertexFormat(ImmutableMap.of("Position", f_85804_, "UV0", f_85806_));
    /** position, colour, uv */
    public static final VertexFormat f_85818_ = new VertexFormat(ImmutableMap.of(
            "Position", f_85804_, "Color", COLOR, "UV0", f_85806_));
    /** position, uv, colour */
    public static final VertexFormat f_85819_ = new VertexFormat(ImmutableMap.of(
            "Position", f_85804_, "UV0", f_85806_, "Color", COLOR));
}
