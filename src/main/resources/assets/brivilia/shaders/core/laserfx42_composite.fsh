#version 150

uniform sampler2D SceneSampler;
uniform sampler2D BloomSampler;
uniform vec4 CompositeParams;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec4 scene = texture(SceneSampler, texCoord);
    vec3 bloom = texture(BloomSampler, texCoord).rgb * CompositeParams.x;
    vec2 c = texCoord - 0.5;
    float vignette = 1.0 - CompositeParams.y * dot(c, c);
    fragColor = vec4(scene.rgb * vignette + bloom, scene.a);
}
