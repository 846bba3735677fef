/*
 * Boxes each byte into a list and joins the list through CollectionExtensions, with no prefix or
 * postfix.
 */
package unnamed;

public final class ArrayExtensions {
    private ArrayExtensions() {
    }

    // Joins the transformed bytes.
    public static String joinToString(byte[] bytes, CharSequence separator, IndexedFunction transform) {
        // Each element reaches the transform as a Byte, which is the type the hex branches of
        // IndexedFunction cast to.
        java.util.ArrayList items = new java.util.ArrayList(bytes.length);
        for (byte b : bytes) {
            items.add(b);
        }
        return CollectionExtensions.joinToString(items, separator, null, null, transform);
    }
}
