package com.mibetro.midrive.base.callback;

/**
 * A consumer that may throw a checked exception.
 */
public interface ThrowingConsumer<T> {
    /**
     * Checked exceptions thrown while consuming the value reach the caller.
     */
    void accept(T t) throws Exception;
}
