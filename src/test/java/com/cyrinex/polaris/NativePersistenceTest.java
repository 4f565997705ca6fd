/*
 * Exercises the NativePersistence plugin's key-value stores, which are kept as directories under
 * the app's files dir. The tests cover JSON and binary values, key listing with long keys, and
 * chunked writes and reads of large JSON. They also cover transactions and batch mutations, and
 * whole-store replace. Two tests recover from an interrupted commit or replace: they set up the
 * on-disk state such a crash would leave, then check that the next plugin call restores the
 * earlier contents. `np` and `npError` send calls; `get`, `keys` and `setJson` wrap the common
 * ones.
 */
package com.cyrinex.polaris;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class NativePersistenceTest extends BridgeTestBase {
    /**
     * The key is 145 characters, long enough that the plugin stores it in a file with an `h-`
     * prefix and a `.key` suffix.
     */
    private static final String LONG_KEY = "long/" + "k".repeat(140);

    private JSObject np(String method, String json) throws Exception {
        return ok("NativePersistence", method, json);
    }

    private String npError(String method, String json) throws Exception {
        return error("NativePersistence", method, json);
    }

    private void setJson(String store, String key, String jsonText) throws Exception {
        // Built with `JSONObject` so that the quotes inside `jsonText` are escaped correctly.
        np("set", new JSONObject().put("storeName", store).put("key", key).put("kind", "json")
            .put("jsonText", jsonText).toString());
    }

    private JSObject get(String store, String key) throws Exception {
        return np("get", "{storeName: '" + store + "', key: '" + key + "'}");
    }

    private Set<String> keys(String store) throws Exception {
        return strings(np("keys", "{storeName: '" + store + "'}").getJSONArray("keys"));
    }

    private static Set<String> strings(JSONArray array) throws Exception {
        Set<String> values = new HashSet<>();
        for (int index = 0; index < array.length(); index += 1) values.add(array.getString(index));
        return values;
    }

    private File root() {
        // Store "s" lives at this root plus "s". The recovery tests change files there directly.
        return new File(activity.getFilesDir(), "PolarisNativePersistence");
    }

    @Test
    public void storesReadsAndDeletesJsonAndBinaryValues() throws Exception {
        setJson("s", "a", "{\"x\":1}");
        JSObject json = get("s", "a");
        assertEquals("json", json.getString("kind"));
        assertEquals("{\"x\":1}", json.getString("jsonText"));

        np("set", "{storeName: 's', key: 'b', kind: 'binary', dataBase64: 'AAEC', mimeType: 'image/png'}");
        JSObject binary = get("s", "b");
        assertEquals("binary", binary.getString("kind"));
        assertEquals("AAEC", binary.getString("dataBase64"));
        assertEquals("image/png", binary.getString("mimeType"));

        np("delete", "{storeName: 's', key: 'a'}");
        // A missing key is not an error: `get` resolves with `exists` false.
        assertFalse(get("s", "a").getBoolean("exists"));
        np("clear", "{storeName: 's'}");
        assertFalse(get("s", "b").getBoolean("exists"));
    }

    @Test
    public void refusesUnsafeStoreNamesEmptyKeysAndUnknownKinds() throws Exception {
        // A store name of ".." or one containing "/" is refused, as are an empty key and any kind
        // other than json or binary.
        npError("get", "{storeName: '..', key: 'a'}");
        npError("set", "{storeName: 'a/b', key: 'a', kind: 'json', jsonText: '1'}");
        npError("get", "{storeName: 's', key: ''}");
        npError("set", "{storeName: 's', key: 'a', kind: 'text', jsonText: '1'}");
    }

    @Test
    public void listsJsonBinaryAndLongKeys() throws Exception {
        setJson("s", "p/a", "1");
        np("set", "{storeName: 's', key: 'p/b', kind: 'binary', dataBase64: 'AAEC'}");
        setJson("s", LONG_KEY, "[true]");
        // Exactly one such file appears for the long key. Even so, the listing below must still
        // return the full key.
        assertTrue(new File(root(), "s").list((dir, name) -> name.startsWith("h-") && name.endsWith(".key")).length == 1);

        assertEquals(Set.of("p/a", "p/b", LONG_KEY), keys("s"));
        assertEquals(Set.of("p/a", "p/b"),
            strings(np("keysWithPrefix", "{storeName: 's', keyPrefix: 'p/'}").getJSONArray("keys")));
        // Asks about three keys; the unknown "none" is dropped from the answer.
        assertEquals(Set.of("p/b", LONG_KEY), strings(np("existingKeys",
            new JSONObject().put("storeName", "s").put("keys", new JSONArray().put("p/b").put("none").put(LONG_KEY))
                .toString()).getJSONArray("keys")));

        JSONArray entries = np("entries", "{storeName: 's'}").getJSONArray("entries");
        JSONArray sizes = np("sizes", "{storeName: 's'}").getJSONArray("entries");
        assertEquals(3, entries.length());
        for (int index = 0; index < entries.length(); index += 1) {
            JSONObject entry = entries.getJSONObject(index);
            String key = entry.getString("key");
            assertEquals(key.equals("p/b") ? "binary" : "json", entry.getString("kind"));
            if (key.equals(LONG_KEY)) assertEquals("[true]", entry.getString("jsonText"));
            if (key.equals("p/b")) assertEquals("AAEC", entry.getString("dataBase64"));
        }
        for (int index = 0; index < sizes.length(); index += 1) {
            JSONObject entry = sizes.getJSONObject(index);
            // Sizes are byte counts of the stored values: "1" is 1 byte, the binary value is 3,
            // and "[true]" is 6.
            long expected = entry.getString("key").equals("p/a") ? 1 : entry.getString("key").equals("p/b") ? 3 : 6;
            assertEquals(expected, entry.getLong("size"));
        }
        assertEquals(3, sizes.length());
    }

    @Test
    public void largeJsonTravelsInChunks() throws Exception {
        // 300,000 characters plus two quotes gives 300,002 UTF-8 bytes.
        String big = "\"" + "x".repeat(300_000) + "\"";
        byte[] bytes = big.getBytes(StandardCharsets.UTF_8);
        Base64.Encoder encoder = Base64.getEncoder();
        np("beginJsonWrite", "{storeName: 's', key: 'big', writeId: 'w1'}");
        // Sent in two chunks under one `writeId`: bytes 0 to 200,000, then the remaining 100,002.
        np("appendJsonWriteChunk", "{storeName: 's', key: 'big', writeId: 'w1', chunkBase64: '"
            + encoder.encodeToString(Arrays.copyOfRange(bytes, 0, 200_000)) + "'}");
        np("appendJsonWriteChunk", "{storeName: 's', key: 'big', writeId: 'w1', chunkBase64: '"
            + encoder.encodeToString(Arrays.copyOfRange(bytes, 200_000, bytes.length)) + "'}");
        // `finishJsonWrite` compares the total against `expectedByteLength` before it stores the
        // value.
        JSObject written = np("finishJsonWrite", "{storeName: 's', key: 'big', writeId: 'w1', expectedByteLength: "
            + bytes.length + "}");
        assertEquals(bytes.length, written.getLong("byteLength"));

        JSObject read = get("s", "big");
        // A value this large is not sent back inline. `get` reports "chunked" along with its
        // length and the same checksum the write returned.
        assertEquals("chunked", read.getString("readMode"));
        assertEquals(bytes.length, read.getLong("byteLength"));
        assertEquals(written.getString("checksum"), read.getString("checksum"));

        ByteArrayOutputStream pieced = new ByteArrayOutputStream();
        // 65,536-byte reads return four full chunks, then 37,858 bytes, then a zero-length chunk
        // that ends the loop.
        while (true) {
            JSObject chunk = np("readJsonChunk", "{storeName: 's', key: 'big', offset: " + pieced.size()
                + ", length: 65536}");
            if (chunk.getInt("byteLength") == 0) break;
            pieced.write(Base64.getDecoder().decode(chunk.getString("chunkBase64")));
        }
        assertEquals(big, pieced.toString(StandardCharsets.UTF_8));
    }

    @Test
    public void chunkedWriteWithWrongLengthOrChecksumKeepsTheStoredValue() throws Exception {
        setJson("s", "k", "\"old\"");
        // Once with a wrong length (the data is 5 bytes) and once with a checksum that cannot
        // match. Each failed finish must keep the old value.
        for (String check : new String[] {"expectedByteLength: 4", "expectedChecksum: '00000000'"}) {
            np("beginJsonWrite", "{storeName: 's', key: 'k', writeId: 'w'}");
            np("appendJsonWriteChunk", "{storeName: 's', key: 'k', writeId: 'w', chunkBase64: '"
                + Base64.getEncoder().encodeToString("\"new\"".getBytes(StandardCharsets.UTF_8)) + "'}");
            npError("finishJsonWrite", "{storeName: 's', key: 'k', writeId: 'w', " + check + "}");
            assertEquals("\"old\"", get("s", "k").getString("jsonText"));
        }
    }

    @Test
    public void transactionAppliesItsMutationsOnlyOnCommit() throws Exception {
        setJson("s", "gone", "0");
        np("beginKvTransaction", "{storeName: 's', transactionId: 't1'}");
        np("set", "{storeName: 's', transactionId: 't1', key: 'a', kind: 'json', jsonText: '1'}");
        np("applyKvMutations", "{storeName: 's', transactionId: 't1', mutations: [{type: 'set', key: 'b', jsonText: '2'}]}");
        np("delete", "{storeName: 's', transactionId: 't1', key: 'gone'}");
        // Writes inside an open transaction stay invisible, so the store still holds only "gone".
        assertEquals(Set.of("gone"), keys("s"));

        // The commit applies every staged set and delete together.
        np("commitKvTransaction", "{storeName: 's', transactionId: 't1'}");
        assertEquals(Set.of("a", "b"), keys("s"));
        assertEquals("1", get("s", "a").getString("jsonText"));
    }

    @Test
    public void cancelledTransactionLeavesTheStoreAndActiveIdsCannotBeginAgain() throws Exception {
        np("beginKvTransaction", "{storeName: 's', transactionId: 't1'}");
        // Beginning an id that is already active is refused.
        npError("beginKvTransaction", "{storeName: 's', transactionId: 't1'}");
        np("set", "{storeName: 's', transactionId: 't1', key: 'a', kind: 'json', jsonText: '1'}");
        np("cancelKvTransaction", "{storeName: 's', transactionId: 't1'}");
        // After a cancel the id is unknown, so commit and set under it both fail and nothing was
        // written.
        npError("commitKvTransaction", "{storeName: 's', transactionId: 't1'}");
        npError("set", "{storeName: 's', transactionId: 't1', key: 'a', kind: 'json', jsonText: '1'}");
        assertEquals(Set.of(), keys("s"));
    }

    @Test
    public void commitInterruptedAfterPrepareIsRolledBackByTheNextCall() throws Exception {
        setJson("s", "a", "\"old\"");
        File store = new File(root(), "s");
        // Recreates what a commit leaves after its prepare step: a backup directory named after
        // the transaction, holding the old files, a manifest and a `transaction.prepared` marker.
        File backup = new File(root(), "s.backup-t9");
        assertTrue(backup.mkdirs());
        for (File file : store.listFiles()) Files.copy(file.toPath(), new File(backup, file.getName()).toPath());
        Files.writeString(new File(backup, "transaction.manifest").toPath(), "{\"version\":1,\"transactionId\":\"t9\","
            + "\"mutations\":[{\"key\":\"a\",\"operation\":\"set\"},{\"key\":\"b\",\"operation\":\"set\"}]}");
        assertTrue(new File(backup, "transaction.prepared").createNewFile());
        // What the commit had written before the crash, bypassing the plugin's recovery.
        for (String name : store.list()) Files.delete(new File(store, name).toPath());
        // These two files hold the partly applied changes.
        Files.writeString(new File(store, "YQ.json").toPath(), "\"new\"");
        Files.writeString(new File(store, "Yg.json").toPath(), "\"added\"");

        // The first call rolls back from the backup: "a" returns to its old value, "b" disappears,
        // and the backup is removed.
        assertEquals("\"old\"", get("s", "a").getString("jsonText"));
        assertEquals(Set.of("a"), keys("s"));
        assertFalse(backup.exists());
    }

    @Test
    public void batchMutationsAndWholeStoreReplace() throws Exception {
        setJson("s", "a", "1");
        // The mutations run in order within one call: "b" is set and "a" is deleted.
        np("applyKvMutations", "{storeName: 's', mutations: [{type: 'set', key: 'b', jsonText: '2'},"
            + " {type: 'delete', key: 'a'}]}");
        assertEquals(Set.of("b"), keys("s"));
        // An unknown mutation type rejects the whole batch.
        npError("applyKvMutations", "{storeName: 's', mutations: [{type: 'move', key: 'b'}]}");

        // Replace drops every existing key ("b" here) and writes exactly the given entries.
        np("replaceKv", "{storeName: 's', entries: [{key: 'x', jsonText: '10'}, {key: 'y', jsonText: '20'}]}");
        assertEquals(Set.of("x", "y"), keys("s"));
        assertEquals("20", get("s", "y").getString("jsonText"));

        // A replace interrupted after the old store moved aside is put back by the next call.
        assertTrue(new File(root(), "s").renameTo(new File(root(), "s.backup")));
        // The rename leaves no store directory, only "s.backup". The next call restores it with
        // its entries and deletes the backup.
        assertEquals(Set.of("x", "y"), keys("s"));
        assertFalse(new File(root(), "s.backup").exists());
    }
}
