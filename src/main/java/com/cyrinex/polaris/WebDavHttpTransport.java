/*
 * Wraps an OkHttp client to run three blocking WebDAV requests: a depth-1 PROPFIND listing, a GET
 * streamed into a local file, and a PUT that sends a local file. All three build their request
 * through one shared builder. That builder checks the URL scheme and attaches HTTP Basic
 * credentials. Each call blocks the calling thread until the response is consumed. It returns a
 * Result holding the status code, the Content-Type (empty string when absent), a text body and a
 * byte count.
 */
package com.cyrinex.polaris;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

final class WebDavHttpTransport {

    private final OkHttpClient client;

    WebDavHttpTransport(OkHttpClient client) {
        this.client = client;
    }

    Result listDirectory(
        String url,
        String username,
        String password
    ) throws IOException {
        // PROPFIND has no request body here. Depth 1 asks for the collection itself plus its
        // immediate members only, not the whole tree.
        Request request = requestBuilder(url, username, password)
            .method("PROPFIND", null)
            .header("Depth", "1")
            .header(
                "Accept",
                "application/xml, text/xml;q=0.9, */*;q=0.8"
            )
            .header(
                "Content-Type",
                "application/xml; charset=utf-8"
            )
            .build();

        // Closing the Response releases the connection. body.string() reads the whole listing into
        // memory, which suits small XML replies.
        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            return new Result(
                response.code(),
                response.header("Content-Type", ""),
                body == null ? "" : body.string(),
                0
            );
        }
    }

    Result downloadFile(
        String url,
        String username,
        String password,
        File destination
    ) throws IOException {
        Request request = requestBuilder(url, username, password)
            .get()
            .build();

        try (Response response = client.newCall(request).execute()) {
            ResponseBody body = response.body();
            String mimeType = response.header("Content-Type", "");
            // Any status other than 200 counts as failure. The error text goes back as the body,
            // and the destination is never opened, so it keeps whatever it held before.
            if (response.code() != 200 || body == null) {
                return new Result(
                    response.code(),
                    mimeType,
                    body == null ? "" : body.string(),
                    0
                );
            }

            try (
                InputStream input = body.byteStream();
                FileOutputStream output = new FileOutputStream(destination)
            ) {
                // A 256 KiB copy buffer keeps large backups out of memory.
                byte[] buffer = new byte[256 * 1024];
                int read;
                // input.read blocks until data arrives and returns -1 only at end of stream. Only
                // the bytes actually read are written.
                while ((read = input.read(buffer)) != -1) {
                    if (read > 0) output.write(buffer, 0, read);
                }
            }

            // The size is taken from the file after the output stream has closed, so it reflects
            // every byte written.
            return new Result(
                response.code(),
                mimeType,
                "",
                destination.length()
            );
        }
    }

    Result uploadFile(
        String url,
        String username,
        String password,
        String mimeType,
        File source
    ) throws IOException {
        // A null or empty mimeType falls back to application/zip. The file-backed body is streamed
        // from disk when the call sends it, rather than loaded into memory.
        RequestBody body = RequestBody.create(
            MediaType.parse(
                mimeType == null || mimeType.isEmpty()
                    ? "application/zip"
                    : mimeType
            ),
            source
        );
        Request request = requestBuilder(url, username, password)
            .put(body)
            .build();

        try (Response response = client.newCall(request).execute()) {
            ResponseBody responseBody = response.body();
            return new Result(
                response.code(),
                response.header("Content-Type", ""),
                responseBody == null ? "" : responseBody.string(),
                0
            );
        }
    }

    /**
     * Rejects null or non-http(s) URLs with IllegalArgumentException before any network work. Null
     * credentials become empty strings, so an Authorization header is always sent, encoded as
     * UTF-8.
     */
    private Request.Builder requestBuilder(
        String url,
        String username,
        String password
    ) {
        if (url == null || !(url.startsWith("https://") || url.startsWith("http://"))) {
            throw new IllegalArgumentException("WebDAV 地址不正确。");
        }
        return new Request.Builder()
            .url(url)
            .header(
                "Authorization",
                Credentials.basic(
                    username == null ? "" : username,
                    password == null ? "" : password,
                    StandardCharsets.UTF_8
                )
            );
    }

    /**
     * Immutable outcome of one request.
     */
    static final class Result {

        final int statusCode;
        final String mimeType;
        final String body;
        /**
         * Bytes written to disk by a successful download; 0 for every other result.
         */
        final long byteLength;

        Result(
            int statusCode,
            String mimeType,
            String body,
            long byteLength
        ) {
            this.statusCode = statusCode;
            this.mimeType = mimeType;
            this.body = body;
            this.byteLength = byteLength;
        }
    }
}
