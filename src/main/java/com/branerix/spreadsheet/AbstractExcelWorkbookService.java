package com.branerix.spreadsheet;

import com.branerix.spreadsheet.importresult.ImportResult;
import com.branerix.spreadsheet.model.Column;
import com.branerix.spreadsheet.model.FieldType;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Loads a workbook, takes column definitions from the comments on the table sheet's header cells,
 * and writes the header and the records through an IWorkbookWriter. Subclasses supply loading and
 * record copying.
 */
public abstract class AbstractExcelWorkbookService<W extends Workbook> implements IWorkbookService {

	private static final int NR_STATUS_COLUMNS = 3;

	@Override
	public void process(URL inputUrl, IWorkbookWriter workbookWriter, ImportResult importResult)
			throws Exception {

		copyAndMerge(retrieveWorkbook(inputUrl), workbookWriter, inputUrl, importResult);

	}

	protected abstract W retrieveWorkbook(URL inputUrl) throws IOException;
	
	/**
	 * The first columns of the table sheet hold row status, not data, and are skipped when reading
	 * column definitions. Subclasses may vary this per sheet.
	 */
	protected int getNumberOfStatusColumns(Sheet sheet) {
		return NR_STATUS_COLUMNS;
	}

	/**
	 * This method handles the merging of the multiple sheet
	 *
	 * @param sourceWorkbook
	 *            the workbook containing the table sheet and the optional
	 *            enums sheet
	 * @param target
	 *            The resulting workbook
	 * @param inputUrl
	 *            the URL of the original file
	 * @param importResult
	 *            the import result passed on to the status column
	 * @throws Exception
	 *             exception thrown during stream processing
	 */
	private void copyAndMerge(W sourceWorkbook, IWorkbookWriter target, URL inputUrl, ImportResult importResult)
			throws Exception {

		Sheet tableSheet = null;
		Sheet enumsSheet = null;

		int numberOfSheets = sourceWorkbook.getNumberOfSheets();
		// Sheets named "enums" and "data" are chosen wherever they sit. Otherwise the first other
		// sheet becomes the table sheet and the next one the enums sheet. A later "data" or
		// "enums" sheet replaces an earlier pick by position.
		for (int i = 0; i < numberOfSheets; i++) {
			Sheet sheet = sourceWorkbook.getSheetAt(i);
			if (sheet.getSheetName().equals("enums")) {
				enumsSheet = sheet;
			} else if (sheet.getSheetName().equals("data")) {
				tableSheet = sheet;
			} else if (tableSheet == null) {
				tableSheet = sheet;
			} else if (enumsSheet == null) {
				enumsSheet = sheet;
			}
		}

		// First we check the version of the table sheet
		if (null == tableSheet) {
			throw new IllegalArgumentException("Table sheets missing.");
		} else {
			VersionUtil.getVersion(tableSheet);
		}

		// Start copying the sheet to the result file
		target.newSheet(tableSheet.getSheetName());

		// Enums are read before columns because getColumns links ENUM columns to these entries and
		// adds empty ones for unknown domains. A null enums sheet gives an empty map.
		Map<String, com.branerix.spreadsheet.model.Enum> enumsMap = getEnums(enumsSheet);
		Map<String, Column> columnsMap = getColumns(tableSheet, enumsMap);

		// copy the header to the result stream
		Column[] columns = columnsMap.values()
				.toArray(new Column[columnsMap.size()]);

		target.setStatusColumn(importResult);
		target.setHeader(columns);

		// Data cells are read by position, so each column goes to its sheet index less the status
		// columns, and a header cell that defines no column leaves a gap there.
		int firstDataColumnIndex = getNumberOfStatusColumns(tableSheet);
		int positions = 0;
		for (String index : columnsMap.keySet()) {
			positions = Integer.parseInt(index) - firstDataColumnIndex + 1;
		}
		Column[] columnsByPosition = new Column[positions];
		for (Map.Entry<String, Column> entry : columnsMap.entrySet()) {
			columnsByPosition[Integer.parseInt(entry.getKey()) - firstDataColumnIndex] = entry.getValue();
		}

		copyRecords(target, tableSheet, columnsByPosition, inputUrl, sourceWorkbook);

		// Close the result file
		target.close();

	}

	protected abstract void copyRecords(IWorkbookWriter target, Sheet tableSheet,
			Column[] columns, URL inputUrl, W sourceWorkbook) throws Exception;

