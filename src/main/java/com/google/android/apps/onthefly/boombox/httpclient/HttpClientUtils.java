package com.google.android.apps.onthefly.boombox.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;

/**
 * Gzip helpers for requests to and responses from the boombox service.
 */
public class HttpClientUtils {
  private HttpClientUtils() {}

  /** Asks the server for a gzip-compressed response. */
  public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
    request.addHeader("Accept-Encoding", "gzip");
  }

  /** Returns the entity's content, unzipped if its Content-Encoding is gzip. */
  public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
    InputStream content = entity.getContent();
    Header encoding = entity.getContentEncoding();
    if (content != null && encoding != null && encoding.getValue().contains("gzip")) {
      return new GZIPInputStream(content);
    }
    return content;
  }
}
