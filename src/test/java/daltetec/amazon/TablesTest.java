/*
 * Unit tests for TextractBlockTable and TextractLineItemGroupTable, built directly from AWS SDK
 * model objects. Each cell block is registered in a shared map, and the table resolves its CHILD
 * ids through that map. For that reason every cell must be created before the table that lists it.
 */
package daltetec.amazon;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import software.amazon.awssdk.services.textract.model.Block;
import software.amazon.awssdk.services.textract.model.BlockType;
import software.amazon.awssdk.services.textract.model.EntityType;
import software.amazon.awssdk.services.textract.model.ExpenseField;
import software.amazon.awssdk.services.textract.model.LineItemFields;
import software.amazon.awssdk.services.textract.model.LineItemGroup;
import software.amazon.awssdk.services.textract.model.Relationship;
import software.amazon.awssdk.services.textract.model.RelationshipType;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The tables entities are read from: Textract's table blocks and expense line items.
 */
class TablesTest {
    /**
     * Id-to-block lookup, handed to TextractBlockTable as blocks::get to resolve the table's CHILD
     * ids.
     */
    private final Map<String, Block> blocks = new HashMap<>();

    /**
     * Row and column indices are 1-based, as in Textract. The header flag adds the COLUMN_HEADER
     * entity type.
     */
    private Block cell(String id, int row, int column, int span, String text, boolean header) {
        Block.Builder b = Block.builder().blockType(BlockType.CELL).id(id).rowIndex(row).columnIndex(column).columnSpan(span).text(text);
        if (header) {
            b.entityTypes(EntityType.COLUMN_HEADER);
        }
        Block cell = b.build();
        blocks.put(id, cell);
        return cell;
    }

    private TextractBlockTable table(Block... cells) {
        Block table = Block.builder().blockType(BlockType.TABLE).id("t").relationships(Relationship.builder()
                .type(RelationshipType.CHILD).ids(List.of(cells).stream().map(Block::id).collect(Collectors.toList())).build()).build();
        // Block::text serves as the text function, so a cell's text is the text set on the block
        // itself.
        return new TextractBlockTable(table, blocks::get, Block::text);
    }

    @Test
    void headerAndEmptyRowsLeaveTheGridAndShortRowsArePadded() {
        Block item = cell("h1", 1, 1, 1, "Item", true);
        Block price = cell("h2", 1, 2, 1, "Price", true);
        Block apple = cell("c1", 2, 1, 1, "Apple", false);
        cell("c2", 2, 2, 1, "1.50", false);
        cell("e1", 3, 1, 1, " ", false);
        cell("e2", 3, 2, 1, "", false);
        Block bread = cell("c3", 4, 1, 1, "Bread", false);
        // All seven cells come in HashMap order, which is arbitrary, so grid positions must come
        // from the row and column indices, not from the order of the CHILD ids.
        TextractBlockTable t = table(blocks.values().toArray(new Block[0]));

        assertEquals(2, t.getColumnCount());
        assertEquals(2, t.getRowCount());
        assertSame(item, t.getHeaderBlock(0));
        assertSame(price, t.getHeaderBlock(1));
        assertSame(apple, t.getCellBlockAt(0, 0));
        assertSame(bread, t.getCellBlockAt(1, 0));
        assertNull(t.getCellBlockAt(1, 1));
        assertNull(t.getCellBlockAt(2, 0));
        assertNull(t.getCellBlockAt(0, 2));
    }

    @Test
    void aCellSpanningColumnsStandsInEachOfThem() {
        // A span of 3 starting at column 1 covers columns 1 to 3, which makes the column count 3.
        // No cell carries COLUMN_HEADER, so row 1 stays as grid row 0 and there is no header
        // block.
        Block note = cell("s", 2, 1, 3, "Spans three", false);
        TextractBlockTable t = table(cell("a", 1, 1, 1, "A", false), cell("b", 1, 2, 1, "B", false), note);

        assertFalse(t.hasColumnHeaders());
        assertNull(t.getHeaderBlock(0));
        assertEquals(3, t.getColumnCount());
        assertSame(note, t.getCellBlockAt(1, 0));
        assertSame(note, t.getCellBlockAt(1, 2));
    }

    private static ExpenseField field(String type, String label, String value) {
        ExpenseField.Builder f = ExpenseField.builder().type(t -> t.text(type)).valueDetection(v -> v.text(value)).pageNumber(1);
        if (label != null) {
            f.labelDetection(l -> l.text(label));
        }
        return f.build();
    }

    /**
     * Every item carries ITEM and PRICE fields, each with a label, plus an EXPENSE_ROW field
     * without one. The empty item's row text trims to "".
     */
    private static LineItemFields item(String name, String price) {
        return LineItemFields.builder().lineItemExpenseFields(field("ITEM", "Item", name), field("PRICE", "Price", price),
                field("EXPENSE_ROW", null, (name + " " + price).trim())).build();
    }

    @Test
    void lineItemsEndAtAnEmptyRowAndTheRowFieldHasNoColumn() {
        // The all-empty second item ends the first group, so "Lost" never becomes a row. The
        // second group's "Bread" follows "Apple" as row 1. EXPENSE_ROW adds no column, so the
        // count is 2.
        LineItemGroup first = LineItemGroup.builder().lineItems(item("Apple", "1.50"), item("", ""), item("Lost", "9.99")).build();
        LineItemGroup second = LineItemGroup.builder().lineItems(item("Bread", "3.75")).build();

        TextractLineItemGroupTable t = new TextractLineItemGroupTable(List.of(first, second));

        assertEquals(2, t.getColumnCount());
        assertEquals("ITEM", t.getColumnHeader(0).getType());
        assertEquals("Price", t.getColumnHeader(1).getLabel());
        assertEquals(2, t.getRowCount());
        assertEquals("Apple", t.getExpenseFieldAt(0, 0).valueDetection().text());
        assertEquals("3.75", t.getExpenseFieldAt(1, 1).valueDetection().text());
        assertNull(t.getExpenseFieldAt(2, 0));
    }
}
