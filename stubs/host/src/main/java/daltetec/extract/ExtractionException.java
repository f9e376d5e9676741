// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.extract;

public class ExtractionException extends Exception {
    public ExtractionException(String message) {
        super(message);
    }
}
