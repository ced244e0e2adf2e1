package NorbeNia;

import java.text.MessageFormat;

public class Errors {
    /**
     * The message's {0}, {1}... are filled from args.
     */
    public static MetadataException create(String code, String message, Object... args) {
        return new MetadataException(code, args.length == 0 ? message : MessageFormat.format(message, args));
    }
}
