package com.mibetro.midrive.base.callback;

/**
 * An eight-argument function that may throw a checked exception.
 */
public interface ThrowingFunction8<T1, T2, T3, T4, T5, T6, T7, T8, R> {
    /**
     * Eight-argument form; checked exceptions propagate to whoever calls apply.
     */
    R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8) throws Exception;
}
