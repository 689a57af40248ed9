/*
 * Streams one sheet of an xlsx file row by row and passes each row below the header to the
 * writer's addRecord as a status plus typed fields. The leading statusColumns cells build the row
 * status, and the cells after them map by position onto the columns array, where null entries are
 * skipped. Each data cell is read as a string, then converted by its column's FieldType in
 * getValue. A conversion failure is recorded as an error on that field and does not stop the row.
 * Per-row state lives in fields reset at each row, so an instance handles one sheet at a time.
 */
package com.branerix.spreadsheet;

import com.branerix.spreadsheet.model.Column;
import com.branerix.spreadsheet.model.Field;
import com.branerix.spreadsheet.model.FieldType;
import com.branerix.spreadsheet.model.MissingEnumException;
import com.branerix.spreadsheet.model.Row;
import com.branerix.spreadsheet.util.StringConverter;
import com.monitorjbl.xlsx.StreamingReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.xmlbeans.impl.piccolo.io.IllegalCharException;

public class DataSheetHandler {
	/**
	 * Cell positions of the status type, code and text within the leading status columns;
	 * processStatusColumns switches on them.
	 */
	private static final int STATUS_TYPE_COLUMN = 0;
	private static final int STATUS_CODE_COLUMN = 1;
	private static final int STATUS_TEXT_COLUMN = 2;
	/**
	 * Streaming reader settings: the number of rows kept in memory and the read buffer size in
	 * bytes.
	 */
	private static final int ROW_CACHE_SIZE = 100;
	private static final int BUF_SIZE = 4096;
	/**
	 * Character class matching any character outside tab, CR, LF and the listed ranges; a match in
	 * a converted value raises IllegalCharException, and the same pattern replaces those
	 * characters with "?".
	 */
	private static final String ILLEGAL_CHARS_PATTERN = "[^\t\r\n -\ud7ff\ue000-\ufffd]";
	private static final Pattern illegalCharsPattern = Pattern.compile(ILLEGAL_CHARS_PATTERN);

	private final static Logger LOGGER = Logger.getLogger(AbstractExcelWorkbookService.class.getName());

	private final IWorkbookWriter writer;
	private final Column[] columns;
	/**
	 * Per-row state, reset for each sheet row and filled cell by cell before addRecord.
	 */
	private List<Field> currentRow;
	private Field currentField;
	private String currentValue;
	private Row.Status currentRowStatus;
	private final int statusColumns;
	/**
	 * Created on first use by getISO8601Parser and reused for later date strings of this handler.
	 */
	private DateFormat iso8601parser;
	private final int indexOfHeaderRow;

	public DataSheetHandler(IWorkbookWriter writer, Column[] columns, int statusColumns, int indexOfHeaderRow) {
		this.writer = writer;
		// The array is copied, so later changes to the caller's array do not shift the positions
		// used here.
		this.columns = Arrays.copyOf(columns, columns.length);
		this.statusColumns = statusColumns;
		this.indexOfHeaderRow = indexOfHeaderRow;
	}
	
	public void processDataSheet(URL url, int sheetNumber) {
		// The URL is turned into a File through its URI, so it must name a local file; both the
		// stream and the workbook close when the method ends.
		try (InputStream is = new FileInputStream(new File(URI.create(url.toString())));
				Workbook readWorkbook = StreamingReader.builder().rowCacheSize(ROW_CACHE_SIZE).bufferSize(BUF_SIZE).open(is)) {
			Cell cell;
			
			// sheetNumber is 1-based.
			Sheet sheet = readWorkbook.getSheetAt(sheetNumber - 1);
			
			for(org.apache.poi.ss.usermodel.Row row : sheet) {
				this.currentRow = new ArrayList<>();
				this.currentRowStatus = null;
				// Only statusColumns + columns.length cells are read per row, so cells beyond the
				// last defined column are ignored.
				for (int colIndex = 0; colIndex < statusColumns + columns.length; colIndex++) {
					cell = row.getCell(colIndex);
					// Rows up to and including the header row are not converted or written. The
					// row's own index decides, as rows missing from the sheet are not iterated.
					if (row.getRowNum() > this.indexOfHeaderRow) {
						if (colIndex < this.statusColumns) {
							processStatusColumns(cell, colIndex);
						} else {
							processDataColumns(cell, colIndex);
						}
					}
				}
				
				if (row.getRowNum() > this.indexOfHeaderRow) {
					// Every defined data column adds one field, even when empty, so field positions
					// follow the columns array.
					this.writer.addRecord(currentRowStatus, currentRow.toArray(new Field[this.currentRow.size()]));
				}
	
			}
		} catch (Exception e) {
			// Any failure, including one from the writer, is wrapped with the 1-based sheet
			// number.
			throw new IllegalStateException(String.format("Unable to parse workbook with sheet id \"%s\"", sheetNumber), e);
		}
		
	}
	
