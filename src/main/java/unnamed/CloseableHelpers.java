/*
 * Closes a resource after a block has ended, while keeping the block's own exception as the one
 * that is reported.
 */
package unnamed;

public final class CloseableHelpers {
    private CloseableHelpers() {
    }

    // Closes a resource that may be null; a close failure is added to the cause, if any.
    public static void closeFinally(java.io.Closeable closeable, Throwable cause) throws java.io.IOException {
        if (closeable == null) return;
        // With no pending exception, a close failure propagates. Otherwise it is only attached as
        // suppressed, so the original exception is not replaced.
        if (cause == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeException) {
            cause.addSuppressed(closeException);
        }
    }
}
