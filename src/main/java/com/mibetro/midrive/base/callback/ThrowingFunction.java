package com.mibetro.midrive.base.callback;

/**
 * A function that may throw a checked exception.
 */
public interface ThrowingFunction<T, R> {
    /**
     * Maps one value to a result; checked exceptions propagate unchanged.
     */
    R apply(T t) throws Exception;
}
