package com.mibetro.midrive.base.callback;

/**
 * A three-argument function that may throw a checked exception.
 */
public interface ThrowingFunction3<T1, T2, T3, R> {
    /**
     * Three-argument form; any checked exception thrown here reaches the caller.
     */
    R apply(T1 t1, T2 t2, T3 t3) throws Exception;
}