	/**
	 * Status cells are read as strings, with a missing or blank cell counting as "". The caller
	 * visits cells in order 0, 1, 2, so the type is seen before the code and the text.
	 */
	private void processStatusColumns(Cell cell, int colIndex) {
		if (isEmptyCell(cell)) {
			currentValue = "";
		} else {
			currentValue = cell.getStringCellValue();
		}
		switch (colIndex) {
		case STATUS_TYPE_COLUMN:
			handleStatusType();
			break;
		case STATUS_TEXT_COLUMN:
			handleStatusText();
			break;
		case STATUS_CODE_COLUMN:
			handleStatusCode();
			break;
		}
	}
	
	private void processDataColumns(Cell cell, int colIndex) {
		this.currentField = new Field();
		// The sheet index less the status columns gives the position in columns; for example, with
		// 3 status columns, sheet column 5 reads columns[2].
		Column column = this.columns[colIndex - this.statusColumns];
		if (column == null) {
			// A sheet column that no header defines holds no field.
			return;
		}
		if (isEmptyCell(cell)) {
			currentValue = "";
		} else {
			switch (cell.getCellTypeEnum()) {
				case STRING:
				case NUMERIC:
				case FORMULA:
					switch (column.getType()) {
						case LONG:
						case INTEGER:
						case FLOAT:
						case DOUBLE:
						case DATE:
						case TIME:
						case UTC:
						case UTC_DATE_TIME:
							try {
								// For numeric and date types an empty string gives "", otherwise
								// the numeric value as text, such as "42.0", which getValue parses
								// later.
								currentValue = StringUtils.isEmpty(cell.getStringCellValue()) ? "" : String.valueOf(cell.getNumericCellValue());
							}
							catch(NumberFormatException nfe) {
								// A parse failure keeps the raw text and records the message on
								// the field.
								this.currentField.setError(nfe.getMessage());
								currentValue = cell.getStringCellValue();
							}
							break;
						default:
							currentValue = cell.getStringCellValue();
					}
					
					break;
				default:
					currentValue = cell.getStringCellValue();
					break;
			}					
		} 
		this.currentField.setColumn(column);
		handleCellValue();
	}
	
	private boolean isEmptyCell(Cell cell) {
		return null == cell || CellType.BLANK == cell.getCellTypeEnum();
	}


	private void handleCellValue() {
		Column column = this.currentField.getColumn();
		// A blank non-TEXT cell still adds a field, but with no value; a TEXT column keeps even an
		// empty or whitespace value.
		if (currentValue.trim().length() > 0 || column.getType() == FieldType.TEXT) {
			setFieldValue(this.currentField, currentValue);
		}
		this.currentRow.add(this.currentField);
	}

	private void setFieldValue(Field field, String value) {
		Column column = field.getColumn();
		try {
			field.setValue(getValue(value, column));
		} catch (IllegalCharException ix) {
			field.setError(
					String.format("Field \"%s\" %s: %s", column.getName(), ix.getClass().getSimpleName(), ix.getMessage()));
			// replace illegal characters by ? 
			field.setValue(value.replaceAll(ILLEGAL_CHARS_PATTERN,"?"));
		} catch (Exception ex) {
			// Other failures, such as a bad number or an enum description not in the domain, keep
			// the raw string as the value alongside the error.
			field.setError(
					String.format("Field \"%s\" %s: %s", column.getName(), ex.getClass().getSimpleName(), ex.getMessage()));
			field.setValue(value);
		}

	}

	private void handleStatusType() {
		Row.StatusType type = Row.StatusType.fromString(currentValue);
		if (type != null) {
			// A type string that fromString does not recognise leaves the status unchanged.
			if (this.currentRowStatus == null) {
				this.currentRowStatus = new Row.Status(type);
			} else {
				this.currentRowStatus.setType(type);
			}

		}
	}

	private void handleStatusText() {
		if (currentValue != null) {
			// Text without a recognised type creates a NONE status; an empty cell gives "", which
			// is not null, so reading this column creates a status even then.
			if (this.currentRowStatus == null) {
				this.currentRowStatus = new Row.Status(Row.StatusType.NONE);
			}
			this.currentRowStatus.setText(currentValue);
		}

	}

	private void handleStatusCode() {
		if (currentValue != null) {
			if (this.currentRowStatus == null) {
				this.currentRowStatus = new Row.Status(Row.StatusType.NONE);
			}
			this.currentRowStatus.setCode(currentValue);
		}

	}
	
