// Stand-in for the Mule runtime API: a value that is either a left or a right.
package org.mule.runtime.core.api.functional;

public final class Either<L, R> {

    private final L left;
    private final R right;

    private Either(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value, null);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(null, value);
    }

    public boolean isLeft() {
        return left != null;
    }

    public boolean isRight() {
        return left == null;
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }
}
