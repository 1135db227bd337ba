// Stand-in for the card issuer's API server, which cannot be had here: a small working
// replacement on the JDK's HTTP server. It loads users and cardholders from a JSON data file
// (issuer-api-data.json beside this folder is a sample) and serves, under /api/:
//   POST Token/GetToken {"Email","Password"}      -> a new token as a JSON string
//   GET  GoogleOPC/GetAddress?chid=...            -> the cardholder's address
//   GET  GoogleOPC/GetCardTokensAsync?chid=...    -> the token references issued for the card
//   GET  GoogleOPC/GetGoogleOPC?chid=...          -> a new token reference, in an opaque payment card
// The GoogleOPC calls take "Authorization: Bearer <token>"; failures carry a "Message" body.
package issuerapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class IssuerApiStandIn {
    private final JsonObject data;
    private final Set<String> issuedTokens = new HashSet<>();
    private final HttpServer server;

    /** Listens on the loopback address; port 0 takes a free port. */
    public IssuerApiStandIn(int port, Path dataFile) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/Token/GetToken", this::getToken);
        server.createContext("/api/GoogleOPC/", this::googleOpc);
        server.start();
    }

    /** The base URL that the provisioning library's pfsprovision.apiUrl setting takes. */
    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: IssuerApiStandIn <port> <data file>");
            System.exit(2);
        }
        IssuerApiStandIn api = new IssuerApiStandIn(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Issuer API stand-in listening: -Dpfsprovision.apiUrl=" + api.apiUrl());
    }

    private synchronized void getToken(HttpExchange exchange) throws IOException {
        JsonElement body;
        try (InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            body = JsonParser.parseReader(reader);
        } catch (RuntimeException e) {
            body = null;
        }
        if ("POST".equals(exchange.getRequestMethod()) && body != null && body.isJsonObject()) {
            for (JsonElement user : data.getAsJsonArray("users")) {
                if (user.getAsJsonObject().get("Email").equals(body.getAsJsonObject().get("Email"))
                        && user.getAsJsonObject().get("Password").equals(body.getAsJsonObject().get("Password"))) {
                    String token = UUID.randomUUID().toString();
                    issuedTokens.add(token);
                    send(exchange, 200, new JsonPrimitive(token));
                    return;
                }
            }
        }
        send(exchange, 400, message("The user name or password is incorrect."));
    }

    private synchronized void googleOpc(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !issuedTokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            send(exchange, 401, message("Authorization has been denied for this request."));
            return;
        }
        String chid = query(exchange, "chid");
        JsonObject cardholder = null;
        for (JsonElement candidate : data.getAsJsonArray("cardholders")) {
            if (candidate.getAsJsonObject().get("chid").getAsString().equals(chid)) {
                cardholder = candidate.getAsJsonObject();
            }
        }
        if (cardholder == null) {
            send(exchange, 404, message("No cardholder with chid " + chid + "."));
            return;
        }
        JsonArray references = cardholder.getAsJsonArray("tokenReferences");
        switch (exchange.getRequestURI().getPath().substring("/api/GoogleOPC/".length())) {
            case "GetAddress":
                send(exchange, 200, cardholder.get("address"));
                break;
            case "GetCardTokensAsync":
                if (references.size() == 0) {
                    send(exchange, 404, message("No tokens for chid " + chid + "."));
                } else {
                    send(exchange, 200, references);
                }
                break;
            case "GetGoogleOPC":
                String reference = "DWSPMC" + UUID.randomUUID().toString().replace("-", "").toUpperCase();
                references.add(reference);
                JsonObject card = new JsonObject();
                card.addProperty("tokenReference", reference);
                card.addProperty("lastFour", cardholder.get("lastFour").getAsString());
                card.add("identityVerification", cardholder.get("identityVerification"));
                send(exchange, 200, new JsonPrimitive(
                        Base64.getEncoder().encodeToString(card.toString().getBytes(StandardCharsets.UTF_8))));
                break;
            default:
                send(exchange, 404, message("No such call."));
        }
    }

    private static String query(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name) && parts.length == 2) {
                return URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static JsonObject message(String text) {
        JsonObject body = new JsonObject();
        body.addProperty("Message", text);
        return body;
    }

    private static void send(HttpExchange exchange, int status, JsonElement body) throws IOException {
        byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
