#version 150

uniform sampler2D Src;
uniform vec2 SrcTexel;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 sum = texture(Src, texCoord + vec2(-SrcTexel.x, -SrcTexel.y))
             + texture(Src, texCoord + vec2(SrcTexel.x, -SrcTexel.y))
             + texture(Src, texCoord + vec2(-SrcTexel.x, SrcTexel.y))
             + texture(Src, texCoord + vec2(SrcTexel.x, SrcTexel.y));
    fragColor = sum * 0.25;
}
