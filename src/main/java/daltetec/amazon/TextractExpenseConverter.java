/*
 * Builds entity extraction data from a Textract expense response. The response is wrapped so that
 * the synchronous and asynchronous variants are read through one set of accessors. Summary fields
 * of every expense document become single-valued entities. The line-item groups of all documents
 * are merged into one table, and each of its columns becomes a multi-valued entity with one value
 * slot per row. Each label and value is also added as an OCR block to the page it names, and each
 * page's rotation is estimated from the longest text edge among that page's summary fields.
 */
package daltetec.amazon;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import daltetec.model.extraction.EntityExtractionData;
import daltetec.model.extraction.EntityValue;
import daltetec.model.extraction.ExtractedEntity;
import daltetec.model.ocr.OcrBlock;

import software.amazon.awssdk.services.textract.model.AnalyzeExpenseResponse;
import software.amazon.awssdk.services.textract.model.DocumentMetadata;
import software.amazon.awssdk.services.textract.model.ExpenseDetection;
import software.amazon.awssdk.services.textract.model.ExpenseDocument;
import software.amazon.awssdk.services.textract.model.ExpenseField;
import software.amazon.awssdk.services.textract.model.Geometry;
import software.amazon.awssdk.services.textract.model.GetExpenseAnalysisResponse;
import software.amazon.awssdk.services.textract.model.LineItemGroup;
import software.amazon.awssdk.services.textract.model.Point;
import software.amazon.awssdk.services.textract.model.TextractResponse;

public class TextractExpenseConverter extends TextractConverter {
    private WrappedResponse wrappedResponse;

    public TextractExpenseConverter(TextractResponse response, List<Double> pageAspectRatios) {
        super(response, pageAspectRatios);
        wrappedResponse = new WrappedResponse(response);
    }

    /**
     * One page helper is created per page reported here, and the page numbers carried by fields
     * index into that list.
     */
    private int getPageCount() {
        return wrappedResponse.documentMetadata().pages();
    }

