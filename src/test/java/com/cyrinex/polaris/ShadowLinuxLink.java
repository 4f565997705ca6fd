/*
 * Replaces the Robolectric shadow for `libcore.io.Linux` so that `link` creates a real hard link
 * on the host file system.
 */
package com.cyrinex.polaris;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * Robolectric leaves the host's native link() a no-op; on a device it makes a hard link, which
 * NativePersistence's transaction backups rely on. This does the same on the test machine and
 * keeps Robolectric's own shadow of the rest.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class ShadowLinuxLink extends ShadowLinux {
    /**
     * `Files.createLink` takes the new link first and the existing file second, the reverse of
     * `link`'s order. It throws if `newPath` already exists.
     */
    @Implementation
    protected void link(String oldPath, String newPath) throws IOException {
        Files.createLink(Paths.get(newPath), Paths.get(oldPath));
    }
}
