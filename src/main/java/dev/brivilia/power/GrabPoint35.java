/*
 * Places a point ahead of base along dir at half the summed sizes plus 0.15, clamped to 0.90–3.00,
 * shifted 0.26 sideways and lowered by crouch.
 */
package dev.brivilia.power;

import net.minecraft.world.phys.Vec3;

public final class GrabPoint35 {
	private GrabPoint35() {
	}

	public static Vec3 desired(Vec3 base, Vec3 dir, float size, float targetSize, float crouch) {
		double len = Math.hypot(dir.f_82479_, dir.f_82481_);
		// The sideways unit vector is dir turned a quarter in the horizontal plane; a vertical dir
		// falls back to +x.
		double nx = len > 0.000001 ? dir.f_82481_ / len : 1.0;
		double nz = len > 0.000001 ? -dir.f_82479_ / len : 0.0;
		double reach = Math.max(0.90, Math.min(3.00, (size + targetSize) * 0.5 + 0.15));
		return base.m_82549_(dir.m_82490_(reach)).m_82520_(nx * 0.26, 0.08 - crouch, nz * 0.26);
	}
}
