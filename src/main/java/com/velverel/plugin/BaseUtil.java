/*
 * Shared pieces of the plugins: the work items of a plugin's queue, and a form POST whose answer
 * comes back on the main thread.
 */
package com.velverel.plugin;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds the plugins' work items and a form POST. RequestListItem carries one plugin command
 * (request code, function number, plugin object and JSON params) and sends its answer through
 * PluginUtils.onPluginResultAsync. HttpRequestTask takes its fields from a map or from clientId,
 * func and a JSONObject's entries, and form-encodes them. It posts them on a new thread and gives
 * the outcome to its TaskCallback through a main-looper Handler. The params must be set before
 * execute, since the worker thread reads them while posting.
 */
public class BaseUtil {

    public interface TaskCallback {
        void onTaskCallback(boolean success, String result);
    }

    /** One queued request; an item with a negative request code gets no answer. */
    public static class RequestListItem {
        private final int requestCode;
        private final int func;
        private final Object pluginParam;
        private final JSONObject params;

        public RequestListItem(int requestCode, int func, Object pluginParam, JSONObject params) {
            this.requestCode = requestCode;
            this.func = func;
            this.pluginParam = pluginParam;
            this.params = params;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getFunc() {
            return func;
        }

        public Object getPluginParam() {
            return pluginParam;
        }

        public JSONObject getParams() {
            return params;
        }

        /**
         * Only negative codes are dropped, so 0 is answered. For example, -1 sends nothing and 3
         * sends its code and json.
         */
        public void result(int code, String json) {
            if (requestCode >= 0) {
                PluginUtils.onPluginResultAsync(requestCode, code, json);
            }
        }
    }

    /**
     * Posts form fields to url on a worker thread, then calls back on the main thread: success
     * with the body on HTTP 200, failure with a short reason otherwise.
     */
    public static class HttpRequestTask {
        private final String url;
        private final TaskCallback callback;
        /**
         * Without setParams or setGenerateParams the POST goes out with an empty body.
         */
        private Map<String, String> params = new HashMap<>();

        public HttpRequestTask(String url, TaskCallback callback) {
            this.url = url;
            this.callback = callback;
        }

        public void setParams(Map<String, String> params) {
            this.params = params;
        }

        /**
         * JSON keys are put after clientId and func, so a key of the same name replaces them. For
         * example, params {"func":"x"} posts func=x. Values go through optString, so a number 5 is
         * posted as "5".
         */
        public void setGenerateParams(int clientId, String func, JSONObject params) {
            Map<String, String> fields = new HashMap<>();
            fields.put("clientId", String.valueOf(clientId));
            fields.put("func", func);
            if (params != null) {
                Iterator<String> keys = params.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    fields.put(key, params.optString(key));
                }
            }
            this.params = fields;
        }

        public void execute() {
            // The Handler is bound to the main looper rather than the caller's, so execute can be
            // called from any thread and the callback still runs on the main thread.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean success = false;
                    String result;
                    try {
                        result = post();
                        success = true;
                    } catch (IOException e) {
                        // Some IOExceptions carry no message. toString then gives at least the
                        // exception's class name, so the failure text is never null.
                        result = e.getMessage() != null ? e.getMessage() : e.toString();
                    }
                    // Copied into finals so the Runnable posted to the main thread can read them.
                    final boolean ok = success;
                    final String answer = result;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTaskCallback(ok, answer);
                        }
                    });
                }
            }).start();
        }

        private String post() throws IOException {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> field : params.entrySet()) {
                // '&' goes only between fields. Their order follows HashMap iteration, which is
                // unspecified.
                if (form.length() > 0) form.append('&');
                // URLEncoder form-encodes both sides, so "a b" becomes "a+b" and "x&y" becomes
                // "x%26y".
                form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(field.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes("UTF-8"));
                }
                // getResponseCode sends the request and reads the status. Anything but 200, even
                // 204, becomes the failure text, such as "HTTP 204".
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + status);
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        body.write(buffer, 0, n);
                    }
                }
                // The body is decoded as UTF-8 whatever charset the response declares.
                return body.toString("UTF-8");
            } finally {
                // disconnect runs after both success and a thrown IOException, so the connection
                // is closed on every path out of post.
                connection.disconnect();
            }
        }
    }
}
