/*
 * Declares a contract for objects that read one named JSON property from a Jackson parser into a
 * Result proto builder, sharing a date formatter and accepting a solution count.
 */
package com.google.android.apps.onthefly.boombox;

import com.google.android.apps.onthefly.boombox.proto.ResultPb;

import java.io.IOException;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public interface ResultContentHandler {

  public static final String SOLUTION_COUNT = "solutionCount";
  /**
   * ISO calendar-date format, such as 2011-03-15, with no time or zone part.
   */
  public static final DateTimeFormatter DATE_FORMAT = ISODateTimeFormat.date();

  /**
   * Reads from the parser and writes what it reads into the given builder; parse and I/O failures
   * propagate to the caller.
   */
  void handle(ResultPb.Result.Builder result, JsonParser parser)
      throws JsonParseException, IOException;

  /** Returns the property name. */
  String getPropertyName();

  /** Sets the solution count. */
  void setSolutionCount(int solutionCount);
}
