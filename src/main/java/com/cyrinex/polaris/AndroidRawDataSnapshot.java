/*
 * Copies the app's persistence directories into an already open zip stream as raw files, then adds
 * a JSON manifest that describes what was written. write gets its sources from discoverSources: a
 * fixed native persistence directory, plus any WebView IndexedDB or Local Storage leveldb
 * directories found under the WebView data directory. collectFiles walks each source that exists,
 * and copyFile streams each file into the zip while hashing it. Issues such as unreadable
 * directories, out-of-root entries or vanished files are recorded in the manifest. Duplicate entry
 * names and other I/O errors propagate as IOException. The caller's usedPaths set is shared across
 * everything written to the same zip, so no entry name can repeat.
 */
package com.cyrinex.polaris;

import android.content.Context;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class AndroidRawDataSnapshot {
    private static final String MANIFEST_PATH = "raw/snapshot-manifest.json";
    private static final String NATIVE_PERSISTENCE_ROOT_DIR = "PolarisNativePersistence";
    private static final String WEBVIEW_ROOT_DIR = "app_webview";
    /**
     * Discovery stops once depth exceeds this value, with app_webview itself at depth 0, so
     * directories up to six levels below it are examined.
     */
    private static final int WEBVIEW_STORAGE_SEARCH_DEPTH = 6;

    private AndroidRawDataSnapshot() {}

    /**
     * Needs an open stream positioned between entries. It adds raw file entries and then the
     * manifest last, so the manifest is written even when no source exists. issueCount in the
     * Result equals the length of the manifest's issues array.
     */
    static Result write(
        Context context,
        ZipOutputStream output,
        Set<String> usedPaths
    ) throws IOException {
        var sources = discoverSources(context);
        var writtenFiles = new ArrayList<WrittenFile>();
        var issues = new JSArray();
        var sourceInfos = new JSArray();
        var sourceCount = 0;
        var totalBytes = 0L;
        var nativePersistenceSourcePresent = false;
        var webViewIndexedDbSourceCount = 0;
        var webViewLocalStorageSourceCount = 0;

        for (var source : sources) {
            var sourceInfo = new JSObject();
            sourceInfo.put("id", source.id);
            // Every discovered source is listed, present or not, so an absent native persistence
            // directory still appears with present false.
            sourceInfo.put("present", source.root.exists());
            sourceInfos.put(sourceInfo);
            if (!source.root.exists()) continue;
            sourceCount++;
            // Classification relies on the id formats built in discoverSources: a fixed id for
            // native persistence, and a prefix plus a colon for WebView stores.
            if ("native-persistence".equals(source.id)) {
                nativePersistenceSourcePresent = true;
            } else if (source.id.startsWith("webview-indexeddb:")) {
                webViewIndexedDbSourceCount++;
            } else if (source.id.startsWith("webview-local-storage:")) {
                webViewLocalStorageSourceCount++;
            }
            var files = new ArrayList<File>();
            collectFiles(source, source.root, files, issues, new HashSet<>());
            // Sorting by relative path gives a deterministic entry order. If a path cannot be
            // resolved, the comparator falls back to absolute paths so the sort can still finish.
            files.sort((a, b) -> {
                try {
                    return relativePath(source.root, a).compareTo(relativePath(source.root, b));
                } catch (IOException error) {
                    return a.getAbsolutePath().compareTo(b.getAbsolutePath());
                }
            });

            for (var file : files) {
                String relativePath;
                try {
                    relativePath = relativePath(source.root, file);
                } catch (IOException error) {
                    // The relative path could not be computed, so this issue carries no path.
                    issues.put(issue(source.id, "", "path_unavailable"));
                    continue;
                }
                var zipPath = source.zipPrefix + "/" + relativePath;
                // Rejects names with a leading slash or with empty, "." or ".." segments; for
                // example "raw/x/../y" fails on "..".
                if (!isSafeZipPath(zipPath)) {
                    issues.put(issue(source.id, relativePath, "path_invalid"));
                    continue;
                }
                // lastModified is recorded only in the manifest; the zip entry's own time is set
                // to the export time in beginEntry.
                long lastModified = file.lastModified();
                // Only FileNotFoundException, such as a file removed between listing and opening,
                // is turned into an issue. Any other IOException, including a duplicate-entry
                // error from beginEntry, aborts the whole write.
                try (var input = new FileInputStream(file)) {
                    beginEntry(output, usedPaths, zipPath);
                    var written = copyFile(
                        input,
                        output,
                        source.id,
                        relativePath,
                        lastModified
                    );
                    // Each entry is closed before the next putNextEntry, keeping one open entry at
                    // a time.
                    output.closeEntry();
                    writtenFiles.add(written);
                    totalBytes += written.size;
                } catch (FileNotFoundException error) {
                    issues.put(issue(source.id, relativePath, "missing_during_export"));
                }
            }
        }

        // sourceCount counts only roots that exist, so zero means neither the native directory nor
        // any WebView store was present.
        if (sourceCount == 0) {
            issues.put(issue("android", "", "no_persistence_source_found"));
        }

        var manifest = new JSObject();
        manifest.put("format", "polaris-android-raw-data-snapshot");
        manifest.put("version", 1);
        // Milliseconds since the epoch.
        manifest.put("createdAt", System.currentTimeMillis());
        manifest.put("fileCount", writtenFiles.size());
        manifest.put("totalBytes", totalBytes);
        manifest.put("sourceCount", sourceCount);
        manifest.put("nativePersistenceFound", nativePersistenceSourcePresent);
        manifest.put("webViewIndexedDbSourceCount", webViewIndexedDbSourceCount);
        manifest.put("webViewLocalStorageSourceCount", webViewLocalStorageSourceCount);
        manifest.put("sources", sourceInfos);
        manifest.put("issues", issues);
        var files = new JSArray();
        for (var file : writtenFiles) {
            var item = new JSObject();
            item.put("source", file.source);
            item.put("path", file.relativePath);
            item.put("size", file.size);
            item.put("lastModified", file.lastModified);
            item.put("sha256", file.sha256);
            files.put(item);
        }
        manifest.put("files", files);

        // The manifest path goes through usedPaths like any other entry, so calling write twice
        // with the same set throws here at the latest.
        beginEntry(output, usedPaths, MANIFEST_PATH);
        output.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
        output.closeEntry();

        return new Result(
            writtenFiles.size(),
            totalBytes,
            sourceCount,
            issues.length(),
            nativePersistenceSourcePresent,
            webViewIndexedDbSourceCount,
            webViewLocalStorageSourceCount
        );
    }

    /**
     * The native persistence source is always first and is listed even if its directory is
     * missing. WebView sources are added only when found on disk.
     */
    private static List<Source> discoverSources(Context context) throws IOException {
        var sources = new ArrayList<Source>();
        sources.add(new Source(
            "native-persistence",
            new File(context.getFilesDir(), NATIVE_PERSISTENCE_ROOT_DIR),
            "raw/" + NATIVE_PERSISTENCE_ROOT_DIR
        ));

        var webViewRoot = new File(context.getDataDir(), WEBVIEW_ROOT_DIR);
        if (webViewRoot.exists()) {
            discoverWebViewStorageSources(
                webViewRoot,
                webViewRoot,
                sources,
                new HashSet<>(),
                0
            );
        }
        return sources;
    }

    /**
     * Depth-first search that stops descending once a directory matches, so a store's own
     * subfolders are never searched. Canonical paths in visitedPaths stop link loops, and
     * directories resolving outside app_webview are skipped. Example:
     * app_webview/Default/IndexedDB yields id "webview-indexeddb:Default/IndexedDB" with zip
     * prefix "raw/WebView/Default/IndexedDB". app_webview/Default/Local Storage/leveldb yields
     * "webview-local-storage:Default/Local Storage/leveldb".
     */
    private static void discoverWebViewStorageSources(
        File webViewRoot,
        File directory,
        List<Source> sources,
        Set<String> visitedPaths,
        int depth
    ) throws IOException {
        if (depth > WEBVIEW_STORAGE_SEARCH_DEPTH) return;
        var canonicalPath = directory.getCanonicalPath();
        if (
            !isInsideRoot(webViewRoot.getCanonicalPath(), canonicalPath) ||
            !visitedPaths.add(canonicalPath)
        ) return;

        var directoryName = directory.getName();
        var isIndexedDb = "IndexedDB".equals(directoryName);
        var isLocalStorage =
            "leveldb".equals(directoryName) &&
            directory.getParentFile() != null &&
            "Local Storage".equals(directory.getParentFile().getName());
        if (isIndexedDb || isLocalStorage) {
            var relativePath = relativePath(webViewRoot, directory);
            var prefix = isIndexedDb
                ? "webview-indexeddb"
                : "webview-local-storage";
            sources.add(new Source(
                prefix + ":" + relativePath,
                directory,
                "raw/WebView/" + relativePath
            ));
            return;
        }

        // Only subdirectories are listed. An unreadable directory returns null and is skipped
        // silently here, whereas collectFiles records an issue for it.
        var children = directory.listFiles(File::isDirectory);
        if (children == null) return;
        for (var child : children) {
            discoverWebViewStorageSources(
                webViewRoot,
                child,
                sources,
                visitedPaths,
                depth + 1
            );
        }
    }

    /**
     * Recursively adds regular files under the source root to output. Directories and entries
     * whose canonical path leaves the root are reported, with no path, and skipped.
     */
    private static void collectFiles(
        Source source,
        File directory,
        List<File> output,
        JSArray issues,
        Set<String> visitedDirectories
    ) throws IOException {
        var root = source.root.getCanonicalPath();
        var canonicalDirectory = directory.getCanonicalPath();
        if (!isInsideRoot(root, canonicalDirectory)) {
            issues.put(issue(source.id, "", "directory_outside_root"));
            return;
        }
        // A directory reached twice under the same canonical path, for example through a link back
        // to an ancestor, is reported as a cycle and not walked again.
        if (!visitedDirectories.add(canonicalDirectory)) {
            issues.put(issue(source.id, "", "directory_cycle"));
            return;
        }
        var children = directory.listFiles();
        if (children == null) {
            issues.put(issue(source.id, "", "directory_unreadable"));
            return;
        }
        for (var child : children) {
            var canonicalChild = child.getCanonicalPath();
            if (!isInsideRoot(root, canonicalChild)) {
                issues.put(issue(source.id, "", "entry_outside_root"));
                continue;
            }
            if (child.isDirectory()) {
                collectFiles(source, child, output, issues, visitedDirectories);
            } else if (child.isFile()) {
                output.add(child);
            } else {
                // Anything that is neither a directory nor a regular file is reported and left out
                // of the export.
                issues.put(issue(source.id, "", "entry_unsupported"));
            }
        }
    }

    /**
     * Appending the separator keeps a sibling from matching: root /d/foo contains /d/foo/x but not
     * /d/foobar.
     */
    private static boolean isInsideRoot(String root, String target) {
        return target.equals(root) || target.startsWith(root + File.separator);
    }

    /**
     * Returns the canonical path below root with '/' separators; for example, root /a/b and file
     * /a/b/c/d.txt give "c/d.txt". It throws when the file is the root itself or lies outside it.
     */
    private static String relativePath(File root, File file) throws IOException {
        var rootPath = root.getCanonicalPath();
        var filePath = file.getCanonicalPath();
        if (!isInsideRoot(rootPath, filePath) || filePath.equals(rootPath)) {
            throw new IOException("原始数据路径越界。");
        }
        return filePath
            .substring(rootPath.length() + 1)
            .replace(File.separatorChar, '/');
    }

    private static void beginEntry(
        ZipOutputStream output,
        Set<String> usedPaths,
        String path
    ) throws IOException {
        if (!usedPaths.add(path)) throw new IOException("导出条目重复：" + path);
        var entry = new ZipEntry(path);
        entry.setTime(System.currentTimeMillis());
        output.putNextEntry(entry);
    }

    /**
     * Blank input is rejected first, then each '/' segment is checked. For example, "raw/a/b"
     * passes and "raw//b" fails.
     */
    private static boolean isSafeZipPath(String path) {
        if (
            path.isBlank() ||
            path.startsWith("/") ||
            path.contains("//")
        ) return false;
        for (var part : path.split("/")) {
            if (part.isBlank() || ".".equals(part) || "..".equals(part)) return false;
        }
        return true;
    }

    /**
     * Writes and hashes in one pass, so each file is read once. size counts the bytes actually
     * read, which can differ from the file's length at listing time if the file changes during
     * export.
     */
    private static WrittenFile copyFile(
        InputStream input,
        ZipOutputStream output,
        String source,
        String relativePath,
        long lastModified
    ) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 不可用。", error);
        }
        var buffer = new byte[8192];
        var size = 0L;
        int count;
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
            digest.update(buffer, 0, count);
            size += count;
        }
        return new WrittenFile(
            source,
            relativePath,
            size,
            lastModified,
            bytesToHex(digest.digest())
        );
    }

    /**
     * Formatter prints a negative byte as its unsigned value, so -1 becomes "ff". A 32-byte
     * SHA-256 digest becomes 64 hex characters.
     */
    private static String bytesToHex(byte[] bytes) {
        var output = new StringBuilder(bytes.length * 2);
        for (var value : bytes) output.append(String.format("%02x", value));
        return output.toString();
    }

    /**
     * The path key is omitted when the path is null or blank, which is how directory-level issues
     * are reported.
     */
    private static JSObject issue(String source, String path, String code) {
        var object = new JSObject();
        object.put("source", source);
        if (path != null && !path.isBlank()) object.put("path", path);
        object.put("code", code);
        return object;
    }

    /**
     * A directory to export: the id used in the manifest and issues, its root on disk, and the zip
     * folder its files go under.
     */
    private static final class Source {
        final String id;
        final File root;
        final String zipPrefix;

        Source(String id, File root, String zipPrefix) {
            this.id = id;
            this.root = root;
            this.zipPrefix = zipPrefix;
        }
    }

    private static final class WrittenFile {
        final String source;
        final String relativePath;
        final long size;
        final long lastModified;
        final String sha256;

        WrittenFile(
            String source,
            String relativePath,
            long size,
            long lastModified,
            String sha256
        ) {
            this.source = source;
            this.relativePath = relativePath;
            this.size = size;
            this.lastModified = lastModified;
            this.sha256 = sha256;
        }
    }

    /**
     * Summary returned to the caller. Its counts match the manifest's fileCount, totalBytes,
     * sourceCount, the issues array length and the source flags.
     */
    static final class Result {
        final int fileCount;
        final long totalBytes;
        final int sourceCount;
        final int issueCount;
        final boolean nativePersistenceFound;
        final int webViewIndexedDbSourceCount;
        final int webViewLocalStorageSourceCount;

        Result(
            int fileCount,
            long totalBytes,
            int sourceCount,
            int issueCount,
            boolean nativePersistenceFound,
            int webViewIndexedDbSourceCount,
            int webViewLocalStorageSourceCount
        ) {
            this.fileCount = fileCount;
            this.totalBytes = totalBytes;
            this.sourceCount = sourceCount;
            this.issueCount = issueCount;
            this.nativePersistenceFound = nativePersistenceFound;
            this.webViewIndexedDbSourceCount = webViewIndexedDbSourceCount;
            this.webViewLocalStorageSourceCount = webViewLocalStorageSourceCount;
        }
    }
}
