/*
 * Checks each date form that normalizeDate accepts, with its shift to UTC, and checks that other
 * text comes back unchanged.
 */
package com.alvivia.cookrice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DateHelperTest
{
  @Test
  public void normalizeDateReadsTheFeedsDateForms()
  {
    assertEquals("2003-06-10 04:00:00", DateHelper.normalizeDate("Tue, 10 Jun 2003 04:00:00 GMT"));
    // Surrounding whitespace is trimmed, and -0500 adds five hours, so 04:00 becomes 09:00.
    assertEquals("2003-06-10 09:00:00", DateHelper.normalizeDate(" Tue, 10 Jun 2003 04:00:00 -0500\n"));
    assertEquals("2003-12-13 18:30:02", DateHelper.normalizeDate("2003-12-13T18:30:02Z"));
    // The fraction is dropped, and -04:00 adds four hours.
    assertEquals("2003-12-13 12:29:29", DateHelper.normalizeDate("2003-12-13T08:29:29.25-04:00"));
    assertEquals("2003-12-13 00:00:00", DateHelper.normalizeDate("2003-12-13"));
    assertEquals("yesterday", DateHelper.normalizeDate("yesterday"));
    // The clock varies, so only the shape is checked.
    assertTrue(DateHelper.currentDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
  }
}