	private Object getValue(String stringValue, Column column) throws Exception {
		Object value;

		FieldType type = column.getType();
		String evaluatedStringValue = stringValue;
		//for all but TEXT remove newlines. For TEXT keep them :P
		if (type != FieldType.TEXT) {
			// Outside TEXT, CR and LF each become a space, so "a\r\nb" turns into "a  b" before
			// the illegal-character check.
			evaluatedStringValue = evaluatedStringValue.replaceAll("\r", " ").replaceAll("\n", " ");	
		}

		if (containsIllegalCharacters(evaluatedStringValue)) {
			throw new IllegalCharException("Illegal XML characters have been found and removed. ");
		}

		switch (type) {
		case LONG:
			if (null == evaluatedStringValue || evaluatedStringValue.isEmpty()) {
				value = evaluatedStringValue;
			} else {
				// Numbers are parsed as double and then cast, so "12.7" gives 12 for LONG and
				// INTEGER.
				value = (long) Double.parseDouble(evaluatedStringValue);
			}
			break;
		case INTEGER:
			if (null == evaluatedStringValue || evaluatedStringValue.isEmpty()) {
				value = evaluatedStringValue;
			} else {
				value = (int) Double.parseDouble(evaluatedStringValue);
			}
			break;
		case FLOAT:
			if (null == evaluatedStringValue || evaluatedStringValue.isEmpty()) {
				value = evaluatedStringValue;
			} else {
				value = (float) Double.parseDouble(evaluatedStringValue);
			}
			break;
		case DOUBLE:
			if (null == evaluatedStringValue || evaluatedStringValue.isEmpty()) {
				value = evaluatedStringValue;
			} else {
				value = Double.parseDouble(evaluatedStringValue);
			}
			break;
		case DATE:
		case UTC:
		case UTC_DATE_TIME:
			value = getDateValue(evaluatedStringValue);
			break;
		case TIME:
			value = getTimeValue(evaluatedStringValue);
			break;
		case BYTE:
			if (null == evaluatedStringValue || evaluatedStringValue.isEmpty()) {
				value = evaluatedStringValue;
			} else {
				value = (byte) Double.parseDouble(evaluatedStringValue);
			}
			break;
		case STRING:
			value = evaluatedStringValue;
			break;
		case TEXT:
			value = StringConverter.toUnix(evaluatedStringValue);
			break;
		case ENUM:
			value = getEnumValue(evaluatedStringValue, column);
			break;
		default:
			throw new AssertionError("Missing enum constant: " + type);
		}
		return value;
	}
	
	private boolean containsIllegalCharacters(String toEvaluate) {
		return illegalCharsPattern.matcher(toEvaluate).find();
	}
	
	/**
	 * Linear scan for the first constant whose description equals the string exactly; its integer
	 * key becomes the stored value.
	 */
	private Integer getEnumValue(String stringValue, Column column) throws MissingEnumException {
		for (Map.Entry<Integer, String> enumConstant : column.getEnum().getConstants().entrySet()) {
			if (enumConstant.getValue().equals(stringValue)) {
				return enumConstant.getKey();
			}
		}

		throw new MissingEnumException(String.format("Value \"%s\" of domain \"%s\" has not been defined on the \"enums\" sheet",
				stringValue, column.getEnum().getDomain()));
	}
	
	private Date getDateValue(String dateString) {
		Date result = null;
		if (dateString != null && !dateString.isEmpty()) {
			try {
				// A numeric string is taken as a spreadsheet serial date; any other string is
				// tried as ISO 8601, and a failure is logged and leaves null.
				result = DateUtil.getJavaDate(Double.parseDouble(dateString));
			} catch (NumberFormatException ex) {
				try {
					result = getISO8601Parser().parse(dateString);
				} catch (ParseException e) {
					LOGGER.severe(String.format("Unable to parse Date from String \"%s\"", dateString));
				}
			}
		}
		return result;
	}
	
	private Integer getTimeValue(String timeString) {
		// An empty or unparsable string returns -1.
		Integer result = -1;
		if (timeString != null && !timeString.isEmpty()) {
			try {
				// The value is a fraction of a day turned into seconds and rounded: 0.5 gives
				// 43200.5, which truncates to 43200.
				result = (int) (Double.parseDouble(timeString) * 60 * 60 * 24 + 0.5);
			} catch (NumberFormatException ex) {
				LOGGER.severe(String.format("Unable to parse Time from String \"%s\"", timeString));
			}
		}
		return result;
	}
	
	private DateFormat getISO8601Parser() {
		// DateFormat keeps internal parsing state, so each handler holds its own parser.
		if (iso8601parser == null) {
			iso8601parser = AbstractExcelWorkbookWriter.createISO8601Format();
		}
		return iso8601parser;
	}

}
