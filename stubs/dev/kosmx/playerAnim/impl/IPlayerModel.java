// Stand-in for playerAnimator's dev.kosmx.playerAnim.impl.IPlayerModel, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.impl;

import net.minecraft.client.model.HumanoidModel;

/** Implemented by the player model. */
public interface IPlayerModel {
    /** Before drawing the player model in first person: only the arms stay visible. */
    default void playerAnimator_prepForFirstPersonRender() {
        if (this instanceof HumanoidModel<?> m) {
            m.f_102808_.f_104207_ = false;
            m.f_102809_.f_104207_ = false;
            m.f_102810_.f_104207_ = false;
            m.f_102813_.f_104207_ = false;
            m.f_102814_.f_104207_ = false;
            m.f_102811_.f_104207_ = true;
            m.f_102812_.f_104207_ = true;
        }
    }
}
