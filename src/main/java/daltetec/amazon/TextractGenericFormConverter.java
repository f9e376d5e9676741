/*
 * Builds entity extraction data from a Textract document analysis response, whose content is a
 * flat list of blocks linked by id. Key-value pairs become single-valued entities, and the header
 * columns of tables become multi-valued entities; neither kind is marked as coming from a schema.
 * Block lookups go through a map that is built lazily on first use and shared by the relationship
 * walk, the text assembly and the table wrapper. Each page's rotation is estimated from its LINE
 * blocks when that page's helper is created.
 */
package daltetec.amazon;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import daltetec.model.extraction.EntityExtractionData;
import daltetec.model.extraction.EntityValue;
import daltetec.model.extraction.ExtractedEntity;
import daltetec.model.ocr.OcrBlock;

import software.amazon.awssdk.services.textract.model.AnalyzeDocumentResponse;
import software.amazon.awssdk.services.textract.model.Block;
import software.amazon.awssdk.services.textract.model.BlockType;
import software.amazon.awssdk.services.textract.model.BoundingBox;
import software.amazon.awssdk.services.textract.model.EntityType;
import software.amazon.awssdk.services.textract.model.Geometry;
import software.amazon.awssdk.services.textract.model.GetDocumentAnalysisResponse;
import software.amazon.awssdk.services.textract.model.Point;
import software.amazon.awssdk.services.textract.model.Relationship;
import software.amazon.awssdk.services.textract.model.RelationshipType;
import software.amazon.awssdk.services.textract.model.TextractResponse;

public class TextractGenericFormConverter extends TextractConverter {

    /**
     * Id-to-block index, null until the first getBlock call fills it from getBlocks.
     */
    private HashMap<String, Block> blockMap;


    public TextractGenericFormConverter(TextractResponse response, List<Double> pageAspectRatios) {
        super(response, pageAspectRatios);
    }


    /**
     * Any other response type counts as zero pages, so no page helpers are built.
     */
    private int pageCount() {
        if (response instanceof AnalyzeDocumentResponse) {
            return ((AnalyzeDocumentResponse) response).documentMetadata().pages();
        } else if (response instanceof GetDocumentAnalysisResponse) {
            return ((GetDocumentAnalysisResponse) response).documentMetadata().pages();
        }
        return 0;
    }

