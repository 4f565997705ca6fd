/*
 * Tests the WebDav plugin against an OkHttp MockWebServer. Each test queues canned responses, runs
 * plugin methods through the bridge, and checks both the result and the request the server
 * recorded. Downloads and uploads hand out an id from one call that later calls use, and a
 * released or cancelled id must be refused.
 */
package com.cyrinex.polaris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import okhttp3.Credentials;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class WebDavTest extends BridgeTestBase {
    /**
     * JUnit makes a new instance per test, so each test gets its own server, started in
     * startServer and shut down in stopServer.
     */
    private final MockWebServer server = new MockWebServer();
    private String target;

    @Before
    public void startServer() throws Exception {
        server.start();
        target = "url: '" + server.url("/dav/backup.zip") + "', username: 'ann', password: 'pässword'";
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private JSObject dav(String method, String json) throws Exception {
        return ok("WebDav", method, json);
    }

    private String decode(String base64) {
        return new String(Base64.getDecoder().decode(base64));
    }

    @Test
    public void listDirectorySendsAuthenticatedPropfind() throws Exception {
        // Responses are served in the order they are queued, one per request. 207 is the WebDAV
        // multi-status answer that listDirectory passes through, status and body unchanged.
        server.enqueue(new MockResponse().setResponseCode(207).setHeader("Content-Type", "application/xml").setBody("<d:multistatus/>"));
        JSObject listing = dav("listDirectory", "{" + target + "}");
        assertEquals(207, listing.getInt("statusCode"));
        assertEquals("<d:multistatus/>", listing.getString("body"));
        RecordedRequest request = server.takeRequest();
        assertEquals("PROPFIND", request.getMethod());
        // In WebDAV, Depth 1 asks for the collection and its direct children only.
        assertEquals("1", request.getHeader("Depth"));
        assertEquals(Credentials.basic("ann", "pässword", StandardCharsets.UTF_8),
            request.getHeader("Authorization"));
    }

    @Test
    public void downloadIsReadInChunksUntilReleased() throws Exception {
        server.enqueue(new MockResponse().setBody("0123456789"));
        JSObject download = dav("downloadFile", "{" + target + "}");
        assertEquals(10, download.getLong("size"));
        String id = "downloadId: '" + download.getString("downloadId") + "'";
        // The download is 10 bytes. Offset 0 with length 6 gives "012345", and offset 6 with
        // length 6 runs past the end and returns only the 4 bytes left, "6789".
        assertEquals("012345", decode(dav("readDownloadFileChunk", "{" + id + ", offset: 0, length: 6}").getString("dataBase64")));
        assertEquals("6789", decode(dav("readDownloadFileChunk", "{" + id + ", offset: 6, length: 6}").getString("dataBase64")));
        dav("releaseDownloadFile", "{" + id + "}");
        error("WebDav", "readDownloadFileChunk", "{" + id + ", offset: 0, length: 6}");
    }

    @Test
    public void failedDownloadReturnsItsBodyAndKeepsNoFile() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        JSObject download = dav("downloadFile", "{" + target + "}");
        assertEquals(404, download.getInt("statusCode"));
        assertEquals("missing", download.getString("body"));
        assertFalse(download.has("downloadId"));
        assertEquals(0, new File(activity.getCacheDir(), "polaris-webdav").list().length);
        // A blank URL is refused before any request is sent.
        error("WebDav", "listDirectory", "{url: '  '}");
    }

    @Test
    public void uploadsPutExactlyTheBytesSent() throws Exception {
        // Two responses are queued: 201 answers the whole upload and 204 answers the staged one.
        server.enqueue(new MockResponse().setResponseCode(201));
        server.enqueue(new MockResponse().setResponseCode(204));
        assertEquals(201, dav("uploadFile", "{" + target + ", dataBase64: 'aGVsbG8=', mimeType: 'text/plain'}").getInt("statusCode"));
        RecordedRequest whole = server.takeRequest();
        assertEquals("PUT", whole.getMethod());
        assertEquals("hello", whole.getBody().readUtf8());
        assertEquals("text/plain", whole.getHeader("Content-Type"));

        String id = "uploadId: '" + dav("beginUploadFile", "{" + target + "}").getString("uploadId") + "'";
        dav("appendUploadFileChunk", "{" + id + ", dataBase64: 'c3Rh'}");
        dav("appendUploadFileChunk", "{" + id + ", dataBase64: 'Z2Vk'}");
        assertEquals(204, dav("finishUploadFile", "{" + id + "}").getInt("statusCode"));
        RecordedRequest staged = server.takeRequest();
        assertEquals("staged", staged.getBody().readUtf8());
        assertEquals("application/zip", staged.getHeader("Content-Type"));

        String cancelled = "uploadId: '" + dav("beginUploadFile", "{" + target + "}").getString("uploadId") + "'";
        dav("cancelUploadFile", "{" + cancelled + "}");
        error("WebDav", "appendUploadFileChunk", "{" + cancelled + ", dataBase64: 'c3Rh'}");
    }
}
