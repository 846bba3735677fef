/*
 * Extracts a file's extension from its name alone.
 */
package unnamed;

public final class FileExtensions {
    private FileExtensions() {
    }

    // The part of the name after its last dot, or "".
    public static String extension(java.io.File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // "a.tar.gz" gives "gz"; "notes." and "README" both give "".
        return dot == -1 ? "" : name.substring(dot + 1);
    }
}