    private List<Block> getBlocks() {
        if (response instanceof AnalyzeDocumentResponse) {
            return ((AnalyzeDocumentResponse) response).blocks();
        } else if (response instanceof GetDocumentAnalysisResponse) {
            return ((GetDocumentAnalysisResponse) response).blocks();
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public EntityExtractionData getExtractionResult() {
        ArrayList<OcrPageHelper> ocrPages = new ArrayList<>();
        ArrayList<ExtractedEntity> entities = new ArrayList<>();

        int pageCount = pageCount();

        for (int i = 0; i < pageCount; ++i) {
            ocrPages.add(new OcrPageHelper(i));
        }
        // A key block is a KEY_VALUE_SET tagged KEY, and its VALUE relationship points to the
        // matching value block.
        ArrayList<Block> keyBlocks = getBlocks().stream()
                .filter(b -> b.blockType() == BlockType.KEY_VALUE_SET && b.hasEntityTypes() && b.entityTypes().contains(EntityType.KEY))
                .collect(Collectors.toCollection(ArrayList::new));
        for (Block keyBlock : keyBlocks) {
            Block valueBlock = valueBlock(keyBlock);
            // A key whose value cannot be resolved yields no entity at all.
            if (valueBlock == null) {
                continue;
            }
            String name = blockText(keyBlock);
            ExtractedEntity entity = new ExtractedEntity(name, false);
            entity.setConfidence(keyBlock.confidence() / 100.0f);
            // Key and value are placed on their own pages, which may differ. The label text is the
            // assembled child text, so the entity name and the label block agree.
            OcrBlock labelBlock = ocrPages.get(blockPageIndex(keyBlock)).addBlock(keyBlock.geometry(), name);
            entity.setLabel(labelBlock);
            labelBlock.setConfidence(keyBlock.confidence() / 100.0f);
            OcrBlock value = ocrPages.get(blockPageIndex(valueBlock)).addBlock(valueBlock.geometry(), blockText(valueBlock));
            value.setConfidence(valueBlock.confidence() / 100.0f);
            EntityValue entityValue = new EntityValue(value);
            entity.setSingleValue(entityValue);
            entities.add(entity);
        }

        // Each TABLE block is wrapped with lookups for blocks and for text, and tables without
        // column headers are dropped before any entity is made.
        ArrayList<TextractBlockTable> tables = getBlocks().stream()
                .filter(b -> b.blockType() == BlockType.TABLE)
                .map(b -> new TextractBlockTable(b, this::getBlock, this::blockText)).filter(table -> table.hasColumnHeaders())
                .collect(Collectors.toCollection(ArrayList::new));

        for (TextractBlockTable tbl : tables) {
            for (int col = 0; col < tbl.getColumnCount(); ++col) {
                Block columnHeaderBlock = tbl.getHeaderBlock(col);
                // Columns without a header block produce no entity.
                if (columnHeaderBlock != null) {
                    String name = blockText(columnHeaderBlock);
                    ExtractedEntity entity = new ExtractedEntity(name, false);
                    entity.setConfidence(columnHeaderBlock.confidence() / 100.0f);
                    OcrBlock labelBlock = ocrPages.get(blockPageIndex(columnHeaderBlock)).addBlock(columnHeaderBlock.geometry(), name);
                    entity.setLabel(labelBlock);
                    labelBlock.setConfidence(columnHeaderBlock.confidence() / 100.0f);
                    // Every row yields one value, so each column entity holds getRowCount values
                    // in row order.
                    for (int row = 0; row < tbl.getRowCount(); ++row) {
                        Block cell = tbl.getCellBlockAt(row, col);
                        OcrBlock value = ocrPages.get(blockPageIndex(cell)).addBlock(cell.geometry(), blockText(cell));
                        value.setConfidence(cell.confidence() / 100.0f);
                        EntityValue entityValue = new EntityValue(value);
                        // The entity value takes the 0–1 confidence just set on the block.
                        entityValue.setConfidence((float) value.getConfidence());
                        entity.addMultiValue(entityValue);
                    }
                    entities.add(entity);
                }
            }
        }

        List<EntityExtractionData.PageInfo> pageInfos = ocrPages.stream().map(p -> new EntityExtractionData.PageInfo(p.getPage(), p.getRotation())).collect(Collectors.toList());
        return new EntityExtractionData(pageInfos, entities);
    }

    /**
     * An unknown id gives null, which valueBlock passes on and blockText treats as having no text.
     */
    private Block getBlock(String id) {
        ensureBlockMapCreated();
        return this.blockMap.get(id);
    }

    /**
     * Textract pages are one-based; a block without a page counts as the first.
     */
    private int blockPageIndex(Block b) {
        return b.page() != null ? b.page() - 1 : 0;
    }

    private boolean isKeyBlock(Block b) {
        if (b.blockType() != BlockType.KEY_VALUE_SET) {
            return false;
        }
        if (!b.hasEntityTypes()) {
            return false;
        }
        return b.entityTypes().contains(EntityType.KEY);
    }

    /**
     * Only the first VALUE relationship is used, and only its first id: a relationship with ids
     * [v1, v2] resolves to v1. If that relationship has no ids, the result is null and later
     * relationships are not checked.
     */
    private Block valueBlock(Block keyBlock) {
        if (!isKeyBlock(keyBlock)) {
            return null;
        }

        if (!keyBlock.hasRelationships()) {
            return null;
        }

        for (Relationship r : keyBlock.relationships()) {
            if (r.type() == RelationshipType.VALUE) {
                if (r.hasIds() && r.ids().size() >= 1) {
                    return getBlock(r.ids().get(0));
                } else {
                    return null;
                }
            }
        }
        return null;

    }

    /**
     * Uses the block's own text when there is any; otherwise it joins the text of its CHILD
     * blocks, recursively, with single spaces and null texts skipped. Example: a KEY block with
     * WORD children Due and date gives Due date. A block with relationships but no usable children
     * yields an empty string, while a block with no relationships yields null.
     */
    private String blockText(Block b) {
        if (b == null) {
            return null;
        }
        if (b.blockType().equals(BlockType.SELECTION_ELEMENT)) {
            // Checkboxes carry no text, so their selection status string stands in for it.
            return b.selectionStatusAsString();
        }
        if (b.text() != null) {
            return b.text();
        }
        if (!b.hasRelationships()) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (Relationship r : b.relationships()) {
            if (r.type() != RelationshipType.CHILD || !r.hasIds()) {
                continue;
            }
            for (String childBlockId : r.ids()) {
                String childBlockText = blockText(getBlock(childBlockId));
                if (childBlockText == null) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append(' ');
                }
                builder.append(childBlockText);
            }
        }
        return builder.toString();
    }


    private Rectangle2D.Double blockBoundingBox(Block b) {
        BoundingBox bb = b.geometry().boundingBox();
        return new Rectangle2D.Double(bb.left(), bb.top(), bb.width(), bb.height());
    }

    /**
     * Built once, and later calls return at once. If an id repeats, the block put last is kept.
     */
    private void ensureBlockMapCreated() {
        if (this.blockMap == null) {
            this.blockMap = new HashMap<>();
            List<Block> blocks = getBlocks();
            if (blocks != null) {
                blocks.forEach(b -> this.blockMap.put(b.id(), b));
            }
        }
    }

    /**
     * Considers the LINE blocks of that page. The longest first edge, in width units, sets the
     * angle.
     */
    @Override
    protected double estimatePageRotation(int pageIndex) {
        Geometry longest = null;
        double longestLengthSquared = -1.0;
        double aspectRatio = pageAspectRatio(pageIndex);

        for (Block b : getBlocks()) {
            // Blocks without a page number count as page 0 through blockPageIndex.
            if (b.blockType() != BlockType.LINE || blockPageIndex(b) != pageIndex) {
                continue;
            }
            Geometry g = b.geometry();
            if (!g.hasPolygon()) {
                continue;
            }
            Point p0 = g.polygon().get(0);
            Point p1 = g.polygon().get(1);
            // Edge length is measured in width units, as in getRotation; the strict > keeps the
            // earliest of equal-length edges.
            double vx = p1.x() - p0.x();
            double vy = (p1.y() - p0.y()) / aspectRatio;
            double lengthSquared = vx * vx + vy * vy;

            if (lengthSquared > longestLengthSquared) {
                longestLengthSquared = lengthSquared;
                longest = g;
            }
        }
        if (longest == null) {
            return 0.0;
        } else {
            // Example: an edge at -5 degrees becomes 355 after normalisation.
            double rotation = getRotation(longest, aspectRatio);
            rotation = Math.toDegrees(rotation);
            return fixRotationAngle(rotation);
        }

    }


}
