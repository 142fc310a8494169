/*
 * Builds a ground-pose body mesh with a cloth cape attached. mesh takes GroundPoseMesh12's body
 * quads, drops those with material 2, and appends a cape grid built from CapeFlow6.ground. It
 * builds a bone frame from the rig and passes CapeFlow6 the inverse of that frame rotated by the
 * player's interpolated yaw. quads places the grid in that frame, lifts it off the floor, pushes
 * rows clear of body colliders and respaces them evenly. It then emits outer, lining and edge
 * quads and records the last two counts in static fields.
 */
package dev.brivilia.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.AbstractClientPlayer;

import org.joml.Matrix3f;
import org.joml.Vector3f;

public final class CapeGround23 {
  /**
   * These counts are shared by all callers and are overwritten by every quads call, so they only
   * describe the most recent cape.
   */
  public static int lastLiningQuads;
  public static int lastHemQuads;

  private CapeGround23() {}

  public static List<GroundPoseMesh12.Quad> mesh(
      int phase, double sec, boolean slim, AbstractClientPlayer pl, float pa) {
    var raw = GroundPoseMesh12.mesh(phase, sec, slim);
    var rig = GroundPoseMesh12.rig(phase, sec);
    var up = rig.neck().sub(rig.hip()).norm();
    var out = up.mul(-1);
    // The vector (0, up.z, -up.y) has a zero dot product with up, and up.x is ignored; for
    // example, up=(0,1,0) gives fwd=(0,0,-1).
    var fwd = new GroundPoseMesh12.V(0, up.z(), -up.y()).norm();
    var right = out.cross(fwd).norm();
    // The anchor is the midpoint of the two shoulders, moved 0.065 along up and 0.145 along fwd.
    var hang = rig.shoulder()[0].lerp(rig.shoulder()[1], .5).add(up.mul(.065)).add(fwd.mul(.145));
    // The yaw goes from f_20884_ toward f_20883_ by pa, and wrap makes it take the shorter arc.
    float yaw = pl.f_20884_ + wrap(pl.f_20883_ - pl.f_20884_) * pa;
    var from = new Matrix3f().setColumn(0, vec(right)).setColumn(1, vec(out))
        .setColumn(2, vec(fwd));
    var boneToWorld = new Matrix3f().rotationY((float)Math.toRadians(-yaw)).mul(from);
    // JOML's invert() changes the matrix in place and returns it, so boneToWorld also holds the
    // inverse after this line.
    var worldToBone = boneToWorld.invert();
    var m = CapeFlow6.ground(pl, pa, worldToBone);
    var quads = new ArrayList<GroundPoseMesh12.Quad>(raw.size());
    // The cape quads below also use material 2, so any material-2 quads in the body mesh are
    // replaced rather than doubled.
    for (var q : raw) if (q.material() != 2) quads.add(q);
    quads.addAll(quads(m, rig, right, out, fwd, hang));
    return quads;
  }

