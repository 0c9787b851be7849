/*
 * Network access for the app: fetch makes one HTTP(S) GET and returns {status code as text, body
 * decoded as UTF-8}. A request that cannot be made returns {"-1", null}, never a null array.
 */
package net.evdetor.ink;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// 网络请求：GET，返回 {状态码, 正文}
public class Config {
    private static final int TIMEOUT_MS = 15000;

    public static String[] fetch(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String body = null;
            if (in != null) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
                in.close();
                body = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
            return new String[]{String.valueOf(code), body};
        } catch (Exception e) {
            return new String[]{"-1", null};
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
