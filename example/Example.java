import com.alibaba.fastjson.JSONObject;
import com.chinamobile.cmss.CloudVideoAPISDK;

/**
 * A caller of the SDK: signs and sends a GET and a POST, and makes the tokens alone.
 * Arguments: the API domain (e.g. http://127.0.0.1:8080) and the secret key.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        String domain = args[0];
        CloudVideoAPISDK.MiGuAuthCenter center = CloudVideoAPISDK.initV2(10001,
            "example-secret-id", args[1]);

        JSONObject params = new JSONObject();
        params.put("title", "中文 标题");
        params.put("pageSize", 10);
        System.out.println("get: " + center.get(domain, "/video/list", params));

        JSONObject body = new JSONObject();
        body.put("videoName", "演示视频");
        body.put("tags", new String[] {"demo", "sdk"});
        System.out.println("post: " + center.post(domain, "/video/create", body));

        System.out.println("get token: " + center.getToken(params, "get"));
        System.out.println("post token: " + center.getToken(body, "post"));
    }
}
