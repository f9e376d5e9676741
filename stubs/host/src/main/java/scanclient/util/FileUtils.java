// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package scanclient.util;

import java.io.IOException;
import java.io.InputStream;

public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
