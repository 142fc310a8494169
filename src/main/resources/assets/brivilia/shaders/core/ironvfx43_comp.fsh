#version 150

uniform sampler2D SceneSampler;
uniform sampler2D GlowSampler;
uniform sampler2D BloomSampler;
uniform sampler2D DepthSampler;
uniform mat4 InvProj;
uniform vec2 ScreenSize;
uniform vec4 CompParams;
uniform vec4 LightCount;
uniform vec4 Lights[16];
uniform vec4 Segs[18];
uniform vec4 Waves[8];
uniform vec4 Hazes[16];
uniform vec4 HazeInfo[1];

in vec2 texCoord;

out vec4 fragColor;

float segmentDistance(vec3 p, vec3 a, vec3 b) {
    vec3 ab = b - a;
    float t = clamp(dot(p - a, ab) / max(dot(ab, ab), 1.0e-6), 0.0, 1.0);
    return length(p - (a + ab * t));
}

void main() {
    vec2 uv = texCoord;
    int waves = int(LightCount.z);
    for (int i = 0; i < 4; i++) {
        if (i >= waves) break;
        vec4 w = Waves[i * 2];
        float strength = Waves[i * 2 + 1].x;
        vec2 d = uv - w.xy;
        float ring = 1.0 - clamp(abs(length(d) - w.z) / max(w.w, 1.0e-4), 0.0, 1.0);
        uv += normalize(d + 1.0e-6) * ring * strength * 0.01;
    }
    vec4 scene = texture(SceneSampler, uv);
    float depth = texture(DepthSampler, uv).r;
    vec4 v = InvProj * vec4(uv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    vec3 pos = v.xyz / v.w;
    vec3 light = vec3(0.0);
    int points = int(LightCount.x);
    for (int i = 0; i < 8; i++) {
        if (i >= points) break;
        vec4 p = Lights[i * 2];
        float d = length(pos - p.xyz);
        float r = max(p.w, 0.05);
        light += Lights[i * 2 + 1].rgb * r * r / (d * d + r * r);
    }
    int segs = int(LightCount.y);
    for (int i = 0; i < 6; i++) {
        if (i >= segs) break;
        vec4 a = Segs[i * 3];
        float d = segmentDistance(pos, a.xyz, Segs[i * 3 + 1].xyz);
        float r = max(a.w, 0.05);
        light += Segs[i * 3 + 2].rgb * r * r / (d * d + r * r);
    }
    float haze = 0.0;
    int hazes = int(HazeInfo[0].x);
    for (int i = 0; i < 8; i++) {
        if (i >= hazes) break;
        vec4 a = Hazes[i * 2];
        vec4 b = Hazes[i * 2 + 1];
        float d = segmentDistance(pos, a.xyz, b.xyz);
        haze += b.w * (1.0 - clamp(d / max(a.w, 1.0e-3), 0.0, 1.0));
    }
    vec3 glow = texture(GlowSampler, uv).rgb;
    vec3 bloom = texture(BloomSampler, uv).rgb;
    vec3 color = scene.rgb * (1.0 + light * CompParams.w) + (glow * CompParams.x + bloom * CompParams.y) * CompParams.z * 0.5
               + vec3(0.6, 0.8, 1.0) * haze * 0.1;
    fragColor = vec4(color, scene.a);
}
