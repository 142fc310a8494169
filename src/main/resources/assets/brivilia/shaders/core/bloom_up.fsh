#version 150

uniform sampler2D Src;
uniform sampler2D Cur;
uniform vec2 SrcTexel;
uniform vec2 Weights;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 low = (texture(Src, texCoord + vec2(-SrcTexel.x, 0.0)) + texture(Src, texCoord + vec2(SrcTexel.x, 0.0))
              + texture(Src, texCoord + vec2(0.0, -SrcTexel.y)) + texture(Src, texCoord + vec2(0.0, SrcTexel.y))) * 0.25;
    fragColor = low * Weights.x + texture(Cur, texCoord) * Weights.y;
}