    @Override
    public EntityExtractionData getExtractionResult() {
        List<OcrPageHelper> ocrPages = new ArrayList<>();
        List<ExtractedEntity> entities = new ArrayList<>();

        // Each helper estimates its page's rotation when built, so all rotations are fixed before
        // any block is placed.
        for (int i = 0; i < getPageCount(); ++i) {
            ocrPages.add(new OcrPageHelper(i));
        }
        ArrayList<LineItemGroup> liGroups = new ArrayList<>();

        if (wrappedResponse.hasExpenseDocuments() && !wrappedResponse.expenseDocuments().isEmpty()) {
            for (ExpenseDocument document : wrappedResponse.expenseDocuments()) {
                if (document.hasSummaryFields()) {
                    for (ExpenseField f : document.summaryFields()) {
                        // A type of "OTHER" marks a field outside the schema, so its name comes
                        // from the label text, or from the type when there is no label.
                        boolean fromSchema = !f.type().text().equalsIgnoreCase("other");
                        // The type comparison ignores case. Example: type TOTAL gives name TOTAL
                        // and fromSchema true; type OTHER with label text Tip gives Tip and false;
                        // OTHER without a label keeps OTHER.
                        String fieldName = fromSchema || f.labelDetection() == null ? f.type().text() : f.labelDetection().text();
                        // Field page numbers are one-based; a field without one goes to page index
                        // 0.
                        int pageIndex = f.pageNumber() != null ? f.pageNumber() - 1 : 0;
                        ExtractedEntity entity = new ExtractedEntity(fieldName, fromSchema);
                        // Entity confidence is the weakest of the type, value and label
                        // confidences, scaled from 0–100 to 0–1: type 99, value 87 and label 92
                        // give 0.87.
                        float confidence = Math.min(f.type().confidence(), f.valueDetection().confidence());
                        if (f.labelDetection() != null) {
                            confidence = Math.min(confidence, f.labelDetection().confidence());
                        }
                        entity.setConfidence(confidence / 100.0f);
                        // The label block is added before the value block, so each page's blocks
                        // follow field order with the label first.
                        if (f.labelDetection() != null) {
                            OcrBlock labelBlock = ocrPages.get(pageIndex).addBlock(f.labelDetection().geometry(), f.labelDetection().text());
                            labelBlock.setConfidence(f.labelDetection().confidence() / 100.0f);
                            entity.setLabel(labelBlock);
                        }
                        OcrBlock valueBlock = ocrPages.get(pageIndex).addBlock(f.valueDetection().geometry(), f.valueDetection().text());
                        valueBlock.setConfidence(f.valueDetection().confidence() / 100.0f);
                        EntityValue v = new EntityValue(valueBlock);
                        entity.setSingleValue(v);
                        entities.add(entity);
                    }
                }
                if (document.hasLineItemGroups()) {
                    // Groups are gathered across all documents and turned into entities together
                    // after the loop.
                    liGroups.addAll(document.lineItemGroups());
                }
            }
            if (liGroups.size() > 0) {
                // Each column of this table produces one entity, and its header supplies the type,
                // label and page.
                TextractLineItemGroupTable tbl = new TextractLineItemGroupTable(liGroups);
                for (int c = 0; c < tbl.getColumnCount(); ++c) {
                    TextractLineItemGroupTable.LineItemGroupColumnHeader header = tbl.getColumnHeader(c);
                    boolean fromSchema = !header.getType().equalsIgnoreCase("other");
                    ExpenseDetection label = header.getLabelDetection();
                    String name;
                    // Same naming rule as for summary fields: schema type, else label text, else
                    // the type itself.
                    if (fromSchema) {
                        name = header.getType();
                    } else if (label != null) {
                        name = label.text();
                    } else {
                        name = header.getType();
                    }
                    ExtractedEntity entity = new ExtractedEntity(name, fromSchema);
                    // Header page is one-based. A missing value means the first page.
                    int pageNumber = header.getPage() - 1;
                    // The label goes on the header's page, while each value below goes on its own
                    // field's page.
                    if (label != null) {
                        OcrBlock labelBlock = ocrPages.get(pageNumber).addBlock(label.geometry(), label.text());
                        labelBlock.setConfidence(label.confidence() / 100.0f);
                        entity.setLabel(labelBlock);
                    }
                    for (int r = 0; r < tbl.getRowCount(); ++r) {
                        ExpenseField f = tbl.getExpenseFieldAt(r, c);
                        // A missing cell still adds a null value, so every column entity holds
                        // getRowCount values and index r means the same row in every column.
                        if (f == null) {
                            entity.addMultiValue(null);
                        } else {
                            // The scaled confidence is set on both the OCR block and the entity
                            // value.
                            float valueConfidence = f.valueDetection().confidence() / 100.0f;
                            OcrBlock valueBlock = ocrPages.get(f.pageNumber() != null ? f.pageNumber() - 1 : 0).addBlock(f.valueDetection().geometry(), f.valueDetection().text());
                            valueBlock.setConfidence(valueConfidence);
                            EntityValue v = new EntityValue(valueBlock);
                            v.setConfidence(valueConfidence);
                            entity.addMultiValue(v);
                        }
                    }
                    entities.add(entity);
                }
            }
        }

        // Pages are reported in index order, each with the rotation its helper estimated,
        // including pages that received no blocks.
        List<EntityExtractionData.PageInfo> pageInfos = ocrPages.stream().map(p -> new EntityExtractionData.PageInfo(p.getPage(), p.getRotation())).collect(Collectors.toList());
        return new EntityExtractionData(pageInfos, entities);
    }

    /**
     * The argument is a one-based page number. Fields with a page number must match it exactly,
     * and fields without one count only for page 1: a null page number is included for 1 and
     * excluded for 2. Because && binds tighter than ||, the filter reads as these two
     * alternatives.
     */
    private List<ExpenseField> getExpenseFields(int pageIndex) {
        return wrappedResponse.expenseDocuments()
                .stream()
                .filter(ed -> ed.hasSummaryFields())
                .flatMap(ed -> ed.summaryFields().stream())
                .filter(ef -> ef.pageNumber() != null && ef.pageNumber() == pageIndex || ef.pageNumber() == null && pageIndex == 1)
                .collect(Collectors.toList());
    }


