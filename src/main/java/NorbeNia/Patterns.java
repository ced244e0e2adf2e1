/*
 * Matches text against wildcard patterns by turning each pattern into a regular expression.
 */
package NorbeNia;

import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class Patterns {
    /**
     * '*' in the pattern matches any run of characters; every other character matches itself.
     */
    public static boolean matches(String text, String pattern) {
        // Literal pieces are quoted and joined by .*, so "a*b" becomes \Qa\E.*\Qb\E; the -1 keeps
        // empty pieces from leading or trailing stars.
        String regex = Arrays.stream(pattern.split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
        // DOTALL lets a star span line breaks.
        return text != null && Pattern.compile(regex, Pattern.DOTALL).matcher(text).matches();
    }
}
