package com.chinamobile.cmss.util;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Sends the signed requests over HTTP and returns the response body. Bodies are written and read
 * as UTF-8 unless a Content-Type header names another charset. A response that is not 2xx throws,
 * with the status and the server's answer in the message.
 */
public class RestApiClientUtils {

    private static final RestTemplate REST_TEMPLATE = new RestTemplate(
        Collections.singletonList(new StringHttpMessageConverter(StandardCharsets.UTF_8)));

    /**
     * @param urlEncoded true when requestUrl is already percent-encoded and is sent as it is;
     *     false when its values are plain, so characters that may not stand in a URL are encoded.
     */
    public static String executeGet(Map<String, String> headParams, String requestUrl,
        String body, boolean urlEncoded) {
        return execute(HttpMethod.GET, headParams, requestUrl, body, urlEncoded);
    }

    /**
     * Sends body unchanged as the request body; urlEncoded is as in executeGet.
     */
    public static String executePost(Map<String, String> headParams, String requestUrl,
        String body, boolean urlEncoded) {
        return execute(HttpMethod.POST, headParams, requestUrl, body, urlEncoded);
    }

    private static String execute(HttpMethod method, Map<String, String> headParams,
        String requestUrl, String body, boolean urlEncoded) {
        HttpHeaders headers = new HttpHeaders();
        headParams.forEach(headers::set);
        // The query holds the signed values in plain form; encoding keeps them the same values
        // when the server decodes them, e.g. a space becomes %20 and {"x":1} is not a template.
        UriComponents uri = UriComponentsBuilder.fromHttpUrl(requestUrl).build(urlEncoded);
        return REST_TEMPLATE.exchange((urlEncoded ? uri : uri.encode()).toUri(), method,
            new HttpEntity<>(body, headers), String.class).getBody();
    }
}
