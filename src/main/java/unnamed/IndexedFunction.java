/*
 * Transforms picked by id and called once per item, as joinToString does. arg must be a Byte for
 * ids 1 and 4 and a String for ids 2 and 3, or the cast throws ClassCastException.
 */
package unnamed;

import com.dordelia.dordelia_share.MainActivity;

// Numbered transforms: 1 and 4 turn a byte into two lowercase hex digits, 2 and 3 clean one path segment.
public final class IndexedFunction {
    public final int id;
    public final MainActivity activity;

    public IndexedFunction(int id) {
        this(null, id);
    }

    public IndexedFunction(MainActivity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    public Object invoke(Object arg) {
        switch (id) {
            case 1:
            case 4:
                // %02x treats a Byte as unsigned: (byte) -1 gives "ff" and 10 gives "0a".
                return String.format("%02x", (Byte) arg);
            case 2:
            case 3:
                return MainActivity.sanitizeFileName((String) arg);
            default:
                throw new IllegalStateException("Unknown function " + id);
        }
    }
}
