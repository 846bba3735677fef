package unnamed;

public final class ArrayExtensions {
    private ArrayExtensions() {
    }

    // Joins the transformed bytes. The mask is the compiler's default-argument mask.
    public static String joinToString(byte[] bytes, CharSequence separator, IndexedFunction transform, int mask) {
        java.util.ArrayList items = new java.util.ArrayList(bytes.length);
        for (byte b : bytes) {
            items.add(b);
        }
        return CollectionExtensions.joinToString(items, separator, null, null, transform, mask);
    }
}
