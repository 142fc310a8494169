#version 150

uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
uniform sampler2D Sampler2;
uniform sampler2D Sampler3;
uniform sampler2D Sampler4;
uniform vec4 ColorModulator;
uniform vec3 Light0_Direction;
uniform vec3 Light1_Direction;
uniform vec2 LightUV;
uniform vec2 OverlayUV;

// albedo 0, overlay 1, light map 2, tangent-space normal 3, metal/rough/ao 4
vec4 shade(vec2 uv, vec3 n, vec4 t) {
    vec4 albedo = texture(Sampler0, uv) * ColorModulator;
    vec3 mrao = texture(Sampler4, uv).rgb;
    vec3 tn = texture(Sampler3, uv).xyz * 2.0 - 1.0;
    vec3 b = cross(n, t.xyz) * t.w;
    vec3 N = normalize(t.xyz * tn.x + b * tn.y + n * tn.z);
    if (dot(tn, tn) < 0.01) N = n;
    float diffuse = 0.4 + 0.6 * (max(dot(N, normalize(Light0_Direction)), 0.0) + max(dot(N, normalize(Light1_Direction)), 0.0)) * 0.5;
    vec3 color = albedo.rgb * diffuse * mix(1.0, 0.7, mrao.r) * mrao.b;
    color += vec3(0.25) * mrao.r * (1.0 - mrao.g) * diffuse;
    vec4 overlay = texelFetch(Sampler1, ivec2(OverlayUV), 0);
    color = mix(overlay.rgb, color, overlay.a);
    color *= texelFetch(Sampler2, ivec2(LightUV / 16.0), 0).rgb;
    return vec4(color, albedo.a);
}

in vec2 texCoord0;
in vec3 normal;
in vec4 tangent;
in float cutAway;

out vec4 fragColor;

void main() {
    if (cutAway > 0.5) discard;
    vec4 color = shade(texCoord0, normalize(normal), tangent);
    if (color.a < 0.1) discard;
    fragColor = color;
}
