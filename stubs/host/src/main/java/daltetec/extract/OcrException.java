// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.extract;

public class OcrException extends Exception {
    public OcrException(String message) {
        super(message);
    }

    public OcrException(Throwable cause) {
        super(cause);
    }

    public OcrException(String message, Throwable cause) {
        super(message, cause);
    }
}
