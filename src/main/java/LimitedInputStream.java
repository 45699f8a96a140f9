/*
 * Wraps an input stream so that at most a fixed number of bytes can be read or skipped from it,
 * counting what has been consumed. Once the count reaches the limit, both read methods return -1
 * without touching the source.
 */
import java.io.IOException;
import java.io.InputStream;

final class LimitedInputStream extends InputStream {

    private final InputStream source;
    private int bytesRead;
    private final int length;

    public LimitedInputStream(InputStream source, long limit) {
        this.source = source;
        // The long limit is narrowed to int, and the count is kept as int too.
        length = (int)limit;
    }

    public final int read() throws IOException {
        if (bytesRead >= length) {
            return -1;
        }
        int value = source.read();
        if (value >= 0) {
            bytesRead++;
        }
        return value;
    }

    public final int read(byte[] buffer, int offset, int count) throws IOException {
        if (bytesRead >= length) {
            return -1;
        }
        // Clamps the request to what is left. For example, a limit of 10 with 7 read and count 8
        // becomes a request for 3 bytes.
        if (bytesRead + count >= length) {
            count = length - bytesRead;
        }

        int value = source.read(buffer, offset, count);
        // Only positive results are counted, so an end-of-stream -1 leaves the count unchanged.
        if (value > 0) {
            bytesRead += value;
        }
        return value;
    }

    public final long skip(long n) throws IOException {
        // Skips are clamped the same way, and the count grows by what the source actually skipped.
        if (n + bytesRead > length) {
            n = length - bytesRead;
        }

        long skipped = source.skip(n);
        bytesRead = (int)(bytesRead + skipped);
        return skipped;
    }

    public final int getBytesRead() {
        return bytesRead;
    }
}
