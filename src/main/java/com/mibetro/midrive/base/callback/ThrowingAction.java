package com.mibetro.midrive.base.callback;

/**
 * An action that may throw a checked exception.
 */
public interface ThrowingAction {
    /**
     * Any checked exception may escape; callers must catch or declare it.
     */
    void run() throws Exception;
}
