/*
 * Stores keyed JSON text and binary blobs as files under the app's private files directory, with
 * one subdirectory per store name, for a Capacitor web layer that calls these plugin methods
 * across the bridge. Each key maps to a file stem: the URL-safe Base64 of the key, or an "h-"
 * SHA-256 stem plus a .key file holding the key when the Base64 is too long. A value is either a
 * .json file with a .json.meta checksum pair, or a .bin file with an optional .mime file. Large
 * JSON crosses the bridge in pieces: beginJsonWrite, appendJsonWriteChunk and finishJsonWrite
 * build it in a temp file, and get plus readJsonChunk read it back. Writes that carry a
 * transactionId are staged in a per-transaction directory and applied by commitKvTransaction
 * through a backup journal with manifest, prepared and committed markers, while replaceKv swaps a
 * whole store with directory renames. Store access first runs recoverReplacement, which finishes
 * or rolls back whatever an interrupted swap or commit left behind.
 */
package com.cyrinex.polaris;

import android.system.Os;
import android.util.Base64;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "NativePersistence")
public class NativePersistencePlugin extends Plugin {
    /**
     * Directory under the app files dir that holds every store directory, plus the transaction,
     * backup, initializing and replacement sibling directories that recoverReplacement scans.
     */
    private static final String ROOT_DIR = "PolarisNativePersistence";
    private static final String JSON_SUFFIX = ".json";
    /**
     * Holds the byteLength and checksum of the same stem's .json file; writeJsonEntry writes it
     * and verifyJsonMeta checks it.
     */
    private static final String JSON_META_SUFFIX = ".json.meta";
    private static final String BINARY_SUFFIX = ".bin";
    private static final String MIME_SUFFIX = ".mime";
    /**
     * A .key file holds the raw key in UTF-8 and exists only for hashed "h-" stems, because a hash
     * cannot be turned back into the key.
     */
    private static final String KEY_META_SUFFIX = ".key";
    /**
     * replaceKv uses the bare form (store.backup), and commitKvTransaction adds "-" plus a
     * transaction id; recoverReplacement handles the two forms in separate steps.
     */
    private static final String BACKUP_SUFFIX = ".backup";
    /**
     * Names both replaceKv's random-UUID build directory and each transaction's staging directory
     * (store.replacement-id); the full staging directory name is the registry key of an active
     * transaction.
     */
    private static final String REPLACEMENT_SUFFIX = ".replacement";
    /**
     * A manifest is written into a directory with this name and the directory is then renamed to
     * the backup name, so this path never publishes a backup directory without its manifest.
     */
    private static final String TRANSACTION_INITIALIZING_SUFFIX = ".transaction-initializing-";
    private static final String TRANSACTION_MANIFEST_FILE = "transaction.manifest";
    /**
     * These are empty marker files inside a transaction backup directory; their presence alone,
     * together with the manifest, tells recovery whether to restore (see
     * classifyTransactionJournal).
     */
    private static final String TRANSACTION_PREPARED_FILE = "transaction.prepared";
    private static final String TRANSACTION_COMMITTED_FILE = "transaction.committed";
    private static final String TAG = "NativePersistence";

    /**
     * Matches one path segment of 1 to 120 letters, digits, dots, underscores or hyphens; since no
     * slash is allowed, a store name, transaction id or write id stays a single name under its
     * parent.
     */
    private static final Pattern SAFE_SEGMENT =
        Pattern.compile("[A-Za-z0-9._-]{1,120}");
    /**
     * This is the longest Base64 stem kept as is: a 135-byte key encodes to exactly 180
     * characters, while a 136-byte key gives 182 and is stored under a hashed stem instead.
     */
    private static final int MAX_ENCODED_KEY_STEM_LENGTH = 180;
    /**
     * Legacy Base64 stems up to this length are still probed on read and cleared on delete; for
     * example, a 150-byte key (200 characters) is hashed on write, but its Base64 stem is also
     * checked.
     */
    private static final int MAX_LEGACY_FALLBACK_STEM_LENGTH = 245;
    /**
     * Equals 262,144 bytes; get reports JSON files longer than this in chunked mode instead of
     * sending their text.
     */
    private static final long CHUNKED_JSON_BRIDGE_THRESHOLD = 256L * 1024L;
    /**
     * Equals 33,554,432 bytes; get and entries refuse binary files longer than this instead of
     * Base64-encoding them into one bridge message.
     */
    private static final long MAX_BRIDGE_BINARY_BYTES = 32L * 1024L * 1024L;

    /**
     * Tracks active transactions by staging directory name, together with the key and operation
     * list each has recorded; commit reads that list back, and recovery leaves the directories of
     * active transactions alone.
     */
    private final NativePersistenceTransactionRegistry transactionRegistry =
        new NativePersistenceTransactionRegistry();

    /**
     * JSON wins over binary when both files exist for the key, and entries follows the same rule
     * by skipping a binary stem that also has JSON. A key with neither file resolves with exists
     * false rather than rejecting. This method is not synchronized, unlike the write methods.
     */
    @PluginMethod
    public void get(PluginCall call) {
        try {
            File storeDirectory = getStoreDirectoryOrReject(call);
            String key = getKeyOrReject(call);
            File jsonFile = existingFileForKey(storeDirectory, key, JSON_SUFFIX);
            File binaryFile = existingFileForKey(storeDirectory, key, BINARY_SUFFIX);

            JSObject result = new JSObject();
            if (jsonFile != null && jsonFile.exists()) {
                // Above 256 KiB only the length and checksum cross the bridge, and the caller then
                // pulls the text with readJsonChunk. The file is hashed once here and checked
                // against its meta before anything is reported.
                if (jsonFile.length() > CHUNKED_JSON_BRIDGE_THRESHOLD) {
                    JsonReadStats stats = readJsonStats(jsonFile);
                    verifyJsonMeta(storeDirectory, key, stats);
                    result.put("exists", true);
                    result.put("key", key);
                    result.put("kind", "json");
                    result.put("readMode", "chunked");
                    result.put("byteLength", stats.byteLength);
                    result.put("checksum", stats.checksum);
                    call.resolve(result);
                    return;
                }
                result.put("exists", true);
                result.put("key", key);
                result.put("kind", "json");
                // Small JSON is read whole, and its length and FNV-1a hash are computed from those
                // same bytes, so the text returned is exactly what was checked against the meta.
                byte[] jsonBytes = readBytes(jsonFile);
                verifyJsonMeta(storeDirectory, key, new JsonReadStats(
                    jsonBytes.length,
                    fnv1a32Hex(jsonBytes)
                ));
                result.put("jsonText", new String(jsonBytes, StandardCharsets.UTF_8));
                call.resolve(result);
                return;
            }

            if (binaryFile != null && binaryFile.exists()) {
                // The size is checked before the read, so a blob over 32 MiB is never loaded into
                // memory here.
                rejectOversizedBridgeBinary(binaryFile);
                result.put("exists", true);
                result.put("key", key);
                result.put("kind", "binary");
                result.put("dataBase64", bytesToBase64(readBytes(binaryFile)));
                // When there is no .mime file, as when the blob was stored with a null or empty
                // mimeType, mimeType is left out of the result.
                String mimeType = readMimeType(storeDirectory, key);
                if (mimeType != null) {
                    result.put("mimeType", mimeType);
                }
                call.resolve(result);
                return;
            }

            result.put("exists", false);
            call.resolve(result);
        } catch (IllegalArgumentException | IOException error) {
            // Validation errors and I/O failures, including checksum mismatches from
            // verifyJsonMeta, become a rejected call that carries the exception message.
            call.reject(error.getMessage(), error);
        }
    }