	/**
	 * This internal method scans the enums sheet and for each enum an entry is
	 * added to the enums map. Each enum takes two columns: the value and its
	 * description.
	 *
	 * @param enumsSheet
	 *            the enums sheet
	 *
	 * @return the enums map
	 */
	private Map<String, com.branerix.spreadsheet.model.Enum> getEnums(final Sheet enumsSheet) {
		Map<String, com.branerix.spreadsheet.model.Enum> enumsMap = new HashMap<String, com.branerix.spreadsheet.model.Enum>();

		if (enumsSheet != null) {
			Row headerRow = enumsSheet.getRow(0);
			if (headerRow != null) {
				// Each enum uses two header cells, and the count rounds up. Example: cells 0..2
				// give getLastCellNum 3 and (3+1)/2 = 2 enums, starting at columns 0 and 2.
				int enumColumnCount = (headerRow.getLastCellNum() + 1) / 2;

				for (int i = 0; i < enumColumnCount; i++) {
					addEnumForColumn(enumsSheet, enumsMap, headerRow, i);
				}
			}
		}

		return enumsMap;
	}

	private void addEnumForColumn(final Sheet enumsSheet, Map<String, com.branerix.spreadsheet.model.Enum> enumsMap,
			Row headerRow, int columnNumber) {
		// Enum i has its name in column 2*i and its descriptions in 2*i+1. Example: i=1 uses
		// columns 2 and 3.
		Cell columnNameCell = headerRow.getCell(columnNumber * 2);

		String columnName = columnNameCell.getStringCellValue();
		if (columnName != null && columnName.trim().length() > 0) {
			Map<Integer, String> enums = new HashMap<Integer, String>();
			Map<String, Integer> reverseEnums = new HashMap<String, Integer>();

			// Values start at row index 2, so rows 0 and 1 are skipped. The first missing row ends
			// the scan for this enum.
			int rowNum = 2;
			Row row;

			while ((row = enumsSheet.getRow(rowNum++)) != null) {
				addEnumForRow(columnNumber, enums, reverseEnums, row);
			}

			com.branerix.spreadsheet.model.Enum e = new com.branerix.spreadsheet.model.Enum();
			e.getConstants().putAll(enums);
			e.setDomain(columnName);

			// A later header with the same domain name replaces the earlier enum.
			enumsMap.put(columnName, e);
		}
	}

	private void addEnumForRow(int columnNumber, Map<Integer, String> enums, Map<String, Integer> reverseEnums,
			Row row) {
		Cell valueCell = row.getCell(columnNumber * 2);
		Cell descriptionCell = row.getCell(columnNumber * 2 + 1);

		// Rows missing either cell are skipped for this enum only.
		if (valueCell != null && descriptionCell != null) {
			try {
				String enumDescription = "";
				switch (descriptionCell.getCellTypeEnum()) {
				case NUMERIC:
					enumDescription = getNumericValue(descriptionCell);
					break;
				default:
					enumDescription = descriptionCell.getStringCellValue();
				}
				// Blank descriptions are skipped. The value is truncated to int (2.7 becomes 2),
				// and a repeated value keeps the last description.
				if (enumDescription != null && enumDescription.trim().length() > 0) {
					int enumValue = (int) valueCell.getNumericCellValue();
					enums.put(enumValue, enumDescription);
					reverseEnums.put(enumDescription, enumValue);
				}
			} catch (IllegalStateException e) {
				throw e;
			}
		}
	}

	/**
	 * Drops a zero fraction from whole numbers. Example: 42.0 gives "42", while 3.5 stays "3.5".
	 */
	private String getNumericValue(Cell descriptionCell) {
		// Plain notation, so ten million gives "10000000" rather than "1.0E7".
		String description = BigDecimal.valueOf(descriptionCell.getNumericCellValue()).toPlainString();
		int dotpos = description.lastIndexOf(".");
		if (dotpos > 0 && Long.valueOf(description.substring(dotpos + 1)) == 0) {
			description = description.substring(0, dotpos);
		}
		return description;
	}

