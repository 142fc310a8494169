#version 150

uniform sampler2D Sampler0;
uniform vec4 HoloParams;
uniform vec4 HoloTint;
uniform vec4 HoloDeep;
uniform vec4 HoloTexel;

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 c = texture(Sampler0, texCoord0);
    float a = c.a;
    float n = texture(Sampler0, texCoord0 + vec2(HoloTexel.x, 0.0)).a + texture(Sampler0, texCoord0 - vec2(HoloTexel.x, 0.0)).a
            + texture(Sampler0, texCoord0 + vec2(0.0, HoloTexel.y)).a + texture(Sampler0, texCoord0 - vec2(0.0, HoloTexel.y)).a;
    float edge = clamp(n * 0.25 - a, 0.0, 1.0) + clamp(a - n * 0.25, 0.0, 1.0);
    float lum = dot(c.rgb, vec3(0.299, 0.587, 0.114));
    vec3 color = mix(HoloDeep.rgb, HoloTint.rgb, lum) + HoloTint.rgb * edge;
    color = mix(color, vec3(1.0, 0.2, 0.15), clamp(HoloParams.z, 0.0, 1.0));
    float scan = 0.85 + 0.15 * sin(texCoord0.y * 400.0 - HoloParams.x * 6.0);
    float alpha = clamp(a * 0.6 + edge, 0.0, 1.0) * HoloParams.y * scan;
    fragColor = vec4(color * alpha, alpha);
}
