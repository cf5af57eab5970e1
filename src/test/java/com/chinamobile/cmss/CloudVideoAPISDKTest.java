/*
 * Runs the SDK's signing and sending end to end. Before each test a loopback HttpServer starts,
 * and its handler stores the method, content type, path, raw query and body of the last request in
 * fields that the assertions read after the call returns. params turns that query into sorted,
 * decoded pairs. assertTokenCovers then recomputes HMAC-SHA256 over them with a body entry put
 * back, so a test passes only if the token covers every parameter sent plus the body in its
 * encoded form.
 */
package com.chinamobile.cmss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONAware;
import com.alibaba.fastjson.JSONObject;
import com.chinamobile.cmss.dto.MiguAuthPublicParamEntity;
import com.chinamobile.cmss.util.AuthCenter;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.util.StreamUtils;

/**
 * Drives the SDK as a caller does, against an HttpServer on loopback that records each request;
 * the path /deny answers 401.
 */
public class CloudVideoAPISDKTest {

    /**
     * The same key goes to initV2 and to assertTokenCovers; the recomputed tokens match only while
     * both use it.
     */
    private static final String KEY = "test-secret-key";

    private HttpServer server;

    private String domain;

    private String method;

    private String contentType;

    private String path;

    private String rawQuery;

    private String body;

    private CloudVideoAPISDK.MiGuAuthCenter center;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            path = exchange.getRequestURI().getPath();
            rawQuery = exchange.getRequestURI().getRawQuery();
            body = StreamUtils.copyToString(exchange.getRequestBody(), StandardCharsets.UTF_8);
            // Only /deny gets 401, which getThrowsWhenServerRefuses relies on; every other path
            // gets 200 and the body ok.
            int status = "/deny".equals(path) ? 401 : 200;
            // The length 2 must match the two bytes of ok written next.
            exchange.sendResponseHeaders(status, 2);
            exchange.getResponseBody().write("ok".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        domain = "http://127.0.0.1:" + server.getAddress().getPort();
        center = CloudVideoAPISDK.initV2(10001, "secret-id", KEY);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void getSendsJSONObjectEntriesAsSigned() throws Exception {
        JSONObject params = new JSONObject();
        params.put("title", "中文 标题");
        params.put("filter", JSONObject.parseObject("{\"x\":1}"));
        params.put("uid", 42);
        params.put("query", "a&b=c");

        assertEquals("ok", center.get(domain, "/video/list", params));

        Map<String, String> received = params(rawQuery);
        assertEquals("GET /video/list", method + " " + path);
        assertEquals("200001", received.get("apiId"));
        assertEquals("42", received.get("uid"));
        assertEquals("secret-id", received.get("secretId"));
        assertEquals("v2.0", received.get("grant_type"));
        assertEquals("中文 标题", received.get("title"));
        assertEquals("{\"x\":1}", received.get("filter"));
        assertEquals("a&b=c", received.get("query"));
        // The expiry is one hour: 3600000 ms after currentTimeStamp.
        assertEquals(8, received.get("random").length());
        assertEquals(3600000, Long.parseLong(received.get("expired"))
            - Long.parseLong(received.get("currentTimeStamp")));
        assertFalse(received.containsKey("body"));
        // A GET carries no body, so the token is checked against the empty-body marker %5B%5D.
        assertTokenCovers(received, "%5B%5D");
    }

    @Test
    public void getSendsObjectFieldsOrPublicParametersOnly() throws Exception {
        // Query is not a JSONObject, and its private field page is still sent, as 7.
        center.get(domain, "/video", new Query());
        Map<String, String> received = params(rawQuery);
        assertEquals("7", received.get("page"));
        // Query has no uid, so the 10001 from initV2 is sent; in the first test, uid 42 from
        // params replaces it.
        assertEquals("10001", received.get("uid"));
        assertTokenCovers(received, "%5B%5D");

        center.get(domain, "/video", null);
        received = params(rawQuery);
        // With null params, eight entries arrive: the seven public ones checked in the first test,
        // plus token.
        assertEquals(8, received.size());
        assertTokenCovers(received, "%5B%5D");
    }

    @Test
    public void postSendsRawBodyAndSignsItEncoded() throws Exception {
        JSONObject json = new JSONObject();
        json.put("a", 1);

        assertEquals("ok", center.post(domain, "/video", json));

        assertEquals("POST {\"a\":1}", method + " " + body);
        assertEquals("application/json; charset=utf-8", contentType);
        Map<String, String> received = params(rawQuery);
        assertFalse(received.containsKey("body"));
        // The raw body {"a":1} is signed in percent-encoded form and stays out of the query.
        assertTokenCovers(received, "%7B%22a%22%3A1%7D");
    }

    @Test
    public void getSignsItsOwnParametersWhenAPostComesBetween() throws Exception {
        // This second center uses the same key, and its post runs in the middle of the outer GET,
        // while the outer GET's params are being serialized.
        CloudVideoAPISDK.MiGuAuthCenter other = CloudVideoAPISDK.initV2(10001, "secret-id", KEY);
        JSONObject params = new JSONObject();
        // Serializing this value posts through another center, as another thread may do meanwhile.
        params.put("n", (JSONAware) () -> {
            try {
                other.post(domain, "/video", new JSONObject());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return "1";
        });

        center.get(domain, "/video", params);

        Map<String, String> received = params(rawQuery);
        assertEquals("GET 1", method + " " + received.get("n"));
        // The token must still cover the GET's own empty body, not the JSON body of the inner
        // post.
        assertTokenCovers(received, "%5B%5D");
    }

    @Test
    public void getThrowsWhenServerRefuses() {
        try {
            center.get(domain, "/deny", null);
            fail("a 401 answer must throw");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("401"));
        }
    }

    @Test
    public void getTokenAcceptsGetAndPostInAnyCase() throws Exception {
        // Method names match in any case, and the result is 64 lowercase hex digits, the size of
        // an HMAC-SHA256 output.
        assertTrue(center.getToken(new Query(), "GET").matches("[0-9a-f]{64}"));
        assertTrue(center.getToken(new JSONObject(), "Post").matches("[0-9a-f]{64}"));
        for (String method : new String[] {"put", null}) {
            try {
                center.getToken(null, method);
                fail(method + " must throw");
            } catch (Exception e) {
                assertEquals("请输入正确方法类型！", e.getMessage());
            }
        }
    }

    @Test
    public void generateParamLimitsExpiryAndEncodesBody() throws Exception {
        String oneDay = MiguAuthPublicParamEntity.generateParam("1", "a b", 86400000, "id", 1)
            .toString();
        assertTrue(oneDay, oneDay.contains("body='a%20b'"));
        // A null body and an empty body both become the empty-body marker.
        for (String empty : new String[] {null, ""}) {
            assertTrue(MiguAuthPublicParamEntity.generateParam("1", empty, 0, "id", 1).toString()
                .contains("body='%5B%5D'"));
        }
        try {
            MiguAuthPublicParamEntity.generateParam("1", null, 86400001, "id", 1);
            fail("more than one day must throw");
        } catch (Exception e) {
            assertEquals("签名过期时间不能超过一天", e.getMessage());
        }
    }

    @Test
    public void generateTokenIsHmacSha256Hex() {
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
            AuthCenter.generateToken("key", "The quick brown fox jumps over the lazy dog",
                "HmacSHA256"));
        assertNull(AuthCenter.generateToken("key", "data", "NoSuchMac"));
    }

