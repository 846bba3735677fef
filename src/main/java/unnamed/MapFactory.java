/*
 * Builds a LinkedHashMap from KeyValuePairs, in argument order.
 */
package unnamed;

public final class MapFactory {
    private MapFactory() {
    }

    // A map that keeps the pairs' order.
    public static java.util.Map mapOf(KeyValuePair... pairs) {
        java.util.LinkedHashMap map = new java.util.LinkedHashMap();
        for (KeyValuePair pair : pairs) {
            // A repeated key keeps its first position but takes the last value.
            map.put(pair.key, pair.value);
        }
        return map;
    }
}
