/*
 * Jackson 1.x module that pairs a serializer with a deserializer for each of LocalDate, LocalTime
 * and DateTime. Both directions of each type use the same static formatter, so a value is written
 * and read with one pattern. The module only has an effect on an ObjectMapper it is registered on.
 */
package com.google.android.apps.onthefly.boombox.config;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.module.SimpleModule;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Reads and writes the Joda values of requests as strings: LocalDate as "2013-05-10", LocalTime as
 * "08:30" and DateTime as "2013-05-10T08:30-07:00", the layout of the service's own times. A
 * DateTime read back keeps its written offset.
 */
public class JodaTimeJsonModule extends SimpleModule {
  /**
   * Joda formatters are immutable and thread-safe, so one static instance can serve every call at
   * once.
   */
  private static final DateTimeFormatter DATE = DateTimeFormat.forPattern("yyyy-MM-dd");
  /**
   * Minutes are the smallest unit, so 08:30:45 is written as "08:30" and reads back as 08:30:00.
   */
  private static final DateTimeFormatter TIME = DateTimeFormat.forPattern("HH:mm");
  /**
   * ZZ writes the offset with a colon, as in -07:00. Seconds are dropped here too.
   */
  private static final DateTimeFormatter DATE_TIME =
      DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mmZZ").withOffsetParsed();

  public JodaTimeJsonModule() {
    // The name and version Jackson keeps for this module.
    super("JodaTimeJsonModule", new Version(1, 0, 0, null));
    addSerializer(LocalDate.class, new JsonSerializer<LocalDate>() {
      @Override
      public void serialize(LocalDate value, JsonGenerator json, SerializerProvider provider)
          throws IOException {
        json.writeString(DATE.print(value));
      }
    });
    addDeserializer(LocalDate.class, new JsonDeserializer<LocalDate>() {
      @Override
      public LocalDate deserialize(JsonParser json, DeserializationContext context)
          throws IOException {
        // getText reads the current string token. A malformed date makes parseLocalDate throw
        // IllegalArgumentException, not IOException.
        return DATE.parseLocalDate(json.getText());
      }
    });
    addSerializer(LocalTime.class, new JsonSerializer<LocalTime>() {
      @Override
      public void serialize(LocalTime value, JsonGenerator json, SerializerProvider provider)
          throws IOException {
        json.writeString(TIME.print(value));
      }
    });
    addDeserializer(LocalTime.class, new JsonDeserializer<LocalTime>() {
      @Override
      public LocalTime deserialize(JsonParser json, DeserializationContext context)
          throws IOException {
        return TIME.parseLocalTime(json.getText());
      }
    });
    addSerializer(DateTime.class, new JsonSerializer<DateTime>() {
      @Override
      public void serialize(DateTime value, JsonGenerator json, SerializerProvider provider)
          throws IOException {
        // print uses the value's own zone, so the offset written is the DateTime's own offset and
        // no conversion happens.
        json.writeString(DATE_TIME.print(value));
      }
    });
    addDeserializer(DateTime.class, new JsonDeserializer<DateTime>() {
      @Override
      public DateTime deserialize(JsonParser json, DeserializationContext context)
          throws IOException {
        return DATE_TIME.parseDateTime(json.getText());
      }
    });
  }
}
