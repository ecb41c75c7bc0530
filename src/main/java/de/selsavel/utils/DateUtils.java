/*
 * Parses an ISO date-time string into an OffsetDateTime that always carries a UTC offset.
 */
package de.selsavel.utils;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public class DateUtils {
    private DateUtils() {
    }

    public static OffsetDateTime convert(String dateString) {
        LocalDateTime ldt = LocalDateTime.parse(dateString, DateTimeFormatter.ISO_DATE_TIME);
        // Any offset or zone in the input is dropped rather than applied, so 10:00+02:00 becomes
        // 10:00Z.
        return OffsetDateTime.of(ldt, ZoneOffset.UTC);
    }
}
