/*
 * Sends one HTTP request through the inherited runInBackground on the executor given to the
 * constructor, and returns the Deferred it yields. build encodes the request's parameters once as
 * a URL-encoded query. It puts that query in the URL or in a form body depending on the method,
 * applies the timeout, API key and headers, and reads the whole response body into an
 * HttpResponse.
 */
package com.renvevex.libballyhooj.deferred;

import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.fermata.HttpRequest;
import com.renvevex.libballyhooj.fermata.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Runs an HTTP request in the background; the Deferred resolves with its {@link HttpResponse}.
 */
public class HttpCommand extends Command<HttpResponse> {

    public HttpCommand(ExecutorService executorService) {
        super(executorService);
    }

    /**
     * GET sends the parameters in the query string, POST as a form body. A status of 400 or more
     * rejects the Deferred with an IOException.
     */
    public Deferred build(HttpRequest request, int timeoutMs) {
        return runInBackground(() -> {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> param : request.getParameters().entrySet()) {
                // Pairs are joined with &, and each key and value is URL-encoded as UTF-8, so a
                // parameter a with value x y becomes a=x+y.
                if (query.length() > 0) query.append('&');
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
            boolean post = HttpRequest.POST.equals(request.getMethod());
            String url = request.getHost();
            // Every method other than POST carries the parameters in the URL. A host that already
            // contains ? gets them joined with & instead.
            if (!post && query.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + query;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Connect and read timeouts are separate limits of timeoutMs each, so the whole
                // request can take longer than timeoutMs.
                connection.setConnectTimeout(timeoutMs);
                connection.setReadTimeout(timeoutMs);
                connection.setRequestMethod(request.getMethod());
                connection.setRequestProperty(ConnectionConfiguration.API_KEY_HEADER, request.getApiKey());
                // Custom headers are set after the API key header, so a custom header with the
                // same name replaces its value.
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // The body must be written before getResponseCode, which sends the request.
                if (post) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(query.toString().getBytes("UTF-8"));
                    }
                }
                int status = connection.getResponseCode();
                // A 4xx or 5xx status fails without reading the body.
                if (status >= 400) {
                    throw new IOException("HTTP " + status + " from " + request.getHost());
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = in.read(buffer)) != -1; ) {
                        body.write(buffer, 0, read);
                    }
                }
                return new HttpResponse(body.toByteArray());
            } finally {
                // Runs after success and after every exception, so the connection is always
                // released.
                connection.disconnect();
            }
        });
    }
}
