#version 150

in vec3 Position;
in vec2 UV0;
in vec3 Normal;
in vec4 Tangent;
in float Weight;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform mat4 PoseMat;
uniform mat3 NormalMat;
uniform vec2 Turn;
uniform float Lift;
uniform vec2 Pivot;
uniform vec4 Rev;
uniform vec4 RevCfg;

out vec2 texCoord0;
out vec3 normal;
out vec4 tangent;
out float reveal;

void main() {
    vec3 p = Position;
    vec3 n = Normal;
    vec3 t = Tangent.xyz;
    float y = p.y - Pivot.x, z = p.z - Pivot.y;
    p.y = Pivot.x + y * Turn.x - z * Turn.y;
    p.z = Pivot.y + y * Turn.y + z * Turn.x;
    p.y += Lift;
    n = vec3(n.x, n.y * Turn.x - n.z * Turn.y, n.y * Turn.y + n.z * Turn.x);
    t = vec3(t.x, t.y * Turn.x - t.z * Turn.y, t.y * Turn.y + t.z * Turn.x);
    gl_Position = ProjMat * ModelViewMat * PoseMat * vec4(p, 1.0);
    texCoord0 = UV0;
    normal = normalize(NormalMat * n);
    tangent = vec4(normalize(NormalMat * t), Tangent.w);
    reveal = RevCfg.x > 0.5 ? Rev.x + Rev.y * Weight : 1.0;
}
