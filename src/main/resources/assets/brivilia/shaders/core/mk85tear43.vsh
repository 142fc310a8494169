#version 150

in vec3 Position;
in vec2 UV0;
in vec3 Normal;
in vec4 Tangent;
in float Weight;
in float QMinY;
in float QMaxY;
in float TearCode;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform mat4 PoseMat;
uniform mat3 NormalMat;
uniform float Mirror;
uniform float ArmK;
uniform vec4 Bend;
uniform vec2 BendPivot;
uniform float CutY;
uniform float TopY;
uniform float TearMode;
uniform vec4 Xf;
uniform vec3 XfOrigin;
uniform vec4 Ripple0;
uniform vec4 Ripple1;
uniform vec4 Ripple2;
uniform vec4 Ripple3;
uniform float RippleN;

out vec2 texCoord0;
out vec3 normal;
out vec4 tangent;
out float cutAway;

// Bend: a rotation by Bend.z around the axis (Bend.x, 0, Bend.y) through (0, BendPivot.x, BendPivot.y),
// weighted per vertex; ArmK scales it.
vec3 bend(vec3 p, float w) {
    float angle = Bend.z * w * (ArmK == 0.0 ? 1.0 : ArmK);
    vec3 axis = vec3(Bend.x, 0.0, Bend.y);
    if (angle == 0.0 || dot(axis, axis) < 1.0e-8) return p;
    axis = normalize(axis);
    vec3 o = vec3(0.0, BendPivot.x, BendPivot.y);
    vec3 q = p - o;
    float c = cos(angle), s = sin(angle);
    return o + q * c + cross(axis, q) * s + axis * dot(axis, q) * (1.0 - c);
}

void emit(vec3 p, float lowY, float highY) {
    p = bend(p, Weight);
    vec3 n = Normal;
    if (Mirror > 0.5) { p.x = -p.x; n.x = -n.x; }
    gl_Position = ProjMat * ModelViewMat * PoseMat * vec4(p, 1.0);
    texCoord0 = UV0;
    normal = normalize(NormalMat * n);
    tangent = vec4(normalize(NormalMat * Tangent.xyz), Tangent.w);
    cutAway = (lowY >= CutY || highY <= TopY) ? 1.0 : 0.0;
}

vec3 ripple(vec3 p, vec4 r) {
    float d = length(p - r.xyz);
    return Normal * r.w * exp(-d * d);
}

void main() {
    vec3 p = Position;
    if (Xf.x > 0.0) p = mix(XfOrigin, p, clamp(Xf.y, 0.0, 1.0));
    int n = int(RippleN);
    if (n > 0) p += ripple(Position, Ripple0);
    if (n > 1) p += ripple(Position, Ripple1);
    if (n > 2) p += ripple(Position, Ripple2);
    if (n > 3) p += ripple(Position, Ripple3);
    emit(p, QMinY, QMaxY);
    if (TearMode > 0.5 && TearCode > 0.0) cutAway = 1.0;
}