    @Test
    public void authUrlSortsKeysAndLeavesBodyOut() throws Exception {
        MiguAuthPublicParamEntity publicParam = MiguAuthPublicParamEntity.generateParam("200001",
            "b", 1000, "id", 1);
        String url = AuthCenter.buildMiguAuthUrl("http://host/p", KEY, publicParam, new Zoned());

        // In String natural order, the uppercase Z of Zone sorts before apiId, and the field's
        // null value is written as the text null.
        assertTrue(url, url.startsWith("http://host/p?Zone=null&apiId=200001&currentTimeStamp="));
        assertFalse(url, url.contains("body="));
        assertTokenCovers(params(url.substring(url.indexOf('?') + 1)), "b");
    }

    /** Decoded query parameters, token included, in String natural order. */
    private static Map<String, String> params(String rawQuery) throws Exception {
        // TreeMap puts the keys in the same order the signer sorts them, which the recomputed
        // token depends on.
        Map<String, String> params = new TreeMap<>();
        for (String pair : rawQuery.split("&")) {
            // The limit 2 keeps any = inside a value; values such as a&b=c arrive percent-encoded,
            // so splitting on & cannot break them.
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
        }
        return params;
    }

    private static void assertTokenCovers(Map<String, String> received, String encodedBody) {
        // The token is taken out before signing, and body is put back in its encoded form, while
        // all other values stay decoded, as the signer joins them.
        Map<String, String> signed = new TreeMap<>(received);
        String token = signed.remove("token");
        signed.put("body", encodedBody);
        StringJoiner data = new StringJoiner("&");
        signed.forEach((key, value) -> data.add(key + "=" + value));
        assertEquals(AuthCenter.generateToken(KEY, data.toString(), "HmacSHA256"), token);
    }

    private static class Query {

        private int page = 7;
    }

    private static class Zoned {

        private String Zone;
    }
}
