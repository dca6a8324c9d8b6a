/*
 * Sends Boombox queries as JSON over HTTP POST and turns the streamed JSON reply into a Result.
 * summarize and search stamp the configured version and key onto the query and serialize it with
 * the shared ObjectMapper. request posts that text to the service URL and passes the response to
 * handleResponse. handleResponse rejects failed statuses, then fills a ResultPb.Result builder
 * from the "result" object, handing unknown fields to the ResultContentHandler registered for that
 * name.
 */
package com.google.android.apps.onthefly.boombox;

import com.google.android.apps.onthefly.boombox.httpclient.HttpClientUtils;
import com.google.android.apps.onthefly.boombox.input.Search;
import com.google.android.apps.onthefly.boombox.input.Summarize;
import com.google.android.apps.onthefly.boombox.proto.ResultPb;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Synchronous JSON client for boombox.
 */
public class JsonHttpBoomboxClient implements BoomboxClient {
  private static final String UTF8 = "UTF-8";
  private final HttpClient httpClient;
  private final URI serviceUrl;
  private final String apiVersion;
  private final String apiKey;
  private final ObjectMapper mapper;
  private final Map<String, ResultContentHandler> handlers = Maps.newHashMap();

  @Inject
  public JsonHttpBoomboxClient(HttpClient httpClient,
                               @Named("bbx.url") URI serviceUrl,
                               @Named("bbx.api_version") String apiVersion,
                               @Named("bbx.api_key") String apiKey,
                               ObjectMapper objectMapper,
                               List<ResultContentHandler> contentHandlers) {
    this.httpClient = httpClient;
    this.serviceUrl = serviceUrl;
    this.apiVersion = apiVersion;
    this.apiKey = apiKey;
    this.mapper = objectMapper;
    // Handlers are keyed by property name; if two handlers report the same name, the later one in
    // the list replaces the earlier one.
    for (ResultContentHandler handler : contentHandlers) {
      handlers.put(handler.getPropertyName(), handler);
    }
  }

  @Override
  public Result summarize(Summarize queryObj) throws HttpResponseException,
      JsonProcessingException, ClientProtocolException, IOException {
    // Mutates the caller's query object, so the version and key stay set on it after the call.
    queryObj.setVersion(apiVersion);
    queryObj.setKey(apiKey);
    return request(mapper.writeValueAsString(queryObj));
  }

  @Override
  public Result search(Search queryObj) throws HttpResponseException,
      ClientProtocolException, IOException {
    queryObj.setVersion(apiVersion);
    queryObj.setKey(apiKey);
    return request(mapper.writeValueAsString(queryObj));
  }

  private HttpPost createRequest() {
    HttpPost httpPost = new HttpPost(serviceUrl);
    // Asks for a gzip-encoded reply, which handleResponse later decodes through
    // getUngzippedContent.
    httpPost.setHeader("Content-Type", "text/x-json");
    HttpClientUtils.modifyRequestToAcceptGzipResponse(httpPost);
    return httpPost;
  }

  @Override
  public Result request(String rawJsonQuery) throws HttpResponseException,
       ClientProtocolException, IOException {
    HttpPost httpPost = createRequest();

    HttpEntity requestEntity;
    try {
      requestEntity = new StringEntity(rawJsonQuery, UTF8);
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError(e);
    }
    httpPost.setEntity(requestEntity);

    HttpResponse httpResponse = httpClient.execute(httpPost);

    // Thread.interrupted clears the flag, so it is set again before throwing, letting callers
    // still see the interruption.
    if (Thread.interrupted()) {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("Interrupted while parsing solution list");
    }

    return handleResponse(httpResponse);
  }

  public Result handleResponse(HttpResponse httpResponse)
      throws JsonParseException, HttpResponseException, IOException {
    StatusLine statusLine = httpResponse.getStatusLine();
    // The pattern accepts a type such as "text/x-json; charset=UTF-8" but not "application/json".
    // An error reply of the latter type therefore throws HttpResponseException instead of being
    // parsed.
    if (statusLine.getStatusCode() != 200) {
      Header contentType = httpResponse.getFirstHeader("Content-Type");

      // A non-200 response is still parsed if it carries a JSON body.
      if (httpResponse.getEntity() == null || contentType == null
          || !contentType.getValue().matches("text/(x-)?json(;.*)?")) {
        if (httpResponse.getEntity() != null) {
          // Draining the body before throwing lets the HTTP client release the connection.
          httpResponse.getEntity().consumeContent();
        }
        throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
      }
    }

    InputStream bodyContent = HttpClientUtils.getUngzippedContent(httpResponse.getEntity());
    return handleResponse(bodyContent);
  }

