#version 150

uniform sampler2D MainSampler;
uniform vec2 SrcSize;
uniform vec4 BloomParams;
uniform vec4 Paths[64];

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec2 px = texCoord * SrcSize;
    float glow = 0.0;
    int count = int(BloomParams.x);
    for (int i = 0; i < 16; i++) {
        if (i >= count) break;
        vec2 a = Paths[i * 4].xy;
        vec2 b = Paths[i * 4].zw;
        float intensity = Paths[i * 4 + 2].w;
        float width = max(Paths[i * 4 + 3].w * 8.0, 1.0);
        vec2 ab = b - a;
        float t = clamp(dot(px - a, ab) / max(dot(ab, ab), 1.0e-6), 0.0, 1.0);
        float d = length(px - (a + ab * t));
        glow += intensity * exp(-d / width);
    }
    vec3 scene = texture(MainSampler, texCoord).rgb;
    vec3 bright = max(scene - vec3(BloomParams.z), vec3(0.0)) * BloomParams.y;
    fragColor = vec4(vec3(1.0, 0.3, 0.1) * glow + bright * min(glow, 1.0), 1.0);
}