    /**
     * Collects the label and value geometries of the page's summary fields. Entries may be null;
     * the caller skips those.
     */
    private List<Geometry> getAllPageGeometries(int pageIndex) {

        return getExpenseFields(pageIndex)
                .stream()
                .flatMap(ef -> {
                    if (ef.labelDetection() != null) {
                        return Stream.of(ef.labelDetection().geometry(), ef.valueDetection().geometry());
                    } else {
                        return Stream.of(ef.valueDetection().geometry());
                    }
                })
                .collect(Collectors.toList());
    }

    @Override
    protected double estimatePageRotation(int pageIndex) {
        // With no documents, or a first document without summary fields, there is no estimate and
        // the angle is 0.
        if (wrappedResponse.expenseDocuments().isEmpty())
            return 0.0;
        ExpenseDocument d = wrappedResponse.expenseDocuments().get(0);
        if (!d.hasSummaryFields()) {
            return 0.0;
        }
        Geometry longest = null;
        double longestLengthSquared = -1.0;
        double aspectRatio = pageAspectRatio(pageIndex);

        // Converts the zero-based index to the one-based page number that getExpenseFields
        // expects. Fields of every document on that page are considered.
        for (Geometry g : getAllPageGeometries(pageIndex + 1)) {
            if (g != null && g.hasPolygon()) {
                Point p0 = g.polygon().get(0);
                Point p1 = g.polygon().get(1);
                // Edge length is measured in width units, as in getRotation. With ratio 0.75, an
                // edge (0.2, 0) has squared length 0.04, while (0, 0.1) becomes (0, 0.133) with
                // about 0.0178, so the horizontal edge wins and the angle is 0. The strict > keeps
                // the earliest of equal edges.
                double vx = p1.x() - p0.x();
                double vy = (p1.y() - p0.y()) / aspectRatio;
                double lengthSquared = vx * vx + vy * vy;

                if (lengthSquared > longestLengthSquared) {
                    longestLengthSquared = lengthSquared;
                    longest = g;
                }
            }
        }
        // With no polygon geometry the angle stays 0; otherwise radians are turned into degrees
        // within [0, 360).
        double rotation = longest != null ? getRotation(longest, aspectRatio) : 0.0;
        rotation = Math.toDegrees(rotation);

        return fixRotationAngle(rotation);
    }


    /**
     * Exactly one of the two fields is set, and each accessor reads whichever one is non-null.
     */
    private static class WrappedResponse {
        final AnalyzeExpenseResponse analyzeExpenseResponse;
        final GetExpenseAnalysisResponse getExpenseAnalysisResponse;

        public WrappedResponse(TextractResponse response) {
            if (response instanceof AnalyzeExpenseResponse) {
                analyzeExpenseResponse = (AnalyzeExpenseResponse) response;
                getExpenseAnalysisResponse = null;
            } else if (response instanceof GetExpenseAnalysisResponse) {
                analyzeExpenseResponse = null;
                getExpenseAnalysisResponse = (GetExpenseAnalysisResponse) response;
            } else {
                throw new IllegalArgumentException(String.format("Unknown expense response class %s", response.getClass().getName()));
            }
        }

        private boolean hasExpenseDocuments() {
            if (analyzeExpenseResponse != null) {
                return analyzeExpenseResponse.hasExpenseDocuments();
            } else {
                return getExpenseAnalysisResponse.hasExpenseDocuments();
            }
        }

        private List<ExpenseDocument> expenseDocuments() {
            if (analyzeExpenseResponse != null) {
                return analyzeExpenseResponse.expenseDocuments();
            } else {
                return getExpenseAnalysisResponse.expenseDocuments();
            }
        }

        private DocumentMetadata documentMetadata() {
            if (analyzeExpenseResponse != null) {
                return analyzeExpenseResponse.documentMetadata();
            } else {
                return getExpenseAnalysisResponse.documentMetadata();
            }
        }

    }

}
