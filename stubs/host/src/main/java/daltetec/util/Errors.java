// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.util;

/**
 * Runs code that may throw under a policy for its errors.
 */
public final class Errors {
    private static final Errors SUPPRESS = new Errors();

    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    private Errors() {
    }

    /**
     * The policy that drops every error.
     */
    public static Errors suppress() {
        return SUPPRESS;
    }

    public Runnable wrap(ThrowingRunnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (Exception ignored) {
                // suppressed by policy
            }
        };
    }
}
