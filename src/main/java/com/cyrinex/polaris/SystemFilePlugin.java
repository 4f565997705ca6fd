package com.cyrinex.polaris;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@CapacitorPlugin(name = "SystemFile")
public class SystemFilePlugin extends Plugin {
    private static final String[] BACKUP_MIME_TYPES = new String[] {
        "application/zip",
        "application/json",
        "application/octet-stream"
    };

    private static final String DEFAULT_BACKUP_NAME = "polaris-backup.zip";
    private static final String DEFAULT_BACKUP_MIME_TYPE = "application/zip";
    /**
     * Export and import cache files are named with these prefixes, and the prefixes are also how
     * the cleanup methods find old files to delete. Changing a prefix would leave files written
     * under the old prefix behind.
     */
    private static final String EXPORT_CACHE_PREFIX = "polaris-export-";
    private static final String IMPORT_CACHE_PREFIX = "polaris-import-";
    /**
     * The rollback files live under getFilesDir() rather than the cache directory. The data is
     * written to the .tmp file and renamed onto the final name only once it is complete.
     */
    private static final String IMPORT_ROLLBACK_DIR = "polaris-import-rollback";
    private static final String IMPORT_ROLLBACK_FILE = "polaris-import-rollback.zip";
    private static final String IMPORT_ROLLBACK_TEMP_FILE = IMPORT_ROLLBACK_FILE + ".tmp";
    private static final String NATIVE_PERSISTENCE_ROOT_DIR = "PolarisNativePersistence";
    private static final String NATIVE_PERSISTENCE_BINARY_SUFFIX = ".bin";
    /**
     * Encoded key stems longer than 180 characters are replaced by "h-" plus 64 hex digits. With
     * unpadded Base64 that boundary falls between 135 UTF-8 bytes (180 characters) and 136 bytes
     * (182 characters).
     */
    private static final int MAX_ENCODED_KEY_STEM_LENGTH = 180;
    /**
     * A legacy Base64 stem is still looked up as a fallback up to 245 characters, which is 183 key
     * bytes. With the ".bin" suffix the file name is at most 249 characters.
     */
    private static final int MAX_LEGACY_FALLBACK_STEM_LENGTH = 245;
    /**
     * Allows 1 to 120 letters, digits, dots, underscores or hyphens. A store name therefore can
     * never contain a slash and is always used as a single directory name.
     */
    private static final Pattern SAFE_NATIVE_STORE_SEGMENT = Pattern.compile("[A-Za-z0-9._-]{1,120}");
    /**
     * Export sessions keyed by random UUID, covering both raw-chunk and zip exports. Every begin
     * call first clears all existing sessions, so at most one session is live after a begin.
     */
    private final Map<String, StagedExport> stagedExports = new HashMap<>();

    @PluginMethod
    public void importBackup(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, BACKUP_MIME_TYPES);

