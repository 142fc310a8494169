#version 150

uniform sampler2D DepthSampler;
uniform vec2 ScreenSize;
uniform vec4 VfxParams;
uniform vec4 VfxMode;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec2 c = texCoord0 * 2.0 - 1.0;
    float fall = clamp(1.0 - dot(c, c), 0.0, 1.0);
    vec4 color = vertexColor;
    color.a *= fall;
    float sceneDepth = texture(DepthSampler, gl_FragCoord.xy / ScreenSize).r;
    if (gl_FragCoord.z > sceneDepth) color.a *= VfxMode.y;
    fragColor = vec4(color.rgb * color.a * VfxParams.x, color.a);
}
