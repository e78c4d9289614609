// Small stand-in for com.amitshekhar.android:android-networking, written from this project's callers.
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONArrayRequestListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One HTTP request through HttpURLConnection: a GET, a form POST
 * (application/x-www-form-urlencoded, UTF-8) or a multipart/form-data upload. It runs on a small
 * shared pool and its listener is called on the main looper. Parameters with a null value are not
 * sent.
 */
public class ANRequest {

    /**
     * Runs each built request once on one of four daemon pool threads: send() opens the connection
     * and writes the form or multipart body according to kind, fetch() reads the answer (the error
     * stream for a status of 400 and up) and turns it into a JSONObject, JSONArray or ANError, and
     * start() posts that outcome to the main looper. A request remembers the GENERATION value it
     * started under, and the main thread drops the callback if cancelAll() has moved that value
     * since, so the HTTP call itself still runs to its end. Text parameters and files keep their
     * order and a key may repeat; a null value or null file is dropped when added.
     */
    private static final int GET = 0;
    private static final int POST = 1;
    private static final int MULTIPART = 2;

    // Daemon threads, so a program that is done can exit while a request is still out.
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(4, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AndroidNetworking");
            thread.setDaemon(true);
            return thread;
        }
    });

    // cancelAll() bumps this; a request started under an older value delivers nothing.
    private static final AtomicInteger GENERATION = new AtomicInteger();

    private final int kind;
    private final String url;
    private final List<Map.Entry<String, String>> params = new ArrayList<>();
    private final List<Map.Entry<String, File>> files = new ArrayList<>();

    private ANRequest(int kind, String url) {
        this.kind = kind;
        this.url = url;
    }

    public static void cancelAll() {
        GENERATION.incrementAndGet();
    }

    public void getAsJSONObject(final JSONObjectRequestListener listener) {
        start(false, listener, null);
    }

    public void getAsJSONArray(final JSONArrayRequestListener listener) {
        start(true, null, listener);
    }

    private void start(final boolean array, final JSONObjectRequestListener objectListener,
                       final JSONArrayRequestListener arrayListener) {
        final int started = GENERATION.get();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Object outcome = fetch(array);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (started != GENERATION.get()) {
                            return;
                        }
                        if (outcome instanceof ANError) {
                            if (array) {
                                arrayListener.onError((ANError) outcome);
                            } else {
                                objectListener.onError((ANError) outcome);
                            }
                        } else if (array) {
                            arrayListener.onResponse((JSONArray) outcome);
                        } else {
                            objectListener.onResponse((JSONObject) outcome);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the request and returns the parsed JSONObject / JSONArray, or the ANError.
     */
    private Object fetch(boolean array) {
        int status = 0;
        String body;
        HttpURLConnection connection = null;
        try {
            connection = send();
            status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            body = in == null ? "" : read(in);
        } catch (IOException e) {
            String message = "Connection failed: " + e;
            return new ANError(message, status, "connectionError", null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (status < 200 || status > 299) {
            return new ANError(body.isEmpty() ? "HTTP status " + status : body, status,
                    "responseFromServerError", body);
        }
        try {
            return array ? new JSONArray(body) : new JSONObject(body);
        } catch (JSONException e) {
            return new ANError("Unexpected answer: " + e.getMessage(), status, "parseError", body);
        }
    }

    private HttpURLConnection send() throws IOException {
        if (kind == GET) {
            return (HttpURLConnection) new URL(url).openConnection();
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (kind == POST) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(encode(params).getBytes(StandardCharsets.UTF_8));
            }
        } else {
            String boundary = "AndroidNetworking" + System.nanoTime();
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = connection.getOutputStream()) {
                for (Map.Entry<String, String> param : params) {
                    writeText(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + param.getKey() + "\"\r\n\r\n" + param.getValue() + "\r\n");
                }
                for (Map.Entry<String, File> file : files) {
                    String name = file.getValue().getName();
                    String type = URLConnection.guessContentTypeFromName(name);
                    writeText(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + file.getKey() + "\"; filename=\"" + name + "\"\r\nContent-Type: "
                            + (type != null ? type : "application/octet-stream") + "\r\n\r\n");
                    Files.copy(file.getValue().toPath(), out);
                    writeText(out, "\r\n");
                }
                writeText(out, "--" + boundary + "--\r\n");
            }
        }
        return connection;
    }

    private static String encode(List<Map.Entry<String, String>> pairs) throws IOException {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> pair : pairs) {
            if (text.length() > 0) {
                text.append('&');
            }
            text.append(URLEncoder.encode(pair.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
        }
        return text.toString();
    }

    private static void writeText(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    private void add(String key, String value) {
        if (value != null) {
            params.add(new AbstractMap.SimpleEntry<>(key, value));
        }
    }

    /**
     * A GET of the URL as given.
     */
    public static class GetRequestBuilder {
        private final ANRequest request;

        public GetRequestBuilder(String url) {
            request = new ANRequest(GET, url);
        }

        public ANRequest build() {
            return request;
        }
    }

    /**
     * A POST whose body parameters are sent form-urlencoded.
     */
    public static class PostRequestBuilder {
        private final ANRequest request;

        public PostRequestBuilder(String url) {
            request = new ANRequest(POST, url);
        }

        public PostRequestBuilder addBodyParameter(String key, String value) {
            request.add(key, value);
            return this;
        }

        public ANRequest build() {
            return request;
        }
    }

    /**
     * A multipart/form-data POST of text parts and file parts; a key may repeat.
     */
    public static class MultiPartBuilder {
        private final ANRequest request;

        public MultiPartBuilder(String url) {
            request = new ANRequest(MULTIPART, url);
        }

        public MultiPartBuilder addMultipartParameter(String key, String value) {
            request.add(key, value);
            return this;
        }

        public MultiPartBuilder addMultipartFile(String key, File file) {
            if (file != null) {
                request.files.add(new AbstractMap.SimpleEntry<>(key, file));
            }
            return this;
        }

        public ANRequest build() {
            return request;
        }
    }
}
