package com.mibetro.midrive.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * Splits a byte stream into lines that end in LF, dropping one CR just before the LF. Reads and
 * close are serialized on the wrapped stream.
 */
class LineReader implements Closeable {
    private static final byte CR = (byte) '\r';

    private static final byte LF = (byte) '\n';

    private final InputStream stream;

    private byte[] buffer;

    private int pos;

    private int end;

    private final Charset charset;

    /**
     * Constructs a new {@code LineReader} with a default capacity of 8KB.
     *
     * @param stream
     *            the {@link InputStream} from which lines will be read.
     * @param charset
     *            the encoding used to decode the bytes at the line terminators
     *            into Java characters.
     */
    public LineReader(InputStream stream, Charset charset) {
        this(stream, 8192, charset);
    }

    /**
     * Constructs a new {@code LineReader} with the specified capacity.
     *
     * @param stream
     *            the {@link InputStream} from which lines will be read.
     * @param capacity
     *            the capacity of the buffer.
     * @param charset
     *            the encoding used to decode the bytes at the line terminators
     *            into Java characters.
     */
    public LineReader(InputStream stream, int capacity, Charset charset) {
        if (stream == null || charset == null) {
            throw new NullPointerException();
        }
        if (capacity < 0) {
            throw new IllegalArgumentException("capacity <= 0");
        }
        // Only a charset equal to IoUtils.CHARSET is accepted.
        if (!(charset.equals(IoUtils.CHARSET))) {
            throw new IllegalArgumentException("Unsupported encoding");
        }
        this.stream = stream;
        this.charset = charset;
        this.buffer = new byte[capacity];
    }

    /**
     * Closes this reader. This implementation closes the wrapped stream.
     */
    @Override
    public void close() throws IOException {
        synchronized (stream) {
            // A null buffer marks the reader closed. A second close does nothing, so the stream is
            // closed only once.
            if (buffer != null) {
                buffer = null;
                stream.close();
            }
        }
    }

    /**
     * Reads the next line from this {@code LineReader}.
     *
     * @return the line without the line terminator(s).
     */
    public String readLine() throws IOException {
        synchronized (stream) {
            if (buffer == null) {
                throw new IOException("LineReader is closed");
            }
            // pos and end both start at 0, so the first call always fills the buffer.
            if (pos >= end) {
                fillBuffer();
            }
            // Search for LF (Unix and Windows line terminator)
            for (int i = pos; i != end; ++i) {
                if (buffer[i] == LF) {
                    // Example: the chunk "ab\r\ncd\n" gives "ab" and then "cd". The CR check needs
                    // i != pos; a CR left at the end of an earlier chunk is stripped in toString
                    // below instead.
                    int lineEnd = (i != pos && buffer[i - 1] == CR) ? i - 1 : i;
                    // This new String uses the internal buffer, an
                    // arraycopy can be avoided
                    String res = new String(buffer, pos, lineEnd - pos, charset.name());
                    pos = i + 1;
                    return res;
                }
            }

            // Leave 80 bytes of extra room for the rest of the line
            ByteArrayOutputStream out = new ByteArrayOutputStream(end - pos + 80) {
                @Override
                public String toString() {
                    // Strips a CR that ended the previous chunk when the LF starts the next one.
                    // For example, chunks "ab\r" and "\n" give "ab".
                    int length = (count > 0 && buf[count - 1] == CR) ? count - 1 : count;
                    try {
                        return new String(buf, 0, length, charset.name());
                    } catch (UnsupportedEncodingException e) {
                        throw new AssertionError(e); // Since we control the
                        // charset this will never
                        // happen.
                    }
                }
            };

            while (true) {
                // No LF is buffered, so the tail is copied out and refills continue until one is
                // found. end stays -1 if fillBuffer throws EOFException, so isEndOfStream() turns
                // true and a final line without LF is never returned.
                out.write(buffer, pos, end - pos);
                // Mark unfilled
                end = -1;
                fillBuffer();
                // Try again to find a LF this time
                for (int i = pos; i != end; ++i) {
                    if (buffer[i] == LF) {
                        if (i != pos) {
                            out.write(buffer, pos, i - pos);
                        }
                        pos = i + 1;
                        return out.toString();
                    }
                }
            }
        }
    }

    /**
     * @return true, iff {@code end == -1}. All pending lines have to be
     *         collected prior to invocation of this method. Otherwise lines
     *         might be lost.
     */
    public boolean isEndOfStream() {
        return end == -1;
    }

    private void fillBuffer() throws IOException {
        // read may return fewer bytes than the capacity; end is set to the count actually read.
        int result = stream.read(buffer, 0, buffer.length);
        // At end of stream, pos and end are left unchanged.
        if (result == -1) {
            throw new EOFException();
        }
        pos = 0;
        end = result;
    }
}
