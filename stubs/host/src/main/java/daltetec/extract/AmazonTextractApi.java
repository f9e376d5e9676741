// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.extract;

/**
 * Which Textract API an extraction profile uses.
 */
public enum AmazonTextractApi {
    TEXT,
    ANALYSIS,
    EXPENSE
}
