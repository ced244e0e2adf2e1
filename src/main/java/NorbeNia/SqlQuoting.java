/*
 * Text helpers: put a name in single quotes, and drop a trailing ", " left after joining items.
 */
package NorbeNia;

public class SqlQuoting {
    /**
     * A SAQL field name goes in single quotes.
     */
    public static String quote(String name) {
        return "'" + name + "'";
    }

    public static String stripTrailingSeparator(String text) {
        return text.endsWith(", ") ? text.substring(0, text.length() - 2) : text;
    }
}
