// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package com.imagetrust.tc.model.object;

public class NuanceOcrConfig {
    /**
     * Recognition languages, each with the id the host's OCR model stores.
     */
    public enum NuanceOcrLanguage {
        LANG_ENG(1);

        private final int csdkId;

        NuanceOcrLanguage(int csdkId) {
            this.csdkId = csdkId;
        }

        public int getCsdkId() {
            return csdkId;
        }
    }
}
