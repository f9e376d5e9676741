/*
 * Turns the line-item groups of an expense analysis result into a table. Column headers come from
 * the expense fields of the first line item of the first group, leaving out any field whose type
 * text is EXPENSE_ROW. Each line item with expense fields, in every group, becomes one row that
 * holds its fields in their given order. The constructor builds both lists once, and the getters
 * only read them by index.
 */
package daltetec.amazon;

import java.util.ArrayList;
import java.util.List;

import software.amazon.awssdk.services.textract.model.ExpenseDetection;
import software.amazon.awssdk.services.textract.model.ExpenseField;
import software.amazon.awssdk.services.textract.model.LineItemFields;
import software.amazon.awssdk.services.textract.model.LineItemGroup;

public class TextractLineItemGroupTable {
    /**
     * Each inner list holds one line item's expense fields exactly as received, so rows can differ
     * in length from each other and from the header count.
     */
    private ArrayList<ArrayList<ExpenseField>> rows;
    private ArrayList<LineItemGroupColumnHeader> columnHeaders;

    /**
     * The groups list must hold at least one element, because createColumns reads its first entry
     * with get(0). Columns and rows are built independently of each other.
     */
    public TextractLineItemGroupTable(List<LineItemGroup> groups) {
        createColumns(groups);
        createRows(groups);
    }

    private void createRows(List<LineItemGroup> groups) {
        rows = new ArrayList<>();
        for (LineItemGroup group : groups) {
            // Null groups and groups that report no line items add no rows.
            if ((group != null) && (group.hasLineItems())) {
                List<LineItemFields> lineItems = group.lineItems();
                for (LineItemFields li : lineItems) {
                    ArrayList<ExpenseField> columns = new ArrayList<>();
                    if (li.hasLineItemExpenseFields()) {
                        List<ExpenseField> row = li.lineItemExpenseFields();
                        // A row whose fields all lack value text ends the loop over this group's
                        // line items, so later line items in the same group are not read; the next
                        // group is still processed.
                        if (this.isRowEmpty(row)) {
                            break;
                        }
                        columns.addAll(li.lineItemExpenseFields());
                        rows.add(columns);
                    }
                }
            }
        }
    }

    /**
     * Returns false as soon as one field has non-empty value text. Fields without a value
     * detection count as empty, and an empty list gives true.
     */
    private boolean isRowEmpty(List<ExpenseField> row) {
        for (ExpenseField ef : row) {
            if (ef.valueDetection() == null) {
                continue;
            }
            if ( ( ef.valueDetection().text() != null ) && (!ef.valueDetection().text().isEmpty()) ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Only the first line item of the first group defines the columns. If that group or line item
     * is missing or has no expense fields, the header list stays empty and getColumnCount returns
     * 0.
     */
    private void createColumns(List<LineItemGroup> groups) {
        columnHeaders = new ArrayList<>();
        LineItemGroup group = groups.get(0);
        if ( (group != null) && (group.lineItems() != null) && (group.hasLineItems()) ) {
            List<LineItemFields> lineItems = group.lineItems();
            if (lineItems.size() < 1) {
                return;
            }
            LineItemFields firstLine = lineItems.get(0);
            List<ExpenseField> fields;
            if (firstLine.hasLineItemExpenseFields()) {
                fields = firstLine.lineItemExpenseFields();
            } else {
                return;
            }
            for (ExpenseField ef : fields) {
                if (ef.type().text().equals("EXPENSE_ROW")) {
                    continue;
                }
                columnHeaders.add(
                        new LineItemGroupColumnHeader(ef)
                );
            }
        }
    }

    public LineItemGroupColumnHeader getColumnHeader(int column) {
        return columnHeaders.get(column);
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount() {
        return columnHeaders.size();
    }

    /**
     * Out-of-range indices give null instead of throwing. The column index is checked against that
     * row's own field count, not against the header count.
     */
    public ExpenseField getExpenseFieldAt(int rowIndex, int columnIndex) {
        if ( (rowIndex < 0) || ((rowIndex >= rows.size())) ) {
            return null;
        }
        ArrayList<ExpenseField> fields = rows.get(rowIndex);
        if ( (columnIndex < 0) || ((columnIndex >= fields.size())) ) {
            return null;
        }
        return fields.get(columnIndex);
    }

    public LineItemGroupColumnHeader getColumn(int column) {
        return columnHeaders.get(column);
    }

    /**
     * Read-only view of the header information held in one expense field's type and label
     * detection.
     */
    public static class LineItemGroupColumnHeader {
        private final ExpenseField field;

        public LineItemGroupColumnHeader(ExpenseField expenseField) {
            field = expenseField;
        }

        public String getType() {
            return field.type().text();
        }

        public String getLabel() {
            return (field.labelDetection() == null) ? null : field.labelDetection().text();
        }

        public ExpenseDetection getLabelDetection() {
            return field.labelDetection();
        }

        /**
         * Falls back to page 1 when the field carries no page number.
         */
        public int getPage() {
            return field.pageNumber() != null ? field.pageNumber() : 1;
        }

        /**
         * Gives 0 when the field has no label detection.
         */
        public float getLabelConfidence() {
            return (field.labelDetection() == null) ? 0 : field.labelDetection().confidence();
        }
    }
}
