#version 150

uniform sampler2D DiffuseSampler;

in vec2 texCoord;
in vec2 oneTexel;

out vec4 fragColor;

float luma(vec3 c) {
    return dot(c, vec3(0.299, 0.587, 0.114));
}

void main() {
    vec4 center = texture(DiffuseSampler, texCoord);
    vec3 n = texture(DiffuseSampler, texCoord + vec2(0.0, oneTexel.y)).rgb;
    vec3 s = texture(DiffuseSampler, texCoord - vec2(0.0, oneTexel.y)).rgb;
    vec3 e = texture(DiffuseSampler, texCoord + vec2(oneTexel.x, 0.0)).rgb;
    vec3 w = texture(DiffuseSampler, texCoord - vec2(oneTexel.x, 0.0)).rgb;
    float lc = luma(center.rgb);
    float lmin = min(lc, min(min(luma(n), luma(s)), min(luma(e), luma(w))));
    float lmax = max(lc, max(max(luma(n), luma(s)), max(luma(e), luma(w))));
    float contrast = lmax - lmin;
    float blend = contrast > max(0.0312, lmax * 0.125) ? 0.5 : 0.0;
    vec3 average = (n + s + e + w) * 0.25;
    fragColor = vec4(mix(center.rgb, average, blend), 1.0);
}
