package com.mibetro.midrive.base.callback;

/**
 * A two-argument consumer that may throw a checked exception.
 */
public interface ThrowingBiConsumer<T1, T2> {
    /**
     * Both arguments are passed through; checked exceptions propagate to the caller.
     */
    void accept(T1 t1, T2 t2) throws Exception;
}
