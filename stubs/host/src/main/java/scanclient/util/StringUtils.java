// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package scanclient.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean nullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
