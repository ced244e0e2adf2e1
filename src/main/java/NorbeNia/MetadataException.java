package NorbeNia;

import java.sql.SQLException;

/**
 * A SQLException, so the driver's own errors reach the JDBC caller as they are; the code is kept
 * as the SQL state.
 */
public class MetadataException extends SQLException {
    public MetadataException(String code, String message) {
        super(message, code);
    }
}
