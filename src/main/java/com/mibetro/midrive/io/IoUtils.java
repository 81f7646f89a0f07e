package com.mibetro.midrive.io;

import java.nio.charset.Charset;

/**
 * Shared constants of the io package.
 */
final class IoUtils {
    /**
     * The one encoding LineReader decodes: single-byte ASCII, so CR and LF are plain bytes.
     */
    static final Charset CHARSET = Charset.forName("US-ASCII");

    private IoUtils() {
    }
}
