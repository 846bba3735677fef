/*
 * String helpers that scan characters directly against a set of chars. trimChar delegates to
 * trimChars, and a null text throws NullPointerException in each of them.
 */
package unnamed;

public final class StringExtensions {
    private StringExtensions() {
    }

    /**
     * An empty string counts as blank.
     */
    public static boolean isBlank(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) return false;
        }
        return true;
    }

    public static int lastIndexOfChar(String text, char c) {
        return text.lastIndexOf(c);
    }

    // Removes the character from both ends.
    public static String trimChar(String text, char c) {
        return trimChars(text, c);
    }

    // Splits at every one of the delimiters; empty parts stay.
    public static java.util.List splitOn(String text, char[] delimiters) {
        java.util.ArrayList parts = new java.util.ArrayList();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            // A new String is built from delimiters for every character. With ',' as delimiter,
            // "a,,b" gives [a, , b], and a trailing delimiter adds a final "".
            if (new String(delimiters).indexOf(text.charAt(i)) >= 0) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    // Removes any of the characters from both ends.
    public static String trimChars(String text, char... chars) {
        String set = new String(chars);
        int start = 0;
        int end = text.length();
        while (start < end && set.indexOf(text.charAt(start)) >= 0) start++;
        while (end > start && set.indexOf(text.charAt(end - 1)) >= 0) end--;
        // trimChars("..a.", '.') gives "a". Text made only of trimmed characters, such as "..",
        // gives "" because start meets end.
        return text.substring(start, end);
    }

    // The first n characters.
    public static String takeChars(String text, int n) {
        // An n larger than the length returns the whole text; a negative n throws
        // StringIndexOutOfBoundsException.
        return text.substring(0, Math.min(n, text.length()));
    }
}
