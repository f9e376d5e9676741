// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package com.imagetrust.config;

import java.util.Optional;
import java.util.Properties;

/**
 * The host's application settings.
 */
public class ImageTrustConfiguration {
    private final Properties properties;

    public ImageTrustConfiguration(Properties properties) {
        this.properties = properties;
    }

    /**
     * Empty when the setting is absent or blank.
     */
    public Optional<Integer> getInteger(String key) {
        String value = properties.getProperty(key);
        return value == null || value.isBlank() ? Optional.empty() : Optional.of(Integer.valueOf(value.trim()));
    }
}