  /**
   * Expects the body to be an object whose first field is "result". The stream is closed in the
   * finally block whether parsing succeeds or throws.
   */
  public Result handleResponse(InputStream in) throws JsonParseException, IOException {
    try {
      ResultPb.Result.Builder result;

      result = ResultPb.Result.newBuilder();

      // Stamp the result with the current system time and a zero offset.
      result.setTime(ResultPb.Time.newBuilder()
          .setTimestamp(System.currentTimeMillis())
          .setTimezoneOffset(0)
          .build());

      JsonParser json = mapper.getJsonFactory().createJsonParser(in);

      JsonAssertions.assertNextToken(json, JsonToken.START_OBJECT);

      JsonAssertions.assertNextToken(json, JsonToken.FIELD_NAME);  //  result
      if (!json.getText().equals("result")) {
        throw new JsonParseException("Expected 'result', got '"
            + json.getCurrentName() + "'", json.getCurrentLocation());
      }

      JsonAssertions.assertNextToken(json, JsonToken.START_OBJECT);  // Start of result.

      String name;
      // Loops over the tokens of the "result" object only and stops at that object's closing
      // brace, so anything after it in the outer object is never read.
      while (json.nextToken() != JsonToken.END_OBJECT) {
        if (Thread.interrupted()) {
          Thread.currentThread().interrupt();
          throw new InterruptedIOException("Interrupted while parsing response");
        }

        JsonToken token = json.getCurrentToken();
        if (token != JsonToken.FIELD_NAME) {
          continue;
        }
        name = json.getText();

        if (name.equals("datacenter")) {
          // nextTextValue moves onto the value and returns its text, or null when the value is not
          // a string.
          result.setDataCenterId(json.nextTextValue());
        } else if (name.equals("id")) {
          result.setId(json.nextTextValue());
        } else if (name.equals("error")) {
          // Error content.
          JsonAssertions.assertNextToken(json, JsonToken.START_OBJECT);

          String type = null;
          String code = null;
          String message = null;
          // Reads type, message and code from the error object; other fields are skipped whole,
          // and missing ones stay null.
          while (json.nextToken() != JsonToken.END_OBJECT) {
            JsonAssertions.assertCurrentToken(json, JsonToken.FIELD_NAME);
            name = json.getText();

            if (name.equals("type")) {
              type = json.nextTextValue();
            } else if (name.equals("message")) {
              message = json.nextTextValue();
            } else if (name.equals("code")) {
              code = json.nextTextValue();
            } else {
              // Moving onto the value first lets skipChildren jump past a nested object or array;
              // for a scalar it leaves the parser on that value.
              json.nextToken();
              json.skipChildren();
            }
          }

          ResultPb.Error.Builder error = ResultPb.Error.newBuilder();
          error.setType(type);
          error.setMessage(message);
          if (code != null) {
            error.setCode(code);
          }
          result.setError(error);
        } else if (name.equals("session")) {
          result.setSessionId(json.nextTextValue());
        } else if (name.equals("solutionCount")) {
          // nextIntValue(0) yields 0 when the value is not an integer.
          result.setNumSolutions(json.nextIntValue(0));
        } else if (name.equals("solutionSet")) {
          result.setSolutionSetId(json.nextTextValue());
        } else {
          ResultContentHandler h = handlers.get(name);
          if (h != null) {
            // The handler sees only a count set by a solutionCount field that came before its own
            // field in the result object.
            h.setSolutionCount(result.getNumSolutions());
            // The loop resumes from wherever the handler leaves the parser, so the handler has to
            // consume its whole value.
            h.handle(result, json);
          } else {
            json.nextToken();
            json.skipChildren();
          }
        }
      }  // End of while loop until current token is END_OBJECT

      return new Result(result);
    } finally {
      in.close();
    }
  }

  @Override
  public void shutdown() {
    // Shuts down the client's connection manager, so this client cannot send further requests
    // after the call.
    httpClient.getConnectionManager().shutdown();
  }
}
