/*
 * Exposes WebDAV listing, download and upload to the Capacitor web layer. Large files cross the
 * bridge as base64 chunks. A download lands in a cache temp file registered under a random id. The
 * caller reads that file by offset and length, then releases it. An upload is staged with begin,
 * filled with ordered appends, then sent with finish or discarded with cancel. Network and file
 * work runs on a thread pool, and each call is resolved or rejected from that worker thread. Every
 * temp file lives under the cache subdirectory polaris-webdav. Sessions still tracked at destroy
 * time have their files deleted.
 */
package com.cyrinex.polaris;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

@CapacitorPlugin(name = "WebDav")
public class WebDavPlugin extends Plugin {

    private static final String DOWNLOAD_PREFIX = "polaris-webdav-download-";
    private static final String UPLOAD_PREFIX = "polaris-webdav-upload-";

    /**
     * A cached pool gives concurrent calls their own threads but imposes no order between tasks.
     * Callers must therefore await each chunk append before sending the next.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Maps each download id to its temp file. An entry lives until releaseDownloadFile or plugin
     * destroy.
     */
    private final Map<String, File> downloads = new ConcurrentHashMap<>();
    /**
     * Upload sessions by id. Each entry keeps the target URL and credentials until finish or
     * cancel removes it.
     */
    private final Map<String, StagedUpload> uploads = new ConcurrentHashMap<>();
    // Zero timeouts disable read/write/call limits so large backups can transfer.
    private final WebDavHttpTransport transport = new WebDavHttpTransport(
        new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .writeTimeout(0, TimeUnit.MILLISECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .build()
    );

    @PluginMethod
    public void listDirectory(PluginCall call) {
        // required has already rejected the call when it returns null, so returning here avoids
        // answering twice.
        String url = required(call, "url");
        if (url == null) return;
        executor.execute(() -> {
            try {
                WebDavHttpTransport.Result result = transport.listDirectory(
                    url,
                    call.getString("username", ""),
                    call.getString("password", "")
                );
                JSObject response = resultPayload(result);
                response.put("body", result.body);
                call.resolve(response);
            } catch (Exception e) {
                rejectNetwork(call, "读取 WebDAV 目录失败", e);
            }
        });
    }

    @PluginMethod
    public void downloadFile(PluginCall call) {
        String url = required(call, "url");
        if (url == null) return;
        executor.execute(() -> {
            // The local holds the temp file only while this task owns it. The finally block
            // deletes whatever is still referenced.
            File destination = null;
            try {
                destination = temporaryFile(DOWNLOAD_PREFIX);
                WebDavHttpTransport.Result result =
                    transport.downloadFile(
                        url,
                        call.getString("username", ""),
                        call.getString("password", ""),
                        destination
                    );
                JSObject response = resultPayload(result);
                // Only a 200 is registered as a session. For example, a 404 returns its error
                // body, and finally then deletes the empty temp file.
                if (result.statusCode == 200) {
                    String downloadId = UUID.randomUUID().toString();
                    downloads.put(downloadId, destination);
                    response.put("downloadId", downloadId);
                    response.put("size", result.byteLength);
                    // Keep the file for later chunk reads; it is released explicitly.
                    destination = null;
                } else {
                    response.put("body", result.body);
                }
                call.resolve(response);
            } catch (Exception e) {
                rejectNetwork(call, "下载 WebDAV 备份失败", e);
            } finally {
                // Also runs after an exception, so a partly written file is not left in the cache.
                delete(destination);
            }
        });
    }

    @PluginMethod
    public void readDownloadFileChunk(PluginCall call) {
        String downloadId = call.getString("downloadId");
        // Unknown or already released ids are rejected before any file access.
        File file = downloadId == null ? null : downloads.get(downloadId);
        if (file == null) {
            call.reject("WebDAV 下载文件会话不存在。");
            return;
        }

        long offset = PluginCallNumbers.readLong(call.getData(), "offset");
        long requestedLength = PluginCallNumbers.readLong(call.getData(), "length");
        // offset equal to file.length() is allowed and yields an empty chunk. The length cap keeps
        // the int cast below from overflowing.
        if (
            offset < 0 ||
            requestedLength < 0 ||
            requestedLength > Integer.MAX_VALUE ||
            offset > file.length()
        ) {
            call.reject("WebDAV 下载文件分块范围无效。");
            return;
        }

        executor.execute(() -> {
            // Clamps to the bytes that remain. For example, with a 1000-byte file, offset 900 and
            // length 256, this reads 100 bytes.
            int bytesToRead = (int) Math.min(
                requestedLength,
                file.length() - offset
            );
            byte[] bytes = new byte[bytesToRead];
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                input.seek(offset);
                int bytesRead = 0;
                // A single read may return fewer bytes than asked, so it loops. At early end of
                // file, only the bytes actually read are encoded.
                while (bytesRead < bytesToRead) {
                    int read = input.read(
                        bytes,
                        bytesRead,
                        bytesToRead - bytesRead
                    );
                    if (read < 0) break;
                    bytesRead += read;
                }
                JSObject response = new JSObject();
                response.put(
                    "dataBase64",
                    Base64.encodeToString(
                        bytes,
                        0,
                        bytesRead,
                        Base64.NO_WRAP
                    )
                );
                call.resolve(response);
            } catch (Exception e) {
                call.reject("读取 WebDAV 下载文件失败。", e);
            }
        });
    }

