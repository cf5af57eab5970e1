/*
 * Builds the public signing parameters for one request: generateParam checks the expiry window,
 * stamps the current time and expiry, draws eight random digits and percent-encodes the body,
 * substituting a fixed placeholder when there is none. AuthCenter reads the private fields by
 * reflection, so each field name is a signed key and renaming one changes the token.
 */
package com.chinamobile.cmss.dto;

import com.chinamobile.cmss.constants.MiGuConstants;

import java.io.UnsupportedEncodingException;
import java.util.Random;

import org.springframework.web.util.UriUtils;

public class MiguAuthPublicParamEntity {

    private String apiId;

    private String body;

    private String currentTimeStamp;

    private String expired;

    private String grant_type;

    private String random;

    private String secretId;

    private int uid;

    /**
     * Private, so instances come only from generateParam.
     */
    private MiguAuthPublicParamEntity(String apiId, String body, String currentTimeStamp,
        String expired, String grant_type, String random, String secretId, int uid) {
        this.apiId = apiId;
        this.body = body;
        this.currentTimeStamp = currentTimeStamp;
        this.expired = expired;
        this.grant_type = grant_type;
        this.random = random;
        this.secretId = secretId;
        this.uid = uid;
    }

    public static MiguAuthPublicParamEntity generateParam(String apiId, String body,
        long expiredMillisecond, String secretId, int uid) throws Exception {
        // Exactly 86400000 passes; zero or negative values also pass and give an expiry at or
        // before the timestamp.
        if (expiredMillisecond > MiGuConstants.AUTH_EXPIRED_MAX) {
            throw new Exception("签名过期时间不能超过一天");
        }
        long currentTimeStamp = System.currentTimeMillis();
        // Example: at time 1000000 with the one-hour window, expired becomes "4600000".
        long expiredTimeStamp = currentTimeStamp + expiredMillisecond;
        String randomStr = getRandomDigitalString(8);
        try {
            // Null or empty body takes the placeholder; {"a":1} becomes %7B%22a%22%3A1%7D.
            body = isNotEmpty(body) ? urlEncodeAsRFC3986(body) : MiGuConstants.AUTH_GET_BODY;
        } catch (UnsupportedEncodingException e) {
            throw new Exception("生成公共实体错误", e);
        }
        return new MiguAuthPublicParamEntity(
            apiId,
            body,
            String.valueOf(currentTimeStamp),
            String.valueOf(expiredTimeStamp),
            MiGuConstants.GRANT_TYPE,
            randomStr,
            secretId,
            uid
        );
    }

    private static boolean isNotEmpty(String body) {
        return body != null && body.length() != 0;
    }

    /**
     * Every character other than letters, digits and -._~ is encoded from its UTF-8 bytes, so a
     * space becomes %20, not +.
     */
    public static String urlEncodeAsRFC3986(String source)
        throws UnsupportedEncodingException {
        return UriUtils.encode(source, "UTF-8");
    }


    /**
     * Each digit is drawn independently, so leading zeros occur; length 0 gives an empty string.
     */
    public static String getRandomDigitalString(int length) {
        String base = "0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "[" +
            "apiId=" + this.apiId + '\n' +
            "body='" + this.body + '\'' + '\n' +
            "currentTimeStamp='" + this.currentTimeStamp + '\'' + '\n' +
            "expired='" + this.expired + '\'' + '\n' +
            "grant_type='" + this.grant_type + '\'' + '\n' +
            "random='" + this.random + '\'' + '\n' +
            "secretId='" + this.secretId + '\'' + '\n' +
            "uid='" + this.uid + '\'' + ']';
    }


}
