package com.mibetro.midrive.base.callback;

/**
 * A two-argument function that may throw a checked exception.
 */
public interface ThrowingBiFunction<T1, T2, R> {
    /**
     * Returns a result or throws; callers handle any checked exception.
     */
    R apply(T1 t1, T2 t2) throws Exception;
}
