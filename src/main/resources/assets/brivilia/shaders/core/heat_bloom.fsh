#version 150

uniform vec4 ColorModulator;
uniform float Phase;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    float across = 1.0 - abs(texCoord0.y * 2.0 - 1.0);
    float halo = clamp(across, 0.0, 1.0);
    halo *= halo;
    float pulse = 0.9 + 0.1 * sin(Phase * 24.0 - texCoord0.x * 3.1);
    vec3 glow = vec3(1.0, 0.35 * vertexColor.g, 0.12 * vertexColor.b);
    fragColor = vec4(glow, vertexColor.a * halo * pulse) * ColorModulator;
}