    /**
     * Returns one Base64 slice of the JSON file, for callers that got readMode chunked from get.
     * The caller moves the offset forward by the returned byteLength until it reaches the
     * byteLength that get reported. The bytes are not checked against the meta here.
     */
    @PluginMethod
    public void readJsonChunk(PluginCall call) {
        try {
            File storeDirectory = getStoreDirectoryOrReject(call);
            String key = getKeyOrReject(call);
            long offset = PluginCallNumbers.readLong(call.getData(), "offset");
            long requestedLength = PluginCallNumbers.readLong(call.getData(), "length");
            // The length must fit an int because it sizes the buffer; for example, offset 262144
            // with length 65536 reads the fifth 64 KiB slice.
            if (offset < 0 || requestedLength <= 0 || requestedLength > Integer.MAX_VALUE) {
                throw new IllegalArgumentException("原生 JSON 读取分片范围不正确。");
            }
            File jsonFile = existingFileForKey(storeDirectory, key, JSON_SUFFIX);
            if (jsonFile == null || !jsonFile.exists()) {
                throw new IOException("原生 JSON 文件不存在。");
            }
            // The buffer is allocated at the requested size even when fewer bytes remain in the
            // file, and it is trimmed below.
            byte[] buffer = new byte[(int) requestedLength];
            int read;
            try (RandomAccessFile file = new RandomAccessFile(jsonFile, "r")) {
                file.seek(offset);
                // A single read may return fewer bytes than asked for, and it returns -1 when the
                // offset is at or past the end of the file.
                read = file.read(buffer);
            }
            // Math.max turns the end-of-file -1 into an empty chunk with byteLength 0 instead of a
            // negative array size.
            byte[] bytes = new byte[Math.max(0, read)];
            System.arraycopy(buffer, 0, bytes, 0, bytes.length);
            JSObject result = new JSObject();
            result.put("chunkBase64", bytesToBase64(bytes));
            result.put("byteLength", bytes.length);
            call.resolve(result);
        } catch (IllegalArgumentException | IOException error) {
            call.reject(error.getMessage(), error);
        }
    }

    /**
     * Writes one value whole: kind json takes jsonText, kind binary takes dataBase64 and an
     * optional mimeType, and any other kind rejects. With a transactionId, the value goes to the
     * staging directory and the key is recorded as a set; without one, it overwrites the live
     * store at once. The record step runs after the file is written, so a record failure rejects
     * the call with the staged file already present.
     */
    @PluginMethod
    public synchronized void set(PluginCall call) {
        try {
            File storeDirectory = getWriteDirectory(call);
            String key = getKeyOrReject(call);
            String kind = call.getString("kind");
            if ("json".equals(kind)) {
                String jsonText = call.getString("jsonText");
                if (jsonText == null) {
                    throw new IllegalArgumentException("原生存储 JSON 内容为空。");
                }
                writeJsonEntry(storeDirectory, key, jsonText);
                recordTransactionMutation(call, key, "set");
                call.resolve();
                return;
            }
            if ("binary".equals(kind)) {
                String dataBase64 = call.getString("dataBase64");
                if (dataBase64 == null) {
                    throw new IllegalArgumentException("原生存储二进制内容为空。");
                }
                writeBinaryEntry(storeDirectory, key, dataBase64, call.getString("mimeType"));
                recordTransactionMutation(call, key, "set");
                call.resolve();
                return;
            }
            throw new IllegalArgumentException("原生存储类型无效。");
        } catch (IllegalArgumentException | IOException error) {
            call.reject(error.getMessage(), error);
        }
    }

    /**
     * Starts a chunked JSON upload by creating an empty temp file named from the key's stem and
     * the caller's writeId. Any earlier file with the same name is deleted first, so reusing a
     * writeId restarts the upload at zero bytes.
     */
    @PluginMethod
    public synchronized void beginJsonWrite(PluginCall call) {
        try {
            File tempFile = getJsonWriteTempFile(call, true);
            if (tempFile.exists() && !tempFile.delete()) {
                throw new IOException("清理原生存储旧分块文件失败。");
            }
            if (!tempFile.createNewFile()) {
                throw new IOException("创建原生存储分块文件失败。");
            }
            call.resolve();
        } catch (IllegalArgumentException | IOException error) {
            call.reject(error.getMessage(), error);
        }
    }

    /**
     * Appends one decoded Base64 chunk to the temp file for the same storeName, key, writeId and
     * transactionId. Each chunk lands at the end of the file, so chunks must arrive in order.
     */
    @PluginMethod
    public synchronized void appendJsonWriteChunk(PluginCall call) {
        try {
            File tempFile = getJsonWriteTempFile(call, false);
            String chunkBase64 = call.getString("chunkBase64");
            if (chunkBase64 == null || chunkBase64.isEmpty()) {
                throw new IllegalArgumentException("原生存储分块内容为空。");
            }
            // Append mode keeps the bytes written by earlier chunks.
            try (FileOutputStream output = new FileOutputStream(tempFile, true)) {
                output.write(base64ToBytes(chunkBase64));
            }
            call.resolve();
        } catch (IllegalArgumentException | IOException error) {
            call.reject(error.getMessage(), error);
        }
    }

    /**
     * Turns the assembled temp file into the key's JSON value through writeJsonEntry, which
     * computes fresh meta. expectedByteLength and expectedChecksum are optional: -1 or an empty
     * string skips that check. The resolved byteLength and checksum let the caller compare the
     * result with what it sent.
     */
    @PluginMethod
    public synchronized void finishJsonWrite(PluginCall call) {
        try {
            File storeDirectory = getWriteDirectory(call);
            String key = getKeyOrReject(call);
            File tempFile = getJsonWriteTempFile(call, false);
            if (!tempFile.exists()) {
                throw new IOException("原生存储分块文件不存在。");
            }
            byte[] jsonBytes = readBytes(tempFile);
            long expectedByteLength = PluginCallNumbers.readLong(
                call.getData(),
                "expectedByteLength",
                -1L
            );
            // For example, a caller that sent chunks of 100, 100 and 56 bytes passes 256; if one
            // 100-byte chunk was lost, only 156 bytes arrive and the write is refused with the
            // temp file still in place.
            if (expectedByteLength >= 0 && jsonBytes.length != expectedByteLength) {
                throw new IOException("原生存储分块字节数不一致。");
            }
            String expectedChecksum = call.getString("expectedChecksum", "");
            String actualChecksum = fnv1a32Hex(jsonBytes);
            // The checksum is the same FNV-1a 32-bit hex string that get reports, so a caller can
            // compute it on its side over the same UTF-8 bytes.
            if (!expectedChecksum.isEmpty() && !expectedChecksum.equals(actualChecksum)) {
                throw new IOException("原生存储分块校验失败。");
            }
            writeJsonEntry(
                storeDirectory,
                key,
                new String(jsonBytes, StandardCharsets.UTF_8)
            );
            // The temp file is removed only after the value is written, so a failure before this
            // point leaves the upload in place.
            if (!tempFile.delete()) {
                throw new IOException("清理原生存储分块文件失败。");
            }
            recordTransactionMutation(call, key, "set");
            JSObject result = new JSObject();
            result.put("byteLength", jsonBytes.length);
            result.put("checksum", actualChecksum);
            call.resolve(result);
        } catch (IllegalArgumentException | IOException error) {
            call.reject(error.getMessage(), error);
        }
    }

    /**
     * Removes every file for the key under both its current and legacy stems; deleting a key that
     * does not exist succeeds. Inside a transaction, it removes any staged value and records a
     * delete operation for commit.
     */
    @PluginMethod
    public synchronized void delete(PluginCall call) {
        try {
            File storeDirectory = getWriteDirectory(call);
            String key = getKeyOrReject(call);
            deleteEntry(storeDirectory, key);
            recordTransactionMutation(call, key, "delete");
            call.resolve();
        } catch (IllegalArgumentException | IOException error) {
            call.reject(error.getMessage(), error);
        }
    }

