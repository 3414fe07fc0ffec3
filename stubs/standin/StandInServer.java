// Stand-in for two outside servers that can't be had here, in one small local HTTP server:
// the currency rates service (free.currencyconverterapi.com, /api/v5/convert) and the vendor's
// update server (AppConfig.url, /apps/index.php). The app keeps its addresses: while this server
// runs, the JVM's http.proxyHost/http.proxyPort point at it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads the rates file into a map, then serves on a free loopback port and points the JVM's
 * plain-HTTP proxy at it, so construction must finish before the app makes requests, and stop()
 * undoes both. Each request is answered from the map or latestVersion with fixed JSON, and any
 * other path gets an empty 404. Calls are recorded in rateQueries and versionChecks.
 */
public class StandInServer {
    private static final String RATES_FILE = "stubs/rates.csv"; //code,units per US dollar

    private HttpServer server;
    private Map<String, Double> rates = new HashMap<String, Double>();
    private int latestVersion;
    public final List<String> rateQueries = Collections.synchronizedList(new ArrayList<String>()); //the q of each rates request
    public volatile int versionChecks;

    public StandInServer(int latestVersion) throws IOException {
        this.latestVersion = latestVersion;
        for (String line : Files.readAllLines(Paths.get(RATES_FILE))) {
            String[] fields = line.split(",");
            rates.put(fields[0], Double.parseDouble(fields[1]));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) for (String pair : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            params.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        String path = exchange.getRequestURI().getPath();
        String answer;
        if (path.equals("/api/v5/convert")) answer = convert(params.get("q"));
        else if (path.equals("/apps/index.php")) answer = checkVersion(params);
        else answer = null;

        byte[] body = (answer == null ? "" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    //{"A_B":{"val":r},...}, r = rate(B)/rate(A); an unknown pair is left out
    private String convert(String q) {
        rateQueries.add(q);
        StringBuilder answer = new StringBuilder();
        for (String pair : q == null ? new String[0] : q.split(",")) {
            String[] codes = pair.split("_");
            if (codes.length != 2 || !rates.containsKey(codes[0]) || !rates.containsKey(codes[1])) continue;
            answer.append(answer.length() == 0 ? "" : ",").append("\"").append(pair).append("\":{\"val\":")
                    .append(rates.get(codes[1]) / rates.get(codes[0])).append("}");
        }
        return "{" + answer + "}";
    }

    //{"update":"YES","message":...} when the app's version is older than the latest
    private String checkVersion(Map<String, String> params) {
        versionChecks++;
        int version;
        try {
            version = Integer.parseInt(params.get("version"));
        } catch (Exception ex) {
            version = latestVersion;
        }
        if ("versioncheck".equals(params.get("action")) && version < latestVersion)
            return "{\"update\":\"YES\",\"message\":\"Version " + latestVersion + " is available.\"}";
        return "{\"update\":\"NO\"}";
    }
}
