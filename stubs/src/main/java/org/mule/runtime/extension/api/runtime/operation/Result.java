// Stand-in for the Mule runtime API: an operation's output with its attributes.
package org.mule.runtime.extension.api.runtime.operation;

public class Result<T, A> {

    private final T output;
    private final A attributes;

    private Result(T output, A attributes) {
        this.output = output;
        this.attributes = attributes;
    }

    public T getOutput() {
        return output;
    }

    /**
     * Returns the bare attributes, null if unset, where Mule's Result gives an Optional.
     */
    public A getAttributes() {
        return attributes;
    }

    public static <T, A> Builder<T, A> builder() {
        return new Builder<>();
    }

    public static class Builder<T, A> {
        private T output;
        private A attributes;

        public Builder<T, A> output(T output) {
            this.output = output;
            return this;
        }

        public Builder<T, A> attributes(A attributes) {
            this.attributes = attributes;
            return this;
        }

        public Result<T, A> build() {
            return new Result<>(output, attributes);
        }
    }
}
