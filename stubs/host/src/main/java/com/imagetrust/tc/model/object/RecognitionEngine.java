// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package com.imagetrust.tc.model.object;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The recognition engines the host knows. Engines supplied by plug-ins are registered with the id
 * of the plug-in that serves them.
 */
public enum RecognitionEngine {
    TEXTRACT_AMAZON;

    private static final Map<RecognitionEngine, String> PLUGIN_IDS = new ConcurrentHashMap<>();

    public static void registerPluginFactory(RecognitionEngine engine, String pluginId) {
        PLUGIN_IDS.put(engine, pluginId);
    }

    /**
     * Null until a plug-in registers itself for this engine.
     */
    public String getPluginId() {
        return PLUGIN_IDS.get(this);
    }
}
