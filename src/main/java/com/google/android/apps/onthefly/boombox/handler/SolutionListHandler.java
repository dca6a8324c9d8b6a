/*
 * Parses the JSON object stored under the "solutionList" property into a result proto builder. It
 * adds one Solution per array element and stores slices, segments and legs in shared lists on the
 * result, so each solution, slice or segment refers to its children by list index. handle walks
 * the top object and calls handleSolution, which calls handleSlice, which calls handleSegment,
 * which calls handleLeg. Each nested handler leaves an int unique id on the builder it filled, and
 * the caller looks that id up in a per-call Cache to reuse an existing index instead of adding a
 * duplicate. Cabin minimums and total distance are passed upward through instance fields, so
 * setSolutionCount should be called before handle to size the cache, and one instance must not
 * parse two streams at once.
 */
package com.google.android.apps.onthefly.boombox.handler;

import static com.google.android.apps.onthefly.boombox.JsonAssertions.assertCurrentToken;
import static com.google.android.apps.onthefly.boombox.JsonAssertions.assertNextToken;

import com.google.android.apps.onthefly.boombox.ResultContentHandler;
import com.google.android.apps.onthefly.boombox.ResultProtoUtils;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.android.apps.onthefly.common.Cabin;
import com.google.android.apps.onthefly.common.Money;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Holds mutable parse state in fields (reused builders, running cabin minimums and distance) that
 * the nested handlers read and write during a single handle call, so concurrent use of one
 * instance would mix results.
 */
@NotThreadSafe
public class SolutionListHandler implements ResultContentHandler {

  private static final boolean DEBUG = false;

  /**
   * Key of the property this handler consumes, returned by getPropertyName.
   */
  public static final String PROPERTY_NAME = "solutionList";

  @Override
  public String getPropertyName() {
    return PROPERTY_NAME;
  }

  // Solutions
  private Cabin solutionMinCabinLevel;
  /**
   * Sum of leg distances for the solution being parsed; handleSolution resets it when the "slices"
   * array starts and handleLeg adds to it.
   */
  private int solutionDistance;
  /**
   * Reused builders: each is filled by its handler, copied into the result and then cleared, so
   * the next element starts empty.
   */
  private ResultPb.Solution.Builder solutionBuilder = ResultPb.Solution.newBuilder();

  // Slices
  private Cabin sliceMinCabinLevel;
  private ResultPb.Slice.Builder sliceBuilder = ResultPb.Slice.newBuilder();

  // Segments
  private ResultPb.Segment.Builder segmentBuilder = ResultPb.Segment.newBuilder();

  // Legs
  private ResultPb.Leg.Builder legBuilder = ResultPb.Leg.newBuilder();

  // Other
  private int solutionCount;

  /**
   * Only sizes the Cache maps created in handle; the default of 0 just means the maps start small
   * and grow as needed.
   */
  @Override
  public void setSolutionCount(int solutionCount) {
    this.solutionCount = solutionCount;
  }

  /**
   * Caches for keeping track of unique slice/segment/legs across multiple solutions.
   */
  private static class Cache {
    /**
     * Maps a unique id computed during parsing to the index of the matching entry in the result's
     * slice, segment or leg list; an id seen again returns the first stored index.
     */
    final Map<Integer, Integer> slices;
    final Map<Integer, Integer> segments;
    final Map<Integer, Integer> legs;

    /**
     * Each solution is assumed to hold about two slices, two segments and three legs, e.g. a count
     * of 10 gives expected sizes of 20, 20 and 30.
     */
    public Cache(int solutionCount) {
      // Expected sizes scale with the number of solutions.
      slices = Maps.<Integer, Integer>newHashMapWithExpectedSize(solutionCount * 2);
      segments = Maps.<Integer, Integer>newHashMapWithExpectedSize(solutionCount * 2);
      legs = Maps.<Integer, Integer>newHashMapWithExpectedSize(solutionCount * 3);
    }
  }

