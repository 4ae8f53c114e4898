// Stand-in for the ad configuration server: answers GET ?appid=ID on a loopback port with {"data": …},
// the app's entry of a JSON file, and 404 for an app id that the file lacks.
package io.dcloud.host;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigServer {
    public final AtomicInteger requests = new AtomicInteger();
    private final HttpServer server;

    public AdConfigServer(String configFile) throws IOException, JSONException {
        JSONObject apps = new JSONObject(new String(Files.readAllBytes(Paths.get(configFile)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String query = exchange.getRequestURI().getQuery();
            JSONObject entry = query == null ? null : apps.optJSONObject(query.replaceFirst("^appid=", ""));
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            try {
                if (entry != null) {
                    body = new JSONObject().put("data", entry).toString().getBytes(StandardCharsets.UTF_8);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            System.out.println("  ad configuration server: " + query + " -> " + (entry == null ? 404 : 200));
            exchange.sendResponseHeaders(entry == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The address that the setting dcloud.ad.server takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
