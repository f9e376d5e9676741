// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package scanclient.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Secrets in profiles are stored encoded. This stand-in's encoding is plain Base64 of the UTF-8
 * text: it keeps a secret out of sight, it does not protect it.
 */
public final class EncryptUtils {
    private EncryptUtils() {
    }

    public static String decryptString(String encoded) {
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