    /**
     * Returns every readable key with its full value in one result, JSON values first, then
     * binary. A stem whose key cannot be recovered, such as an h- stem without its .key file, is
     * skipped. Each JSON value is checked against its meta, and a mismatch or a binary over 32 MiB
     * rejects the whole call.
     */
    @PluginMethod
    public void entries(PluginCall call) {
        try {
            File storeDirectory = getStoreDirectoryOrReject(call);
            JSArray entries = new JSArray();
            Set<String> jsonStems = new HashSet<>();
            File[] files = storeDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    if (!name.endsWith(JSON_SUFFIX) || name.endsWith(JSON_META_SUFFIX)) {
                        continue;
                    }
                    String stem = name.substring(0, name.length() - JSON_SUFFIX.length());
                    String key = storedKey(storeDirectory, stem);
                    if (key == null) {
                        continue;
                    }
                    // Remembering the JSON stems lets the binary pass below skip a stem that also
                    // has a .bin, which matches get's preference for JSON.
                    jsonStems.add(stem);
                    byte[] jsonBytes = readBytes(file);
                    verifyJsonMeta(storeDirectory, key, new JsonReadStats(
                        jsonBytes.length,
                        fnv1a32Hex(jsonBytes)
                    ));
                    JSObject entry = new JSObject();
                    entry.put("key", key);
                    entry.put("kind", "json");
                    entry.put("jsonText", new String(jsonBytes, StandardCharsets.UTF_8));
                    entries.put(entry);
                }
                for (File file : files) {
                    String name = file.getName();
                    if (!name.endsWith(BINARY_SUFFIX)) {
                        continue;
                    }
                    String stem = name.substring(0, name.length() - BINARY_SUFFIX.length());
                    if (jsonStems.contains(stem)) {
                        continue;
                    }
                    String key = storedKey(storeDirectory, stem);
                    if (key == null) {
                        continue;
                    }
                    rejectOversizedBridgeBinary(file);
                    JSObject entry = new JSObject();
                    entry.put("key", key);
                    entry.put("kind", "binary");
                    entry.put("dataBase64", bytesToBase64(readBytes(file)));
                    String mimeType = readMimeType(storeDirectory, key);
                    if (mimeType != null) {
                        entry.put("mimeType", mimeType);
                    }
                    entries.put(entry);
                }
            }
            JSObject result = new JSObject();
            result.put("entries", entries);
            call.resolve(result);
        } catch (IllegalArgumentException | IOException error) {
            call.reject(error.getMessage(), error);
        }
    }

    /**
     * Reports one size per stem, taken from whichever of the .json or .bin files the directory
     * listing returns first; meta, mime and key files are not counted.
     */
    @PluginMethod
    public void sizes(PluginCall call) {
        try {
            File storeDirectory = getStoreDirectoryOrReject(call);
            JSArray entries = new JSArray();
            Set<String> storageStems = new HashSet<>();
            File[] files = storeDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    String stem = null;
                    if (name.endsWith(JSON_SUFFIX) && !name.endsWith(JSON_META_SUFFIX)) {
                        stem = name.substring(0, name.length() - JSON_SUFFIX.length());
                    } else if (name.endsWith(BINARY_SUFFIX)) {
                        stem = name.substring(0, name.length() - BINARY_SUFFIX.length());
                    }
                    // Set.add both marks and tests the stem, so a stem that has both a .json and a
                    // .bin file is reported once.
                    if (stem == null || !storageStems.add(stem)) {
                        continue;
                    }
                    String key = storedKey(storeDirectory, stem);
                    if (key == null) {
                        continue;
                    }
                    JSObject entry = new JSObject();
                    entry.put("key", key);
                    // A file removed after the listing reports length 0.
                    entry.put("size", Math.max(0L, file.length()));
                    entries.put(entry);
                }
            }
            JSObject result = new JSObject();
            result.put("entries", entries);
            call.resolve(result);
        } catch (IllegalArgumentException | IOException error) {
            call.reject(error.getMessage(), error);
        }
    }

    /**
     * Lists each key once, deduplicated by stem as in sizes, without reading any values; the order
     * follows the directory listing.
     */
    @PluginMethod
    public void keys(PluginCall call) {
        try {
            File storeDirectory = getStoreDirectoryOrReject(call);
            JSArray keys = new JSArray();
            Set<String> storageStems = new HashSet<>();
            File[] files = storeDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    String stem = null;
                    if (name.endsWith(JSON_SUFFIX) && !name.endsWith(JSON_META_SUFFIX)) {
                        stem = name.substring(0, name.length() - JSON_SUFFIX.length());
                    } else if (name.endsWith(BINARY_SUFFIX)) {
                        stem = name.substring(0, name.length() - BINARY_SUFFIX.length());
                    }
                    if (stem == null || !storageStems.add(stem)) {
                        continue;
                    }
                    String key = storedKey(storeDirectory, stem);
                    if (key != null) {
                        keys.put(key);
                    }
                }
            }
            JSObject result = new JSObject();
            result.put("keys", keys);
            call.resolve(result);
        } catch (IllegalArgumentException | IOException error) {
            call.reject(error.getMessage(), error);
        }
    }

    /**
     * Uses the same walk as keys, filtered with a plain String.startsWith on the decoded key; a
     * missing keyPrefix defaults to the empty string, which every key starts with.
     */
    @PluginMethod
    public void keysWithPrefix(PluginCall call) {
        try {
            File storeDirectory = getStoreDirectoryOrReject(call);
            String prefix = call.getString("keyPrefix", "");
            JSArray keys = new JSArray();
            Set<String> storageStems = new HashSet<>();
            File[] files = storeDirectory.listFiles();
            if (files != null) {
                for (File file : files) {
                    String name = file.getName();
                    String stem = null;
                    if (name.endsWith(JSON_SUFFIX) && !name.endsWith(JSON_META_SUFFIX)) {
                        stem = name.substring(0, name.length() - JSON_SUFFIX.length());
                    } else if (name.endsWith(BINARY_SUFFIX)) {
                        stem = name.substring(0, name.length() - BINARY_SUFFIX.length());
                    }
                    if (stem == null || !storageStems.add(stem)) {
                        continue;
                    }
                    String key = storedKey(storeDirectory, stem);
                    if (key != null && key.startsWith(prefix)) {
                        keys.put(key);
                    }
                }
            }
            JSObject result = new JSObject();
            result.put("keys", keys);
            call.resolve(result);
        } catch (IllegalArgumentException | IOException error) {
            call.reject(error.getMessage(), error);
        }
    }

    /**
     * Keeps the requested keys that have a .json or .bin file under either stem, in request order;
     * a key that appears twice in the request appears twice in the result. A missing keys array
     * yields an empty list.
     */
    @PluginMethod
    public void existingKeys(PluginCall call) {
        try {
            File storeDirectory = getStoreDirectoryOrReject(call);
            JSArray requestedKeys = call.getArray("keys", new JSArray());
            JSArray existingKeys = new JSArray();
            for (int index = 0; index < requestedKeys.length(); index += 1) {
                String key = requestedKeys.getString(index);
                if (existingFileForKey(storeDirectory, key, JSON_SUFFIX) != null
                    || existingFileForKey(storeDirectory, key, BINARY_SUFFIX) != null) {
                    existingKeys.put(key);
                }
            }
            JSObject result = new JSObject();
            result.put("keys", existingKeys);
            call.resolve(result);
        } catch (IllegalArgumentException | IOException | JSONException error) {
            call.reject(error.getMessage(), error);
        }
    }

    /**
     * Deletes everything inside the store directory but keeps the directory itself; transaction,
     * backup and replacement directories are siblings under the root and are not part of this
     * walk. A store without a directory has nothing to delete.
     */
    @PluginMethod
    public synchronized void clear(PluginCall call) {
        try {
            File storeDirectory = getStoreDirectoryOrReject(call);
            deleteDirectoryContents(storeDirectory);
            call.resolve();
        } catch (IllegalArgumentException | IOException error) {
            call.reject(error.getMessage(), error);
        }
    }

    /**
     * Opens a transaction by marking its staging directory name active and creating that directory
     * empty. Activation comes first, so the recoverReplacement pass that follows treats this
     * transaction's initializing, backup and replacement directories as live. A second begin with
     * the same id while it is active rejects without touching the registry or any files.
     */
    @PluginMethod
    public synchronized void beginKvTransaction(PluginCall call) {
        File temporaryDirectory = null;
        String transactionName = null;
        try {
            String storeName = getStoreNameOrReject(call);
            String transactionId = getTransactionIdOrReject(call);
            temporaryDirectory = getTransactionDirectory(storeName, transactionId);
            transactionName = temporaryDirectory.getName();
            if (!transactionRegistry.activate(transactionName)) {
                call.reject("原生 KV 事务已激活。");
                return;
            }
            recoverReplacement(storeName);
            if (temporaryDirectory.exists()) {
                // A directory left from an earlier use of the same id is removed, so staging
                // starts empty.
                deleteRecursive(temporaryDirectory);
            }
            if (!temporaryDirectory.mkdirs()) {
                throw new IOException("创建原生 KV 事务目录失败。");
            }
            call.resolve();
        } catch (IllegalArgumentException | IOException error) {
            // On failure the activation is undone and the half-made directory is removed, so the
            // same id can be begun again.
            if (transactionName != null) {
                transactionRegistry.deactivate(transactionName);
            }
            if (temporaryDirectory != null && temporaryDirectory.exists()) {
                try {
                    deleteRecursive(temporaryDirectory);
                } catch (IOException ignored) {
                }
            }
            call.reject(error.getMessage(), error);
        }
    }

    /**
     * Applies the staged mutations to the live store through a journal kept in a backup directory.
     * The steps are: publish a manifest of the mutated keys, copy each key's current files into
     * the backup, write prepared, apply each mutation, write committed, drop prepared, then delete
     * the staging and backup directories. A crash before prepared leaves a journal that recovery
     * discards, because the store is still untouched; a crash after prepared and before committed
     * is rolled back from the backup.
     */
    @PluginMethod
    public synchronized void commitKvTransaction(PluginCall call) {
        File temporaryDirectory = null;
        File backupDirectory = null;
        File initializingDirectory = null;
        String storeName = null;
        String transactionName = null;
        boolean applyingMutations = false;
        try {
            storeName = getStoreNameOrReject(call);
            String transactionId = getTransactionIdOrReject(call);
            temporaryDirectory = getTransactionDirectory(storeName, transactionId);
            transactionName = temporaryDirectory.getName();
            // Writes staged under an id that was never begun, or that was already committed or
            // cancelled, are refused here.
            if (!transactionRegistry.isActive(transactionName)) {
                throw new IOException("原生 KV 事务未激活。");
            }
            if (!temporaryDirectory.exists()) {
                throw new IOException("原生 KV 事务目录不存在。");
            }
            File storeDirectory = getStoreDirectory(storeName);
            List<NativePersistenceTransactionRegistry.Mutation> mutations =
                transactionRegistry.snapshotMutations(transactionName);
            // A null snapshot is treated as a record mismatch and fails the commit.
            if (mutations == null) {
                throw new IOException("原生 KV 事务记录不匹配。");
            }
            // With nothing recorded, the store is not touched and no journal is written; only the
            // staging directory is removed.
            if (mutations.isEmpty()) {
                deleteRecursive(temporaryDirectory);
                transactionRegistry.deactivate(transactionName);
                call.resolve();
                return;
            }
            if (!storeDirectory.exists() && !storeDirectory.mkdirs()) {
                throw new IOException("创建原生存储分区失败。");
            }

            backupDirectory = getTransactionBackupDirectory(storeName, transactionId);
            initializingDirectory =
                getTransactionInitializingDirectory(storeName, transactionId);
            // Leftovers from an earlier commit attempt with the same id are cleared, so the rename
            // below publishes a fresh journal.
            if (backupDirectory.exists()) {
                deleteRecursive(backupDirectory);
            }
            if (initializingDirectory.exists()) {
                deleteRecursive(initializingDirectory);
            }
            if (!initializingDirectory.mkdirs()) {
                throw new IOException("创建原生 KV 回滚目录失败。");
            }
            // The manifest lists every mutated key, so a restore knows which keys to put back,
            // including keys that had no earlier value.
            writeTransactionManifest(initializingDirectory, transactionId, mutations);
            // The rename publishes the backup directory with its manifest already inside.
            if (!initializingDirectory.renameTo(backupDirectory)) {
                throw new IOException("发布原生 KV 回滚记录失败。");
            }
            // Set to null so the failure handler does not try to delete this directory, which now
            // exists under the backup name.
            initializingDirectory = null;

            // Each key's files from before the commit are linked or copied into the backup; a key
            // with no files gets none, and a restore then leaves that key absent.
            for (NativePersistenceTransactionRegistry.Mutation mutation : mutations) {
                copyStoredValueFiles(storeDirectory, backupDirectory, mutation.key);
            }
            // Written only after every backup copy exists, so the prepared marker means the backup
            // is complete.
            writeMarker(backupDirectory, TRANSACTION_PREPARED_FILE);

            // 从这里到清理 prepared 标记之间失败时，需要用备份回滚已写入的值
            applyingMutations = true;
            for (NativePersistenceTransactionRegistry.Mutation mutation : mutations) {
                // Mutations run in recorded order, and each one first clears the key's live files,
                // so a failure part-way leaves some keys changed; the handler below then undoes
                // them from the backup.
                applyTransactionMutation(mutation, temporaryDirectory, storeDirectory);
            }
            // Once committed exists, an interruption keeps the new values, because
            // classifyTransactionJournal returns DISCARD for any journal with committed.
            writeMarker(backupDirectory, TRANSACTION_COMMITTED_FILE);
            deleteIfExists(new File(backupDirectory, TRANSACTION_PREPARED_FILE));
            applyingMutations = false;
            // A cleanup failure after this point still rejects the call even though the new values
            // are already in place; the next recoverReplacement removes the remaining directories.
            deleteRecursive(temporaryDirectory);
            deleteRecursive(backupDirectory);
            transactionRegistry.deactivate(transactionName);
            call.resolve();
        } catch (IllegalArgumentException | IOException error) {
            if (initializingDirectory != null && initializingDirectory.exists()) {
                try {
                    deleteRecursive(initializingDirectory);
                } catch (IOException ignored) {
                }
            }
            // Rolls back only when the failure happened while mutations were being applied and
            // committed is absent. Errors in this restore are swallowed because the
            // recoverReplacement call below repeats it from the same journal.
            if (applyingMutations
                && backupDirectory != null
                && backupDirectory.exists()
                && !new File(backupDirectory, TRANSACTION_COMMITTED_FILE).exists()) {
                try {
                    restoreTransactionBackup(backupDirectory, storeName);
                } catch (IOException ignored) {
                }
            }
            // Deactivated before recovery runs, so recoverReplacement processes this transaction's
            // backup and staging directories instead of skipping them as active.
            if (transactionName != null) {
                transactionRegistry.deactivate(transactionName);
            }
            if (storeName != null) {
                try {
                    recoverReplacement(storeName);
                } catch (IOException ignored) {
                }
            }
            call.reject(error.getMessage(), error);
        }
    }

    /**
     * Drops the transaction and its staged files without touching the live store. Deactivation
     * runs even when the directory is already gone, so cancelling a valid id that is unknown or
     * finished still resolves.
     */
    @PluginMethod
    public synchronized void cancelKvTransaction(PluginCall call) {
        try {
            String storeName = getStoreNameOrReject(call);
            String transactionId = getTransactionIdOrReject(call);
            File temporaryDirectory = getTransactionDirectory(storeName, transactionId);
            transactionRegistry.deactivate(temporaryDirectory.getName());
            if (temporaryDirectory.exists()) {
                deleteRecursive(temporaryDirectory);
            }
            call.resolve();
        } catch (IllegalArgumentException | IOException error) {
            call.reject(error.getMessage(), error);
        }
    }

    /**
     * Applies a batch of JSON sets and deletes in array order; only JSON values are supported
     * here. Without a transaction, each mutation hits the live store as it goes, so an invalid
     * entry part-way rejects the call with the earlier ones already applied. With a transaction,
     * each one is staged and recorded like a separate set or delete call.
     */
    @PluginMethod
    public synchronized void applyKvMutations(PluginCall call) {
        try {
            File storeDirectory = getWriteDirectory(call);
            JSONArray mutations = call.getArray("mutations", new JSArray());
            for (int index = 0; index < mutations.length(); index += 1) {
                JSONObject mutation = mutations.getJSONObject(index);
                String type = mutation.getString("type");
                String key = mutation.getString("key");
                if ("delete".equals(type)) {
                    deleteEntry(storeDirectory, key);
                    recordTransactionMutation(call, key, "delete");
                } else if ("set".equals(type)) {
                    writeJsonEntry(storeDirectory, key, mutation.getString("jsonText"));
                    recordTransactionMutation(call, key, "set");
                } else {
                    throw new IllegalArgumentException("原生存储 KV mutation 类型无效。");
                }
            }
            call.resolve();
        } catch (IllegalArgumentException | IOException | JSONException error) {
            call.reject(error.getMessage(), error);
        }
    }

    /**
     * Replaces a whole store with the given JSON entries by building a new directory and swapping
     * it in with two renames: the live store to store.backup, then the replacement to the store
     * name. If the process stops between the renames, the next recoverReplacement finds a backup
     * and no store and renames the backup back. If it stops after both, the store exists and the
     * backup is deleted. Duplicate keys end with the last entry's text, and an empty array leaves
     * an empty store.
     */
    @PluginMethod
    public synchronized void replaceKv(PluginCall call) {
        File replacementDirectory = null;
        String storeName = null;
        try {
            storeName = getStoreNameOrReject(call);
            // Recovery first settles any earlier interrupted swap, so the backup name is free
            // before the old store is moved onto it.
            recoverReplacement(storeName);
            File rootDirectory = ensureRootDirectory();
            File storeDirectory = getStoreDirectory(storeName);
            // The random UUID suffix keeps this build directory apart from other builds; it is
            // never registered as active, so a later recovery pass deletes it if it is left
            // behind.
            replacementDirectory = new File(rootDirectory, storeName + REPLACEMENT_SUFFIX + "-" + UUID.randomUUID());
            File backupDirectory = new File(rootDirectory, storeName + BACKUP_SUFFIX);

            if (!replacementDirectory.mkdirs()) {
                throw new IOException("创建原生存储替换目录失败。");
            }
            JSONArray entries = call.getArray("entries", new JSArray());
            for (int index = 0; index < entries.length(); index += 1) {
                JSONObject entry = entries.getJSONObject(index);
                writeJsonEntry(replacementDirectory, entry.getString("key"), entry.getString("jsonText"));
            }

            if (backupDirectory.exists()) {
                deleteRecursive(backupDirectory);
            }
            if (storeDirectory.exists() && !storeDirectory.renameTo(backupDirectory)) {
                throw new IOException("备份原生存储旧目录失败。");
            }
            if (!replacementDirectory.renameTo(storeDirectory)) {
                // Puts the old store back when the second rename fails, so the store name is not
                // left empty; if this rename also fails, recoverReplacement in the handler below
                // tries the same move again.
                if (backupDirectory.exists() && !storeDirectory.exists()) {
                    backupDirectory.renameTo(storeDirectory);
                }
                throw new IOException("替换原生存储目录失败。");
            }
            if (backupDirectory.exists()) {
                deleteRecursive(backupDirectory);
            }
            call.resolve();
        } catch (IllegalArgumentException | IOException | JSONException error) {
            // Recovery restores the old store from store.backup when the swap stopped between the
            // renames.
            if (storeName != null) {
                try {
                    recoverReplacement(storeName);
                } catch (IOException ignored) {
                }
            }
            if (replacementDirectory != null && replacementDirectory.exists()) {
                try {
                    deleteRecursive(replacementDirectory);
                } catch (IOException ignored) {
                }
            }
            call.reject(error.getMessage(), error);
        }
    }

    /**
     * Builds the temp path for a chunked upload from the key's current stem, the writeId and .tmp,
     * in the store or staging directory. The name ends in neither .json nor .bin, so listings
     * ignore it. createDirectory is true only for beginJsonWrite.
     */
    private File getJsonWriteTempFile(PluginCall call, boolean createDirectory) throws IOException {
        File storeDirectory = getWriteDirectory(call, createDirectory);
        String key = getKeyOrReject(call);
        String writeId = call.getString("writeId");
        if (writeId == null || !SAFE_SEGMENT.matcher(writeId).matches()) {
            throw new IllegalArgumentException("原生存储写入会话无效。");
        }
        return new File(storeDirectory, storageStem(key) + "." + writeId + ".tmp");
    }

    /**
     * Every path helper goes through this method, so the root directory is created on first use.
     */
    private File ensureRootDirectory() throws IOException {
        File rootDirectory = new File(getContext().getFilesDir(), ROOT_DIR);
        if (!rootDirectory.exists() && !rootDirectory.mkdirs()) {
            throw new IOException("创建原生存储目录失败。");
        }
        return rootDirectory;
    }

    /**
     * The id is always used after a prefix such as store.replacement-, so even a value made only
     * of dots becomes part of one longer directory name.
     */
    private String getTransactionIdOrReject(PluginCall call) {
        String transactionId = call.getString("transactionId");
        if (transactionId == null || !SAFE_SEGMENT.matcher(transactionId).matches()) {
            throw new IllegalArgumentException("原生 KV 事务标识无效。");
        }
        return transactionId;
    }

    /**
     * Gives the staging directory for a transaction; its name, for example notes.replacement-t1,
     * is also the registry key.
     */
    private File getTransactionDirectory(String storeName, String transactionId)
        throws IOException {
        if (!SAFE_SEGMENT.matcher(storeName).matches()
            || !SAFE_SEGMENT.matcher(transactionId).matches()) {
            throw new IllegalArgumentException("原生 KV 事务路径无效。");
        }
        return new File(ensureRootDirectory(), storeName + REPLACEMENT_SUFFIX + "-" + transactionId);
    }

    /**
     * Gives the journal directory for a commit, for example notes.backup-t1, which is distinct
     * from replaceKv's bare notes.backup.
     */
    private File getTransactionBackupDirectory(String storeName, String transactionId)
        throws IOException {
        if (!SAFE_SEGMENT.matcher(storeName).matches()
            || !SAFE_SEGMENT.matcher(transactionId).matches()) {
            throw new IllegalArgumentException("原生 KV 回滚路径无效。");
        }
        return new File(ensureRootDirectory(), storeName + BACKUP_SUFFIX + "-" + transactionId);
    }

    /**
     * For example notes.transaction-initializing-t1; commit writes the manifest here and then
     * renames the directory to the backup name.
     */
    private File getTransactionInitializingDirectory(String storeName, String transactionId)
        throws IOException {
        if (!SAFE_SEGMENT.matcher(storeName).matches()
            || !SAFE_SEGMENT.matcher(transactionId).matches()) {
            throw new IllegalArgumentException("原生 KV 初始化路径无效。");
        }
        return new File(
            ensureRootDirectory(),
            storeName + TRANSACTION_INITIALIZING_SUFFIX + transactionId
        );
    }

    /**
     * Does nothing outside a transaction. Inside one, it appends the key and operation to the
     * registry's list for the staging directory, and a false result from the registry fails the
     * call.
     */
    private void recordTransactionMutation(PluginCall call, String key, String operation)
        throws IOException {
        String transactionId = call.getString("transactionId");
        if (transactionId == null) {
            return;
        }
        String storeName = getStoreNameOrReject(call);
        File temporaryDirectory = getTransactionDirectory(storeName, getTransactionIdOrReject(call));
        if (!transactionRegistry.recordMutation(
            temporaryDirectory.getName(),
            key,
            operation
        )) {
            throw new IOException("原生 KV 事务记录不匹配。");
        }
    }

    private File getWriteDirectory(PluginCall call) throws IOException {
        return getWriteDirectory(call, true);
    }

    /**
     * With a transactionId, writes go to the staging directory, which must be active and present;
     * begin creates it, so a write before begin or after commit or cancel is refused. Otherwise
     * the live store directory is used, and it is created when createDirectory is set.
     */
    private File getWriteDirectory(PluginCall call, boolean createDirectory) throws IOException {
        String transactionId = call.getString("transactionId");
        if (transactionId != null) {
            String storeName = getStoreNameOrReject(call);
            File temporaryDirectory = getTransactionDirectory(storeName, getTransactionIdOrReject(call));
            if (!transactionRegistry.isActive(temporaryDirectory.getName())) {
                throw new IOException("原生 KV 事务未激活。");
            }
            if (!temporaryDirectory.exists()) {
                throw new IOException("原生 KV 事务目录不存在。");
            }
            return temporaryDirectory;
        }
        if (createDirectory) {
            return ensureStoreDirectory(call);
        }
        return getStoreDirectoryOrReject(call);
    }

    /**
     * This is the fallback when a hard link cannot be made; the sync flushes the copy to disk
     * before the caller moves on to later journal steps.
     */
    private static void copyFile(File source, File destination) throws IOException {
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.getFD().sync();
        }
    }

    /**
     * Runs crash recovery for the store but does not create the directory; a missing store reads
     * as empty, because listFiles then returns null and existence checks fail.
     */
    private File getStoreDirectoryOrReject(PluginCall call) throws IOException {
        String storeName = getStoreNameOrReject(call);
        recoverReplacement(storeName);
        return getStoreDirectory(storeName);
    }

    /**
     * Same as above, but it creates the store directory; writes outside a transaction use this
     * path.
     */
    private File ensureStoreDirectory(PluginCall call) throws IOException {
        String storeName = getStoreNameOrReject(call);
        recoverReplacement(storeName);
        File storeDirectory = getStoreDirectory(storeName);
        if (!storeDirectory.exists() && !storeDirectory.mkdirs()) {
            throw new IOException("创建原生存储分区失败。");
        }
        return storeDirectory;
    }

    private File getStoreDirectory(String storeName) throws IOException {
        return new File(ensureRootDirectory(), storeName);
    }

    private String getStoreNameOrReject(PluginCall call) {
        String storeName = call.getString("storeName");
        // "." 与 ".." 会指向根目录本身或其上级目录
        if (storeName == null || !SAFE_SEGMENT.matcher(storeName).matches()
            || ".".equals(storeName) || "..".equals(storeName)) {
            throw new IllegalArgumentException("原生存储分区名无效。");
        }
        return storeName;
    }

    /**
     * Only null and empty keys are refused; any other text is accepted because the key is always
     * encoded into a stem before it becomes part of a file name.
     */
    private String getKeyOrReject(PluginCall call) {
        String key = call.getString("key");
        if (key == null || key.isEmpty()) {
            throw new IllegalArgumentException("原生存储 key 为空。");
        }
        return key;
    }

    /**
     * Brings the root directory back to a consistent state for one store: first a leftover
     * replaceKv backup, then three passes, each over a fresh listing, for initializing
     * directories, backup journals and replacement directories. Directories of an active
     * transaction are skipped. Store access runs this first, so a journal that cannot be read or
     * matched makes those calls reject for as long as it remains.
     */
    private void recoverReplacement(String storeName) throws IOException {
        File rootDirectory = ensureRootDirectory();
        File storeDirectory = new File(rootDirectory, storeName);
        File backupDirectory = new File(rootDirectory, storeName + BACKUP_SUFFIX);
        // A replaceKv backup with no store directory is the only copy and is renamed back; with a
        // store present, the swap finished and the backup is dropped.
        if (backupDirectory.exists()) {
            if (!storeDirectory.exists()) {
                if (!backupDirectory.renameTo(storeDirectory)) {
                    throw new IOException("恢复原生存储备份目录失败。");
                }
            } else {
                deleteRecursive(backupDirectory);
            }
        }

        // 清理不属于活动事务的初始化目录
        File[] files = rootDirectory.listFiles();
        if (files != null) {
            String initializingPrefix = storeName + TRANSACTION_INITIALIZING_SUFFIX;
            for (File file : files) {
                String name = file.getName();
                if (!file.isDirectory() || !name.startsWith(initializingPrefix)) {
                    continue;
                }
                String transactionId = name.substring(initializingPrefix.length());
                if (!SAFE_SEGMENT.matcher(transactionId).matches()) {
                    // An id that fails SAFE_SEGMENT cannot be mapped to a transaction, so the
                    // directory is renamed aside instead of making every later call fail.
                    quarantineRecoveryDirectory(file, "原生 KV 初始化目录标识无效");
                    continue;
                }
                File temporaryDirectory = getTransactionDirectory(storeName, transactionId);
                if (!transactionRegistry.isActive(temporaryDirectory.getName())) {
                    // The code only ever writes a manifest into an initializing directory, never
                    // store data, so deleting one for an inactive transaction loses no values.
                    deleteRecursive(file);
                }
            }
            // Re-listed because the pass above may have deleted entries.
            files = rootDirectory.listFiles();
        }

        // 按事务日志回滚或丢弃不属于活动事务的回滚目录
        if (files != null) {
            String backupPrefix = storeName + BACKUP_SUFFIX + "-";
            for (File file : files) {
                String name = file.getName();
                if (!file.isDirectory() || !name.startsWith(backupPrefix)) {
                    continue;
                }
                String transactionId = name.substring(backupPrefix.length());
                if (!SAFE_SEGMENT.matcher(transactionId).matches()) {
                    quarantineRecoveryDirectory(file, "原生 KV 回滚目录标识无效");
                    continue;
                }
                File temporaryDirectory = getTransactionDirectory(storeName, transactionId);
                if (transactionRegistry.isActive(temporaryDirectory.getName())) {
                    continue;
                }
                boolean manifestExists = new File(file, TRANSACTION_MANIFEST_FILE).exists();
                boolean preparedExists = new File(file, TRANSACTION_PREPARED_FILE).exists();
                boolean committedExists = new File(file, TRANSACTION_COMMITTED_FILE).exists();
                // DISCARD covers journals without a manifest, without prepared, or with committed;
                // in each case the store was either never touched or already holds the committed
                // values, so only the journal and staging files are removed.
                if (classifyTransactionJournal(manifestExists, preparedExists, committedExists)
                    == TransactionJournalRecoveryAction.DISCARD) {
                    if (temporaryDirectory.exists()) {
                        deleteRecursive(temporaryDirectory);
                    }
                    deleteRecursive(file);
                    continue;
                }
                // The id inside the manifest must equal the id in the directory name, so a journal
                // is never applied under another transaction's name.
                JSONObject manifest = readTransactionManifest(file);
                String manifestTransactionId;
                try {
                    manifestTransactionId = manifest.getString("transactionId");
                } catch (JSONException error) {
                    throw new IOException("原生 KV 事务记录不可读。", error);
                }
                if (!transactionId.equals(manifestTransactionId)) {
                    throw new IOException("原生 KV 事务目录与清单不匹配。");
                }
                // Matches the RECOVER case of classifyTransactionJournal; the restore puts each
                // manifest key's backed-up files back into the store.
                if (preparedExists && !committedExists) {
                    restoreTransactionBackup(file, storeName);
                }
                if (temporaryDirectory.exists()) {
                    deleteRecursive(temporaryDirectory);
                }
                deleteRecursive(file);
            }
            files = rootDirectory.listFiles();
        }

        // 删除不属于活动事务的 replacement 目录
        if (files != null) {
            String replacementPrefix = storeName + REPLACEMENT_SUFFIX + "-";
            for (File file : files) {
                String name = file.getName();
                // Matches both replaceKv build directories and staging directories of transactions
                // that are no longer active; unlike the passes above, this pass also deletes plain
                // files that carry the prefix.
                if (name.startsWith(replacementPrefix) && !transactionRegistry.isActive(name)) {
                    deleteRecursive(file);
                }
            }
        }
    }

    /**
     * Writes JSON such as
     * {"version":1,"transactionId":"t1","mutations":[{"key":"a","operation":"set"}]};
     * readTransactionManifest checks the same shape.
     */
    private void writeTransactionManifest(
        File backupDirectory,
        String transactionId,
        List<NativePersistenceTransactionRegistry.Mutation> mutations
    ) throws IOException {
        JSONObject manifest = new JSONObject();
        JSONArray entries = new JSONArray();
        try {
            manifest.put("version", 1);
            manifest.put("transactionId", transactionId);
            for (NativePersistenceTransactionRegistry.Mutation mutation : mutations) {
                JSONObject entry = new JSONObject();
                entry.put("key", mutation.key);
                entry.put("operation", mutation.operation);
                entries.put(entry);
            }
            manifest.put("mutations", entries);
        } catch (JSONException error) {
            throw new IOException("创建原生 KV 事务记录失败。", error);
        }
        writeAtomically(
            new File(backupDirectory, TRANSACTION_MANIFEST_FILE),
            manifest.toString().getBytes(StandardCharsets.UTF_8)
        );
    }

    /**
     * Rejects any manifest that is not version 1, has an id outside SAFE_SEGMENT, or lists an
     * empty key or an operation other than set or delete. Parse errors and missing fields are
     * rethrown as IOException, so recovery callers handle a single exception type.
     */
    private JSONObject readTransactionManifest(File backupDirectory) throws IOException {
        try {
            JSONObject manifest = new JSONObject(readUtf8(new File(
                backupDirectory,
                TRANSACTION_MANIFEST_FILE
            )));
            if (manifest.getInt("version") != 1) {
                throw new IOException("原生 KV 事务记录版本不支持。");
            }
            String transactionId = manifest.getString("transactionId");
            if (!SAFE_SEGMENT.matcher(transactionId).matches()) {
                throw new IOException("原生 KV 事务记录标识无效。");
            }
            JSONArray mutations = manifest.getJSONArray("mutations");
            for (int index = 0; index < mutations.length(); index += 1) {
                JSONObject mutation = mutations.getJSONObject(index);
                String key = mutation.getString("key");
                String operation = mutation.getString("operation");
                if (key.isEmpty() || (!"set".equals(operation) && !"delete".equals(operation))) {
                    throw new IOException("原生 KV 事务记录内容无效。");
                }
            }
            return manifest;
        } catch (JSONException error) {
            throw new IOException("原生 KV 事务记录不可读。", error);
        }
    }

    /**
     * Markers carry no content; writing them through writeAtomically means the name appears only
     * after the empty file has been synced.
     */
    private void writeMarker(File directory, String name) throws IOException {
        writeAtomically(new File(directory, name), new byte[0]);
    }

    /**
     * Lists every file name a key can own, whether or not it exists: up to two stems, each with
     * five suffixes.
     */
    private List<File> storedValueFiles(File directory, String key) {
        List<File> files = new ArrayList<>();
        String[] suffixes = {
            JSON_SUFFIX,
            JSON_META_SUFFIX,
            BINARY_SUFFIX,
            MIME_SUFFIX,
            KEY_META_SUFFIX
        };
        for (String stem : storageStems(key)) {
            for (String suffix : suffixes) {
                files.add(new File(directory, stem + suffix));
            }
        }
        return files;
    }

    /**
     * Mirrors a key's files from one directory into another under the same names, linking where
     * possible so large values are not copied. Files the key lacks in the source are skipped, and
     * a target file with the same name is deleted first because a link cannot replace an existing
     * name. Target files under other names are not removed, so callers clear the target with
     * deleteEntry first.
     */
    private void copyStoredValueFiles(File sourceDirectory, File targetDirectory, String key)
        throws IOException {
        if (!targetDirectory.exists() && !targetDirectory.mkdirs()) {
            throw new IOException("创建原生 KV 事务文件目录失败。");
        }
        for (File source : storedValueFiles(sourceDirectory, key)) {
            if (!source.exists()) {
                continue;
            }
            File target = new File(targetDirectory, source.getName());
            deleteIfExists(target);
            try {
                // A hard link shares the file's data, which stays intact because this class
                // replaces value files by deleting and creating them rather than rewriting them in
                // place.
                Os.link(source.getAbsolutePath(), target.getAbsolutePath());
            } catch (Exception error) {
                copyFile(source, target);
            }
        }
    }

    /**
     * Clears the key's live files first, so a set also removes the other kind and any legacy-stem
     * files. A set whose key has neither .json nor .bin in the staging directory fails after that
     * clearing, and during commit this failure triggers the rollback.
     */
    private void applyTransactionMutation(
        NativePersistenceTransactionRegistry.Mutation mutation,
        File transactionDirectory,
        File storeDirectory
    ) throws IOException {
        deleteEntry(storeDirectory, mutation.key);
        if ("delete".equals(mutation.operation)) {
            return;
        }
        if (existingFileForKey(transactionDirectory, mutation.key, JSON_SUFFIX) == null
            && existingFileForKey(transactionDirectory, mutation.key, BINARY_SUFFIX) == null) {
            throw new IOException("原生 KV 事务缺少暂存值。");
        }
        copyStoredValueFiles(transactionDirectory, storeDirectory, mutation.key);
    }

    /**
     * For each key in the manifest, replaces the live files with the copies in the backup. A key
     * with no value before the commit has no backup files, so it ends up deleted, which undoes a
     * set of a new key. Running the restore twice, as happens when commit's own restore is
     * followed by recoverReplacement, yields the same store.
     */
    private void restoreTransactionBackup(File backupDirectory, String storeName)
        throws IOException {
        JSONObject manifest = readTransactionManifest(backupDirectory);
        File storeDirectory = getStoreDirectory(storeName);
        if (!storeDirectory.exists() && !storeDirectory.mkdirs()) {
            throw new IOException("创建原生存储分区失败。");
        }
        try {
            JSONArray mutations = manifest.getJSONArray("mutations");
            for (int index = 0; index < mutations.length(); index += 1) {
                JSONObject mutation = mutations.getJSONObject(index);
                String key = mutation.getString("key");
                deleteEntry(storeDirectory, key);
                copyStoredValueFiles(backupDirectory, storeDirectory, key);
            }
        } catch (JSONException error) {
            throw new IOException("恢复原生 KV 事务记录失败。", error);
        }
    }

    /**
     * Clears both stems and both kinds, then writes the .json file, then its meta, then the .key
     * file for hashed stems. The old meta is gone before the new text lands, so a stop between the
     * two writes leaves a .json without meta, which verifyJsonMeta accepts unchecked rather than
     * failing against stale numbers.
     */
    private void writeJsonEntry(File storeDirectory, String key, String jsonText) throws IOException {
        if (!storeDirectory.exists() && !storeDirectory.mkdirs()) {
            throw new IOException("创建原生存储分区失败。");
        }
        deleteEntry(storeDirectory, key);
        String stem = storageStem(key);
        byte[] jsonBytes = jsonText.getBytes(StandardCharsets.UTF_8);
        writeAtomically(new File(storeDirectory, stem + JSON_SUFFIX), jsonBytes);
        JSONObject meta = new JSONObject();
        try {
            meta.put("byteLength", jsonBytes.length);
            meta.put("checksum", fnv1a32Hex(jsonBytes));
        } catch (JSONException error) {
            throw new IOException("写入原生存储元数据失败。", error);
        }
        writeAtomically(
            new File(storeDirectory, stem + JSON_META_SUFFIX),
            meta.toString().getBytes(StandardCharsets.UTF_8)
        );
        writeKeyMetaIfNeeded(storeDirectory, key, stem);
    }

    /**
     * Follows the same order as writeJsonEntry for binary data; an absent or empty mimeType leaves
     * no .mime file, and get then omits mimeType.
     */
    private void writeBinaryEntry(File storeDirectory, String key, String dataBase64, String mimeType)
        throws IOException {
        if (!storeDirectory.exists() && !storeDirectory.mkdirs()) {
            throw new IOException("创建原生存储分区失败。");
        }
        deleteEntry(storeDirectory, key);
        String stem = storageStem(key);
        writeAtomically(
            new File(storeDirectory, stem + BINARY_SUFFIX),
            base64ToBytes(dataBase64)
        );
        if (mimeType != null && !mimeType.isEmpty()) {
            writeAtomically(
                new File(storeDirectory, stem + MIME_SUFFIX),
                mimeType.getBytes(StandardCharsets.UTF_8)
            );
        } else {
            deleteIfExists(new File(storeDirectory, stem + MIME_SUFFIX));
        }
        writeKeyMetaIfNeeded(storeDirectory, key, stem);
    }

    /**
     * Removes all five suffixes under the current stem and, where one applies, the legacy stem;
     * missing files are ignored, and an existing file that cannot be deleted throws.
     */
    private void deleteEntry(File storeDirectory, String key) throws IOException {
        for (String stem : storageStems(key)) {
            deleteIfExists(new File(storeDirectory, stem + JSON_SUFFIX));
            deleteIfExists(new File(storeDirectory, stem + JSON_META_SUFFIX));
            deleteIfExists(new File(storeDirectory, stem + BINARY_SUFFIX));
            deleteIfExists(new File(storeDirectory, stem + MIME_SUFFIX));
            deleteIfExists(new File(storeDirectory, stem + KEY_META_SUFFIX));
        }
    }

    /**
     * Writes a uniquely named, synced temp file beside the target and renames it onto the target
     * name. The old target is deleted before the rename, so between those two steps the target
     * name is absent. A failed delete or rename removes the temp file before throwing.
     */
    private void writeAtomically(File target, byte[] bytes) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("创建原生存储父目录失败。");
        }
        File temporary = new File(
            parent,
            target.getName() + ".replace-" + UUID.randomUUID() + ".tmp"
        );
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(bytes);
            output.getFD().sync();
        }
        if (target.exists() && !target.delete()) {
            deleteIfExists(temporary);
            throw new IOException("清理原生存储旧文件失败。");
        }
        if (!temporary.renameTo(target)) {
            deleteIfExists(temporary);
            throw new IOException("完成原生存储文件替换失败。");
        }
    }

    /**
     * The URL-safe alphabet without padding or line breaks keeps the stem a valid single file
     * name; for example, a 3-byte key gives a 4-character stem.
     */
    private static String legacyEncodeKey(String key) {
        return Base64.encodeToString(
            key.getBytes(StandardCharsets.UTF_8),
            Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING
        );
    }

    /**
     * Reverses legacyEncodeKey; Base64.decode throws IllegalArgumentException on text that is not
     * valid Base64, and the plugin methods turn that into a rejected call.
     */
    private static String legacyDecodeKey(String stem) {
        return new String(
            Base64.decode(
                stem,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING
            ),
            StandardCharsets.UTF_8
        );
    }

    /**
     * A key whose Base64 form is over 180 characters gets "h-" plus the 64 hex digits of its
     * SHA-256, a fixed 66-character stem; the key itself then lives in the .key file.
     */
    private static String storageStem(String key) {
        String legacyStem = legacyEncodeKey(key);
        if (legacyStem.length() <= MAX_ENCODED_KEY_STEM_LENGTH) {
            return legacyStem;
        }
        return "h-" + sha256Hex(key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Puts the current stem first, then the legacy Base64 stem when it differs and is at most 245
     * characters, so reads prefer the current layout and deletes clear both. A key of 135 bytes or
     * less has one stem, a 150-byte key has two, and from 184 bytes (246 Base64 characters) only
     * the hashed stem remains.
     */
    private static List<String> storageStems(String key) {
        String encodedStem = storageStem(key);
        String legacyStem = legacyEncodeKey(key);
        List<String> stems = new ArrayList<>();
        stems.add(encodedStem);
        if (!encodedStem.equals(legacyStem) && legacyStem.length() <= MAX_LEGACY_FALLBACK_STEM_LENGTH) {
            stems.add(legacyStem);
        }
        return stems;
    }

    /**
     * Returns the first existing file for the suffix in stem order, or null when none exists.
     */
    private static File existingFileForKey(File storeDirectory, String key, String suffix) {
        for (String stem : storageStems(key)) {
            File file = new File(storeDirectory, stem + suffix);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /**
     * Only hashed stems need a .key file; when the stem equals the Base64 form, listings recover
     * the key by decoding the stem.
     */
    private void writeKeyMetaIfNeeded(File storeDirectory, String key, String stem) throws IOException {
        if (stem.equals(legacyEncodeKey(key))) {
            return;
        }
        writeAtomically(
            new File(storeDirectory, stem + KEY_META_SUFFIX),
            key.getBytes(StandardCharsets.UTF_8)
        );
    }

    /**
     * Reverses storageStem for listings: an h- stem reads its key from the .key file and yields
     * null when that file is missing, so the caller skips the value; any other stem is decoded
     * from Base64.
     */
    private static String storedKey(File storeDirectory, String stem) throws IOException {
        if (stem.startsWith("h-")) {
            File keyMetaFile = new File(storeDirectory, stem + KEY_META_SUFFIX);
            if (!keyMetaFile.exists()) {
                return null;
            }
            return readUtf8(keyMetaFile);
        }
        return legacyDecodeKey(stem);
    }

    private static byte[] base64ToBytes(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }

    /**
     * NO_WRAP keeps the encoded text on one line with no inserted newlines.
     */
    private static String bytesToBase64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    private static String readMimeType(File storeDirectory, String key) throws IOException {
        File mimeFile = existingFileForKey(storeDirectory, key, MIME_SUFFIX);
        if (mimeFile == null || !mimeFile.exists()) {
            return null;
        }
        return readUtf8(mimeFile);
    }

    private static String readUtf8(File file) throws IOException {
        return new String(readBytes(file), StandardCharsets.UTF_8);
    }

    /**
     * File.length() gives the size without opening the file, so the limit is enforced before any
     * bytes are loaded.
     */
    private static void rejectOversizedBridgeBinary(File file) throws IOException {
        if (file.length() > MAX_BRIDGE_BINARY_BYTES) {
            throw new IOException("原生存储二进制过大，不能跨桥读取。");
        }
    }

    /**
     * Loads the whole file into memory; get caps binaries and sends JSON over 256 KiB in chunks,
     * but entries reads every JSON value whole.
     */
    private static byte[] readBytes(File file) throws IOException {
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    /**
     * A null listing, which a missing directory or a plain file gives, means there is nothing to
     * delete.
     */
    private static void deleteDirectoryContents(File directory) throws IOException {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteRecursive(file);
        }
    }

    /**
     * Children are removed before the directory itself, because a non-empty directory cannot be
     * deleted.
     */
    private static void deleteRecursive(File file) throws IOException {
        if (file.isDirectory()) {
            deleteDirectoryContents(file);
        }
        deleteIfExists(file);
    }

    /**
     * Moves an unusable recovery directory to a random recovery-quarantine- name in the same
     * parent and logs an error; that name matches none of the prefixes recoverReplacement scans,
     * so later passes ignore it.
     */
    private static void quarantineRecoveryDirectory(File directory, String reason) throws IOException {
        File parent = directory.getParentFile();
        if (parent == null) {
            throw new IOException(reason + "，且无法定位隔离目录。");
        }
        File quarantine = new File(parent, "recovery-quarantine-" + UUID.randomUUID());
        if (!directory.renameTo(quarantine)) {
            throw new IOException(reason + "，且隔离失败。");
        }
        Log.e(TAG, reason + "，已隔离以避免阻塞原生存储。");
    }

    /**
     * Missing files count as deleted; only a failed delete of an existing file throws.
     */
    private static void deleteIfExists(File file) throws IOException {
        if (file.exists() && !file.delete()) {
            throw new IOException("删除原生存储文件失败。");
        }
    }

    /**
     * Gives the outcome for a transaction backup journal found with no active transaction: RECOVER
     * restores the store from the journal, while DISCARD deletes it along with its staging
     * directory.
     */
    enum TransactionJournalRecoveryAction {
        RECOVER,
        DISCARD,
    }

    /**
     * Of the eight combinations of the three flags, only a manifest plus prepared without
     * committed returns RECOVER.
     */
    static TransactionJournalRecoveryAction classifyTransactionJournal(
        boolean manifestExists,
        boolean preparedExists,
        boolean committedExists
    ) {
        // 崩溃可能发生在清理 prepared 标记之前，或发生在写入 manifest 之前。
        // 只有 committed 尚不存在时，一个已发布 manifest 与 prepared 备份才能证明该事务需要恢复。
        if (manifestExists && preparedExists && !committedExists) {
            return TransactionJournalRecoveryAction.RECOVER;
        }
        return TransactionJournalRecoveryAction.DISCARD;
    }

    /**
     * Computes FNV-1a 32-bit: start at the offset basis, then for each unsigned byte xor it in and
     * multiply by the FNV prime, with int overflow wrapping. %08x prints the int as unsigned hex,
     * so an empty array gives 811c9dc5.
     */
    private static String fnv1a32Hex(byte[] bytes) {
        int hash = 0x811c9dc5;
        for (byte value : bytes) {
            hash ^= value & 0xff;
            hash *= 0x01000193;
        }
        return String.format("%08x", hash);
    }

    /**
     * Holds the length and FNV-1a checksum of a JSON file, which verifyJsonMeta compares against
     * the .json.meta values.
     */
    private static final class JsonReadStats {
        final long byteLength;
        final String checksum;

        JsonReadStats(long byteLength, String checksum) {
            this.byteLength = byteLength;
            this.checksum = checksum;
        }
    }

    /**
     * Streams the file through the same hash as fnv1a32Hex, so files above the chunk threshold are
     * checked without being loaded whole; for the same bytes, the two methods give the same
     * string.
     */
    private static JsonReadStats readJsonStats(File file) throws IOException {
        int hash = 0x811c9dc5;
        long byteLength = 0;
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) {
                byteLength += read;
                for (int index = 0; index < read; index += 1) {
                    hash ^= buffer[index] & 0xff;
                    hash *= 0x01000193;
                }
            }
        }
        return new JsonReadStats(byteLength, String.format("%08x", hash));
    }

    /**
     * A missing .json.meta passes without any check. A meta that cannot be parsed, lacks either
     * field or disagrees with the file throws, and the message carries both the expected and the
     * actual values.
     */
    private static void verifyJsonMeta(
        File storeDirectory,
        String key,
        JsonReadStats stats
    ) throws IOException {
        File metaFile = existingFileForKey(storeDirectory, key, JSON_META_SUFFIX);
        if (metaFile == null || !metaFile.exists()) {
            return;
        }
        JSONObject meta;
        try {
            meta = new JSONObject(readUtf8(metaFile));
        } catch (JSONException error) {
            throw new IOException("原生 JSON 校验信息不可读。", error);
        }
        if (!meta.has("byteLength") || !meta.has("checksum")) {
            throw new IOException("原生 JSON 校验信息不完整。");
        }
        long expectedBytes;
        String expectedChecksum;
        try {
            expectedBytes = meta.getLong("byteLength");
            expectedChecksum = meta.getString("checksum");
        } catch (JSONException error) {
            throw new IOException("原生 JSON 校验信息格式不正确。", error);
        }
        if (expectedBytes != stats.byteLength) {
            throw new IOException(
                "原生 JSON 读取字节数不一致（expectedBytes="
                    + expectedBytes
                    + " actualBytes="
                    + stats.byteLength
                    + "）。"
            );
        }
        if (!expectedChecksum.equals(stats.checksum)) {
            throw new IOException(
                "原生 JSON 读取校验值不一致（expectedHash="
                    + expectedChecksum
                    + " actualHash="
                    + stats.checksum
                    + "）。"
            );
        }
    }

    /**
     * Produces lowercase hex with two digits per byte, which is 64 characters for the 32-byte
     * digest.
     */
    private static String sha256Hex(byte[] bytes) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
            StringBuilder builder = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                builder.append(String.format("%02x", value & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 不可用。", error);
        }
    }
}
