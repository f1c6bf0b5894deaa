/*
 * Part of the back-end STAND-IN (see BackendServer): dates as the client reads them, ISO-8601 in
 * UTC with 3 fraction digits.
 */
package backend;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public final class Dates {

    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    public static final String EPOCH = "1970-01-01T00:00:00.000Z";

    private Dates() {
    }

    public static String now() {
        return ISO.format(Instant.now());
    }
}
