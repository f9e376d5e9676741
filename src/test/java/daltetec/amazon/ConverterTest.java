/*
 * Feeds Converter.convert and TextractConverter.extractEntities with Textract blocks and expense
 * fields. Their geometry is built here from boxes on an upright page, so each test knows the exact
 * upright answer. The scanned helper turns such a box into the normalised polygon Textract would
 * report for that page scanned at an angle. The block helper wraps a polygon into a block with 90%
 * confidence and optional CHILD links. The tests check that rotation, boxes, page size,
 * resolution, point size, baseline and entity placement all come back upright.
 */
package daltetec.amazon;

import com.imagetrust.tc.model.object.RenditionInfo;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import daltetec.model.extraction.EntityExtractionData;
import daltetec.model.ocr.OcrLine;
import daltetec.model.ocr.OcrPage;
import daltetec.model.ocr.OcrPageInfo;
import daltetec.model.ocr.OcrWord;

import software.amazon.awssdk.services.textract.model.AnalyzeDocumentResponse;
import software.amazon.awssdk.services.textract.model.AnalyzeExpenseResponse;
import software.amazon.awssdk.services.textract.model.Block;
import software.amazon.awssdk.services.textract.model.BlockType;
import software.amazon.awssdk.services.textract.model.EntityType;
import software.amazon.awssdk.services.textract.model.ExpenseDetection;
import software.amazon.awssdk.services.textract.model.ExpenseField;
import software.amazon.awssdk.services.textract.model.ExpenseType;
import software.amazon.awssdk.services.textract.model.Geometry;
import software.amazon.awssdk.services.textract.model.GetDocumentAnalysisResponse;
import software.amazon.awssdk.services.textract.model.Point;
import software.amazon.awssdk.services.textract.model.Relationship;
import software.amazon.awssdk.services.textract.model.RelationshipType;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * How blocks become the host's OCR page (Converter) and where the converters put entities on a
 * turned page.
 */
class ConverterTest {

    /**
     * A box of the upright page (pixels), as Textract sees it on a scan of that page turned by
     * the angle: a polygon relative to the scan, whose size is scanW x scanH.
     */
    private static Geometry scanned(Rectangle2D box, double angle, double pageW, double pageH, double scanW, double scanH) {
        // Corners run clockwise from the top left.
        double[][] corners = {{box.getMinX(), box.getMinY()}, {box.getMaxX(), box.getMinY()},
                {box.getMaxX(), box.getMaxY()}, {box.getMinX(), box.getMaxY()}};
        List<Point> polygon = new ArrayList<>();
        // Each corner is taken relative to the page centre, rotated by the angle, moved to the
        // scan centre and divided by the scan size. For 0 degrees on a 1000 x 800 scan, corner
        // (100, 300) gives (0.1, 0.375). For 90 degrees on an 800 x 1000 scan, it gives x = (100 +
        // 400) / 800 = 0.625 and y = (-400 + 500) / 1000 = 0.1.
        double a = Math.toRadians(angle);
        for (double[] c : corners) {
            double x = c[0] - pageW / 2;
            double y = c[1] - pageH / 2;
            // Point holds floats, so the coordinates lose precision here; assertBox tolerates
            // that.
            polygon.add(Point.builder()
                    .x((float) ((x * Math.cos(a) - y * Math.sin(a) + scanW / 2) / scanW))
                    .y((float) ((x * Math.sin(a) + y * Math.cos(a) + scanH / 2) / scanH)).build());
        }
        return Geometry.builder().polygon(polygon).build();
    }

    private static Block block(BlockType type, String id, String text, Geometry geometry, String... children) {
        // The fixed confidence of 90 is what the size test expects back as 0.9.
        Block.Builder b = Block.builder().blockType(type).id(id).text(text).confidence(90f).geometry(geometry);
        if (children.length > 0) {
            // The relationship is added only when children are given, so WORD blocks carry none.
            b.relationships(Relationship.builder().type(RelationshipType.CHILD).ids(children).build());
        }
        return b.build();
    }

