package com.mibetro.midrive.base.callback;

/**
 * A five-argument function that may throw a checked exception.
 */
public interface ThrowingFunction5<T1, T2, T3, T4, T5, R> {
    /**
     * Five-argument form; checked exceptions propagate to whoever calls apply.
     */
    R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5) throws Exception;
}
