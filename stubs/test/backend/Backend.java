// Small working replacement of the app's back end (MCC config tables, the /rpc methods and the
// account-profile check), served over HTTPS on 127.0.0.1:443 in the JVM that starts it. It answers
// from the data file named by the system property backend.data (default stubs/backend.json), read
// anew on each request, and from the request itself; its key is the trust store's.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class Backend {

    private static HttpsServer server;

    /** Starts serving once per JVM; a bound port means another class loader already serves it. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException alreadyServing) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Backend::handle);
        server.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("backend.data", "stubs/backend.json"))), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            if (path.endsWith("/Accounts/RetrieveAccountProfile/")) {
                String token = exchange.getRequestHeaders().getFirst("AuthKey");
                String state = data.getJSONObject("tokens").optString(token == null ? "" : token);
                status = state.equals("valid") ? 200 : 400;
                body = status == 200 ? new JSONObject().put("authKey", token).toString()
                        : new JSONObject().put("responseJSON", new JSONObject().put("Code", state.equals("expired") ? 23 : 1)).toString();
            } else if (path.equals("/rpc")) {
                body = rpc(data, exchange);
            } else if (data.getJSONObject("mccTables").has(path.substring(1))) {
                body = data.getJSONObject("mccTables").getJSONArray(path.substring(1)).toString();
            } else {
                status = 404;
                body = "{}";
            }
        } catch (Exception e) {
            status = 500;
            body = JSONObject.quote(String.valueOf(e));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Answers {"result":...,"error":null}, or {"error":...} without a result. */
    private static String rpc(JSONObject data, HttpExchange exchange) throws Exception {
        JSONObject call = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> app = new HashMap<String, String>();
        for (String pair : String.valueOf(exchange.getRequestHeaders().getFirst("app")).split(";")) {
            String[] kv = pair.split("=", 2);
            app.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        String tenant = String.valueOf(app.get("tenant"));
        Object result = null;
        String error;
        switch (call.getString("method")) {
            case "Ey.getLocalNotificationInfo":
                String identifier = call.getJSONObject("params").getString("identifier");
                JSONObject held = data.getJSONObject("notifications").optJSONObject(tenant);
                result = held == null ? null : held.optJSONObject(identifier);
                error = "no notification for " + identifier + " at tenant " + tenant;
                break;
            case "Ey.getTimeline":
                String token = exchange.getRequestHeaders().getFirst("htcAuthToken");
                if ("valid".equals(data.getJSONObject("tokens").optString(token == null ? "" : token))) {
                    result = data.getJSONObject("stories").optJSONArray(tenant);
                }
                error = "no timeline for this token at tenant " + tenant;
                break;
            default:
                error = "unknown method " + call.getString("method");
        }
        return result == null ? new JSONObject().put("error", error).toString()
                : new JSONObject().put("result", result).put("error", JSONObject.NULL).toString();
    }
}
