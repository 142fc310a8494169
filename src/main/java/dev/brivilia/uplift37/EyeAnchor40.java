package dev.brivilia.uplift37;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.world.entity.LivingEntity;

import org.joml.Vector3f;

/** Resolves the beam's launch point from the suit head's eye anchor at runtime,
 *  by reflection, so there is no compile-time link to the head class.  With no
 *  anchor found the caller gets a fixed head-local eye socket, X mirrored by side. */
public final class EyeAnchor40 {
    /**
     * Static members only; no instances.
     */
    private EyeAnchor40() {
    }

    private static final String HEAD_CLASS = "dev.brivilia.client.SuitHead40";
    private static Method anchor;
    private static boolean looked;
    /** Counters: anchored vs fell back to the fixed socket. */
    public static int anchored;
    public static int vanilla;
    public static boolean anchorFound;

    /** @param side negative for the mirrored eye; the head-local point is
     *              written into {@code out}, the fixed socket when the live
     *              anchor is unavailable. */
    static void eye(LivingEntity e, int side, Vector3f out ) {
        // The lookup runs once per run. A missing class or method is never retried, and every
        // later call uses the fixed socket.
        if( !looked ) {
            looked = true;
            try {
                Method m = Class.forName( HEAD_CLASS)
                    .getMethod( "eyeAnchor", LivingEntity.class, int.class, Vector3f.class );
                // The method is invoked with a null receiver, so it must be static. It must return
                // boolean because only Boolean.TRUE counts as success.
                anchor = Modifier.isStatic( m.getModifiers()) && m.getReturnType() == boolean.class
                    ? m : null;
            } catch( Throwable t ) { anchor = null; }
            anchorFound = anchor != null;
        }
        Method m = anchor;
        // A null entity skips the anchor and takes the fixed socket.
        if( m != null && e != null ) {
            // If the invoke throws, the anchor is dropped for the rest of the run.
            try {
                // Any result other than TRUE falls through to the fixed socket, which overwrites
                // whatever the anchor already wrote into out.
                if( Boolean.TRUE.equals( m.invoke( null, e, side, out ))) {
                    anchored++;
                    return;
                }
            } catch( Throwable t ) { anchor = null; }
        }
        // Fixed head-local eye socket, X mirrored by side.
        out.set( side < 0 ? -0.1415625f : 0.1415625f, -0.21460937f, -0.2840625f);
        vanilla++;
    }
}
