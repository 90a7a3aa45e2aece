/*
 * Turns feed dates into one stored text form, UTC as yyyy-MM-dd HH:mm:ss, that sorts as text in
 * date order: normalizeDate tries three parsers in turn, and currentDate stamps the present
 * moment.
 */
package com.alvivia.cookrice;

import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * Dates as the provider stores them: one sortable form, yyyy-MM-dd HH:mm:ss in UTC.
 */
public final class DateHelper
{
  /**
   * Zoned or offset times are shifted into UTC before printing, so 04:00 at -0500 prints as 09:00;
   * a date-only value has no instant and prints as it is.
   */
  private static final DateTimeFormatter STORED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

  public static String currentDate()
  {
    return STORED.format(ZonedDateTime.now());
  }

  /**
   * Reads RFC 822 dates as in RSS and RFC 3339 dates as in Atom and dc:date, a bare date too, and
   * gives them in the stored form. Text that is none of these is given back unchanged.
   */
  public static String normalizeDate(String text)
  {
    String date = text.trim();
    try {
      return STORED.format(ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME));
    } catch (DateTimeParseException e) {}
    try {
      return STORED.format(OffsetDateTime.parse(date));
    } catch (DateTimeParseException e) {}
    try {
      return STORED.format(LocalDate.parse(date).atStartOfDay());
    } catch (DateTimeParseException e) {}
    // Only parse failures reach here, and the original, untrimmed text comes back.
    return text;
  }
}
