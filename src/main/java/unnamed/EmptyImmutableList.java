/*
 * A single shared list of size zero; AbstractList supplies iteration and throws
 * UnsupportedOperationException on add.
 */
package unnamed;

// The shared empty, read-only list.
public final class EmptyImmutableList extends java.util.AbstractList implements java.util.RandomAccess {
    public static final EmptyImmutableList INSTANCE = new EmptyImmutableList();

    private EmptyImmutableList() {
    }

    @Override
    public Object get(int index) {
        // Every index, 0 included, lands here, because size is always 0.
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }

    @Override
    public int size() {
        return 0;
    }
}