  static List<GroundPoseMesh12.Quad> quads(
      CapeShape6.Mesh m, GroundPoseMesh12.Rig rig, GroundPoseMesh12.V right,
      GroundPoseMesh12.V out, GroundPoseMesh12.V fwd, GroundPoseMesh12.V hang) {
    int R = 24, C = 12;
    var p = new GroundPoseMesh12.V[R + 1][C + 1];
    for (int r = 0; r <= R; r++) for (int c = 0; c <= C; c++) {
      int i = m.index(r, c);
      // Each grid point reads three floats at m.index(r, c), which are scaled along right, out and
      // fwd from hang; the fwd part is shifted back by 0.036.
      p[r][c] = hang.add(right.mul(m.positions[i])).add(out.mul(m.positions[i + 1]))
          .add(fwd.mul(m.positions[i + 2] - .036f));
      // A point below the floor at 0.055 is raised to it and moved back in z by the same depth;
      // for example, y=0.035 becomes y=0.055 with z reduced by 0.02.
      if (p[r][c].y() < .055)
        p[r][c] = new GroundPoseMesh12.V(p[r][c].x(), .055, p[r][c].z() - (.055 - p[r][c].y()));
    }
    var colliders = CapeDrape13.colliders(rig);
    double[] need = new double[R + 1];
    // need[r] is the largest backward (-z) shift the collider projection asks for in row r, capped
    // at 0.4; row 0 keeps 0.
    for (int r = 1; r <= R; r++) for (int c = 0; c <= C; c++) {
      var point = p[r][c];
      var safe = CapeClearance13.project(point, colliders, -1, .035);
      need[r] = Math.max(need[r], Math.min(.4, Math.max(0, point.z() - safe.z())));
    }
    for (int r = 1; r <= R; r++) {
      double push = 0;
      for (int o = 1; o <= R; o++)
        push = Math.max(push, need[o] * Math.exp(-Math.pow((r - o) / 7.0, 2)));
      push *= GroundPoseMesh12.smooth(r / (R * .28));
      for (int c = 0; c <= C; c++)
        p[r][c] = new GroundPoseMesh12.V(p[r][c].x(), Math.max(.035, p[r][c].y()), p[r][c].z() - push);
    }
    var mid = new GroundPoseMesh12.V[R + 1];
    var len = new double[R + 1];
    for (int r = 0; r <= R; r++) {
      var sum = new GroundPoseMesh12.V(0, 0, 0);
      for (int c = 0; c <= C; c++) sum = sum.add(p[r][c]);
      mid[r] = sum.mul(1.0 / (C + 1));
      if (r > 0) len[r] = len[r - 1] + mid[r].sub(mid[r - 1]).len();
    }
    // respace rows evenly along the centre line
    for (int r = 1; r <= R; r++) {
      // Row r is aimed at arc length r·1.3685/24, and k finds the centre-line segment that
      // contains it; for r=12, want is about 0.684.
      double want = r * (double) 1.3685f / R;
      int k = 1;
      while (k < R && len[k] < want) k++;
      var target = want <= len[R] ? mid[k - 1].lerp(mid[k], (want - len[k - 1]) / Math.max(1e-8, len[k] - len[k - 1]))
          : mid[R].add(new GroundPoseMesh12.V(0, 0, -(want - len[R])));
      // The whole row moves by one delta, so its shape across the width stays the same.
      var delta = target.sub(mid[r]);
      for (int c = 0; c <= C; c++) {
        var q = p[r][c].add(delta);
        p[r][c] = new GroundPoseMesh12.V(q.x(), Math.max(.035, q.y()), q.z());
      }
    }
    var n = new GroundPoseMesh12.V[R + 1][C + 1];
    var inner = new GroundPoseMesh12.V[R + 1][C + 1];
    double t = .015f;
    for (int r = 0; r <= R; r++) for (int c = 0; c <= C; c++) {
      var du = p[r][Math.min(C, c + 1)].sub(p[r][Math.max(0, c - 1)]);
      var dv = p[Math.min(R, r + 1)][c].sub(p[Math.max(0, r - 1)][c]);
      var nn = du.cross(dv);
      // Normals come from central differences that are one-sided at the edges; a zero cross
      // product falls back to fwd.
      nn = nn.len() < 1e-9 ? fwd : nn.norm();
      n[r][c] = nn;
      inner[r][c] = p[r][c].sub(nn.mul(t));
    }
    var r = new ArrayList<GroundPoseMesh12.Quad>(R * C * 2 + 2 * R + C);
    for (int i = 0; i < R; i++) for (int j = 0; j < C; j++) {
      var p0 = p[i][j];
      var p1 = p[i][j + 1];
      var p2 = p[i + 1][j + 1];
      var p3 = p[i + 1][j];
      float u1 = (float) j / C, u2 = (j + 1f) / C, v1 = (float) i / R, v2 = (i + 1f) / R;
      var nrm = p1.sub(p0).cross(p3.sub(p0)).norm();
      r.add(new GroundPoseMesh12.Quad(2, new GroundPoseMesh12.Vertex(p0, u1, v1),
          new GroundPoseMesh12.Vertex(p1, u2, v1), new GroundPoseMesh12.Vertex(p2, u2, v2),
          new GroundPoseMesh12.Vertex(p3, u1, v2), nrm));
    }
    int liningQuads = 0;
    for (int i = 0; i < R; i++) for (int j = 0; j < C; j++) {
      var p0 = inner[i][j];
      var p1 = inner[i][j + 1];
      var p2 = inner[i + 1][j + 1];
      var p3 = inner[i + 1][j];
      float u1 = (float) j / C, u2 = (j + 1f) / C, v1 = (float) i / R, v2 = (i + 1f) / R;
      // The lining has the reverse winding and normal of the outer face, so it faces the other
      // way.
      var nrm = p3.sub(p0).cross(p1.sub(p0)).norm();
      r.add(new GroundPoseMesh12.Quad(2, new GroundPoseMesh12.Vertex(p0, u1, v1),
          new GroundPoseMesh12.Vertex(p3, u1, v2), new GroundPoseMesh12.Vertex(p2, u2, v2),
          new GroundPoseMesh12.Vertex(p1, u2, v1), nrm));
      liningQuads++;
    }
    int hemQuads = 0;
    for (int i = 0; i < R; i++) {
      float v1 = (float) i / R, v2 = (i + 1f) / R;
      // The side hems join each outer edge to its inner copy, and u is set just inside the texture
      // edge.
      hemQuads += hem(r, p[i][0], p[i + 1][0], inner[i + 1][0], inner[i][0],
          p[i][0].sub(p[i][1]), n[i][0], .002f, v1, .002f, v2);
      hemQuads += hem(r, p[i][C], p[i + 1][C], inner[i + 1][C], inner[i][C],
          p[i][C].sub(p[i][C - 1]), n[i][C], .998f, v1, .998f, v2);
    }
    for (int j = 0; j < C; j++) {
      float u1 = (float) j / C, u2 = (j + 1f) / C;
      hemQuads += hem(r, p[R][j], p[R][j + 1], inner[R][j + 1], inner[R][j],
          p[R][j].sub(p[R - 1][j]), n[R][j], u1, .998f, u2, .998f);
    }
    lastLiningQuads = liningQuads;
    lastHemQuads = hemQuads;
    return r;
  }

