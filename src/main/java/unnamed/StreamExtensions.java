/*
 * Pumps bytes from one stream to another in 8 KiB chunks until the input ends.
 */
package unnamed;

public final class StreamExtensions {
    private StreamExtensions() {
    }

    // Copies the whole input to the output; returns the bytes copied.
    public static long copyTo(java.io.InputStream in, java.io.OutputStream out) throws java.io.IOException {
        byte[] buffer = new byte[8192];
        long copied = 0;
        int read;
        // read returns -1 at end of stream; a read of 0 just loops again. Neither stream is closed
        // here.
        while ((read = in.read(buffer)) >= 0) {
            out.write(buffer, 0, read);
            copied += read;
        }
        return copied;
    }
}
