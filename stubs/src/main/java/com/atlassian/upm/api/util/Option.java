// Stand-in for the host's API: a value that may be absent.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;
import java.util.Objects;

public final class Option<T> {

    private static final Option<?> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> some(T value) {
        return new Option<>(Objects.requireNonNull(value, "value"));
    }

    public boolean isDefined() {
        return value != null;
    }

    /** The value; throws NoSuchElementException when there is none. */
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("Option is none");
        }
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "none()" : "some(" + value + ")";
    }
}