    @PluginMethod
    public void releaseDownloadFile(PluginCall call) {
        String downloadId = call.getString("downloadId");
        // Repeat or unknown ids still resolve, so release can be called more than once.
        delete(downloadId == null ? null : downloads.remove(downloadId));
        call.resolve();
    }

    @PluginMethod
    public void beginUploadFile(PluginCall call) {
        String url = required(call, "url");
        if (url == null) return;
        try {
            // Runs on the bridge thread. It creates an empty temp file that later appends extend.
            String uploadId = UUID.randomUUID().toString();
            uploads.put(
                uploadId,
                new StagedUpload(
                    temporaryFile(UPLOAD_PREFIX),
                    url,
                    call.getString("username", ""),
                    call.getString("password", ""),
                    call.getString("mimeType", "application/zip")
                )
            );
            JSObject response = new JSObject();
            response.put("uploadId", uploadId);
            call.resolve(response);
        } catch (Exception e) {
            call.reject("创建 WebDAV 上传会话失败。", e);
        }
    }

    @PluginMethod
    public void appendUploadFileChunk(PluginCall call) {
        // upload rejects the call itself when the id is unknown.
        StagedUpload upload = upload(call);
        if (upload == null) return;
        String dataBase64 = call.getString("dataBase64");
        if (dataBase64 == null) {
            call.reject("WebDAV 上传分块内容不完整。");
            return;
        }
        executor.execute(() -> {
            try {
                byte[] bytes = Base64.decode(dataBase64, Base64.DEFAULT);
                // Locking on the session stops two appends from writing to the same file at once.
                // It does not fix their order.
                synchronized (upload) {
                    // Opens in append mode, so each chunk lands after the previous ones.
                    try (FileOutputStream output = new FileOutputStream(upload.file, true)) {
                        output.write(bytes);
                    }
                }
                call.resolve();
            } catch (Exception e) {
                call.reject("写入 WebDAV 上传分块失败。", e);
            }
        });
    }

    @PluginMethod
    public void finishUploadFile(PluginCall call) {
        String uploadId = call.getString("uploadId");
        // The session is removed before sending, so finish runs once per id. Later appends for
        // that id are rejected.
        StagedUpload upload = uploadId == null ? null : uploads.remove(uploadId);
        if (upload == null) {
            call.reject("WebDAV 上传会话不存在。");
            return;
        }
        executor.execute(() -> {
            try {
                WebDavHttpTransport.Result result = transport.uploadFile(
                    upload.url,
                    upload.username,
                    upload.password,
                    upload.mimeType,
                    upload.file
                );
                // Non-2xx replies still resolve; the caller must inspect statusCode.
                call.resolve(resultPayload(result));
            } catch (Exception e) {
                rejectNetwork(call, "上传 WebDAV 备份失败", e);
            } finally {
                // The staged file is deleted whether the PUT succeeded, failed or threw.
                delete(upload.file);
            }
        });
    }

