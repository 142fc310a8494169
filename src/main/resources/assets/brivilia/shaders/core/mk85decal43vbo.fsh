#version 150

uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
uniform sampler2D Sampler2;
uniform vec4 ColorModulator;
uniform vec4 Tint;
uniform vec2 LightUV;
uniform vec2 OverlayUV;

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * Tint * ColorModulator;
    if (color.a < 0.1) discard;
    vec4 overlay = texelFetch(Sampler1, ivec2(OverlayUV), 0);
    color.rgb = mix(overlay.rgb, color.rgb, overlay.a);
    color *= texelFetch(Sampler2, ivec2(LightUV / 16.0), 0);
    fragColor = color;
}
