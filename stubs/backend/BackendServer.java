/*
 * Stand-in for the account backend (a server that can't be had here). It does the backend's work
 * for the app on this machine: it issues link codes for accounts (as the account's profile page
 * does), pairs each code once into a device with its own token, stores the samples that a live
 * device posts under its account (a re-sent sample id replaces the earlier one), answers 401 to an
 * unknown or deleted token, deletes devices and lists what an account has stored.
 *
 *   POST   /link-codes {"account": "..."}  -> {"code": "...", "link": "cylato://health-connect?code=..."}
 *   POST   /pair {"code": "..."}           -> {"token": "...", "id": "...", "account": "..."}
 *   POST   /samples {"samples": [...]}     (Authorization: Bearer <token>) -> {"stored": n}
 *   DELETE /device                         (Authorization: Bearer <token>) -> 204
 *   GET    /samples?account=...           -> {"samples": [...]}
 * Failures are a 4xx status with {"error": "<message for the user>"}.
 *
 * Start alone: mvn -q test-compile exec:exec -Dstart.main=backend.BackendServer -Dstart.args=8080
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BackendServer {
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> openCodes = new HashMap<>();       // code -> account
    private final Map<String, JSONObject> devices = new HashMap<>();      // token -> device
    private final Map<String, Map<String, JSONObject>> samples = new HashMap<>(); // account -> id -> sample
    private final HttpServer server;

    private BackendServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the server on 127.0.0.1 at the given port (0: any free port). */
    public static BackendServer start(int port) throws IOException {
        BackendServer backend = new BackendServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        backend.server.createContext("/", backend::handle);
        backend.server.start();
        return backend;
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening at " + backend.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String answer;
        try {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
            synchronized (this) {
                JSONObject result;
                switch (route) {
                    case "POST /link-codes": result = issueCode(body.getString("account")); break;
                    case "POST /pair": result = pair(body.optString("code")); break;
                    case "POST /samples": result = store(device(token), body.getJSONArray("samples")); break;
                    case "DELETE /device": devices.remove(device(token).getString("token")); result = null; break;
                    case "GET /samples": result = list(exchange.getRequestURI().getRawQuery()); break;
                    default: throw new Failure(404, "No existe esa ruta.");
                }
                answer = result == null ? "" : result.toString();
            }
            status = answer.isEmpty() ? 204 : 200;
        } catch (Failure failure) {
            status = failure.status;
            answer = "{\"error\": " + JSONObject.quote(failure.getMessage()) + "}";
        } catch (JSONException e) {
            status = 400;
            answer = "{\"error\": \"La petición no es válida.\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject issueCode(String account) throws JSONException {
        String code = randomText(30);
        openCodes.put(code, account);
        return new JSONObject().put("code", code).put("link", "cylato://health-connect?code=" + code);
    }

    private JSONObject pair(String code) throws JSONException {
        String account = openCodes.remove(code);
        if (account == null) {
            throw new Failure(400, "Este código no es válido o ya se ha usado. Genera otro en tu perfil.");
        }
        JSONObject device = new JSONObject().put("token", randomText(32)).put("id", randomText(12)).put("account", account);
        devices.put(device.getString("token"), device);
        return device;
    }

    private JSONObject device(String token) throws JSONException {
        JSONObject device = token == null ? null : devices.get(token);
        if (device == null) {
            throw new Failure(401, "La vinculación ya no es válida.");
        }
        return device;
    }

    private JSONObject store(JSONObject device, JSONArray posted) throws JSONException {
        Map<String, JSONObject> stored = samples.computeIfAbsent(device.getString("account"), a -> new LinkedHashMap<>());
        for (int i = 0; i < posted.length(); i++) {
            JSONObject sample = posted.getJSONObject(i);
            stored.put(sample.getString("id"), sample);
        }
        return new JSONObject().put("stored", posted.length());
    }

    private JSONObject list(String query) throws JSONException {
        String account = null;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("account=")) {
                account = URLDecoder.decode(pair.substring(8), StandardCharsets.UTF_8);
            }
        }
        if (account == null) {
            throw new Failure(400, "Falta la cuenta.");
        }
        return new JSONObject().put("samples", new JSONArray(samples.getOrDefault(account, Map.of()).values()));
    }

    private String randomText(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
