#version 150

uniform sampler2D SceneSampler;
uniform sampler2D DepthSampler;
uniform mat4 InvProjView;
uniform vec2 ScreenSize;
uniform float Time;
uniform vec4 LightParams;
uniform vec4 FxParams;
uniform vec4 LightParams2;
uniform vec4 Lights[24];
uniform vec4 FpPaths[8];

in vec2 texCoord;

out vec4 fragColor;

float segmentDistance(vec3 p, vec3 a, vec3 b) {
    vec3 ab = b - a;
    float t = clamp(dot(p - a, ab) / max(dot(ab, ab), 1.0e-6), 0.0, 1.0);
    return length(p - (a + ab * t));
}

float segmentDistance2(vec2 p, vec2 a, vec2 b) {
    vec2 ab = b - a;
    float t = clamp(dot(p - a, ab) / max(dot(ab, ab), 1.0e-6), 0.0, 1.0);
    return length(p - (a + ab * t));
}

void main() {
    vec4 scene = texture(SceneSampler, texCoord);
    float depth = texture(DepthSampler, texCoord).r;
    vec4 clip = vec4(texCoord * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    vec4 world = InvProjView * clip;
    vec3 pos = world.xyz / world.w;
    vec3 light = vec3(0.0);
    int count = int(FxParams.z);
    for (int i = 0; i < 8; i++) {
        if (i >= count) break;
        vec4 a = Lights[i * 3];
        vec4 b = Lights[i * 3 + 1];
        vec4 tint = Lights[i * 3 + 2];
        float d = segmentDistance(pos, a.xyz, b.xyz);
        float r = max(b.w, 0.05);
        float fall = a.w * r * r / (d * d + r * r);
        light += vec3(1.0, 0.25 * tint.x, 0.1 * tint.y) * fall;
    }
    int fpCount = int(FxParams.w);
    vec2 px = texCoord * ScreenSize;
    for (int i = 0; i < 4; i++) {
        if (i >= fpCount) break;
        vec4 seg = FpPaths[i * 2];
        vec4 band = FpPaths[i * 2 + 1];
        float d = segmentDistance2(px, seg.xy, seg.zw);
        light += vec3(1.0, 0.3, 0.1) * band.z * exp(-d / max(band.x, 1.0));
    }
    float flicker = 0.97 + 0.03 * sin(Time * 31.0);
    vec3 lit = scene.rgb + scene.rgb * light * LightParams.x * flicker + light * LightParams.z;
    fragColor = vec4(lit, scene.a);
}
