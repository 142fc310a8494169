#version 150

uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
uniform sampler2D Sampler2;
uniform vec4 PickParams;
uniform vec4 PickA;
uniform vec4 PickB;
uniform vec4 PickC;
uniform vec4 PickD;
uniform vec4 PickE;
uniform vec4 PickF;
uniform vec4 PickLook;
uniform vec4 HoloTexel;
uniform vec4 PickSel;
uniform vec4 PickZoom;

in vec2 texCoord0;

out vec4 fragColor;

float pick(vec4 a, vec4 b, vec4 c, int i) {
    if (i < 4) return a[i];
    if (i < 8) return b[i - 4];
    return c[i - 8];
}

void main() {
    vec2 uv = texCoord0;
    if (PickZoom.x >= 0.0) uv = mix(uv, PickZoom.zw + (uv - 0.5) * 0.5, clamp(PickZoom.y, 0.0, 1.0));
    vec4 holo = texture(Sampler0, uv);
    float depth = texture(Sampler2, uv).r;
    int zone = int(texture(Sampler1, uv).r * 255.0 + 0.5) - 1;
    vec3 color = vec3(0.2, 0.75, 1.0) * (0.4 + 0.6 * holo.a);
    float alpha = holo.a * PickLook.y;
    if (zone >= 0 && zone < 10) {
        float state = pick(PickA, PickB, PickC, zone);
        float progress = pick(PickD, PickE, PickF, zone);
        color = mix(color, vec3(1.0, 0.3, 0.2), clamp(state, 0.0, 1.0) * 0.6);
        color += vec3(0.3) * progress;
        if (float(zone) == PickParams.z) color += vec3(0.25);
        if (float(zone) == PickSel.x) color += vec3(0.4, 0.35, 0.1);
        alpha = max(alpha, 0.35 * step(depth, 0.9999));
    }
    float scan = 0.9 + 0.1 * sin(uv.y / max(HoloTexel.y, 1.0e-4) * 0.5 - PickParams.x * 4.0);
    alpha *= PickParams.y * scan;
    fragColor = vec4(color * alpha, alpha);
}
