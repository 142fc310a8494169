// Stand-in for playerAnimator's dev.kosmx.playerAnim.impl.animation.IBendHelper, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.impl.animation;

import com.mojang.blaze3d.vertex.PoseStack;
import dev.kosmx.playerAnim.core.util.Pair;
import net.minecraft.client.model.geom.ModelPart;
import org.joml.Quaternionf;

/**
 * Bends of model parts: a part bent by (axis, angle) folds at its middle about the horizontal
 * axis (cos axis, 0, sin axis). The stand-in draws no bent part, so a part's bend is not kept.
 */
public interface IBendHelper {
    IBendHelper INSTANCE = new IBendHelper() {
        @Override
        public void bend(ModelPart modelPart, float axis, float rotation) {
        }

        @Override
        public void bend(ModelPart modelPart, Pair<Float, Float> pair) {
        }
    };

    /** Half the 12-pixel torso, in blocks: where the upper body folds. */
    float BEND_PIVOT_Y = 0.375f;

    void bend(ModelPart modelPart, float axis, float rotation);

    /** A null pair clears the part's bend. */
    void bend(ModelPart modelPart, Pair<Float, Float> pair);

    /**
     * Folds what is drawn next (the upper body and what hangs on it) by the body's bend: about the
     * axis (cos axis, 0, sin axis) through the bend pivot.
     */
    static void rotateMatrixStack(PoseStack matrices, Pair<Float, Float> pair) {
        if (pair == null) return;
        float axis = pair.getLeft();
        float angle = pair.getRight();
        if (angle == 0f) return;
        matrices.m_252880_(0f, BEND_PIVOT_Y, 0f);
        matrices.m_252781_(new Quaternionf().rotateAxis(-angle, (float) Math.cos(axis), 0f, (float) Math.sin(axis)));
        matrices.m_252880_(0f, -BEND_PIVOT_Y, 0f);
    }
}
