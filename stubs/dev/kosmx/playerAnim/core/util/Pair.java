// Stand-in for playerAnimator's dev.kosmx.playerAnim.core.util.Pair, written for this mod from its callers; not the real class.
package dev.kosmx.playerAnim.core.util;

public class Pair<L, R> {
    private final L left;
    private final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }

    @Override
    public String toString() {
        return "Pair[" + left + ", " + right + "]";
    }
}
