/*
 * Copies a collection into a new list, and joins items into text by passing each one through a
 * numbered IndexedFunction.
 */
package unnamed;

public final class CollectionExtensions {
    private CollectionExtensions() {
    }

    public static java.util.List toList(java.util.Collection items) {
        return new java.util.ArrayList(items);
    }

    // Joins the transformed items; a null prefix or postfix adds nothing.
    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, IndexedFunction transform) {
        StringBuilder sb = new StringBuilder();
        if (prefix != null) sb.append(prefix);
        int count = 0;
        for (Object item : items) {
            // The separator goes before every item except the first, so items a and b give "a" +
            // separator + "b". An empty iterable gives just the prefix and postfix.
            if (count++ > 0) sb.append(separator);
            // append(Object) writes "null" when the transform returns null.
            sb.append(transform.invoke(item));
        }
        if (postfix != null) sb.append(postfix);
        return sb.toString();
    }
}
