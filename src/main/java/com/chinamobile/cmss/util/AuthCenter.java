/*
 * Turns public parameters plus an optional parameter object or map into a signed request URL or a
 * bare token. Each public method gathers fields by reflection into one map, with JSONObject
 * entries merged last, then builds the sorted string with body for the HMAC and, for URLs, builds
 * it again without body and encoded for the query. Sorting makes the output independent of HashMap
 * iteration order.
 */
package com.chinamobile.cmss.util;

import com.chinamobile.cmss.constants.MiGuConstants;
import com.chinamobile.cmss.dto.MiguAuthPublicParamEntity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Objects;
import java.util.StringJoiner;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.util.ReflectionUtils;
import org.springframework.web.util.UriUtils;

/**
 * The signature is HmacSHA256 over the sorted key=value string of all parameters. The query string
 * is that same string without body, percent-encoded, followed by the token.
 */
public class AuthCenter {

    /**
     * urlParam is read after publicParam, so a field sharing a public parameter's name overwrites
     * it in both the signature and the URL.
     */
    public static String buildMiguAuthUrl(String url, String secretKey,
        MiguAuthPublicParamEntity publicParam, Object urlParam) {

        HashMap<String, Object> paramMap = assembleParamMap(publicParam, urlParam);

        // Example: with a URL field page=2 the signed string runs apiId, body, currentTimeStamp,
        // expired, grant_type, then page=2, then random, secretId, uid.
        String data = generateEncryptedSourceStr(paramMap, MiGuConstants.TYPE_DATA_WITH_BODY);
        String token = generateToken(secretKey, data, "HmacSHA256");
        String urlData = generateEncryptedSourceStr(paramMap, MiGuConstants.TYPE_DATA_NO_BODY);
        // The token is lowercase hex, so it is appended without encoding.
        return url + "?" + urlData + "&token=" + token;
    }

    public static String buildMiguAuthUrlForObject(String url, String secretKey,
        MiguAuthPublicParamEntity publicParam, HashMap<String, Object> map) {

        HashMap<String, Object> paramMap = assembleParamMapForJSONObject(map, publicParam);

        String data = generateEncryptedSourceStr(paramMap, MiGuConstants.TYPE_DATA_WITH_BODY);
        String token = generateToken(secretKey, data, "HmacSHA256");
        String urlData = generateEncryptedSourceStr(paramMap, MiGuConstants.TYPE_DATA_NO_BODY);
        return url + "?" + urlData + "&token=" + token;
    }


    /**
     * Signs the same string buildMiguAuthUrl would for these inputs but builds no URL.
     */
    public static String getToken(String secretKey, MiguAuthPublicParamEntity publicParam,
        Object urlParam) {
        HashMap<String, Object> paramMap = assembleParamMap(publicParam, urlParam);
        String data = generateEncryptedSourceStr(paramMap, MiGuConstants.TYPE_DATA_WITH_BODY);
        return generateToken(secretKey, data, "HmacSHA256");
    }

    /**
     * Signs exactly what buildMiguAuthUrlForObject would, but returns only the token.
     */
    public static String getTokenForObject(String secretKey, MiguAuthPublicParamEntity publicParam,
        HashMap<String, Object> map) {
        HashMap<String, Object> paramMap = assembleParamMapForJSONObject(map, publicParam);
        return generateToken(secretKey,
            generateEncryptedSourceStr(paramMap, MiGuConstants.TYPE_DATA_WITH_BODY), "HmacSHA256");
    }

    private static HashMap<String, Object> assembleParamMap(Object... objs) {

        HashMap<String, Object> paramMap = new HashMap<>(16);

        for (Object obj : objs) {
            // Null arguments are skipped, so a null urlParam signs only the public parameters.
            if (Objects.nonNull(obj)) {
                assembleParamMap(paramMap, obj);
            }
        }
        return paramMap;
    }

    private static HashMap<String, Object> assembleParamMapForJSONObject(
        HashMap<String, Object> map, Object... objs) {

        HashMap<String, Object> paramMap = new HashMap<>(16);

        for (Object obj : objs) {
            if (Objects.nonNull(obj)) {
                assembleParamMap(paramMap, obj);
            }
        }
        // Merged last, so map entries win over public fields with the same key.
        paramMap.putAll(map);
        return paramMap;
    }


    /**
     * Keys sort by UTF-16 code unit, so Zeta comes before apiId; a null value still appears, as
     * the text null.
     */
    private static String generateEncryptedSourceStr(HashMap<String, Object> paramMap, int type) {
        String[] keys = new String[paramMap.size()];
        paramMap.keySet().toArray(keys);
        // 对参数名名称进行排序
        Arrays.sort(keys, Comparator.naturalOrder());
        // 拼接参数，按照key=value&key=value的格式拼接
        StringJoiner stringJoiner = new StringJoiner("&");
        // 如果type为0的话，生成URL参数，不拼接body信息
        for (String key : keys) {
            if (MiGuConstants.TYPE_DATA_NO_BODY != type || !MiGuConstants.TAG_BODY.equals(key)) {
                String value = String.valueOf(paramMap.get(key));
                // URL parameters are percent-encoded as RFC 3986, so a value such as a&b=c reaches
                // the server whole; the signed string keeps the plain value.
                stringJoiner.add(MiGuConstants.TYPE_DATA_NO_BODY == type
                    ? UriUtils.encode(key, StandardCharsets.UTF_8) + "="
                    + UriUtils.encode(value, StandardCharsets.UTF_8) : key + "=" + value);
            }
        }
        return stringJoiner.toString();
    }

    public static String generateToken(String secretKey, String srcStr, String sha) {
        byte[] keyBytes = secretKey.getBytes();
        byte[] plainBytes = srcStr.getBytes(StandardCharsets.UTF_8);
        try {
            // sha names both the Mac and the key algorithm; HmacSHA256 gives 32 bytes, hence a
            // 64-character token.
            Mac sha256Hmac = Mac.getInstance(sha);
            SecretKeySpec secretKeyValue = new SecretKeySpec(keyBytes, sha);
            sha256Hmac.init(secretKeyValue);
            byte[] hashs = sha256Hmac.doFinal(plainBytes);
            StringBuilder sb = new StringBuilder();
            for (byte x : hashs) {
                // Masking turns a negative byte such as -1 into 255, giving ff; a single digit
                // like a is padded to 0a.
                String b = Integer.toHexString(x & 0xFF);
                if (b.length() == 1) {
                    b = '0' + b;
                }
                sb.append(b);
            }
            return sb.toString();

        } catch (Exception ex) {
            // Any failure, such as an unknown algorithm or an empty key, yields null, which the
            // URL builders then append as token=null.
            return null;
        }
    }


    private static void assembleParamMap(HashMap<String, Object> paramMap, Object obj) {

        Class<?> clazz = obj.getClass();

        // doWithFields visits the class and its superclasses, static fields included, and keys
        // each value by its declared field name.
        ReflectionUtils.doWithFields(clazz, field -> {

            ReflectionUtils.makeAccessible(field);

            String name = field.getName();
            try {
                Object value = field.get(obj);
                paramMap.put(name, value);
            } catch (IllegalAccessException e) {
                // 无法读取的字段直接跳过
            }
        });
    }


}
