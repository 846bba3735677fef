/*
 * Null-safe equality, plus a fixed single-element list.
 */
package unnamed;

public final class CoreFunctions {
    private CoreFunctions() {
    }

    // Null-safe equality.
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static java.util.List listOfSingle(Object element) {
        // Collections.singletonList is immutable: add, remove and set throw
        // UnsupportedOperationException.
        return java.util.Collections.singletonList(element);
    }
}
