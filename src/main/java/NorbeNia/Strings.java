/*
 * String helpers that accept null: each passes null through or treats it as empty instead of
 * failing.
 */
package NorbeNia;

public class Strings {
    /**
     * Null-safe and case-insensitive: two nulls are equal.
     */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static String replace(String value, String target, String replacement) {
        return value == null ? null : value.replace(target, replacement);
    }

    public static boolean toBoolean(String value, boolean defaultValue) {
        // Null or empty gives the default. Otherwise the trimmed text counts as true only when it
        // is true in any letter case, so yes or 1 give false.
        return isEmpty(value) ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    public static String toLowerCase(String value) {
        return value == null ? null : value.toLowerCase();
    }
}
