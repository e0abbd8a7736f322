package app.wmf.hua.com.utils;

import app.wmf.hua.com.bean.Bean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * Plain HTTP calls to the API server. Each call blocks, so it must run on a worker thread, and
 * returns the response body as text whatever the status code.
 */
public class HttpUtils {

    /**
     * JVM system property holding a server address such as "http://127.0.0.1:8080". When it is
     * set, it replaces the scheme, host and port of every request URL; the path and query (an
     * "/en" prefix included) are kept. Unset, the addresses the screens build are used as they are.
     */
    private static final String SERVER_PROPERTY = "timmycloud.server";

    private static final int TIMEOUT = 10 * 1000;

    public static String HttpGet(String url, String token) throws Exception {
        HttpURLConnection conn = open(url, "GET", token);
        return readBody(conn);
    }

    /**
     * Sends the map as a JSON object. Numbers and booleans keep their JSON type, null goes as
     * null, and any other value (an Editable, say) goes as its toString() text.
     */
    public static String HttpPost(String url, String token, Map<String, Object> body) throws Exception {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                json.put(entry.getKey(), JSONObject.NULL);
            } else if (value instanceof Number || value instanceof Boolean) {
                json.put(entry.getKey(), value);
            } else {
                json.put(entry.getKey(), value.toString());
            }
        }
        LogUtils.LogI("POST " + url + " " + json.toString());

        HttpURLConnection conn = open(url, "POST", token);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        OutputStream out = conn.getOutputStream();
        try {
            out.write(json.toString().getBytes("UTF-8"));
            out.flush();
        } finally {
            out.close();
        }
        return readBody(conn);
    }

    public static String HttpDelete(String url, String token) throws Exception {
        HttpURLConnection conn = open(url, "DELETE", token);
        return readBody(conn);
    }

    /**
     * Logs in again with the name and md5 password kept in Bean and stores the new token there.
     * Any failure is only logged, and the old token stays.
     */
    public static void ReLogin() {
        Bean myBean = Bean.getInstance();
        try {
            String result = HttpGet(myBean.getServiceIP() + "/api/v1/login?mobile=" + URLEncoder.encode(myBean.getLoginName(), "UTF-8")
                    + "&password=" + myBean.getLoginPassword(), null);
            JSONObject jsonObject = new JSONObject(result);
            if (jsonObject.getInt("result") == 200) {
                JSONObject data = new JSONObject(jsonObject.getString("data"));
                myBean.setToken(data.getString("token"));
                LogUtils.LogI("ReLogin: new token stored");
            } else {
                LogUtils.LogE("ReLogin failed, errCode " + jsonObject.getInt("errCode"));
            }
        } catch (Exception e) {
            LogUtils.LogE("ReLogin Exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    private static HttpURLConnection open(String url, String method, String token) throws Exception {
        String target = serverUrl(url);
        LogUtils.LogI(method + " " + target);
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setUseCaches(false);
        if (token != null) {
            conn.setRequestProperty("token", token);
        }
        return conn;
    }

    /**
     * Applies the server-address setting: scheme, host and port come from the property, path and
     * query from the given URL.
     */
    private static String serverUrl(String url) throws Exception {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.trim().length() == 0) {
            return url;
        }
        server = server.trim();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        // getFile() is the path with the query, e.g. "/en/api/v1/login?mobile=...".
        return server + new URL(url).getFile();
    }

    private static String readBody(HttpURLConnection conn) throws Exception {
        try {
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (in == null) {
                return "";
            }
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                return bos.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            conn.disconnect();
        }
    }
}
