package israelpost;

/*
 * Stand-in for the Israel Post tracking service, which can't be reached here: an HTTP server on
 * loopback that answers both of the app's URL forms (Utils.POST_URL and POST_URL_FALLBACK) by
 * looking up the itemcode parameter in the records it was given, as {"itemcodeinfo": "<record>"},
 * and with the no-data phrase for a code it doesn't hold. start() points the JVM's HTTP proxy
 * setting at it, so the app's requests reach it unchanged.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TrackingServer {

    private final Map<String, String> mRecords;
    private final String mNoData;
    private final List<String> mRequestedPaths = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer mServer;

    /**
     * @param records tracking records by item code; later changes to the map are served too
     * @param noData  the answer for a code that has no record
     */
    public TrackingServer(Map<String, String> records, String noData) {
        mRecords = records;
        mNoData = noData;
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/itemtrace.nsf/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        mServer.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
    }

    /**
     * @return the paths asked for, oldest first
     */
    public List<String> getRequestedPaths() {
        return mRequestedPaths;
    }

    /**
     * Stops answering. The proxy setting stays, so later requests fail instead of reaching the real
     * service.
     */
    public void stop() {
        mServer.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        mRequestedPaths.add(exchange.getRequestURI().getPath());
        String record = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String parameter : (query == null ? "" : query).split("&")) {
            if (parameter.startsWith("itemcode=")) {
                record = mRecords.get(URLDecoder.decode(parameter.substring(9), "UTF-8"));
            }
        }
        byte[] body;
        try {
            body = new JSONObject().put("itemcodeinfo", record == null ? mNoData : record).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
