package com.jalvotec.android.common.serverapi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker's Android library: the outcome of one HTTP call. The body is buffered on
 * first read, so asString() and inputStream can both be used, more than once.
 */
public class HttpCodeAndStream {

    /** code when the call failed with an I/O error (no connection, refused, reset...). */
    public static final int CODE_CONNECTION_ERROR = -1;
    /** code when the call timed out. */
    public static final int CODE_TIMEOUT = -2;

    public int code;
    public Map<String, List<String>> headers;
    public String url;
    public String xRequestId;
    public String data;
    public InputStream inputStream;

    private ByteArrayInputStream buffered;
    private byte[] body;

    public HttpCodeAndStream() {
    }

    /** The body bytes (empty when there is none). Rewinds inputStream to the start. */
    public synchronized byte[] getBytes() {
        if (inputStream == null) {
            return new byte[0];
        }
        if (inputStream != buffered) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            try {
                int n;
                while ((n = inputStream.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                inputStream.close();
            } catch (IOException e) {
                // keep what was read
            }
            body = out.toByteArray();
            buffered = new ByteArrayInputStream(body);
            inputStream = buffered;
        } else {
            buffered.reset();
        }
        return body;
    }

    public String asString() {
        return new String(getBytes(), Charset.forName("UTF-8"));
    }
}
