/*
 * Static entry point for signed requests: initV2 stores the uid, secret id, secret key and expiry
 * window in static fields and returns a MiGuAuthCenter whose methods read them, so initV2 must run
 * before any call and a later initV2 changes every existing instance. get turns an object's fields
 * or a JSONObject's entries into signed query parameters, post signs and sends a JSON body, and
 * getToken returns the token either would sign without sending anything.
 */
package com.chinamobile.cmss;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.chinamobile.cmss.constants.MiGuConstants;
import com.chinamobile.cmss.dto.MiguAuthPublicParamEntity;
import com.chinamobile.cmss.util.AuthCenter;
import com.chinamobile.cmss.util.RestApiClientUtils;

import java.util.HashMap;
import java.util.Map;

public class CloudVideoAPISDK {

    private static int UID;

    private static String SECRET_ID;

    private static String SECRET_KEY;

    private static long expiredMillisecond;

    public static MiGuAuthCenter initV2(int uid, String secretId, String secretKey) {

        UID = uid;
        SECRET_ID = secretId;
        SECRET_KEY = secretKey;
        // 3600000 ms is one hour, within the one-day cap that generateParam enforces.
        expiredMillisecond = 3600000;

        return new MiGuAuthCenter();
    }

    public static class MiGuAuthCenter {

        String apiId = MiGuConstants.APIID;

        /**
         * Kept per instance; each call re-puts the same Content-Type, which overwrites the entry
         * rather than adding one.
         */
        Map<String, String> headParams = new HashMap<>(16);

        public String get(String domain, String url, Object obj) throws Exception {

            // Local to each call, so concurrent calls each sign their own timestamp, random
            // digits and body.
            MiguAuthPublicParamEntity publicParam = MiguAuthPublicParamEntity.generateParam(apiId,
                null, expiredMillisecond, SECRET_ID, UID);
            headParams.put("Content-Type", "application/json; charset=utf-8");

            String requestUrl;
            // A JSONObject is signed by its entries, not its Java fields: it is copied through
            // JSON text into a map merged after the public parameters, so an entry named like a
            // public parameter replaces it.
            if (obj instanceof JSONObject) {
                requestUrl = AuthCenter.buildMiguAuthUrlForObject(domain + url, SECRET_KEY,
                    publicParam, jsonToMap(JSONObject.parseObject(JSONObject.toJSONString(obj))));
            } else {
                // Any other object, null included, has its declared fields read by reflection;
                // null adds no parameters.
                requestUrl = AuthCenter.buildMiguAuthUrl(domain + url, SECRET_KEY, publicParam, obj);
            }
            return RestApiClientUtils.executeGet(headParams, requestUrl, null, false);
        }

        public String post(String domain, String url, Object obj) throws Exception {

            // Serialized once, so the text encoded into the signature and the text sent are
            // identical.
            String body = JSONObject.toJSONString(obj);

            MiguAuthPublicParamEntity publicParam = MiguAuthPublicParamEntity.generateParam(apiId,
                body, expiredMillisecond, SECRET_ID, UID);
            headParams.put("Content-Type", "application/json; charset=utf-8");

            // No URL parameters: the body reaches the signature only through the public parameters
            // and is dropped from the query string.
            String requestUrl = AuthCenter.buildMiguAuthUrl(domain + url, SECRET_KEY, publicParam,
                null);
            return RestApiClientUtils.executePost(headParams, requestUrl, body, false);
        }

        public String getToken(Object obj, String method) throws Exception {
            MiguAuthPublicParamEntity publicParam;
            // Matched case-insensitively against get and post; any other value, null included,
            // throws.
            if (MiGuConstants.GET.equalsIgnoreCase(method)) {
                publicParam = MiguAuthPublicParamEntity.generateParam(apiId, null,
                    expiredMillisecond, SECRET_ID, UID);
                // A JSONObject is signed by its entries, as get sends them.
                if (obj instanceof JSONObject) {
                    return AuthCenter.getTokenForObject(SECRET_KEY, publicParam,
                        jsonToMap(JSONObject.parseObject(JSONObject.toJSONString(obj))));
                }
                return AuthCenter.getToken(SECRET_KEY, publicParam, obj);
            } else if (MiGuConstants.POST.equalsIgnoreCase(method)) {
                // Serialized the same way post does, so the token matches what post would sign for
                // the same timestamp and random digits.
                String body = JSON.toJSONString(obj);
                publicParam = MiguAuthPublicParamEntity.generateParam(apiId, body,
                    expiredMillisecond, SECRET_ID, UID);
                return AuthCenter.getToken(SECRET_KEY, publicParam, null);
            } else {
                throw new Exception("请输入正确方法类型！");
            }
        }

        /**
         * Shallow copy of the top-level entries; nested values are kept as they are.
         */
        public static HashMap<String, Object> jsonToMap(JSONObject json) {
            HashMap<String, Object> paramMap = new HashMap<>();
            for (String key : json.keySet()) {
                paramMap.put(key, json.get(key));
            }
            return paramMap;
        }


    }


}