	/**
	 * This internal method scans the table sheet to retrieve the column
	 * definitions.
	 *
	 * @param tableSheet
	 *            the table sheet
	 * @param enumsMap
	 *            The map of extracted enums
	 * @return the columns map
	 */
	private Map<String, Column> getColumns(Sheet tableSheet,
			Map<String, com.branerix.spreadsheet.model.Enum> enumsMap) {
		Map<String, Column> columns = new LinkedHashMap<String, Column>();

		Row tableHeaderNameRow = tableSheet.getRow(getHeaderRowIndex(tableSheet));

		// One past the last cell index, so undefined cells before it do not shorten the range.
		int columnCount = tableHeaderNameRow.getLastCellNum();

		int firstDataColumnIndex = getNumberOfStatusColumns(tableSheet);

		for (int i = firstDataColumnIndex; i < columnCount; i++) {
			Cell nameCell = tableHeaderNameRow.getCell(i);
			Column column = new Column();

			// Only header cells that carry a comment define a column; missing cells and the others
			// are skipped.
			Comment cellComment = nameCell == null ? null : nameCell.getCellComment();
			if (cellComment != null) {
				String commentString = cellComment.getString().getString();

				Map<String, String> commentInfo = parseCommentInfo(commentString);

				// Keys keep the trailing ": " because parseCommentInfo keeps the separator in the
				// key.
				String columnName = commentInfo.get("name: ");
				String elementNumber = commentInfo.get("element: ");
				String columnType = commentInfo.get("type: ");
				String partOfPrimaryKey = commentInfo.get("primaryKey: ");

				column.setName(columnName);
				if (elementNumber == null) {
					column.setElementNumber(null);
				} else {
					// A non-numeric element text throws NumberFormatException.
					column.setElementNumber(Integer.valueOf(elementNumber));
				}

				switch (nameCell.getCellTypeEnum()) {
				case NUMERIC:
					column.setDescription(getNumericValue(nameCell));
					break;
				default:
					column.setDescription(nameCell.getStringCellValue());
				}

				if ("true".equals(partOfPrimaryKey)) {
					column.setPartOfPrimaryKey(true);
				}

				FieldType type = FieldType.fromFieldName(columnType);
				column.setType(type);

				// Keyed by the sheet column index as text.
				columns.put(String.valueOf(i), column);

				if (type == FieldType.ENUM) {
					String domain = commentInfo.get("domain: ");
					com.branerix.spreadsheet.model.Enum e = enumsMap.get(domain);

					// An unknown or missing domain gets an empty enum. Every value of such a
					// column then fails lookup when records are read.
					if (e == null) {
						e = new com.branerix.spreadsheet.model.Enum();
						e.setDomain(domain);
						enumsMap.put(domain, e);
					}

					column.setEnum(e);
				}

				String sessionName = commentInfo.get("session: ");
				// A session name takes precedence. The header session name is set only when no
				// session name is present.
				if (sessionName != null) {
					column.setSessionName(sessionName);
				} else
					// headerSession
					{
					sessionName = commentInfo.get("headerSession: ");
					if (sessionName != null) {
						column.setHeaderSessionName(sessionName);
					}
				}
			}
		}

		return columns;
	}
	
	protected int getHeaderRowIndex(Sheet tableSheet) {
		int headerRowIndex = 0;
		// The header is on row 1 only when the first cell of row 0 is empty or missing and a
		// second row exists. Otherwise it is on row 0.
		Row firstRow = tableSheet.getRow(0);
		Cell firstCell = firstRow == null ? null : firstRow.getCell(0, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
		// An empty first cell means the header is on the second row; a number is not empty.
		if (firstCell == null
				|| (firstCell.getCellTypeEnum() == CellType.STRING && firstCell.getStringCellValue().length() == 0)) {
			if (tableSheet.getPhysicalNumberOfRows() > 1) {
				headerRowIndex = 1;
			}
		}
		return headerRowIndex;

	}


	/**
	 * Splits each line at the first ": ". Example: "type: ENUM" gives key "type: " and value
	 * "ENUM". Lines without the separator, or starting with it, are ignored. A repeated key keeps
	 * its last value.
	 */
	private Map<String, String> parseCommentInfo(String commentString) {
		Map<String, String> commentInfo = new HashMap<String, String>();

		String[] comments = commentString.split("\n", -1);
		for (String commentLine : comments) {
			int index = commentLine.indexOf(": ");
			if (index > 0) {
				String key = commentLine.substring(0, index + 2);
				String value = commentLine.substring(index + 2);
				commentInfo.put(key, value);
			}
		}

		return commentInfo;
	}

}