    /**
     * One line of two words on an upright 1000 x 800 page, scanned turned by the angle.
     */
    private static OcrPageInfo convertTurned(double angle, int scanW, int scanH) throws Exception {
        Rectangle2D hello = new Rectangle2D.Double(100, 300, 200, 40);
        Rectangle2D world = new Rectangle2D.Double(320, 300, 200, 40);
        // The line's polygon is the union of both word boxes, turned the same way as the words.
        Geometry line = scanned(hello.createUnion(world), angle, 1000, 800, scanW, scanH);
        List<Block> blocks = List.of(block(BlockType.LINE, "l", "Hello world", line, "w1", "w2"),
                block(BlockType.WORD, "w1", "Hello", scanned(hello, angle, 1000, 800, scanW, scanH)),
                block(BlockType.WORD, "w2", "world", scanned(world, angle, 1000, 800, scanW, scanH)));
        // The rendition gives the scan's size and the resolutions 100 and 200, which the sideways
        // test expects swapped. With the flag true, the line gets character entries.
        return Converter.convert(blocks, new RenditionInfo(scanW, scanH, 100, 200), true);
    }

    private static void assertBox(Rectangle2D expected, Rectangle2D actual) {
        // A tolerance of 0.002 absorbs the float rounding from the polygon and from undoing the
        // turn.
        assertEquals(expected.getX(), actual.getX(), 0.002);
        assertEquals(expected.getY(), actual.getY(), 0.002);
        assertEquals(expected.getWidth(), actual.getWidth(), 0.002);
        assertEquals(expected.getHeight(), actual.getHeight(), 0.002);
    }

    @Test
    void aSkewedPageIsDeskewed() throws Exception {
        OcrPageInfo info = convertTurned(10, 1000, 800);

        assertEquals(10, info.getImageRotation(), 0.01);
        OcrLine line = info.getOcrPage().getLines().get(0);
        // The boxes are relative to the upright page: 100/1000 = 0.1, 300/800 = 0.375, 200/1000 =
        // 0.2 and 40/800 = 0.05.
        assertBox(new Rectangle2D.Double(0.1, 0.375, 0.2, 0.05), line.getWords().get(0).getbBox());
        assertBox(new Rectangle2D.Double(0.32, 0.375, 0.2, 0.05), line.getWords().get(1).getbBox());
        // Ten character entries, one for each letter of "Hello world" without the space.
        assertEquals(10, line.getChars().size());
    }

    @Test
    void aPageScannedSidewaysIsTurnedUprightWithItsSidesSwapped() throws Exception {
        OcrPageInfo info = convertTurned(90, 800, 1000);
        OcrPage page = info.getOcrPage();

        assertEquals(90, info.getImageRotation(), 0.01);
        // The upright page is 1000 x 800, the 800 x 1000 scan's sides swapped, and the two
        // resolutions swap with them.
        assertEquals(1000, page.getWidth());
        assertEquals(800, page.getHeight());
        assertEquals(200, page.getDpiX());
        assertEquals(100, page.getDpiY());
        // The second word's box comes back upright. Its point size: 80% of 40 px is 32 px, and 32
        // / 100 dpi * 72 is 23.04 pt, reported as 23.
        assertBox(new Rectangle2D.Double(0.32, 0.375, 0.2, 0.05), page.getLines().get(0).getWords().get(1).getbBox());
        // 80% of 40 px at 100 dpi upright
        assertEquals(23f, page.getLines().get(0).getWords().get(1).getPointSize());
    }

