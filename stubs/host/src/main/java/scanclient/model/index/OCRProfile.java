// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package scanclient.model.index;

import java.util.Map;

/**
 * An OCR profile: its parameters, and what an extraction with it must bring back.
 */
public class OCRProfile extends RecognitionProfile {
    private final boolean intelligent;
    private final boolean includesEntities;
    private final boolean includesOcr;
    private final boolean includesResponse;

    public OCRProfile(Map<String, String> parameters, boolean intelligent, boolean includesEntities,
                      boolean includesOcr, boolean includesResponse) {
        super(parameters);
        this.intelligent = intelligent;
        this.includesEntities = includesEntities;
        this.includesOcr = includesOcr;
        this.includesResponse = includesResponse;
    }

    public boolean isIntelligent() {
        return intelligent;
    }

    public boolean isIncludesEntities() {
        return includesEntities;
    }

    public boolean isIncludesOcr() {
        return includesOcr;
    }

    public boolean isIncludesResponse() {
        return includesResponse;
    }
}
