/*
 * Stand-in for the cloud video API server, which can't be had here. It was written from the
 * SDK's own signing rules (the comments of AuthCenter and MiguAuthPublicParamEntity), in its own
 * code: for any path, GET or POST, it checks the token and the expiry, answers 401 naming the
 * check that failed, or 200 echoing what it received. JDK only, loopback only, no state.
 *
 * Start: java stubs/ApiServerStub.java PORT SECRET_KEY
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class ApiServerStub {

    public static void main(String[] args) throws Exception {
        String secretKey = args[1];
        HttpServer server = HttpServer.create(
            new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, secretKey);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        System.out.println("ApiServerStub listening on 127.0.0.1:" + args[0]);
    }

    private static void answer(HttpExchange exchange, String secretKey) throws Exception {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // TreeMap keeps keys in String natural order, as the signer sorts them.
        Map<String, String> params = new TreeMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
        }
        String token = params.remove("token");
        StringJoiner echo = new StringJoiner(",");
        params.forEach((key, value) -> echo.add(quote(key) + ":" + quote(value)));

        params.put("body", body.isEmpty() ? "%5B%5D" : encodeAsRFC3986(body));
        StringJoiner data = new StringJoiner("&");
        params.forEach((key, value) -> data.add(key + "=" + value));
        String failed = !hmacSha256Hex(secretKey, data.toString()).equals(token) ? "token"
            : Long.parseLong(params.getOrDefault("expired", "0")) < System.currentTimeMillis()
            ? "expired" : null;

        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String answer = failed != null ? "{\"failed\":" + quote(failed) + "}"
            : "{\"method\":" + quote(method) + ",\"path\":" + quote(path) + ",\"params\":{" + echo
            + "},\"body\":" + quote(body) + "}";
        int status = failed != null ? 401 : 200;
        System.out.println(status + " " + method + " " + path);

        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** %XX to UTF-8; a + stays a +. */
    private static String decode(String value) {
        return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** Everything outside A-Z a-z 0-9 - . _ ~ is encoded, a space as %20. */
    private static String encodeAsRFC3986(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20")
            .replace("*", "%2A").replace("%7E", "~");
    }

    private static String hmacSha256Hex(String secretKey, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return String.format("%064x",
            new BigInteger(1, mac.doFinal(data.getBytes(StandardCharsets.UTF_8))));
    }

    private static String quote(String value) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            sb.append(c == '"' || c == '\\' ? "\\" + c
                : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return sb.append('"').toString();
    }
}
