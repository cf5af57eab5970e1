/*
 * Fixed values shared by the signing code, from the expiry cap and grant type to the body key and
 * mode flags.
 */
package com.chinamobile.cmss.constants;

public class MiGuConstants {

    public static final String APIID = "200001";

    /**
     * One day in milliseconds.
     */
    public static final long AUTH_EXPIRED_MAX = 86400000;

    public static final String GRANT_TYPE = "v2.0";

    public static final String AUTH_GET_BODY = "%5B%5D";

    public static final int TYPE_DATA_WITH_BODY = 1;

    public static final int TYPE_DATA_NO_BODY = 0;

    public static final String TAG_BODY = "body";

    public static final String GET = "get";

    public static final String POST = "post";
}