  /**
   * Expects the parser positioned just before the property's value object and consumes that object
   * up to its closing brace, adding the minimum sale total and each solution to res.
   */
  @Override
  public void handle(ResultPb.Result.Builder res, JsonParser jp) throws JsonParseException,
      IOException {
    // Clears anything left in the reused builders by an earlier call that stopped partway, e.g. on
    // a parse error or interrupt.
    solutionBuilder.clear();
    sliceBuilder.clear();
    segmentBuilder.clear();
    legBuilder.clear();

    // A new cache per call keeps stored indices tied to this res; an index taken from res's
    // current list size stays valid even if res already held entries.
    Cache cache = new Cache(solutionCount);

    assertNextToken(jp, JsonToken.START_OBJECT);

    while (jp.nextToken() != JsonToken.END_OBJECT) {
      assertCurrentToken(jp, JsonToken.FIELD_NAME);
      String name = jp.getText();

      // Fields are matched by name in any order; the value of each known field is read with a type
      // check that throws if the token differs.
      if (name.equals("minSaleTotal")) {
        assertNextToken(jp, JsonToken.VALUE_STRING);
        Money money = Money.fromString(jp.getText());
        res.setMinSaleTotal(ResultProtoUtils.moneyToProto(money));
      } else if (name.equals("solutionCount")) {
        assertNextToken(jp, JsonToken.VALUE_NUMBER_INT);
        jp.getIntValue();
      } else if (name.equals("solutions")) {
        assertNextToken(jp, JsonToken.START_ARRAY);
        while (jp.nextToken() != JsonToken.END_ARRAY) {
          handleSolution(jp, res, solutionBuilder, cache);
          // The solution is added after its slices so their indices are already in res; clearing
          // then readies the builder for the next array element.
          res.addSolution(solutionBuilder);
          solutionBuilder.clear();

          // Checked once per solution, so a long list can be abandoned between elements; solutions
          // added before the check stay in res.
          if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("Interrupted while parsing solution list");
          }
        }
      } else { // Skip unknown objects
        // Advances to the unknown field's value; skipChildren passes over a whole object or array
        // and does nothing for a scalar, so the next loop step reads the following field name.
        jp.nextToken();
        jp.skipChildren();
      }
    }
  }

  /**
   * Fills solution from one solution object and appends its slices, segments and legs to res; the
   * caller has already advanced to the object's opening brace.
   */
  private void handleSolution(JsonParser jp, ResultPb.Result.Builder res,
      ResultPb.Solution.Builder solution, Cache cache) throws IOException, JsonParseException {
    assertCurrentToken(jp, JsonToken.START_OBJECT);
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      assertCurrentToken(jp, JsonToken.FIELD_NAME);
      String name = jp.getText();

      if (name.equals("displayTotal")) {
        assertNextToken(jp, JsonToken.VALUE_STRING);
        Money money = Money.fromString(jp.getText());
        solution.setDisplayTotal(ResultProtoUtils.moneyToProto(money));
      } else if (name.equals("id")) {
        assertNextToken(jp, JsonToken.VALUE_STRING);
        solution.setId(jp.getText());
      } else if (name.equals("itinerary")) {
        assertNextToken(jp, JsonToken.START_OBJECT);
        while (jp.nextToken() != JsonToken.END_OBJECT) {
          assertCurrentToken(jp, JsonToken.FIELD_NAME);
          name = jp.getText();
          // Only maxStopCount and singleCarrier are read from the itinerary object; every other
          // itinerary field is skipped.
          if (name.equals("maxStopCount")) {
            assertNextToken(jp, JsonToken.VALUE_NUMBER_INT);
            solution.setMaxStops(jp.getIntValue());
          } else if (name.equals("singleCarrier")) { // also picked up below
            assertNextToken(jp, JsonToken.VALUE_STRING);
            solution.setCarrier(jp.getText());
          } else { // Skip unknown objects
            jp.nextToken();
            jp.skipChildren();
          }
        }
      } else if (name.equals("saleTotal")) {
        assertNextToken(jp, JsonToken.VALUE_STRING);
        Money money = Money.fromString(jp.getText());
        solution.setSaleTotal(ResultProtoUtils.moneyToProto(money));
      } else if (name.equals("slices")) {
        assertNextToken(jp, JsonToken.START_ARRAY);
        // Reset before the slices so the minimum cabin and distance cover only this solution's
        // slices and legs.
        solutionMinCabinLevel = null;
        solutionDistance = 0;
        while (jp.nextToken() != JsonToken.END_ARRAY) {
          assertCurrentToken(jp, JsonToken.START_OBJECT);
          handleSlice(jp, res, solution, sliceBuilder, cache);

          // Insert into cache or reuse index.
          int sliceUniqueId = sliceBuilder.getUniqueId();
          // Same id as an earlier slice, e.g. a shared return slice, reuses its index; otherwise
          // the slice takes the next index, the current count, before being added, so 3 existing
          // slices give index 3.
          Integer sliceIndex = cache.slices.get(sliceUniqueId);
          if (sliceIndex == null) {
            sliceIndex = res.getSliceCount();
            res.addSlice(sliceBuilder);
            cache.slices.put(sliceUniqueId, sliceIndex);
          }
          solution.addSliceIndex(sliceIndex);
          sliceBuilder.clear();
        }
        // Stores the lowest cabin seen across all slices and the summed leg distance once every
        // slice has been parsed.
        solutionBuilder.setMinCabin(ResultProtoUtils.cabinToProto(solutionMinCabinLevel));
        solutionBuilder.setDistance(solutionDistance);
      } else if (name.equals("singleCarrier")) { // also set in itinerary above
        assertNextToken(jp, JsonToken.VALUE_STRING);
        solution.setCarrier(jp.getText());
      } else { // Skip unknown objects
        jp.nextToken();
        jp.skipChildren();
      }
    }

  }

  /**
   * Fills slice from one slice object whose opening brace is the current token, adding its
   * segments to res and recording a unique id from its fields.
   */
  private void handleSlice(JsonParser jp, ResultPb.Result.Builder res,
      ResultPb.Solution.Builder solution, ResultPb.Slice.Builder slice, Cache cache)
      throws JsonParseException, NumberFormatException, IOException {

    // Unique id built from the slice's fields, used as the cache key.
    int sliceUniqueId = 1;
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      assertCurrentToken(jp, JsonToken.FIELD_NAME);
      String name = jp.getText();

      if (name.equals("arrival")) {
        assertNextToken(jp, JsonToken.VALUE_STRING);
        String text = jp.getText();
        slice.setArrival(FastDateTimeParser.parseBbxTime(text));
        // Each field folds into the id as id * 31 + hash in the order fields appear, e.g. a first
        // field text of "a" (hash 97) gives 1 * 31 + 97 = 128; the same fields in another order
        // give a different id.
        sliceUniqueId = sliceUniqueId * 31 + text.hashCode();
      } else if (name.equals("departure")) {
        assertNextToken(jp, JsonToken.VALUE_STRING);
        String text = jp.getText();
        slice.setDeparture(FastDateTimeParser.parseBbxTime(text));
        sliceUniqueId = sliceUniqueId * 31 + text.hashCode();
      } else if (name.equals("destination")) {
        assertNextToken(jp, JsonToken.VALUE_STRING);
        String text = jp.getText();
        slice.setDestination(jp.getText());
        sliceUniqueId = sliceUniqueId * 31 + text.hashCode();
      } else if (name.equals("hash")) {
        assertNextToken(jp, JsonToken.VALUE_STRING);
        String text = jp.getText();
        slice.setHash(text);
        sliceUniqueId = sliceUniqueId * 31 + text.hashCode();
      } else if (name.equals("origin")) {
        assertNextToken(jp, JsonToken.VALUE_STRING);
        String text = jp.getText();
        slice.setOrigin(text);
        sliceUniqueId = sliceUniqueId * 31 + text.hashCode();
      } else if (name.equals("singleCarrier")) {
        assertNextToken(jp, JsonToken.VALUE_STRING);
        String text = jp.getText();
        slice.setCarrierCode(text);
        sliceUniqueId = sliceUniqueId * 31 + text.hashCode();
      } else if (name.equals("segments")) {
        assertNextToken(jp, JsonToken.START_ARRAY);
        // Reset per slice; handleSegment lowers it for every cabin found in this slice's segments.
        sliceMinCabinLevel = null;
        while (jp.nextToken() != JsonToken.END_ARRAY) {
          assertCurrentToken(jp, JsonToken.START_OBJECT);
          // The segment builder is the field passed in, so its unique id is read from that field
          // right after the call.
          handleSegment(jp, res, segmentBuilder, cache);

          // Insert into cache or reuse index.
          int segmentUniqueId = segmentBuilder.getUniqueId();
          Integer segmentIndex = cache.segments.get(segmentUniqueId);
          if (segmentIndex == null) {
            segmentIndex = res.getSegmentCount();
            res.addSegment(segmentBuilder);
            cache.segments.put(segmentUniqueId, segmentIndex);
          }
          slice.addSegmentIndex(segmentIndex);
          segmentBuilder.clear();
          // The segment's id is folded in whether or not the segment was reused, so two slices
          // with identical segments get the same contribution.
          sliceUniqueId = sliceUniqueId * 31 + segmentUniqueId;
        }
        // Folds this slice's minimum into the solution's: the first slice sets it, and later
        // slices replace it only with a non-null cabin of lower intValue, e.g. slices at 2 then 1
        // leave 1.
        if (solutionMinCabinLevel == null || (sliceMinCabinLevel != null
            && sliceMinCabinLevel.intValue() < solutionMinCabinLevel.intValue())) {
          solutionMinCabinLevel = sliceMinCabinLevel;
        }
      } else { // Skip unknown objects
        jp.nextToken();
        jp.skipChildren();
      }
    }

    // Overflow of the unique id is harmless; it is only a local hash.
    sliceBuilder.setUniqueId(sliceUniqueId);
  }

  /**
   * Fills segment from one segment object, adds its legs to res, and lowers the current slice's
   * minimum cabin for each cabin listed.
   */
  private void handleSegment(JsonParser jp, ResultPb.Result.Builder res,
      ResultPb.Segment.Builder segment, Cache cache) throws IOException,
      JsonParseException {

    // Unique id built from the segment's fields, used as the cache key.
    int segmentUniqueId = 1;
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      assertCurrentToken(jp, JsonToken.FIELD_NAME);
      String name = jp.getText();

      if (name.equals("cabins")) {
        assertNextToken(jp, JsonToken.START_ARRAY);
        while (jp.nextToken() != JsonToken.END_ARRAY) {
          assertCurrentToken(jp, JsonToken.VALUE_STRING);
          // Every cabin lowers sliceMinCabinLevel when its intValue is smaller, e.g. cabins with
          // values 3 and 1 leave 1 as the slice minimum.
          Cabin cabin = Cabin.fromString(jp.getText());
          if (sliceMinCabinLevel == null
              || cabin.intValue() < sliceMinCabinLevel.intValue()) {
            sliceMinCabinLevel = cabin;
          }
          segment.addCabin(ResultProtoUtils.cabinToProto(cabin));
          // The cabin's int value, not its text, feeds the id.
          segmentUniqueId = segmentUniqueId * 31 + cabin.intValue();
        }
      } else if (name.equals("carrier")) {
        assertNextToken(jp, JsonToken.VALUE_STRING);
        String text = jp.getText();
        segment.setCarrier(text);
        segmentUniqueId = segmentUniqueId * 31 + text.hashCode();
      } else if (name.equals("connection")) {
        assertNextToken(jp, JsonToken.START_OBJECT);

        // A fresh connection builder per segment object; only duration and ext.warnings are read
        // into it and the rest is skipped.
        ResultPb.Connection.Builder connection = ResultPb.Connection.newBuilder();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
          assertCurrentToken(jp, JsonToken.FIELD_NAME);
          name = jp.getText();

          if (name.equals("duration")) {
            assertNextToken(jp, JsonToken.VALUE_NUMBER_INT);
            int duration = jp.getIntValue();
            connection.setDuration(duration);
            segmentUniqueId = segmentUniqueId * 31 + duration;
          } else if (name.equals("ext")) {
            assertNextToken(jp, JsonToken.START_OBJECT);
            while (jp.nextToken() != JsonToken.END_OBJECT) {
              assertCurrentToken(jp, JsonToken.FIELD_NAME);
              name = jp.getText();

              if (name.equals("warnings")) {
                assertNextToken(jp, JsonToken.START_OBJECT);
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                  assertCurrentToken(jp, JsonToken.FIELD_NAME);
                  String warning = jp.getText();
                  // Warnings arrive as an object whose keys are the warning names and whose values
                  // must be true; any other value fails the assertion.
                  assertNextToken(jp, JsonToken.VALUE_TRUE);
                  connection.addWarning(warning);
                  segmentUniqueId = segmentUniqueId * 31 + warning.hashCode();
                }
              } else { // Skip unknown objects
                jp.nextToken();
                jp.skipChildren();
              }
            }
          } else {
            jp.nextToken();
            jp.skipChildren();
          }
        }
        // Set only when a connection object is present, so segments without one leave the field
        // unset.
        segment.setConnection(connection);
      } else if (name.equals("hash")) {
        assertNextToken(jp, JsonToken.VALUE_STRING);
        String text = jp.getText();
        segment.setHash(text);

        segmentUniqueId = segmentUniqueId * 31 + text.hashCode();
      } else if (name.equals("legs")) {
        assertNextToken(jp, JsonToken.START_ARRAY);
        while (jp.nextToken() != JsonToken.END_ARRAY) {
          assertCurrentToken(jp, JsonToken.START_OBJECT);
          // A leg takes the segment's first cabin, or COACH when none has been added yet, so
          // cabins must come before legs in the segment object to be used.
          ResultPb.Cabin cabin =
              Iterables.<ResultPb.Cabin>getFirst(segment.getCabinList(), ResultPb.Cabin.COACH);
          handleLeg(jp, res, legBuilder, cabin, cache);

          // Insert into cache or reuse index.
          int legUniqueId = legBuilder.getUniqueId();
          Integer legIndex = cache.legs.get(legUniqueId);
          if (legIndex == null) {
            legIndex = res.getLegCount();
            res.addLeg(legBuilder);
            // Indices follow the same scheme as slices: a new leg gets the current leg count as
            // its index before it is added.
            cache.legs.put(legBuilder.getUniqueId(), legIndex);
          }
          legBuilder.clear();
          // Every leg id, reused or new, is folded into the segment id in array order.
          segmentUniqueId = segmentUniqueId * 31 + legUniqueId;
          segment.addLegIndex(legIndex);
        }
      } else { // Skip unknown objects
        jp.nextToken();
        jp.skipChildren();
      }
    }

    // Overflow of the unique id is harmless; it is only a local hash.
    segmentBuilder.setUniqueId(segmentUniqueId);
  }

  /**
   * Fills leg from one leg object, records the given cabin on it and sets a unique id; it also
   * adds the leg's mileage to solutionDistance.
   */
  private void handleLeg(JsonParser jp, ResultPb.Result.Builder res, ResultPb.Leg.Builder leg,
      ResultPb.Cabin cabin, Cache cache) throws IOException, JsonParseException {

    // Unique id built from the leg's fields, used as the cache key.
    int legUniqueId = 1;
    ResultPb.Time.newBuilder();
    // Each recognised field sets a leg value and folds into the id; nested objects and arrays are
    // entered only for the named keys they contain.
    while (jp.nextToken() != JsonToken.END_OBJECT) {
      assertCurrentToken(jp, JsonToken.FIELD_NAME);
      String name = jp.getText();

      if (name.equals("aircraft")) {
        assertNextToken(jp, JsonToken.VALUE_STRING);
        String text = jp.getText();
        leg.setAircraft(text);
        legUniqueId = legUniqueId * 31 + text.hashCode();
      } else if (name.equals("arrival")) {
        assertNextToken(jp, JsonToken.VALUE_STRING);
        String text = jp.getText();
        leg.setArrival(FastDateTimeParser.parseBbxTime(text));
        legUniqueId = legUniqueId * 31 + text.hashCode();
      } else if (name.equals("co2Emissions")) {
        assertNextToken(jp, JsonToken.START_OBJECT);
        while (jp.nextToken() != JsonToken.END_OBJECT) {
          assertCurrentToken(jp, JsonToken.FIELD_NAME);
          name = jp.getText();

          if (name.equals("estimate")) {
            assertNextToken(jp, JsonToken.VALUE_NUMBER_INT);
            int estimate = jp.getIntValue();
            leg.setCo2Emissions(estimate);
            legUniqueId = legUniqueId * 31 + estimate;
          } else { // Skip unknown objects
            jp.nextToken();
            jp.skipChildren();
          }
        }
      } else if (name.equals("departure")) {
        assertNextToken(jp, JsonToken.VALUE_STRING);
        String text = jp.getText();
        leg.setDeparture(FastDateTimeParser.parseBbxTime(text));
        legUniqueId = legUniqueId * 31 + text.hashCode();
      } else if (name.equals("destination")) {
        assertNextToken(jp, JsonToken.VALUE_STRING);
        String text = jp.getText();
        leg.setDestination(text);
        legUniqueId = legUniqueId * 31 + text.hashCode();
      } else if (name.equals("distance")) {
        assertNextToken(jp, JsonToken.VALUE_STRING);

        // Strip the "mi" off the distance, so "335mi" becomes 335.
        String dist = jp.getText();
        // For "335mi" the length is 5, so substring(0, 3) gives "335" and 335 is parsed; a value
        // with fewer than two characters throws StringIndexOutOfBoundsException and non-digits
        // throw NumberFormatException.
        int distInt = Integer.parseInt(dist.substring(0, dist.length() - 2));
        leg.setDistance(distInt);
        // Runs for every leg parsed, including legs later matched to a cached index, so a
        // solution's distance counts each of its legs.
        solutionDistance += distInt;
        legUniqueId = legUniqueId * 31 + distInt;
      } else if (name.equals("duration")) {
        assertNextToken(jp, JsonToken.VALUE_NUMBER_INT);
        int duration = jp.getIntValue();
        leg.setDuration(duration);
        legUniqueId = legUniqueId * 31 + duration;
      } else if (name.equals("flight")) {
        assertNextToken(jp, JsonToken.VALUE_STRING);
        String text = jp.getText();
        leg.setFlight(text);
        legUniqueId = legUniqueId * 31 + text.hashCode();
      } else if (name.equals("hash")) {
        assertNextToken(jp, JsonToken.VALUE_STRING);
        String text = jp.getText();
        leg.setHash(text);
        legUniqueId = legUniqueId * 31 + text.hashCode();
      } else if (name.equals("origin")) {
        assertNextToken(jp, JsonToken.VALUE_STRING);
        String text = jp.getText();
        leg.setOrigin(text);
        legUniqueId = legUniqueId * 31 + text.hashCode();
      } else if (name.equals("connection")) {
        assertNextToken(jp, JsonToken.START_OBJECT);

        ResultPb.Connection.Builder connection = ResultPb.Connection.newBuilder();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
          assertCurrentToken(jp, JsonToken.FIELD_NAME);
          name = jp.getText();

          if (name.equals("duration")) {
            assertNextToken(jp, JsonToken.VALUE_NUMBER_INT);
            int duration = jp.getIntValue();
            connection.setDuration(duration);
            legUniqueId = legUniqueId * 31 + duration;
          } else if (name.equals("warning")) {
            assertNextToken(jp, JsonToken.VALUE_STRING);
            String warning = jp.getText();
            connection.addWarning(warning);
            legUniqueId = legUniqueId * 31 + warning.hashCode();
          } else {
            jp.nextToken();
            jp.skipChildren();
          }
        }
        leg.setConnection(connection);
      } else if (name.equals("services")) {
        assertNextToken(jp, JsonToken.START_ARRAY);
        // Each services entry is an object; amenities are strings and meals are objects from which
        // only the code is kept.
        while (jp.nextToken() != JsonToken.END_ARRAY) {
          assertCurrentToken(jp, JsonToken.START_OBJECT);
          while (jp.nextToken() != JsonToken.END_OBJECT) {
            assertCurrentToken(jp, JsonToken.FIELD_NAME);
            name = jp.getText();
            if (name.equals("amenities")) {
              assertNextToken(jp, JsonToken.START_ARRAY);
              while (jp.nextToken() != JsonToken.END_ARRAY) {
                assertCurrentToken(jp, JsonToken.VALUE_STRING);
                String amenity = jp.getText();
                leg.addAmenity(amenity);
                legUniqueId = legUniqueId * 31 + amenity.hashCode();
              }
            } else if (name.equals("meals")) {
              assertNextToken(jp, JsonToken.START_ARRAY);
              while (jp.nextToken() != JsonToken.END_ARRAY) {
                assertCurrentToken(jp, JsonToken.START_OBJECT);
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                  assertCurrentToken(jp, JsonToken.FIELD_NAME);
                  name = jp.getText();
                  if (name.equals("code")) {
                    assertNextToken(jp, JsonToken.VALUE_STRING);
                    String mealCode = jp.getText();
                    leg.addMealCode(mealCode);
                    legUniqueId = legUniqueId * 31 + mealCode.hashCode();
                  } else { // Skip unknown objects
                    jp.nextToken();
                    jp.skipChildren();
                  }
                }
              }
            } else { // Skip unknown objects
              jp.nextToken();
              jp.skipChildren();
            }
          }
        }
      } else if (name.equals("operationalDisclosure")) {
        assertNextToken(jp, JsonToken.START_OBJECT);

        ResultPb.OperationalDisclosure.Builder disclosure =
            ResultPb.OperationalDisclosure.newBuilder();
        // Only disclosureText and carrier are read; the carrier goes into the disclosure's airline
        // code.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
          assertCurrentToken(jp, JsonToken.FIELD_NAME);
          name = jp.getText();

          if (name.equals("disclosureText")) {
            assertNextToken(jp, JsonToken.VALUE_STRING);
            String text = jp.getText();
            disclosure.setText(text);
            legUniqueId = legUniqueId * 31 + text.hashCode();
          } else if (name.equals("carrier")) {
            assertNextToken(jp, JsonToken.VALUE_STRING);
            String carrier = jp.getText();
            legUniqueId = legUniqueId * 31 + carrier.hashCode();
            disclosure.setAirlineCode(carrier);
          } else {
            jp.nextToken();
            jp.skipChildren();
          }
        }
        leg.setOperationalDisclosure(disclosure);
      } else if (name.equals("ext")) {
        assertNextToken(jp, JsonToken.START_OBJECT);

        while (jp.nextToken() != JsonToken.END_OBJECT) {
          assertCurrentToken(jp, JsonToken.FIELD_NAME);
          name = jp.getText();

          // As for segment connections, each key of the warnings object is a warning name whose
          // value must be true.
          if (name.equals("warnings")) {
            assertNextToken(jp, JsonToken.START_OBJECT);
            while (jp.nextToken() != JsonToken.END_OBJECT) {
              assertCurrentToken(jp, JsonToken.FIELD_NAME);
              String warning = jp.getText();
              assertNextToken(jp, JsonToken.VALUE_TRUE);
              leg.addWarning(warning);
              legUniqueId = legUniqueId * 31 + warning.hashCode();
            }
          } else { // Skip unknown objects
            jp.nextToken();
            jp.skipChildren();
          }
        }
      } else { // Skip unknown objects
        jp.nextToken();
        jp.skipChildren();
      }
    }

    // The cabin is folded in last, after all fields, using its proto enum number, so identical
    // legs flown in different cabins get different ids.
    leg.setCabin(cabin);
    legUniqueId = legUniqueId * 31 + cabin.getNumber();

    // Overflow of the unique id is harmless; it is only a local hash.
    leg.setUniqueId(legUniqueId);
  }
}
