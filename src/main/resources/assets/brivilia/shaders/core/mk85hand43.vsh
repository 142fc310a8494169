#version 150

in vec3 Position;
in vec2 UV0;
in vec3 Normal;
in vec4 Tangent;
in float Build;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform mat4 PoseMat;
uniform mat3 NormalMat;
uniform float Mirror;

out vec2 texCoord0;
out vec3 normal;
out vec4 tangent;
out float build;

void main() {
    vec3 p = Position;
    vec3 n = Normal;
    if (Mirror > 0.5) { p.x = -p.x; n.x = -n.x; }
    gl_Position = ProjMat * ModelViewMat * PoseMat * vec4(p, 1.0);
    texCoord0 = UV0;
    normal = normalize(NormalMat * n);
    tangent = vec4(normalize(NormalMat * Tangent.xyz), Tangent.w);
    build = Build;
}
