#version 150

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;
uniform vec4 Tint;

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = texture(Sampler0, texCoord0) * Tint * ColorModulator;
    if (color.a < 0.004) discard;
    fragColor = color;
}
