/*
 * Rewrites backslashes, so "a\b\c" becomes "a/b/c".
 */
package unnamed;

public final class PathStrings {
    private PathStrings() {
    }

    // Turns backslash separators into '/'.
    public static String normalizePath(String path) {
        return path.replace('\\', '/');
    }
}
