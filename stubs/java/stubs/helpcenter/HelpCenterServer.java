// Stand-in for the help center that helplib asks (HelpActivityUtil's content request, and
// MetricReporterTask's click reports). It listens on 127.0.0.1, answers each content request with
// a new help session and the topics and answers of stubs/helpcenter/help.txt, in the JSON that
// HelpActivity parses, and keeps the click reports it is sent. Run it from the project root:
//   java stubs.helpcenter.HelpCenterServer [port]     (prints the port it listens on)
package stubs.helpcenter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ArrayNode;
import org.codehaus.jackson.node.JsonNodeFactory;
import org.codehaus.jackson.node.ObjectNode;

public final class HelpCenterServer {
  static final Path DATA = Paths.get("stubs/helpcenter/help.txt");

  private final ObjectMapper mapper = new ObjectMapper();
  private final ArrayNode topics;
  private final AtomicInteger sessions = new AtomicInteger();
  private final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();
  private final HttpServer http;

  private HelpCenterServer(int port, ArrayNode topics) throws IOException {
    this.topics = topics;
    http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    http.createContext("/", this::serve);
    http.start();
  }

  public static HelpCenterServer start(int port) throws IOException {
    return new HelpCenterServer(port, read(DATA));
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public void stop() {
    http.stop(0);
  }

  /** The click reports received so far, each as its query parameters. */
  public List<Map<String, String>> reports() {
    return reports;
  }

  public static void main(String[] args) throws IOException {
    System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).port());
  }

  /** Reads "= topic" and "== article" titles, each article followed by the lines of its answer. */
  static ArrayNode read(Path file) throws IOException {
    ArrayNode topics = JsonNodeFactory.instance.arrayNode();
    ObjectNode article = null;
    int id = 0;
    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
      line = line.trim();
      if (line.startsWith("==")) {
        ObjectNode topic = (ObjectNode) topics.get(topics.size() - 1);
        article = entry(((ArrayNode) topic.get("articles")).addObject(), line.substring(2),
            "/answer/" + ++id);
        article.put("answer", "");
      } else if (line.startsWith("=")) {
        entry(topics.addObject(), line.substring(1), "/topic/" + ++id).putArray("articles");
        article = null;
      } else if (article != null && !line.isEmpty() && !line.startsWith("#")) {
        String answer = article.get("answer").getTextValue();
        article.put("answer", answer.isEmpty() ? line : answer + " " + line);
      }
    }
    return topics;
  }

  private static ObjectNode entry(ObjectNode node, String title, String url) {
    node.put("title", title.trim());
    node.put("url", url);
    return node;
  }

  private void serve(HttpExchange exchange) throws IOException {
    try {
      String path = exchange.getRequestURI().getPath();
      if (path.equals("/mobile/help/content") && exchange.getRequestMethod().equals("POST")) {
        Map<String, String> form =
            params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        ObjectNode answer = mapper.createObjectNode();
        answer.put("sessionId", "session-" + sessions.incrementAndGet());
        answer.put("productId", form.get("hc"));
        answer.put("bucket", form.get("package"));
        answer.put("openInBrowser", false);
        answer.put("topics", topics);
        byte[] body = mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      } else if (path.equals("/tools/feedback/metric/report")) {
        reports.add(params(exchange.getRequestURI().getRawQuery()));
        exchange.sendResponseHeaders(204, -1);
      } else {
        exchange.sendResponseHeaders(404, -1);
      }
    } finally {
      exchange.close();
    }
  }

  private static Map<String, String> params(String encoded) {
    Map<String, String> params = new LinkedHashMap<>();
    for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
      int equals = pair.indexOf('=');
      if (equals > 0) {
        params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
      }
    }
    return params;
  }
}
