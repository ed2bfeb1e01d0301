package com.jalvotec.android.serverconnection;

import android.content.Context;

import com.jalvotec.android.common.serverapi.HttpCodeAndStream;
import com.jalvotec.android.common.utils.Logger;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's Android library: a fluent builder for one JSON HTTP call over
 * HttpURLConnection. PATCH is sent as POST with "X-HTTP-Method-Override: PATCH". On failure
 * execute() returns a HttpCodeAndStream whose code is HttpCodeAndStream.CODE_TIMEOUT (timeout)
 * or HttpCodeAndStream.CODE_CONNECTION_ERROR (any other I/O failure), with an empty body.
 */
public class HttpRequest {

    public enum Method { GET, POST, PATCH, DELETE }

    private static final Logger log = Logger.getLogger(HttpRequest.class);

    private static final int DEFAULT_CONNECT_TIMEOUT = 30000;
    private static final int DEFAULT_READ_TIMEOUT = 60000;

    private final Method method;
    private final String url;
    private final Map<String, String> extraHeaders = new LinkedHashMap<>();
    private boolean debugEnabled;
    private JSONObject data;
    private String token;
    private boolean ignoreRedirects;

    private HttpRequest(Method method, String url) {
        this.method = method;
        this.url = url;
    }

    public static HttpRequest create(Context context, Method method, String url) {
        return new HttpRequest(method, url);
    }

    public HttpRequest setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
        return this;
    }

    public HttpRequest setData(JSONObject data) {
        this.data = data;
        return this;
    }

    public HttpRequest setToken(String token) {
        this.token = token;
        return this;
    }

    public HttpRequest setIgnoreRedirects(boolean ignoreRedirects) {
        this.ignoreRedirects = ignoreRedirects;
        return this;
    }

    public Map<String, String> getExtraHeaders() {
        return extraHeaders;
    }

    public HttpCodeAndStream execute() {
        return execute(DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public HttpCodeAndStream execute(int connectTimeout, int readTimeout) {
        HttpCodeAndStream result = new HttpCodeAndStream();
        result.url = url;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setInstanceFollowRedirects(!ignoreRedirects);
            if (method == Method.PATCH) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("X-HTTP-Method-Override", "PATCH");
            } else {
                conn.setRequestMethod(method.name());
            }
            conn.setRequestProperty("Accept", "application/json");
            if (token != null && token.length() > 0) {
                conn.setRequestProperty("Authorization", "Token " + token);
            }
            for (Map.Entry<String, String> header : extraHeaders.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            boolean sendBody = data != null && (method == Method.POST || method == Method.PATCH);
            if (sendBody) {
                byte[] body = data.toString().getBytes("UTF-8");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setDoOutput(true);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            if (debugEnabled) {
                log.d(method + " " + url + (sendBody ? " " + data : ""));
            }

            result.code = conn.getResponseCode();
            result.headers = new HashMap<String, List<String>>(conn.getHeaderFields());
            InputStream in = result.code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            result.inputStream = new ByteArrayInputStream(readAll(in));
            if (debugEnabled) {
                log.d(result.code + " " + result.asString());
            }
        } catch (SocketTimeoutException e) {
            log.w("Timeout: " + method + " " + url);
            result.code = HttpCodeAndStream.CODE_TIMEOUT;
            result.inputStream = new ByteArrayInputStream(new byte[0]);
        } catch (IOException e) {
            log.w("Connection error: " + method + " " + url + ": " + e);
            result.code = HttpCodeAndStream.CODE_CONNECTION_ERROR;
            result.inputStream = new ByteArrayInputStream(new byte[0]);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in == null) {
            return out.toByteArray();
        }
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
