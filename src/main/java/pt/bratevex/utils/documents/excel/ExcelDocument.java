package pt.bratevex.utils.documents.excel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.util.WorkbookUtil;

/**
 * An Excel 97-2003 (.xls) workbook with a single sheet, named after the file name without its
 * extension. Rows are kept in memory and the workbook is only built when exported.
 */
public class ExcelDocument {

	/**
	 * An .xls sheet holds at most 65,536 rows; addRow enforces this so export never fails on size.
	 */
	private static final int MAX_ROWS = SpreadsheetVersion.EXCEL97.getMaxRows();

	private final String fileName;

	private final List<List<Object>> rows = new ArrayList<List<Object>>();

	/**
	 * Primitive, so getUsePlainText never returns null even though it returns Boolean.
	 */
	private boolean usePlainText = false;

	public ExcelDocument(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}

	public Boolean getUsePlainText() {
		return usePlainText;
	}

	/**
	 * @param usePlainText
	 *            when true every cell is written as text; otherwise numbers, booleans and dates get
	 *            typed cells. Null means false.
	 */
	public void setUsePlainText(Boolean usePlainText) {
		this.usePlainText = Boolean.TRUE.equals(usePlainText);
	}

	/**
	 * Appends a row after the existing ones; a null value leaves its cell empty.
	 */
	public void addRow(Object... values) {
		// Checked before adding, so the last accepted row has index MAX_ROWS - 1.
		if (rows.size() >= MAX_ROWS) {
			throw new IllegalStateException("An .xls sheet cannot have more than " + MAX_ROWS + " rows");
		}
		// Copies the varargs array, so later changes to the caller's array leave the row as added;
		// a null array gives an empty row.
		rows.add(values == null ? new ArrayList<Object>() : new ArrayList<Object>(Arrays.asList(values)));
	}

	/**
	 * @return the rows added so far, in order (the live list)
	 */
	public List<List<Object>> getRows() {
		return rows;
	}

	public ByteArrayOutputStream exportAsOutputStream() throws IOException {
		// Closing the workbook leaves the returned stream usable, as it already holds all bytes.
		try (HSSFWorkbook workbook = new HSSFWorkbook()) {
			HSSFSheet sheet = workbook.createSheet(getSheetName());

			// Two styles per export, shared by all date cells; a style per cell could exceed the
			// format's limit on cell styles.
			HSSFCellStyle dateStyle = workbook.createCellStyle();
			dateStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd"));
			HSSFCellStyle dateTimeStyle = workbook.createCellStyle();
			dateTimeStyle.setDataFormat(workbook.createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));

			for (int r = 0; r < rows.size(); r++) {
				HSSFRow row = sheet.createRow(r);
				List<Object> values = rows.get(r);
				for (int c = 0; c < values.size(); c++) {
					Object value = values.get(c);
					// A null value leaves this cell blank; each value's column still follows its
					// position in the row.
					HSSFCell cell = row.createCell(c);

					if (value == null) {
						continue;
					}
					if (usePlainText) {
						cell.setCellValue(value.toString());
					} else if (value instanceof Number) {
						// Every number becomes a double, so longs above 2^53 lose precision:
						// 9007199254740993 is stored as 9007199254740992.
						cell.setCellValue(((Number) value).doubleValue());
					} else if (value instanceof Boolean) {
						cell.setCellValue((Boolean) value);
					} else if (value instanceof Date) {
						// Without a date style the cell would show as a plain serial number.
						cell.setCellValue((Date) value);
						cell.setCellStyle(dateTimeStyle);
					} else if (value instanceof Calendar) {
						cell.setCellValue((Calendar) value);
						cell.setCellStyle(dateTimeStyle);
					} else if (value instanceof LocalDateTime) {
						cell.setCellValue((LocalDateTime) value);
						cell.setCellStyle(dateTimeStyle);
					} else if (value instanceof LocalDate) {
						cell.setCellValue((LocalDate) value);
						cell.setCellStyle(dateStyle);
					} else {
						cell.setCellValue(value.toString());
					}
				}
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			workbook.write(out);
			return out;
		}
	}

	private String getSheetName() {
		// Example: "reports/list.xls" gives "list"; ".xls" keeps its name, since a dot at index 0
		// is not cut.
		String name = fileName == null ? "" : fileName;
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		name = name.substring(slash + 1);
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		// A null, empty or blank name, such as from "reports/", falls back to "Sheet1".
		if (name.trim().isEmpty()) {
			return "Sheet1";
		}
		// Replaces characters Excel forbids in sheet names and cuts the name to 31 characters.
		return WorkbookUtil.createSafeSheetName(name);
	}
}