    @Test
    void tinyWordsAndTheLinesLeftWithoutWordsAreDropped() throws Exception {
        // The word heights are 40, 5 and 6 px on a page at 100 dpi.
        Rectangle2D big = new Rectangle2D.Double(100, 100, 200, 40);
        Rectangle2D tiny = new Rectangle2D.Double(320, 100, 50, 5);
        Rectangle2D lone = new Rectangle2D.Double(100, 400, 50, 6);
        // w3 has empty text on the big box, and l2's only word is the 6 px one.
        List<Block> blocks = List.of(
                block(BlockType.LINE, "l1", "Big tiny", scanned(big.createUnion(tiny), 0, 1000, 800, 1000, 800), "w1", "w2", "w3"),
                block(BlockType.WORD, "w1", "Big", scanned(big, 0, 1000, 800, 1000, 800)),
                block(BlockType.WORD, "w2", "tiny", scanned(tiny, 0, 1000, 800, 1000, 800)),
                block(BlockType.WORD, "w3", "", scanned(big, 0, 1000, 800, 1000, 800)),
                block(BlockType.LINE, "l2", "lone", scanned(lone, 0, 1000, 800, 1000, 800), "w4"),
                block(BlockType.WORD, "w4", "lone", scanned(lone, 0, 1000, 800, 1000, 800)));

        // With the flag false, no character entries are made.
        OcrPage page = Converter.convert(blocks, new RenditionInfo(1000, 800, 100, 100), false).getOcrPage();

        // Only "Big" survives. The 5 px word and the empty w3 are dropped, and l2 goes with its
        // only word. The line text is rebuilt from the kept words rather than taken from "Big
        // tiny".
        assertEquals(List.of("Big"), page.getLines().stream().map(OcrLine::getText).collect(Collectors.toList()));
        assertEquals(0, page.getLines().get(0).getChars().size());
    }

    @Test
    void pointSizeComesFromTheWordHeightAndTheResolution() throws Exception {
        // 0.02 of 3300 px is 66 px, of which 80% is 52.8 px: 12.67 pt at 300 dpi, rounded to 12.5
        Rectangle2D box = new Rectangle2D.Double(300, 1000, 600, 66);
        // An upright 2550 x 3300 page at 300 dpi with no turn, so only the size rules act.
        List<Block> blocks = List.of(block(BlockType.LINE, "l", "Size", scanned(box, 0, 2550, 3300, 2550, 3300), "w"),
                block(BlockType.WORD, "w", "Size", scanned(box, 0, 2550, 3300, 2550, 3300)));

        OcrWord word = Converter.convert(blocks, new RenditionInfo(2550, 3300, 300, 300), true).getOcrPage().getLines().get(0).getWords().get(0);

        assertEquals(12.5f, word.getPointSize());
        // The block's confidence of 90 becomes 0.9.
        assertEquals(0.9, word.getConfidence(), 1e-6);
        // The baseline lies 80% of the word height below its top, relative to the page height:
        // (1000 + 52.8) / 3300 is about 0.319.
        assertEquals((1000 + 66 * 0.8) / 3300, word.getBaseLine(), 1e-3);
    }

    @Test
    void formEntitiesStandUprightOnAPageScannedSideways() {
        // the scan is the 1000 x 800 page turned by -90 degrees: text runs upwards, the scan is 800 x 1000
        Rectangle2D key = new Rectangle2D.Double(100, 300, 200, 40);
        Rectangle2D value = new Rectangle2D.Double(320, 300, 200, 40);
        // The KEY block points to the VALUE block through a VALUE relationship. The entity takes
        // the key's text as its name.
        List<Block> blocks = List.of(
                block(BlockType.LINE, "l", "Name: Ann", scanned(key.createUnion(value), -90, 1000, 800, 800, 1000)),
                Block.builder().blockType(BlockType.KEY_VALUE_SET).id("k").entityTypes(EntityType.KEY).confidence(80f)
                        .geometry(scanned(key, -90, 1000, 800, 800, 1000)).text("Name:")
                        .relationships(Relationship.builder().type(RelationshipType.VALUE).ids("v").build()).build(),
                Block.builder().blockType(BlockType.KEY_VALUE_SET).id("v").entityTypes(EntityType.VALUE).confidence(70f)
                        .geometry(scanned(value, -90, 1000, 800, 800, 1000)).text("Ann").build());
        AnalyzeDocumentResponse response = AnalyzeDocumentResponse.builder()
                .documentMetadata(m -> m.pages(1)).blocks(blocks).build();

        // The list has one value per page; here it is the scan's width over height, 800/1000,
        // while the 1000 x 800 scans below pass 1.25.
        EntityExtractionData data = TextractConverter.extractEntities(response, List.of(0.8));

        // A scan turned by -90 degrees is reported as rotation 270.
        assertEquals(270, data.getPages().get(0).getRotation(), 0.01);
        assertEquals("Name:", data.getEntities().get(0).getName());
        // Both the label box and the value box come back in upright page coordinates.
        assertBox(new Rectangle2D.Double(0.1, 0.375, 0.2, 0.05), data.getEntities().get(0).getLabel().getbBox());
        assertBox(new Rectangle2D.Double(0.32, 0.375, 0.2, 0.05), data.getEntities().get(0).getSingleValue().getBlock().getbBox());
    }

