// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package scanclient.util;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5Checksum {
    private MD5Checksum() {
    }

    /**
     * The raw 16-byte MD5 digest of the file's contents.
     */
    public static byte[] createChecksum(File file) {
        try {
            return MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
