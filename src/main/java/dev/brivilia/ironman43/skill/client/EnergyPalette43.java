package dev.brivilia.ironman43.skill.client;

/**
 * Energy palette shared by the repulsor effects: a warm gold scheme for the
 * repulsor and a blue scheme for the shield.
 *
 * <p>Plain RGB floats; consumers apply their own additive alpha.
 */
public final class EnergyPalette43 {
    private EnergyPalette43() {}

    /** One colour scheme; all components 0..1. */
    public static final class Scheme {
        /**
         * The arrays are stored, not copied, so every user of a scheme (and of its alias) shares
         * them; a write to one recolours all of them. Each holds three components.
         */
        public final float[] core;   // hot centre
        public final float[] inner;  // bright body
        public final float[] outer;  // shell
        public final float[] deep;   // mid-tone
        public final float[] halo;   // soft glow
        public final float[] glass;  // hologram tint
        /**
         * Haze strength for the glass tint: GOLD uses 0.14, BLUE 0.05.
         */
        public final float hazeK;    // haze strength for glass

        /**
         * Package-private, so new schemes can only be built inside this package.
         */
        Scheme(float[] core, float[] inner, float[] outer, float[] deep,
               float[] halo, float[] glass, float hazeK) {
            this.core = core; this.inner = inner; this.outer = outer;
            this.deep = deep; this.halo = halo; this.glass = glass; this.hazeK = hazeK;
        }
    }

    /** Gold repulsor scheme. */
    public static final Scheme GOLD = new Scheme(
            new float[]{1.00f, 0.97f, 0.84f},   // ivory-gold core
            new float[]{1.00f, 0.88f, 0.38f},   // butter
            new float[]{1.00f, 0.66f, 0.16f},   // amber edge
            new float[]{0.95f, 0.44f, 0.06f},   // deep amber
            new float[]{1.00f, 0.66f, 0.18f},   // soft amber halo
            new float[]{1.00f, 0.72f, 0.24f},   // gold hologram
            0.14f);

    /** Blue shield scheme. */
    public static final Scheme BLUE = new Scheme(
            new float[]{0.86f, 0.96f, 1.00f},
            new float[]{0.62f, 0.86f, 1.00f},
            new float[]{0.30f, 0.62f, 1.00f},
            new float[]{0.16f, 0.38f, 1.00f},
            new float[]{0.30f, 0.58f, 1.00f},
            new float[]{0.40f, 0.60f, 1.00f},
            0.05f);

    /** Repulsor alias of GOLD. */
    public static final Scheme REPULSOR = GOLD;

    /** Shield alias of BLUE. */
    public static final Scheme SHIELD = BLUE;
}