    @PluginMethod
    public void cancelUploadFile(PluginCall call) {
        String uploadId = call.getString("uploadId");
        StagedUpload upload = uploadId == null ? null : uploads.remove(uploadId);
        delete(upload == null ? null : upload.file);
        call.resolve();
    }

    /**
     * Single-shot variant that carries the whole payload as one base64 string. The URL is checked
     * first, so a call missing both is rejected only once.
     */
    @PluginMethod
    public void uploadFile(PluginCall call) {
        String url = required(call, "url");
        String dataBase64 = call.getString("dataBase64");
        if (url == null) return;
        if (dataBase64 == null) {
            call.reject("WebDAV 上传内容格式不正确。");
            return;
        }
        executor.execute(() -> {
            File source = null;
            try {
                source = temporaryFile(UPLOAD_PREFIX);
                try (FileOutputStream output = new FileOutputStream(source)) {
                    output.write(Base64.decode(dataBase64, Base64.DEFAULT));
                }
                WebDavHttpTransport.Result result = transport.uploadFile(
                    url,
                    call.getString("username", ""),
                    call.getString("password", ""),
                    call.getString("mimeType", "application/zip"),
                    source
                );
                call.resolve(resultPayload(result));
            } catch (Exception e) {
                rejectNetwork(call, "上传 WebDAV 备份失败", e);
            } finally {
                delete(source);
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Deletes every tracked temp file, then drops the maps. shutdownNow interrupts tasks still
        // running.
        downloads.values().forEach(WebDavPlugin::delete);
        uploads.values().forEach(upload -> delete(upload.file));
        downloads.clear();
        uploads.clear();
        executor.shutdownNow();
    }

    /**
     * Blank values are rejected too. The message is the address error whatever the field name.
     */
    private String required(PluginCall call, String name) {
        String value = call.getString(name);
        if (value != null && !value.trim().isEmpty()) return value;
        call.reject("WebDAV 地址不正确。");
        return null;
    }

    private StagedUpload upload(PluginCall call) {
        String uploadId = call.getString("uploadId");
        StagedUpload upload = uploadId == null ? null : uploads.get(uploadId);
        if (upload == null) call.reject("WebDAV 上传会话不存在。");
        return upload;
    }

    /**
     * Throws only when the directory is missing and cannot be created. createTempFile picks a
     * unique name, so concurrent sessions never share a file.
     */
    private File temporaryFile(String prefix) throws Exception {
        File directory = new File(getContext().getCacheDir(), "polaris-webdav");
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IllegalStateException("无法创建 WebDAV 临时目录。");
        }
        return File.createTempFile(prefix, ".tmp", directory);
    }

    private static JSObject resultPayload(WebDavHttpTransport.Result result) {
        JSObject response = new JSObject();
        response.put("statusCode", result.statusCode);
        // mimeType is omitted rather than sent as an empty string.
        if (!result.mimeType.isEmpty()) response.put("mimeType", result.mimeType);
        return response;
    }

    private static void rejectNetwork(PluginCall call, String prefix, Exception e) {
        String message = e.getMessage() == null ? "" : e.getMessage().trim();
        // A non-blank exception message is appended after a full-width colon. Otherwise the prefix
        // alone is used.
        call.reject(message.isEmpty() ? prefix : prefix + "：" + message, e);
    }

    private static void delete(File file) {
        // The result of delete is ignored, so a failed removal is silent.
        if (file != null && file.exists()) file.delete();
    }

    /**
     * Everything finish needs to send a staged upload, captured at begin time.
     */
    private static final class StagedUpload {
        final File file;
        final String url;
        final String username;
        final String password;
        final String mimeType;

        StagedUpload(File file, String url, String username, String password, String mimeType) {
            this.file = file;
            this.url = url;
            this.username = username;
            this.password = password;
            this.mimeType = mimeType;
        }
    }
}