        try {
            // The callback name must match an @ActivityCallback method. Capacitor saves the call
            // and hands it to that method when the picker returns.
            startActivityForResult(call, intent, "handleImportBackupResult");
        } catch (ActivityNotFoundException e) {
            call.reject("没有可用的系统文件选择器。", e);
        }
    }

    @PluginMethod
    public void importFiles(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] acceptedMimeTypes = resolveAcceptedMimeTypes(call.getString("accept", ""));
        if (acceptedMimeTypes.length == 1) {
            intent.setType(acceptedMimeTypes[0]);
        } else if (acceptedMimeTypes.length > 1) {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptedMimeTypes);
        } else {
            intent.setType("*/*");
        }
        // When several documents are picked, the result arrives as ClipData, and
        // handleImportFilesResult reads it from there.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, call.getBoolean("multiple", false));

        try {
            startActivityForResult(call, intent, "handleImportFilesResult");
        } catch (ActivityNotFoundException e) {
            call.reject("没有可用的系统文件选择器。", e);
        }
    }

    @PluginMethod
    public void exportBackup(PluginCall call) {
        // The whole payload stays inside the call and is read again in handleExportBackupResult.
        // It is checked here so the save dialog never opens for empty content.
        String dataBase64 = call.getString("dataBase64");
        if (dataBase64 == null || dataBase64.isEmpty()) {
            call.reject("系统文件导出内容为空。");
            return;
        }

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(call.getString("mimeType", DEFAULT_BACKUP_MIME_TYPE));
        intent.putExtra(Intent.EXTRA_TITLE, call.getString("fileName", DEFAULT_BACKUP_NAME));

        try {
            startActivityForResult(call, intent, "handleExportBackupResult");
        } catch (ActivityNotFoundException e) {
            call.reject("没有可用的系统文件保存器。", e);
        }
    }

    @PluginMethod
    public void beginExportBackup(PluginCall call) {
        String exportId = UUID.randomUUID().toString();
        String fileName = call.getString("fileName", DEFAULT_BACKUP_NAME);
        String mimeType = call.getString("mimeType", DEFAULT_BACKUP_MIME_TYPE);
        // The cache name is "polaris-export-<uuid>-<sanitized name>". The unsanitized fileName is
        // kept separately to use as the title in the save dialog.
        File file = new File(getContext().getCacheDir(), EXPORT_CACHE_PREFIX + exportId + "-" + sanitizeFileName(fileName));

        try {
            // Runs before createNewFile: it cancels every earlier session and deletes every export
            // cache file, so running it afterwards would delete the new file.
            clearOldExportCacheFiles();
            if (!file.createNewFile()) {
                call.reject("创建导出临时文件失败。");
                return;
            }
            stagedExports.put(exportId, new StagedExport(file, fileName, mimeType));
            JSObject result = new JSObject();
            result.put("exportId", exportId);
            call.resolve(result);
        } catch (IOException e) {
            call.reject("创建导出临时文件失败。", e);
        }
    }

    @PluginMethod
    public void appendExportBackupChunk(PluginCall call) {
        String exportId = call.getString("exportId");
        StagedExport staged = exportId == null ? null : stagedExports.get(exportId);
        if (staged == null) {
            call.reject("系统文件导出会话不存在。");
            return;
        }

        String dataBase64 = call.getString("dataBase64");
        if (dataBase64 == null || dataBase64.isEmpty()) {
            call.reject("系统文件导出分块为空。");
            return;
        }

        // Append mode on each call joins the chunks in call order. Each chunk is Base64-decoded on
        // its own, so every chunk must be a complete Base64 string.
        try (OutputStream output = new FileOutputStream(staged.file, true)) {
            output.write(Base64.decode(dataBase64, Base64.DEFAULT));
            call.resolve();
        } catch (IllegalArgumentException | IOException e) {
            call.reject("写入导出临时文件失败。", e);
        }
    }

    @PluginMethod
    public void finishExportBackup(PluginCall call) {
        String exportId = call.getString("exportId");
        if (exportId == null || !stagedExports.containsKey(exportId)) {
            call.reject("系统文件导出会话不存在。");
            return;
        }

        // The session stays in the map until handleFinishExportBackupResult removes it. It is
        // dropped here only when no saver activity exists.
        StagedExport staged = stagedExports.get(exportId);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(staged.mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, staged.fileName);

        try {
            startActivityForResult(call, intent, "handleFinishExportBackupResult");
        } catch (ActivityNotFoundException e) {
            cleanupStagedExport(exportId);
            call.reject("没有可用的系统文件保存器。", e);
        }
    }

    @PluginMethod
    public void cancelExportBackup(PluginCall call) {
        String exportId = call.getString("exportId");
        if (exportId != null) {
            cleanupStagedExport(exportId);
        }
        // Resolves even for an unknown or missing id, so cancelling twice is harmless.
        call.resolve();
    }

    @PluginMethod
    public void beginZipExport(PluginCall call) {
        String exportId = UUID.randomUUID().toString();
        String fileName = call.getString("fileName", DEFAULT_BACKUP_NAME);
        String mimeType = call.getString("mimeType", DEFAULT_BACKUP_MIME_TYPE);
        File file = new File(getContext().getCacheDir(), EXPORT_CACHE_PREFIX + exportId + "-" + sanitizeFileName(fileName));

        try {
            clearOldExportCacheFiles();
            if (!file.createNewFile()) {
                call.reject("创建导出临时文件失败。");
                return;
            }
            // The zip stream stays open inside the session across later plugin calls and is closed
            // only by finishZipExport or cleanupStagedExport.
            ZipOutputStream zipOutput = new ZipOutputStream(new FileOutputStream(file));
            stagedExports.put(exportId, new StagedExport(file, fileName, mimeType, zipOutput));
            JSObject result = new JSObject();
            result.put("exportId", exportId);
            call.resolve(result);
        } catch (IOException e) {
            // Removes the empty file if creating the stream failed after createNewFile succeeded.
            if (file.exists()) {
                file.delete();
            }
            call.reject("创建流式导出文件失败。", e);
        }
    }

    @PluginMethod
    public void addZipTextEntry(PluginCall call) {
        StagedExport staged = getZipExportOrReject(call);
        if (staged == null) {
            return;
        }

        String path = sanitizeZipPath(call.getString("path", ""));
        if (path == null) {
            call.reject("导出条目路径无效。");
            return;
        }

        String text = call.getString("text", "");
        try {
            beginZipEntry(staged, path);
            staged.zipStream.write(text.getBytes(StandardCharsets.UTF_8));
            finishZipEntry(staged);
            call.resolve();
        } catch (IOException e) {
            call.reject("写入导出文本条目失败。", e);
        }
    }

    @PluginMethod
    public void beginZipTextEntry(PluginCall call) {
        StagedExport staged = getZipExportOrReject(call);
        if (staged == null) {
            return;
        }

        String path = sanitizeZipPath(call.getString("path", ""));
        if (path == null) {
            call.reject("导出条目路径无效。");
            return;
        }

        try {
            beginZipEntry(staged, path);
            call.resolve();
        } catch (IOException e) {
            call.reject("创建导出文本条目失败。", e);
        }
    }

    @PluginMethod
    public void appendZipTextChunk(PluginCall call) {
        StagedExport staged = getZipExportOrReject(call);
        if (staged == null) {
            return;
        }
        if (!staged.zipEntryOpen) {
            call.reject("导出文本条目尚未开始。");
            return;
        }

        String text = call.getString("text", "");
        try {
            // Each chunk is UTF-8 encoded separately and written into the currently open entry.
            staged.zipStream.write(text.getBytes(StandardCharsets.UTF_8));
            call.resolve();
        } catch (IOException e) {
            call.reject("写入导出文本分块失败。", e);
        }
    }

    @PluginMethod
    public void finishZipTextEntry(PluginCall call) {
        StagedExport staged = getZipExportOrReject(call);
        if (staged == null) {
            return;
        }

        try {
            finishZipEntry(staged);
            call.resolve();
        } catch (IOException e) {
            call.reject("完成导出文本条目失败。", e);
        }
    }

    @PluginMethod
    public void beginZipBinaryEntry(PluginCall call) {
        StagedExport staged = getZipExportOrReject(call);
        if (staged == null) {
            return;
        }

        String path = sanitizeZipPath(call.getString("path", ""));
        if (path == null) {
            call.reject("导出条目路径无效。");
            return;
        }

        try {
            beginZipEntry(staged, path);
            call.resolve();
        } catch (IOException e) {
            call.reject("创建导出二进制条目失败。", e);
        }
    }

    @PluginMethod
    public void appendZipBinaryChunk(PluginCall call) {
        StagedExport staged = getZipExportOrReject(call);
        if (staged == null) {
            return;
        }
        if (!staged.zipEntryOpen) {
            call.reject("导出二进制条目尚未开始。");
            return;
        }

        String dataBase64 = call.getString("dataBase64");
        if (dataBase64 == null || dataBase64.isEmpty()) {
            call.reject("导出二进制分块为空。");
            return;
        }

        try {
            // Each chunk is decoded as a complete Base64 string and its bytes are written into the
            // open entry.
            staged.zipStream.write(Base64.decode(dataBase64, Base64.DEFAULT));
            call.resolve();
        } catch (IllegalArgumentException | IOException e) {
            call.reject("写入导出二进制分块失败。", e);
        }
    }

    @PluginMethod
    public void addZipNativePersistenceBinaryEntry(PluginCall call) {
        StagedExport staged = getZipExportOrReject(call);
        if (staged == null) {
            return;
        }

        String path = sanitizeZipPath(call.getString("path", ""));
        if (path == null) {
            call.reject("导出条目路径无效。");
            return;
        }

        String storeName = call.getString("storeName");
        // The store name becomes a directory name under the persistence root, so it must match the
        // single-segment pattern.
        if (storeName == null || !SAFE_NATIVE_STORE_SEGMENT.matcher(storeName).matches()) {
            call.reject("原生存储分区名无效。");
            return;
        }

        String key = call.getString("key");
        if (key == null || key.isEmpty()) {
            call.reject("原生存储 key 为空。");
            return;
        }

        try {
            File file = existingNativePersistenceBinaryFile(storeName, key);
            JSObject result = new JSObject();
            // A missing file resolves with written=false. beginZipEntry has not run yet at this
            // point, so the path is not recorded and can be used again later.
            if (file == null || !file.exists()) {
                result.put("written", false);
                call.resolve(result);
                return;
            }

            beginZipEntry(staged, path);
            try (InputStream input = new FileInputStream(file)) {
                copy(input, staged.zipStream);
            }
            finishZipEntry(staged);
            result.put("written", true);
            // Reports the on-disk length of the file that was copied, which is the uncompressed
            // size of the entry.
            result.put("size", file.length());
            call.resolve(result);
        } catch (IOException e) {
            call.reject("写入原生存储二进制条目失败。", e);
        }
    }

    @PluginMethod
    public void finishZipBinaryEntry(PluginCall call) {
        StagedExport staged = getZipExportOrReject(call);
        if (staged == null) {
            return;
        }

        try {
            finishZipEntry(staged);
            call.resolve();
        } catch (IOException e) {
            call.reject("完成导出二进制条目失败。", e);
        }
    }

    @PluginMethod
    public void finishZipExport(PluginCall call) {
        String exportId = call.getString("exportId");
        StagedExport staged = exportId == null ? null : stagedExports.get(exportId);
        if (staged == null || staged.zipStream == null) {
            call.reject("系统文件导出会话不存在。");
            return;
        }

        try {
            // An entry left open is closed rather than rejected, so the caller does not have to
            // finish the last entry itself.
            if (staged.zipEntryOpen) {
                staged.zipStream.closeEntry();
                staged.zipEntryOpen = false;
            }
            staged.zipStream.close();
        } catch (IOException e) {
            // If closing fails the zip file is incomplete, so the session and its file are
            // dropped.
            cleanupStagedExport(exportId);
            call.reject("完成流式导出文件失败。", e);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(staged.mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, staged.fileName);

        try {
            startActivityForResult(call, intent, "handleFinishExportBackupResult");
        } catch (ActivityNotFoundException e) {
            cleanupStagedExport(exportId);
            call.reject("没有可用的系统文件保存器。", e);
        }
    }

    @PluginMethod
    public void cancelZipExport(PluginCall call) {
        String exportId = call.getString("exportId");
        if (exportId != null) {
            cleanupStagedExport(exportId);
        }
        call.resolve();
    }

    @PluginMethod
    public void beginImportRollbackFile(PluginCall call) {
        try {
            File tempFile = getImportRollbackTempFile();
            ensureImportRollbackDirectory();

            if (tempFile.exists() && !tempFile.delete()) {
                call.reject("清理旧导入回滚临时文件失败。");
                return;
            }
            if (!tempFile.createNewFile()) {
                call.reject("创建导入回滚文件失败。");
                return;
            }

            call.resolve();
        } catch (IOException e) {
            call.reject("创建导入回滚文件失败。", e);
        }
    }

    @PluginMethod
    public void appendImportRollbackFileChunk(PluginCall call) {
        String dataBase64 = call.getString("dataBase64");
        if (dataBase64 == null || dataBase64.isEmpty()) {
            call.reject("导入回滚分块为空。");
            return;
        }

        // No session id is used. Chunks always append to the one fixed temp file, so
        // beginImportRollbackFile must run first for the file to start empty.
        try (OutputStream output = new FileOutputStream(getImportRollbackTempFile(), true)) {
            output.write(Base64.decode(dataBase64, Base64.DEFAULT));
            call.resolve();
        } catch (IllegalArgumentException | IOException e) {
            call.reject("写入导入回滚分块失败。", e);
        }
    }

    @PluginMethod
    public void finishImportRollbackFile(PluginCall call) {
        try {
            File tempFile = getImportRollbackTempFile();
            File rollbackFile = getImportRollbackFile();
            // The default of -1 skips the check. Example: three chunks that decode to 1000 bytes
            // each give 3000 bytes, which passes only if expectedByteLength is 3000 or is left
            // out.
            int expectedByteLength = call.getInt("expectedByteLength", -1);
            long fileSize = tempFile.length();

            if (expectedByteLength >= 0 && fileSize != expectedByteLength) {
                call.reject("导入回滚文件字节数不一致。");
                return;
            }
            // The old rollback file is deleted first so that the rename has a free target.
            if (rollbackFile.exists() && !rollbackFile.delete()) {
                call.reject("清理旧导入回滚文件失败。");
                return;
            }
            if (!tempFile.renameTo(rollbackFile)) {
                call.reject("完成导入回滚文件失败。");
                return;
            }

            JSObject result = new JSObject();
            result.put("size", fileSize);
            call.resolve(result);
        } catch (IOException e) {
            call.reject("完成导入回滚文件失败。", e);
        }
    }

    @PluginMethod
    public void readImportRollbackFile(PluginCall call) {
        try {
            File rollbackFile = getImportRollbackFile();
            JSObject result = new JSObject();
            if (!rollbackFile.exists()) {
                result.put("exists", false);
                call.resolve(result);
                return;
            }

            result.put("exists", true);
            result.put("fileUrl", Uri.fromFile(rollbackFile).toString());
            result.put("mimeType", DEFAULT_BACKUP_MIME_TYPE);
            result.put("size", rollbackFile.length());
            call.resolve(result);
        } catch (IOException e) {
            call.reject("读取导入回滚文件失败。", e);
        }
    }

    @PluginMethod
    public void clearImportRollbackFile(PluginCall call) {
        try {
            File rollbackFile = getImportRollbackFile();
            File tempFile = getImportRollbackTempFile();
            // The delete results are ignored, and the call resolves even when neither file
            // existed.
            if (rollbackFile.exists()) {
                rollbackFile.delete();
            }
            if (tempFile.exists()) {
                tempFile.delete();
            }
            call.resolve();
        } catch (IOException e) {
            call.reject("清理导入回滚文件失败。", e);
        }
    }

    @ActivityCallback
    private void handleImportBackupResult(PluginCall call, ActivityResult result) {
        // A null call means there is no saved call to answer, so the result is dropped.
        if (call == null) {
            return;
        }

        Uri uri = getResultUri(result);
        if (uri == null) {
            resolveCanceled(call);
            return;
        }

        // The display name is read before the stream is opened. It names the cache file and is
        // also returned to JavaScript.
        String name = getDisplayName(uri);
        try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
            if (input == null) {
                call.reject("读取导入文件失败。");
                return;
            }

            // Passing true deletes every earlier import cache file first, so any fileUrl returned
            // before this import stops working.
            File cacheFile = copyImportToCache(input, name, true);

            JSObject value = new JSObject();
            value.put("canceled", false);
            value.put("name", name);
            value.put("mimeType", resolveMimeType(uri, DEFAULT_BACKUP_MIME_TYPE));
            value.put("fileUrl", Uri.fromFile(cacheFile).toString());
            call.resolve(value);
        } catch (IOException e) {
            call.reject("读取导入文件失败。", e);
        }
    }

    @ActivityCallback
    private void handleImportFilesResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }

        // A cancelled picker, a failed picker or a result with no data all resolve with
        // canceled=true rather than rejecting.
        if (result == null || result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            resolveCanceled(call);
            return;
        }

        try {
            JSArray files = new JSArray();
            Intent data = result.getData();
            // The cache is cleared once here and each copy is then made with
            // clearOldCacheFiles=false, so the files picked together do not delete each other's
            // copies.
            clearOldImportCacheFiles();

            // Multiple selections arrive as ClipData and a single selection as getData(). If
            // neither is present, the call resolves with an empty files array.
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i += 1) {
                    Uri uri = data.getClipData().getItemAt(i).getUri();
                    files.put(readImportPayload(uri));
                }
            } else if (data.getData() != null) {
                files.put(readImportPayload(data.getData()));
            }

            JSObject value = new JSObject();
            value.put("canceled", false);
            value.put("files", files);
            call.resolve(value);
        } catch (IOException e) {
            call.reject("读取导入文件失败。", e);
        }
    }

    @ActivityCallback
    private void handleExportBackupResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }

        Uri uri = getResultUri(result);
        if (uri == null) {
            resolveCanceled(call);
            return;
        }

        // Reads the payload saved in the call by exportBackup, decodes all of it in memory and
        // writes it in one go.
        String dataBase64 = call.getString("dataBase64");
        if (dataBase64 == null || dataBase64.isEmpty()) {
            call.reject("系统文件导出内容为空。");
            return;
        }

        try (OutputStream output = getContext().getContentResolver().openOutputStream(uri)) {
            if (output == null) {
                call.reject("写入导出文件失败。");
                return;
            }

            output.write(Base64.decode(dataBase64, Base64.DEFAULT));
            JSObject value = new JSObject();
            value.put("canceled", false);
            call.resolve(value);
        } catch (IllegalArgumentException | IOException e) {
            call.reject("写入导出文件失败。", e);
        }
    }

    @ActivityCallback
    private void handleFinishExportBackupResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }

        String exportId = call.getString("exportId");
        // The session is removed before the result is checked, so it ends whatever the outcome.
        // Every path below also deletes the staged cache file.
        StagedExport staged = exportId == null ? null : stagedExports.remove(exportId);
        if (staged == null) {
            call.reject("系统文件导出会话不存在。");
            return;
        }

        Uri uri = getResultUri(result);
        if (uri == null) {
            // Cancelling the save dialog discards the staged data and resolves with canceled=true.
            staged.file.delete();
            resolveCanceled(call);
            return;
        }

        try (
            InputStream input = new FileInputStream(staged.file);
            OutputStream output = getContext().getContentResolver().openOutputStream(uri)
        ) {
            if (output == null) {
                staged.file.delete();
                call.reject("写入导出文件失败。");
                return;
            }

            // For zip exports this copies the finished archive, because finishZipExport closed the
            // stream before the dialog opened.
            copy(input, output);
            staged.file.delete();
            JSObject value = new JSObject();
            value.put("canceled", false);
            call.resolve(value);
        } catch (IOException e) {
            staged.file.delete();
            call.reject("写入导出文件失败。", e);
        }
    }

    /**
     * Returns null when the picker was cancelled, failed or returned no Intent. Callers treat null
     * as a cancellation.
     */
    private Uri getResultUri(ActivityResult result) {
        if (result == null || result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            return null;
        }

        return result.getData().getData();
    }

    /**
     * Cancellations resolve with canceled=true instead of rejecting, so JavaScript can tell them
     * apart from errors.
     */
    private void resolveCanceled(PluginCall call) {
        JSObject value = new JSObject();
        value.put("canceled", true);
        call.resolve(value);
    }

    private String getDisplayName(Uri uri) {
        // Asks the provider for its DISPLAY_NAME. A null cursor, an empty cursor, a missing column
        // or a blank value all fall through to the fallbacks below.
        try (Cursor cursor = getContext().getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index >= 0) {
                    String name = cursor.getString(index);
                    if (name != null && !name.isBlank()) {
                        return name;
                    }
                }
            }
        }

        String lastPath = uri.getLastPathSegment();
        // The second fallback is the URI's last path segment, and the last is the default backup
        // name.
        return lastPath == null || lastPath.isBlank() ? DEFAULT_BACKUP_NAME : lastPath;
    }

    private String resolveMimeType(Uri uri, String fallback) {
        String mimeType = getContext().getContentResolver().getType(uri);
        return mimeType == null || mimeType.isBlank() ? fallback : mimeType;
    }

    /**
     * Copies one picked document into the cache and describes it. A null stream throws, so one
     * unreadable document rejects the whole multi-file import.
     */
    private JSObject readImportPayload(Uri uri) throws IOException {
        String name = getDisplayName(uri);
        try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
            if (input == null) {
                throw new IOException("读取导入文件失败。");
            }

            File cacheFile = copyImportToCache(input, name, false);

            JSObject value = new JSObject();
            value.put("name", name);
            value.put("mimeType", resolveMimeType(uri, "application/octet-stream"));
            value.put("fileUrl", Uri.fromFile(cacheFile).toString());
            value.put("size", cacheFile.length());
            return value;
        }
    }

    private String[] resolveAcceptedMimeTypes(String accept) {
        if (accept == null || accept.isBlank()) {
            return new String[0];
        }

        return Arrays.stream(accept.split(","))
            .map(String::trim)
            .filter(value -> !value.isBlank())
            .filter(value -> !value.startsWith("."))
            .map(value -> switch (value) {
                case "image/*", "text/*", "audio/*", "video/*" -> value;
                default -> value.contains("/") ? value : null;
            })
            .filter(value -> value != null && !value.isBlank())
            .distinct()
            .toArray(String[]::new);
    }

    private File copyImportToCache(InputStream input, String displayName, boolean clearOldCacheFiles) throws IOException {
        if (clearOldCacheFiles) {
            clearOldImportCacheFiles();
        }

        // The UUID keeps the name unique, and the sanitized display name keeps the extension.
        // Example: "备份 1.zip" becomes "___1.zip".
        File cacheFile = new File(getContext().getCacheDir(), IMPORT_CACHE_PREFIX + UUID.randomUUID() + "-" + sanitizeFileName(displayName));
        try (OutputStream output = new FileOutputStream(cacheFile)) {
            copy(input, output);
        }

        return cacheFile;
    }

    /**
     * Copies in 8 KB blocks until end of stream. It neither flushes nor closes either stream,
     * because the caller owns them.
     */
    private void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
    }

    private void clearOldImportCacheFiles() {
        // listFiles returns null when the cache directory cannot be listed, and the method then
        // does nothing.
        File[] files = getContext().getCacheDir().listFiles((dir, name) -> name.startsWith(IMPORT_CACHE_PREFIX));
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    private void clearOldExportCacheFiles() {
        // Runs first so open zip streams are closed before their files are deleted. It iterates
        // over a copy because cleanupStagedExport removes entries from the map.
        for (String exportId : new ArrayList<>(stagedExports.keySet())) {
            cleanupStagedExport(exportId);
        }

        // Also deletes export files that no session tracks, such as files left from an earlier run
        // of the process.
        File[] files = getContext().getCacheDir().listFiles((dir, name) -> name.startsWith(EXPORT_CACHE_PREFIX));
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    private File getImportRollbackDirectory() {
        return new File(getContext().getFilesDir(), IMPORT_ROLLBACK_DIR);
    }

    /**
     * The getters below call this, so even reading or clearing the rollback creates the directory
     * and can throw IOException.
     */
    private void ensureImportRollbackDirectory() throws IOException {
        File directory = getImportRollbackDirectory();
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("创建导入回滚目录失败。");
        }
    }

    private File getImportRollbackFile() throws IOException {
        ensureImportRollbackDirectory();
        return new File(getImportRollbackDirectory(), IMPORT_ROLLBACK_FILE);
    }

    private File getImportRollbackTempFile() throws IOException {
        ensureImportRollbackDirectory();
        return new File(getImportRollbackDirectory(), IMPORT_ROLLBACK_TEMP_FILE);
    }

    /**
     * An unknown id does nothing. Close errors are swallowed so the file is still deleted.
     */
    private void cleanupStagedExport(String exportId) {
        StagedExport staged = stagedExports.remove(exportId);
        if (staged == null) {
            return;
        }
        if (staged.zipStream != null) {
            try {
                staged.zipStream.close();
            } catch (IOException ignored) {
                // Best-effort cleanup.
            }
        }
        staged.file.delete();
    }

    /**
     * Raw-chunk sessions are rejected here because their zipStream is null. On null the call has
     * already been rejected, so the caller must simply return.
     */
    private StagedExport getZipExportOrReject(PluginCall call) {
        String exportId = call.getString("exportId");
        StagedExport staged = exportId == null ? null : stagedExports.get(exportId);
        if (staged == null || staged.zipStream == null) {
            call.reject("系统文件导出会话不存在。");
            return null;
        }
        return staged;
    }

    /**
     * Refuses to open a second entry while one is open, and refuses any path already used in this
     * archive. Each entry is stamped with the current time.
     */
    private void beginZipEntry(StagedExport staged, String path) throws IOException {
        if (staged.zipEntryOpen) {
            throw new IOException("上一个导出条目尚未完成。");
        }
        if (!staged.zipEntries.add(path)) {
            throw new IOException("导出条目重复：" + path);
        }
        ZipEntry entry = new ZipEntry(path);
        entry.setTime(System.currentTimeMillis());
        staged.zipStream.putNextEntry(entry);
        staged.zipEntryOpen = true;
    }

    private void finishZipEntry(StagedExport staged) throws IOException {
        if (!staged.zipEntryOpen) {
            throw new IOException("导出条目尚未开始。");
        }
        staged.zipStream.closeEntry();
        staged.zipEntryOpen = false;
    }

    /**
     * Tries the candidate stems in order, the preferred one first and then the legacy one, and
     * returns the first .bin file that exists, or null.
     */
    private File existingNativePersistenceBinaryFile(String storeName, String key) throws IOException {
        File root = new File(getContext().getFilesDir(), NATIVE_PERSISTENCE_ROOT_DIR);
        File directory = new File(root, storeName);
        for (String stem : nativePersistenceStorageStems(key)) {
            File file = new File(directory, stem + NATIVE_PERSISTENCE_BINARY_SUFFIX);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * URL-safe Base64 without padding or line breaks, so the stem contains only letters, digits,
     * "-" and "_". Example: "ab" encodes to "YWI".
     */
    private String nativePersistenceLegacyEncodeKey(String key) {
        byte[] value = key.getBytes(StandardCharsets.UTF_8);
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private String nativePersistenceStorageStem(String key) throws IOException {
        String legacy = nativePersistenceLegacyEncodeKey(key);
        if (legacy.length() <= MAX_ENCODED_KEY_STEM_LENGTH) {
            return legacy;
        }
        // The hashed stem is always 66 characters: "h-" plus 32 bytes as hex.
        return "h-" + sha256Hex(key.getBytes(StandardCharsets.UTF_8));
    }

    private List<String> nativePersistenceStorageStems(String key) throws IOException {
        String preferred = nativePersistenceStorageStem(key);
        String legacy = nativePersistenceLegacyEncodeKey(key);
        List<String> stems = new ArrayList<>();
        stems.add(preferred);
        // Keys of 136 to 183 bytes try the hashed stem and then the legacy stem. Keys of 184 bytes
        // or more give a legacy stem longer than 245 characters, so only the hash is tried.
        if (!preferred.equals(legacy) && legacy.length() <= MAX_LEGACY_FALLBACK_STEM_LENGTH) {
            stems.add(legacy);
        }
        return stems;
    }

    private static String sha256Hex(byte[] data) throws IOException {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder result = new StringBuilder(hash.length * 2);
            for (byte item : hash) {
                // Formatter adds 256 to negative byte values under %x, so every byte yields
                // exactly two lowercase hex digits.
                result.append(String.format("%02x", item));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            // Wrapped in IOException so the callers' existing IOException handling also covers a
            // missing algorithm.
            throw new IOException("SHA-256 不可用。", e);
        }
    }

    private String sanitizeFileName(String name) {
        // Every disallowed character becomes one underscore and none are removed, so only an empty
        // input leads to the default name.
        String sanitized = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return sanitized.isBlank() ? DEFAULT_BACKUP_NAME : sanitized;
    }

    private String sanitizeZipPath(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are turned into slashes first. Absolute paths and paths containing "//" are
        // rejected, as are blank, "." or ".." segments; for example "a\b/c.json" gives
        // "a/b/c.json" while "a/../b" and "/a" give null. A trailing slash, as in "data/", passes
        // because split drops trailing empty strings.
        String path = value.replace('\\', '/').trim();
        if (path.isBlank() || path.startsWith("/") || path.contains("//")) {
            return null;
        }
        for (String segment : path.split("/")) {
            if (segment.isBlank() || ".".equals(segment) || "..".equals(segment)) {
                return null;
            }
        }
        return path;
    }

    /**
     * State of one export session. The three-argument constructor creates a raw-chunk session with
     * a null zipStream.
     */
    private static class StagedExport {
        final File file;
        final String fileName;
        final String mimeType;
        final ZipOutputStream zipStream;
        /**
         * Every entry path added to the archive so far, used to reject duplicates.
         */
        final Set<String> zipEntries = new HashSet<>();
        /**
         * True between beginZipEntry and finishZipEntry, which keeps at most one entry open at a
         * time.
         */
        boolean zipEntryOpen = false;

        StagedExport(File file, String fileName, String mimeType) {
            this(file, fileName, mimeType, null);
        }

        StagedExport(File file, String fileName, String mimeType, ZipOutputStream zipStream) {
            this.file = file;
            this.fileName = fileName;
            this.mimeType = mimeType;
            this.zipStream = zipStream;
        }
    }
}
