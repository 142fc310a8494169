#version 150

uniform sampler2D Sampler0;
uniform sampler2D Sampler3;
uniform sampler2D Sampler4;
uniform vec4 ColorModulator;
uniform vec3 Light0_Direction;
uniform vec3 Light1_Direction;
uniform float FogStart;
uniform float FogEnd;
uniform vec4 FogColor;

in vec4 vertexColor;
in vec4 overlayColor;
in vec4 lightMapColor;
in vec2 texCoord0;
in vec3 normal;
in float vertexDistance;

out vec4 fragColor;

void main() {
    vec4 albedo = texture(Sampler0, texCoord0) * vertexColor * ColorModulator;
    if (albedo.a < 0.1) discard;
    vec3 mrao = texture(Sampler4, texCoord0).rgb;
    vec3 detail = texture(Sampler3, texCoord0).xyz * 2.0 - 1.0;
    vec3 n = normalize(normalize(normal) + detail * 0.25);
    float diffuse = 0.4 + 0.6 * (max(dot(n, normalize(Light0_Direction)), 0.0) + max(dot(n, normalize(Light1_Direction)), 0.0)) * 0.5;
    vec3 color = albedo.rgb * diffuse * mix(1.0, 0.7, mrao.r) * mrao.b;
    color = mix(overlayColor.rgb, color, overlayColor.a) * lightMapColor.rgb;
    float fog = FogEnd > FogStart ? clamp((vertexDistance - FogStart) / (FogEnd - FogStart), 0.0, 1.0) * FogColor.a : 0.0;
    fragColor = vec4(mix(color, FogColor.rgb, fog), albedo.a);
}
