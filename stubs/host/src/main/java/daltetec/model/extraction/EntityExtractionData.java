// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.model.extraction;

import java.util.ArrayList;
import java.util.List;

import daltetec.model.ocr.OcrPage;

/**
 * The entities of a document and, per page, the blocks they stand in.
 */
public class EntityExtractionData {
    private final List<PageInfo> pages;
    private final List<ExtractedEntity> entities;
    private final List<String> pageImageHashes = new ArrayList<>();

    public EntityExtractionData(List<PageInfo> pages, List<ExtractedEntity> entities) {
        this.pages = pages;
        this.entities = entities;
    }

    public List<PageInfo> getPages() {
        return pages;
    }

    public List<ExtractedEntity> getEntities() {
        return entities;
    }

    public void addPageImageHashes(List<String> hashes) {
        pageImageHashes.addAll(hashes);
    }

    /**
     * A page's blocks and its rotation in degrees.
     */
    public static class PageInfo {
        private final OcrPage page;
        private final double rotation;

        public PageInfo(OcrPage page, double rotation) {
            this.page = page;
            this.rotation = rotation;
        }

        public double getRotation() {
            return rotation;
        }
    }
}
