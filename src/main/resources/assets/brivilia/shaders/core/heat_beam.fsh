#version 150

uniform vec4 ColorModulator;
uniform float Phase;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    float across = 1.0 - abs(texCoord0.y * 2.0 - 1.0);
    float core = pow(clamp(across, 0.0, 1.0), 3.0);
    float flicker = 0.92 + 0.08 * sin(Phase * 40.0 + texCoord0.x * 6.0);
    vec3 heat = mix(vec3(1.0, 0.18, 0.04), vec3(1.0, 0.92, 0.75), core);
    float alpha = vertexColor.a * clamp(across * 1.5, 0.0, 1.0) * flicker;
    fragColor = vec4(heat, alpha) * ColorModulator;
}
