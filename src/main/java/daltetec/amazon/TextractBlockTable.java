/*
 * Builds a row-by-column grid of CELL and MERGED_CELL blocks from a Textract table block, placing
 * each cell by its 1-based row and column index and resolving child ids through the caller's
 * resolver. After filling, the column count is the width of the widest row. Rows with no text and
 * rows made only of column-header cells are removed, and the last header row becomes the column
 * headers. The remaining rows are padded with null to the full width. Gaps stay null, so callers
 * of getCellBlockAt must expect null.
 */
package daltetec.amazon;

import java.util.ArrayList;
import java.util.function.Function;

import software.amazon.awssdk.services.textract.model.Block;
import software.amazon.awssdk.services.textract.model.BlockType;
import software.amazon.awssdk.services.textract.model.EntityType;
import software.amazon.awssdk.services.textract.model.Relationship;
import software.amazon.awssdk.services.textract.model.RelationshipType;

public class TextractBlockTable {
	private ArrayList<Block> columnHeaders;
	private final ArrayList<ArrayList<Block>> rows;
	private final int nColumns;
	private final Block tableBlock;

	public Block getTableBlock() {
		return tableBlock;
	}

	public TextractBlockTable(Block table, Function<String, Block> blockResolver, Function<Block, String> blockTextProvider) {
		rows = new ArrayList<>();
		tableBlock = table;
		if (table.hasRelationships()) {
			for (Relationship r : table.relationships()) {
				// Cells from both relationship types are written into the same grid; when a merged
				// cell and a child cell land on the same position, the one listed later replaces
				// the earlier one.
				if (r.type() == RelationshipType.CHILD || r.type() == RelationshipType.MERGED_CELL) {
					if (!r.hasIds()) {
						continue;
					}
					for (String cellId : r.ids()) {
						Block cell = blockResolver.apply(cellId);
						if (cell != null) {
							add(cell);
						}
					}
				}
			}
		}

		// Counted before header and empty rows are removed, so a 4-cell header over 3-cell data
		// rows still gives 4 columns.
		int nColumns = 0;
		ArrayList<ArrayList<Block>> headerRows = new ArrayList<>();
		ArrayList<ArrayList<Block>> emptyRows = new ArrayList<>();
		for (ArrayList<Block> row : rows) {
			if (row.size() > nColumns) {
				nColumns = row.size();
			}
			// A row of zero cells counts as both a header row and an empty row, since neither loop
			// finds a cell to reject.
			if (isHeaderRow(row)) {
				headerRows.add(row);
			}
			if (isEmptyRow(row, blockTextProvider)) {
				emptyRows.add(row);
			}
		}

		rows.removeAll(emptyRows);
		rows.removeAll(headerRows);

		if (headerRows.size() > 0) {
			// With header rows 1 and 2, the cells of row 2 become the headers.
			columnHeaders = headerRows.get(headerRows.size() - 1);
		}

		// pad short rows up to the full column count
		for (ArrayList<Block> row : rows) {
			if (row.size() < nColumns) {
				setCellAtListIndex(nColumns - 1, row, null);
			}
		}
		this.nColumns = nColumns;
	}

	public Block getHeaderBlock(int column) {
		// The header row is not padded, so it can be shorter than getColumnCount().
		if (hasColumnHeaders() && column < columnHeaders.size()) {
			return columnHeaders.get(column);
		}
		return null;
	}

	private void add(Block block) {
		if (block.blockType() != BlockType.CELL && block.blockType() != BlockType.MERGED_CELL) {
			throw new IllegalArgumentException("Cannot add a non-CELL block");
		}

		// Textract indexes are 1-based; a cell at row 3, column 2 grows rows to three lists and
		// sits at index 1 of the last one, with null at index 0.
		int rowIndex = block.rowIndex() - 1;
		int columnIndex = block.columnIndex() - 1;
		while (rowIndex >= rows.size()) {
			rows.add(new ArrayList<>());
		}

		ArrayList<Block> row = rows.get(rowIndex);
		if (block.columnSpan() > 1) {
			System.err.println("adding column span block with span:" + block.columnSpan());
		}

		// A column span of 2 starting at column 2 fills indexes 1 and 2 with the same block; row
		// span is not read, so only the starting row holds the block.
		for (int i = 0; i < block.columnSpan(); i++) {
			setCellAtListIndex(columnIndex + i, row, block);
		}
	}

	private boolean isHeaderRow(ArrayList<Block> row) {
		for (Block cell : row) {
			if (!isHeaderCell(cell)) {
				return false;
			}
		}
		return true;
	}

	private boolean isEmptyRow(ArrayList<Block> row, Function<Block, String> blockTextRetriever) {
		for (Block cell : row) {
			// Null cells left in gaps are handed to the text provider as they are; text that is
			// only whitespace counts as empty.
			String cellText = blockTextRetriever.apply(cell);
			if (cellText != null && cellText.trim().length() > 0) {
				return false;
			}
		}
		return true;
	}

	private void addColumnHeaderBlock(Block cell) {
		if (columnHeaders == null) {
			columnHeaders = new ArrayList<>();
		}

		for (int i = 0; i < cell.columnSpan(); i++) {
			setCellAtListIndex(cell.rowIndex() + i, columnHeaders, cell);
		}
	}

	private boolean isHeaderCell(Block cell) {
		if (!cell.hasEntityTypes()) {
			return false;
		}
		return cell.entityTypes().contains(EntityType.COLUMN_HEADER);
	}

	private void setCellAtListIndex(int index, ArrayList<Block> list, Block cell) {
		// Pads with null up to the index, then sets it; padding a 2-cell row to 4 columns adds
		// nulls at indexes 2 and 3.
		while (index >= list.size()) {
			list.add(null);
		}
		list.set(index, cell);
	}

	public boolean hasColumnHeaders() {
		return columnHeaders != null && columnHeaders.size() > 0;
	}

	public int getRowCount() {
		return rows.size();
	}

	public int getColumnCount() {
		return nColumns;
	}

	public Block getCellBlockAt(int rowIndex, int columnIndex) {
		if (rowIndex < 0 || rowIndex >= getRowCount()) {
			return null;
		}

		if (columnIndex < 0 || columnIndex >= getColumnCount()) {
			return null;
		}

		return rows.get(rowIndex).get(columnIndex);
	}

	@Override
	public String toString() {
		return String.format("TextractBlockTable: rows=%d, cols=%d, hasHeaders: %b ", rows.size(), nColumns, hasColumnHeaders());
	}
}