  private static int hem(List<GroundPoseMesh12.Quad> r, GroundPoseMesh12.V p0, GroundPoseMesh12.V p1,
      GroundPoseMesh12.V p2, GroundPoseMesh12.V p3, GroundPoseMesh12.V outward,
      GroundPoseMesh12.V normal, float u1, float v1, float u2, float v2) {
    // The wall normal is the outward vector with its component along the surface normal removed;
    // if they are parallel, no quad is added and 0 is returned, so the counts only include emitted
    // quads.
    var wall = outward.sub(normal.mul(outward.dot(normal)));
    if (wall.len() < 1e-9) return 0;
    wall = wall.norm();
    r.add(new GroundPoseMesh12.Quad(2, new GroundPoseMesh12.Vertex(p0, u1, v1),
        new GroundPoseMesh12.Vertex(p1, u2, v2), new GroundPoseMesh12.Vertex(p2, u2, v2),
        new GroundPoseMesh12.Vertex(p3, u1, v1), wall));
    return 1;
  }

  /**
   * The result lies in [-180, 180); for example, 350 becomes -10 and -350 becomes 10.
   */
  private static float wrap(float d) {
    d %= 360;
    if (d >= 180) d -= 360;
    if (d < -180) d += 360;
    return d;
  }

  private static Vector3f vec(GroundPoseMesh12.V v) {
    return new Vector3f((float)v.x(), (float)v.y(), (float)v.z());
  }
}
