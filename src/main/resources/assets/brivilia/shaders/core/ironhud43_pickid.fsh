#version 150

uniform sampler2D Sampler0;
uniform mat4 PartInv;
uniform vec4 PartGeo;
uniform vec4 PartZone;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    float depth = texture(Sampler0, texCoord).r;
    if (depth >= 1.0) discard;
    vec4 model = PartInv * vec4(texCoord * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    float y = model.y / model.w;
    float zone = (PartZone.y >= 0.0 && y < PartZone.z) ? PartZone.y : PartZone.x;
    gl_FragDepth = depth;
    fragColor = vec4((zone + 1.0) / 255.0, 0.0, 0.0, 1.0);
}
