/*
 * Forwards writes to the wrapped stream, but close only flushes, leaving the wrapped stream open.
 */
package SOUND;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class PassThroughOutput extends FilterOutputStream {
    PassThroughOutput(OutputStream out) { super(out); }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        // Forwards the whole range in one call.
        out.write(data, offset, length);
    }

    @Override
    public void close() throws IOException {
        flush();
    }
}
