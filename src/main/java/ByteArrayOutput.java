import java.io.ByteArrayOutputStream;

/**
 * A byte output stream whose array can be read without a copy; only the first size() bytes of
 * getBuffer() are written.
 */
final class ByteArrayOutput extends ByteArrayOutputStream {
    public ByteArrayOutput(int size) {
        super(size);
    }

    public final byte[] getBuffer() {
        // The live array; a later write that outgrows it swaps in a larger one.
        return buf;
    }
}
