// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package scanclient.model.index;

import java.util.HashMap;
import java.util.Map;

/**
 * A recognition profile: named parameters set by the host's user.
 */
public class RecognitionProfile {
    private final Map<String, String> parameters;

    public RecognitionProfile(Map<String, String> parameters) {
        this.parameters = new HashMap<>(parameters);
    }

    /**
     * Null when the profile has no such parameter.
     */
    public String getParameter(String name) {
        return parameters.get(name);
    }
}
