/*
 * Tests the SystemFile plugin's import and export paths through the bridge, using Robolectric to
 * play the Android document picker. A picker method is started with call, the intent it started is
 * answered with answerPicker, and only then is the outcome read with resolved, so that order must
 * hold. Chunked sessions (backup export, zip export, rollback staging) run begin, append and
 * finish and are read back byte for byte, and a cancelled session id must be refused afterwards.
 * The last test writes a raw snapshot straight into an in-memory zip and checks its manifest's
 * sizes and SHA-256 hashes against the entries.
 */
package com.cyrinex.polaris;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class SystemFileTest extends BridgeTestBase {
    /**
     * Shorthand for SystemFile methods that finish within the call itself, with no picker to
     * answer.
     */
    private JSObject sf(String method, String json) throws Exception {
        return ok("SystemFile", method, json);
    }

    private File file(String name, byte[] bytes) throws Exception {
        // Files are written under the external files folder and handed to the plugin with
        // Uri.fromFile as the picked or chosen document. The parent folders are made first so that
        // a name with a folder in it would also work.
        File file = new File(activity.getExternalFilesDir(null), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return file;
    }

    /** Plays the system picker: answers the intent the plugin started. */
    private Intent answerPicker(int resultCode, Intent data) {
        // Takes the most recent intent started for a result. If the plugin started none, started
        // is null and the next line throws. receiveResult sends the answer back through the
        // activity with that intent's request code.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    private static byte[] bytesAt(String fileUrl) throws Exception {
        return Files.readAllBytes(new File(Uri.parse(fileUrl).getPath()).toPath());
    }

    private static Map<String, String> unzip(byte[] zip) throws Exception {
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = input.getNextEntry()) != null; ) {
                // ISO-8859-1 maps each byte to one char from 0 to 255 and back, so binary entries
                // such as "\0\1\2" compare exactly and can be restored with getBytes(ISO_8859_1),
                // as the snapshot test does.
                entries.put(entry.getName(), new String(input.readAllBytes(), StandardCharsets.ISO_8859_1));
            }
        }
        return entries;
    }

    @Test
    public void importBackupCopiesThePickedFileIntoTheCache() throws Exception {
        File picked = file("backup.zip", new byte[] {1, 2, 3, 4});
        PluginCall call = call("SystemFile", "importBackup", "{}");
        // The picked document comes back as the intent's data URI, the way a single-choice picker
        // answers.
        Intent intent = answerPicker(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, intent.getAction());

        JSObject result = resolved(call);
        assertFalse(result.getBoolean("canceled"));
        assertEquals("backup.zip", result.getString("name"));
        assertEquals("application/zip", result.getString("mimeType"));
        assertArrayEquals(new byte[] {1, 2, 3, 4}, bytesAt(result.getString("fileUrl")));
        // The copy is checked to be in the cache only by the cache folder's name appearing in the
        // URL.
        assertTrue(result.getString("fileUrl").contains(activity.getCacheDir().getName()));

        PluginCall canceled = call("SystemFile", "importBackup", "{}");
        // A cancelled picker answers with no data, and the call must still resolve, with canceled
        // true, rather than fail.
        answerPicker(Activity.RESULT_CANCELED, null);
        assertTrue(resolved(canceled).getBoolean("canceled"));
    }

    @Test
    public void importFilesReturnsEachPickedFile() throws Exception {
        File first = file("a.txt", "first".getBytes(StandardCharsets.UTF_8));
        File second = file("b.png", new byte[] {9});
        PluginCall call = call("SystemFile", "importFiles", "{accept: 'image/*, .png, text/plain', multiple: true}");
        Intent data = new Intent();
        // Two URIs in ClipData, and no setData, is how a multi-select picker answers. Each item
        // must become one entry of files, in the same order.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(first));
        clip.addItem(new ClipData.Item(Uri.fromFile(second)));
        data.setClipData(clip);
        Intent intent = answerPicker(Activity.RESULT_OK, data);
        assertArrayEquals(new String[] {"image/*", "text/plain"}, intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        JSONArray files = resolved(call).getJSONArray("files");
        assertEquals(2, files.length());
        assertEquals("a.txt", files.getJSONObject(0).getString("name"));
        // "first" is 5 bytes in UTF-8, so size is the byte count of the copied file.
        assertEquals(5, files.getJSONObject(0).getLong("size"));
        assertArrayEquals("first".getBytes(StandardCharsets.UTF_8), bytesAt(files.getJSONObject(0).getString("fileUrl")));
        assertArrayEquals(new byte[] {9}, bytesAt(files.getJSONObject(1).getString("fileUrl")));
    }

    @Test
    public void exportBackupWritesThePayloadIntoTheChosenDocument() throws Exception {
        error("SystemFile", "exportBackup", "{dataBase64: ''}");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        File target = file("out.zip", new byte[0]);
        PluginCall call = call("SystemFile", "exportBackup", "{dataBase64: 'aGVsbG8=', fileName: 'p.zip'}");
        Intent intent = answerPicker(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, intent.getAction());
        assertEquals("p.zip", intent.getStringExtra(Intent.EXTRA_TITLE));
        assertFalse(resolved(call).getBoolean("canceled"));
        // The target starts empty, so its contents after the call are exactly the decoded payload.
        assertEquals("hello", Files.readString(target.toPath()));
    }

    @Test
    public void chunkedExportWritesChunksInOrderAndCancelEndsTheSession() throws Exception {
        String exportId = sf("beginExportBackup", "{}").getString("exportId");
        sf("appendExportBackupChunk", "{exportId: '" + exportId + "', dataBase64: 'aGVs'}");
        sf("appendExportBackupChunk", "{exportId: '" + exportId + "', dataBase64: 'bG8='}");
        File target = file("chunks.zip", new byte[0]);
        PluginCall call = call("SystemFile", "finishExportBackup", "{exportId: '" + exportId + "'}");
        answerPicker(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        assertFalse(resolved(call).getBoolean("canceled"));
        assertEquals("hello", Files.readString(target.toPath()));

        String cancelled = sf("beginExportBackup", "{}").getString("exportId");
        sf("cancelExportBackup", "{exportId: '" + cancelled + "'}");
        // After cancel the id is unknown, so a later append must fail.
        error("SystemFile", "appendExportBackupChunk", "{exportId: '" + cancelled + "', dataBase64: 'aGVs'}");
    }

    @Test
    public void zipExportStreamsTextBinaryAndStoredEntries() throws Exception {
        ok("NativePersistence", "set", "{storeName: 's', key: 'img', kind: 'binary', dataBase64: 'AAEC'}");
        // id is a JSON fragment "exportId: '…'" that is spliced into every later argument object
        // of this session.
        String id = "exportId: '" + sf("beginZipExport", "{fileName: 'e.zip'}").getString("exportId") + "'";
        sf("addZipTextEntry", "{" + id + ", path: 'a.json', text: '{}'}");
        // Writing the same entry path twice is refused, and so is a path that climbs with "..".
        error("SystemFile", "addZipTextEntry", "{" + id + ", path: 'a.json', text: 'again'}");
        error("SystemFile", "addZipTextEntry", "{" + id + ", path: 'a/../b', text: 'x'}");
        sf("beginZipTextEntry", "{" + id + ", path: 'notes\\\\n.txt'}");
        sf("appendZipTextChunk", "{" + id + ", text: 'he'}");
        sf("appendZipTextChunk", "{" + id + ", text: 'llo'}");
        sf("finishZipTextEntry", "{" + id + "}");
        sf("beginZipBinaryEntry", "{" + id + ", path: 'bin/c'}");
        sf("appendZipBinaryChunk", "{" + id + ", dataBase64: 'AQ=='}");
        sf("appendZipBinaryChunk", "{" + id + ", dataBase64: 'Ag=='}");
        sf("finishZipBinaryEntry", "{" + id + "}");
        JSObject stored = sf("addZipNativePersistenceBinaryEntry", "{" + id + ", path: 'np/img', storeName: 's', key: 'img'}");
        assertTrue(stored.getBoolean("written"));
        assertEquals(3, stored.getLong("size"));
        // A missing stored key gives written false instead of an error. The expected map has no
        // np/x, so no entry is written for it either.
        assertFalse(sf("addZipNativePersistenceBinaryEntry", "{" + id + ", path: 'np/x', storeName: 's', key: 'x'}")
            .getBoolean("written"));

        File target = file("export.zip", new byte[0]);
        PluginCall call = call("SystemFile", "finishZipExport", "{" + id + "}");
        assertEquals("e.zip", answerPicker(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)))
            .getStringExtra(Intent.EXTRA_TITLE));
        assertFalse(resolved(call).getBoolean("canceled"));

        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("a.json", "{}");
        expected.put("notes/n.txt", "hello");
        expected.put("bin/c", "\1\2");
        expected.put("np/img", "\0\1\2");
        // Map.equals ignores order, so this checks the set of entry names and their contents, not
        // the order of entries in the zip.
        assertEquals(expected, unzip(Files.readAllBytes(target.toPath())));

        String cancelled = "exportId: '" + sf("beginZipExport", "{}").getString("exportId") + "'";
        sf("cancelZipExport", "{" + cancelled + "}");
        error("SystemFile", "addZipTextEntry", "{" + cancelled + ", path: 'a.json', text: '{}'}");
    }

    @Test
    public void importRollbackFileIsStagedCheckedReadAndCleared() throws Exception {
        // The rollback file takes no id, so there is a single staged file that the next calls
        // build up, check, read and clear.
        sf("beginImportRollbackFile", "{}");
        sf("appendImportRollbackFileChunk", "{dataBase64: 'aGVs'}");
        sf("appendImportRollbackFileChunk", "{dataBase64: 'bG8='}");
        // Five bytes are staged ("hel" plus "lo"), so an expected length of 4 is refused. The
        // staged data survives that refusal, because the next call with 5 succeeds.
        error("SystemFile", "finishImportRollbackFile", "{expectedByteLength: 4}");
        assertEquals(5, sf("finishImportRollbackFile", "{expectedByteLength: 5}").getLong("size"));

        JSObject read = sf("readImportRollbackFile", "{}");
        assertEquals(5, read.getLong("size"));
        assertEquals("hello", new String(bytesAt(read.getString("fileUrl")), StandardCharsets.UTF_8));
        sf("clearImportRollbackFile", "{}");
        // After clear, read reports exists false rather than failing.
        assertFalse(sf("readImportRollbackFile", "{}").getBoolean("exists"));
    }

    @Test
    public void rawSnapshotHoldsStoredValuesWebViewDataAndAManifest() throws Exception {
        ok("NativePersistence", "set", "{storeName: 's', key: 'k', kind: 'json', jsonText: '[1]'}");
        // Fakes a WebView IndexedDB file under the app data folder, which the snapshot copies
        // below raw/WebView.
        File log = new File(activity.getDataDir(), "app_webview/Default/IndexedDB/site.leveldb/000003.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), new byte[] {7, 7, 7});

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            AndroidRawDataSnapshot.write(activity, zip, new HashSet<>());
        }
        Map<String, String> entries = unzip(bytes.toByteArray());
        assertEquals("[1]", entries.get("raw/PolarisNativePersistence/s/aw.json"));
        assertEquals("\7\7\7", entries.get("raw/WebView/Default/IndexedDB/site.leveldb/000003.log"));

        JSONObject manifest = new JSONObject(entries.get("raw/snapshot-manifest.json"));
        JSONArray files = manifest.getJSONArray("files");
        // The manifest lists every zip entry except itself.
        assertEquals(entries.size() - 1, files.length());
        for (int index = 0; index < files.length(); index += 1) {
            JSONObject file = files.getJSONObject(index);
            // Each manifest path is relative to a root picked by its source. Any source other than
            // native-persistence is treated as the WebView IndexedDB root here.
            String prefix = file.getString("source").equals("native-persistence")
                ? "raw/PolarisNativePersistence/" : "raw/WebView/Default/IndexedDB/";
            byte[] content = entries.get(prefix + file.getString("path")).getBytes(StandardCharsets.ISO_8859_1);
            assertEquals(content.length, file.getLong("size"));
            StringBuilder hex = new StringBuilder();
            // Builds lowercase two-digit hex. For example, 7 gives "07", and a negative byte such
            // as -1 gives "ff", because the formatter treats a Byte as unsigned for %x.
            for (byte value : MessageDigest.getInstance("SHA-256").digest(content)) hex.append(String.format("%02x", value));
            assertEquals(hex.toString(), file.getString("sha256"));
        }
    }
}
