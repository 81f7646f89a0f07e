package com.mibetro.midrive.base.callback;

/**
 * A four-argument function that may throw a checked exception.
 */
public interface ThrowingFunction4<T1, T2, T3, T4, R> {
    /**
     * Four-argument form; callers must catch or declare thrown checked exceptions.
     */
    R apply(T1 t1, T2 t2, T3 t3, T4 t4) throws Exception;
}
