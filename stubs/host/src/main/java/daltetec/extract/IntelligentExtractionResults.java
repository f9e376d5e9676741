// Stand-in for the host's API: written from the plug-in's calls, not the host's own code.
package daltetec.extract;

import com.imagetrust.resources.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import daltetec.model.extraction.EntityExtractionData;
import daltetec.model.ocr.OcrPage;

/**
 * What an extraction brings back: the raw response, entity data and OCR pages. Each part is
 * either saved as a resource with a uuid or held in memory.
 */
public class IntelligentExtractionResults {
    private final List<Builder.Part<?>> rawResponses;
    private final List<Builder.EntityBuilder> entityResults;
    private final List<Builder.OCRBuilder> ocrResults;

    private IntelligentExtractionResults(Builder b) {
        this.rawResponses = Collections.unmodifiableList(b.rawResponses);
        this.entityResults = Collections.unmodifiableList(b.entityResults);
        this.ocrResults = Collections.unmodifiableList(b.ocrResults);
    }

    public List<Builder.Part<?>> getRawResponses() {
        return rawResponses;
    }

    public List<Builder.EntityBuilder> getEntityResults() {
        return entityResults;
    }

    public List<Builder.OCRBuilder> getOcrResults() {
        return ocrResults;
    }

    public static class Builder {
        private final List<Part<?>> rawResponses = new ArrayList<>();
        private final List<EntityBuilder> entityResults = new ArrayList<>();
        private final List<OCRBuilder> ocrResults = new ArrayList<>();

        public Part<?> addRawResponse() {
            Part<?> part = new Part<>();
            rawResponses.add(part);
            return part;
        }

        public EntityBuilder addEntityResult() {
            EntityBuilder part = new EntityBuilder();
            entityResults.add(part);
            return part;
        }

        public OCRBuilder addOCRResult() {
            OCRBuilder part = new OCRBuilder();
            ocrResults.add(part);
            return part;
        }

        public IntelligentExtractionResults build() {
            return new IntelligentExtractionResults(this);
        }

        /**
         * One part of the results; a saved one has its resource and uuid.
         */
        @SuppressWarnings("unchecked")
        public static class Part<P extends Part<P>> {
            private Resource resource;
            private String resultUuid;

            public P setResource(Resource resource) {
                this.resource = resource;
                return (P) this;
            }

            public P setResultUuid(String resultUuid) {
                this.resultUuid = resultUuid;
                return (P) this;
            }

            public Resource getResource() {
                return resource;
            }

            public String getResultUuid() {
                return resultUuid;
            }
        }

        public static class EntityBuilder extends Part<EntityBuilder> {
            private EntityExtractionData extractionData;

            public EntityBuilder setExtractionData(EntityExtractionData extractionData) {
                this.extractionData = extractionData;
                return this;
            }

            public EntityExtractionData getExtractionData() {
                return extractionData;
            }
        }

        public static class OCRBuilder extends Part<OCRBuilder> {
            private int pageNum;
            private double rotation;
            private OcrPage ocrPage;

            public OCRBuilder setPageNum(int pageNum) {
                this.pageNum = pageNum;
                return this;
            }

            public OCRBuilder setRotation(double rotation) {
                this.rotation = rotation;
                return this;
            }

            public OCRBuilder setOcrPage(OcrPage ocrPage) {
                this.ocrPage = ocrPage;
                return this;
            }

            public int getPageNum() {
                return pageNum;
            }

            public double getRotation() {
                return rotation;
            }

            public OcrPage getOcrPage() {
                return ocrPage;
            }
        }
    }
}