    @Test
    void eachPageOfAFormTakesTheRotationOfItsOwnLines() {
        Rectangle2D wide = new Rectangle2D.Double(100, 300, 600, 40);
        Rectangle2D narrow = new Rectangle2D.Double(100, 300, 200, 40);
        // toBuilder sets the page numbers so each line belongs to its own page.
        GetDocumentAnalysisResponse response = GetDocumentAnalysisResponse.builder().documentMetadata(m -> m.pages(2)).blocks(
                block(BlockType.LINE, "l1", "Upright", scanned(wide, 0, 1000, 800, 1000, 800)).toBuilder().page(1).build(),
                block(BlockType.LINE, "l2", "Upside down", scanned(narrow, 180, 1000, 800, 1000, 800)).toBuilder().page(2).build()).build();

        EntityExtractionData data = TextractConverter.extractEntities(response, List.of(1.25, 1.25));

        // Page 1 holds only upright lines and page 2 only a turned one, so the rotations can
        // differ only if each page is judged by its own lines.
        assertEquals(0, data.getPages().get(0).getRotation(), 0.01);
        assertEquals(180, data.getPages().get(1).getRotation(), 0.01);
    }

    @Test
    void expenseFieldsStandUprightOnAPageScannedUpsideDown() {
        Rectangle2D label = new Rectangle2D.Double(100, 300, 200, 40);
        Rectangle2D value = new Rectangle2D.Double(320, 300, 200, 40);
        // The entity's name comes from the field type, TOTAL. Its confidence comes from the value
        // detection, 87.5 becoming 0.875, not from the type's 99 or the label's 92.
        ExpenseField total = ExpenseField.builder().type(ExpenseType.builder().text("TOTAL").confidence(99f).build())
                .labelDetection(ExpenseDetection.builder().text("Total").confidence(92f).geometry(scanned(label, 180, 1000, 800, 1000, 800)).build())
                .valueDetection(ExpenseDetection.builder().text("5.25").confidence(87.5f).geometry(scanned(value, 180, 1000, 800, 1000, 800)).build())
                .pageNumber(1).build();
        AnalyzeExpenseResponse response = AnalyzeExpenseResponse.builder().documentMetadata(m -> m.pages(1))
                .expenseDocuments(d -> d.summaryFields(total)).build();

        EntityExtractionData data = TextractConverter.extractEntities(response, List.of(1.25));

        assertEquals(180, data.getPages().get(0).getRotation(), 0.01);
        assertEquals("TOTAL", data.getEntities().get(0).getName());
        assertEquals(0.875f, data.getEntities().get(0).getConfidence(), 1e-6);
        assertBox(new Rectangle2D.Double(0.32, 0.375, 0.2, 0.05), data.getEntities().get(0).getSingleValue().getBlock().getbBox());
    }

    @Test
    void expenseFieldsWithoutALabelOrAPageNumberStandOnTheFirstPage() {
        // Neither field has geometry, a label or a page number.
        ExpenseField other = ExpenseField.builder().type(t -> t.text("OTHER").confidence(99f))
                .valueDetection(v -> v.text("5.25").confidence(90f)).build();
        ExpenseField item = ExpenseField.builder().type(t -> t.text("ITEM").confidence(99f))
                .valueDetection(v -> v.text("Apple").confidence(90f)).build();
        // One summary field and one line-item field in the same expense document.
        AnalyzeExpenseResponse response = AnalyzeExpenseResponse.builder().documentMetadata(m -> m.pages(1)).expenseDocuments(d -> d
                .summaryFields(other).lineItemGroups(g -> g.lineItems(li -> li.lineItemExpenseFields(item)))).build();

        EntityExtractionData data = TextractConverter.extractEntities(response, List.of(1.25));

        // Summary fields come first as single values; line-item fields follow as multi-value
        // entities, here at index 1.
        assertEquals("OTHER", data.getEntities().get(0).getName());
        assertEquals("Apple", data.getEntities().get(1).getMultiValues().get(0).getText());
    }
}
