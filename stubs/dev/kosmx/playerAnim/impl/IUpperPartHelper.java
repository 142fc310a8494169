// Stand-in for playerAnimator's dev.kosmx.playerAnim.impl.IUpperPartHelper, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.impl;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Implemented by render layers: an upper-part layer is drawn folded with the body's bend (the
 * default); a layer can opt out.
 */
public interface IUpperPartHelper {
    default boolean isUpperPart() {
        synchronized (Flags.UPPER) {
            return Flags.UPPER.getOrDefault(this, true);
        }
    }

    default void setUpperPart(boolean bl) {
        synchronized (Flags.UPPER) {
            Flags.UPPER.put(this, bl);
        }
    }

    final class Flags {
        private static final Map<Object, Boolean> UPPER = new WeakHashMap<>();

        private Flags() {
        }
    }
}
