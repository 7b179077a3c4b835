/*
 * send hands each call to a pooled worker. The worker form-encodes the params and runs request,
 * which builds the URL and connection, writes a POST body and parses the reply as JSON. A status
 * of 400 or more becomes an HttpException carrying that status. send turns that, or any other
 * exception, into one onFailure call. A success becomes one onSuccess call. Both are posted
 * through mainHandler. A token, when given, is sent as a Bearer Authorization header.
 */
package com.draviza.sdk.lib.network;

import android.os.Handler;
import android.os.Looper;

import com.draviza.sdk.lib.network.listener.ResponseListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends form-encoded requests on a worker thread and answers the listener on the main thread with
 * the JSON body, or with the HTTP status (-1 for an I/O or parse error) and a message.
 */
public class HttpClient {
    private static final HttpClient INSTANCE = new HttpClient();
    /**
     * Cached pool: each request gets an idle or new thread, so concurrent requests are not queued
     * behind each other.
     */
    private final ExecutorService worker = Executors.newCachedThreadPool();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    public void post(String url, Map<String, String> params, ResponseListener listener) {
        // A null token means no Authorization header is sent.
        post(url, params, null, listener);
    }

    public void post(String url, Map<String, String> params, String token, ResponseListener listener) {
        send("POST", url, params, token, listener);
    }

    public void get(String url, Map<String, String> params, String token, ResponseListener listener) {
        send("GET", url, params, token, listener);
    }

    public void delete(String url, Map<String, String> params, String token, ResponseListener listener) {
        send("DELETE", url, params, token, listener);
    }

    private void send(final String method, final String url, final Map<String, String> params, final String token,
                      final ResponseListener listener) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Encoding also runs on the worker, so its exceptions end in onFailure as
                    // well.
                    final JSONObject json = request(method, url, encode(params), token);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(json);
                        }
                    });
                } catch (final HttpException e) {
                    // HttpException extends Exception, so this catch must precede the general one
                    // to keep the HTTP status.
                    fail(listener, e.status, e.getMessage());
                } catch (final Exception e) {
                    // Any other failure, such as a timeout or a body that isn't JSON, reports -1
                    // and the exception's text.
                    fail(listener, -1, String.valueOf(e));
                }
            }
        });
    }

    private JSONObject request(String method, String url, String form, String token) throws Exception {
        // Only POST carries a body. For GET or DELETE a non-empty form joins the query: "u"
        // becomes "u?a=1", and "u?x=2" becomes "u?x=2&a=1".
        boolean inBody = "POST".equals(method);
        if (!inBody && !form.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + form;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // Both limits are 15000 ms: 15 seconds to connect and 15 seconds to read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            if (inBody) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.getBytes("UTF-8"));
                }
            }
            int status = connection.getResponseCode();
            // Statuses below 400 go on to be parsed as JSON. From 400 up, the error body is the
            // message, or the status line's message when there is no error stream.
            if (status >= 400) {
                InputStream error = connection.getErrorStream();
                throw new HttpException(status, error == null ? connection.getResponseMessage() : read(error));
            }
            return new JSONObject(read(connection.getInputStream()));
        } finally {
            // Runs on success and failure alike, releasing the connection.
            connection.disconnect();
        }
    }

    private void fail(final ResponseListener listener, final int code, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(code, message);
            }
        });
    }

    private static String encode(Map<String, String> params) throws Exception {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Null values are skipped entirely, while an empty value still sends "key=". {a:
                // "x y", b: null} encodes to "a=x+y".
                if (entry.getValue() == null) {
                    continue;
                }
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        }
        return form.toString();
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Stops when read returns -1 at the end of the stream.
            for (int n; (n = input.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // Decoded as UTF-8, whatever charset the response declares.
            return bytes.toString("UTF-8");
        }
    }

    private static class HttpException extends Exception {
        /**
         * The HTTP status that send passes to onFailure.
         */
        final int status;

        HttpException(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
