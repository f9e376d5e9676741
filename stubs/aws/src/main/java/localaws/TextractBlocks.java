// Stand-in for Amazon Textract's results: Textract's JSON shapes, computed from tesseract's lines.
package localaws;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import localaws.TesseractOcr.Line;
import localaws.TesseractOcr.Page;
import localaws.TesseractOcr.Word;

/**
 * Builds Textract's blocks and expense documents from recognised pages, by plain rules:
 * <ul>
 * <li>LINE and WORD blocks with boxes and polygons relative to the page;</li>
 * <li>a line with a word ending in ':' (and words after it) is a key/value pair, the key being
 * the words up to that one;</li>
 * <li>a line splits into cells where a gap between words is wider than {@link #CELL_GAP} times
 * the line's height; consecutive lines with the same number (2 or more) of cells are a table
 * whose first row is the header;</li>
 * <li>an expense document per page takes its summary fields from the key/value pairs and its
 * line items from the tables' rows.</li>
 * </ul>
 */
final class TextractBlocks {
    static final double CELL_GAP = 1.5;

    private TextractBlocks() {
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * LINE and WORD blocks of every page; KEY_VALUE_SET blocks with forms, TABLE and CELL
     * blocks with tables.
     */
    static List<Map<String, Object>> blocks(List<Page> pages, boolean forms, boolean tables) {
        List<Map<String, Object>> blocks = new ArrayList<>();
        for (int p = 0; p < pages.size(); p++) {
            Page page = pages.get(p);
            int pageNumber = p + 1;
            Map<Word, String> wordIds = new IdentityHashMap<>();
            for (Line line : page.lines()) {
                List<Map<String, Object>> words = new ArrayList<>();
                for (Word w : line.words()) {
                    Map<String, Object> word = block("WORD", List.of(w), page, pageNumber, wordIds);
                    word.put("Text", w.text());
                    wordIds.put(w, (String) word.get("Id"));
                    words.add(word);
                }
                Map<String, Object> lineBlock = block("LINE", line.words(), page, pageNumber, wordIds);
                lineBlock.put("Text", line.text());
                blocks.add(lineBlock);
                blocks.addAll(words);
            }
            if (forms) {
                for (Line line : page.lines()) {
                    int k = keyEnd(line);
                    if (k >= 0) {
                        Map<String, Object> value = block("KEY_VALUE_SET", line.words().subList(k + 1, line.words().size()), page, pageNumber, wordIds);
                        value.put("EntityTypes", List.of("VALUE"));
                        Map<String, Object> key = block("KEY_VALUE_SET", line.words().subList(0, k + 1), page, pageNumber, wordIds);
                        key.put("EntityTypes", List.of("KEY"));
                        ((List<Object>) key.get("Relationships")).add(0, relationship("VALUE", List.of(value.get("Id"))));
                        blocks.add(key);
                        blocks.add(value);
                    }
                }
            }
            if (tables) {
                for (List<List<List<Word>>> table : tables(page)) {
                    List<Map<String, Object>> cells = new ArrayList<>();
                    for (int r = 0; r < table.size(); r++) {
                        for (int c = 0; c < table.get(r).size(); c++) {
                            Map<String, Object> cell = block("CELL", table.get(r).get(c), page, pageNumber, wordIds);
                            cell.putAll(obj("RowIndex", r + 1, "ColumnIndex", c + 1, "RowSpan", 1, "ColumnSpan", 1));
                            if (r == 0) {
                                cell.put("EntityTypes", List.of("COLUMN_HEADER"));
                            }
                            cells.add(cell);
                        }
                    }
                    List<Word> all = table.stream().flatMap(List::stream).flatMap(List::stream).collect(Collectors.toList());
                    Map<String, Object> tableBlock = block("TABLE", all, page, pageNumber, wordIds);
                    tableBlock.put("Relationships", List.of(relationship("CHILD",
                            cells.stream().map(cell -> cell.get("Id")).collect(Collectors.toList()))));
                    blocks.add(tableBlock);
                    blocks.addAll(cells);
                }
            }
        }
        return blocks;
    }

    /**
     * One expense document per page: key/value pairs as summary fields of type OTHER, table rows
     * as line items whose fields are labelled by the header, each ending with its EXPENSE_ROW.
     */
    static List<Map<String, Object>> expenseDocuments(List<Page> pages) {
        List<Map<String, Object>> documents = new ArrayList<>();
        for (int p = 0; p < pages.size(); p++) {
            Page page = pages.get(p);
            int pageNumber = p + 1;
            List<Object> summary = new ArrayList<>();
            for (Line line : page.lines()) {
                int k = keyEnd(line);
                if (k >= 0) {
                    summary.add(field("OTHER", line.words().subList(0, k + 1), line.words().subList(k + 1, line.words().size()), page, pageNumber));
                }
            }
            List<Object> groups = new ArrayList<>();
            for (List<List<List<Word>>> table : tables(page)) {
                List<Object> items = new ArrayList<>();
                for (List<List<Word>> row : table.subList(1, table.size())) {
                    List<Object> fields = new ArrayList<>();
                    for (int c = 0; c < row.size(); c++) {
                        fields.add(field("OTHER", table.get(0).get(c), row.get(c), page, pageNumber));
                    }
                    fields.add(field("EXPENSE_ROW", null, row.stream().flatMap(List::stream).collect(Collectors.toList()), page, pageNumber));
                    items.add(obj("LineItemExpenseFields", fields));
                }
                groups.add(obj("LineItems", items));
            }
            documents.add(obj("SummaryFields", summary, "LineItemGroups", groups));
        }
        return documents;
    }

    private static Map<String, Object> field(String type, List<Word> label, List<Word> value, Page page, int pageNumber) {
        Map<String, Object> field = obj("Type", obj("Text", type, "Confidence", confidence(value)));
        if (label != null) {
            field.put("LabelDetection", detection(label, page));
        }
        field.put("ValueDetection", detection(value, page));
        field.put("PageNumber", pageNumber);
        return field;
    }

    private static Map<String, Object> detection(List<Word> words, Page page) {
        return obj("Text", text(words), "Geometry", geometry(words, page), "Confidence", confidence(words));
    }

    /**
     * A block over the words, with their mean confidence, their joint box and, when they are
     * words of a line, a CHILD relationship to them.
     */
    private static Map<String, Object> block(String type, List<Word> words, Page page, int pageNumber, Map<Word, String> wordIds) {
        Map<String, Object> block = obj("BlockType", type, "Id", id(), "Confidence", confidence(words),
                "Geometry", geometry(words, page), "Page", pageNumber);
        if (!type.equals("WORD")) {
            List<Object> relationships = new ArrayList<>();
            relationships.add(relationship("CHILD", words.stream().map(wordIds::get).collect(Collectors.toList())));
            block.put("Relationships", relationships);
        }
        return block;
    }

    private static Map<String, Object> relationship(String type, List<?> ids) {
        return obj("Type", type, "Ids", ids);
    }

    /**
     * Index of the word that ends the key, or -1 when the line is no key/value pair.
     */
    static int keyEnd(Line line) {
        for (int i = 0; i < line.words().size() - 1; i++) {
            if (line.words().get(i).text().endsWith(":")) {
                return i;
            }
        }
        return -1;
    }

    static List<List<Word>> cells(Line line) {
        int height = line.words().stream().mapToInt(Word::height).max().orElse(0);
        List<List<Word>> cells = new ArrayList<>();
        Word previous = null;
        for (Word w : line.words()) {
            if (previous == null || w.left() - (previous.left() + previous.width()) > CELL_GAP * height) {
                cells.add(new ArrayList<>());
            }
            cells.get(cells.size() - 1).add(w);
            previous = w;
        }
        return cells;
    }

    /**
     * Runs of two or more consecutive lines that split into the same number (2 or more) of cells.
     */
    static List<List<List<List<Word>>>> tables(Page page) {
        List<List<List<List<Word>>>> tables = new ArrayList<>();
        List<List<List<Word>>> run = new ArrayList<>();
        for (Line line : page.lines()) {
            List<List<Word>> cells = cells(line);
            if (!run.isEmpty() && run.get(0).size() != cells.size()) {
                if (run.size() >= 2) {
                    tables.add(run);
                }
                run = new ArrayList<>();
            }
            if (cells.size() >= 2) {
                run.add(cells);
            }
        }
        if (run.size() >= 2) {
            tables.add(run);
        }
        return tables;
    }

    private static String text(List<Word> words) {
        return words.stream().map(Word::text).collect(Collectors.joining(" "));
    }

    private static float confidence(List<Word> words) {
        return (float) words.stream().mapToDouble(Word::confidence).average().orElse(0);
    }

    private static Map<String, Object> geometry(List<Word> words, Page page) {
        int left = words.stream().mapToInt(Word::left).min().orElse(0);
        int top = words.stream().mapToInt(Word::top).min().orElse(0);
        int right = words.stream().mapToInt(w -> w.left() + w.width()).max().orElse(0);
        int bottom = words.stream().mapToInt(w -> w.top() + w.height()).max().orElse(0);
        return geometry((double) left / page.width(), (double) top / page.height(),
                (double) (right - left) / page.width(), (double) (bottom - top) / page.height());
    }

    private static Map<String, Object> geometry(double left, double top, double width, double height) {
        return obj("BoundingBox", obj("Width", width, "Height", height, "Left", left, "Top", top),
                "Polygon", List.of(point(left, top), point(left + width, top), point(left + width, top + height), point(left, top + height)));
    }

    private static Map<String, Object> point(double x, double y) {
        return obj("X", x, "Y", y);
    }

    private static String id() {
        return UUID.randomUUID().toString();
    }
}
