#version 150

uniform sampler2D Sampler0;
uniform vec4 ColorModulator;
uniform vec4 TextParams;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

void main() {
    float coverage = texture(Sampler0, texCoord0).a;
    int pass = int(TextParams.x + 0.5);
    vec4 color = vertexColor * ColorModulator;
    if (pass == 2) {
        color.a *= smoothstep(0.5 - TextParams.z, 0.5 + TextParams.z, coverage);
    } else if (pass == 1) {
        color.a *= clamp(coverage * TextParams.w * 0.25, 0.0, 1.0);
    } else {
        color = vec4(0.0, 0.0, 0.0, color.a * coverage * 0.5);
    }
    if (color.a < 0.004) discard;
    fragColor = color;
}
