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
     * @param encode true when requestUrl holds plain values, so characters that may not stand in
     *     a URL are encoded; false when it is already percent-encoded, as AuthCenter builds it,
     *     and is sent as it is.
     */
    public static String executeGet(Map<String, String> headParams, String requestUrl,
        String body, boolean encode) {
        return execute(HttpMethod.GET, headParams, requestUrl, body, encode);
    }

    /**
     * Sends body unchanged as the request body; encode is as in executeGet.
     */
    public static String executePost(Map<String, String> headParams, String requestUrl,
        String body, boolean encode) {
        return execute(HttpMethod.POST, headParams, requestUrl, body, encode);
    }

    private static String execute(HttpMethod method, Map<String, String> headParams,
        String requestUrl, String body, boolean encode) {
        HttpHeaders headers = new HttpHeaders();
        headParams.forEach(headers::set);
        UriComponents uri = UriComponentsBuilder.fromHttpUrl(requestUrl).build(!encode);
        return REST_TEMPLATE.exchange((encode ? uri.encode() : uri).toUri(), method,
            new HttpEntity<>(body, headers), String.class).getBody();
    }
}
