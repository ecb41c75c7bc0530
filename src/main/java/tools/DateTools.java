/*
 * Parses stored date-time strings and supplies the zone in which to show them.
 */
package tools;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * Date and time helpers for stored date strings and the client's time zone.
 */
public final class DateTools {

	private DateTools() {
	}

	/** Parses an ISO date-time with offset or zone, as DateTimeFormatter.ISO_DATE_TIME writes it. */
	public static ZonedDateTime stringToDateTime(String dateTime) {
		// Text without an offset or zone, such as a plain local date-time, fails with
		// DateTimeParseException.
		return ZonedDateTime.parse(dateTime, DateTimeFormatter.ISO_DATE_TIME);
	}

	/** The client's time zone; client and server are one machine, so the system default. */
	public static ZoneId getClientTimeZone() {
		return ZoneId.systemDefault();
	}
}
