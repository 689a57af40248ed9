package com.branerix.spreadsheet;

import com.branerix.spreadsheet.importresult.ImportResult;
import com.branerix.spreadsheet.importresult.Message;
import com.branerix.spreadsheet.importresult.MessageType;
import com.branerix.spreadsheet.importresult.RowMessage;
import com.branerix.spreadsheet.model.Column;
import com.branerix.spreadsheet.model.ConditionalFormattingStyle;
import com.branerix.spreadsheet.model.Field;
import com.branerix.spreadsheet.model.FieldType;
import com.branerix.spreadsheet.model.LineColumn;
import com.branerix.spreadsheet.model.Row;
import com.branerix.spreadsheet.util.CloseableBlockingQueue;
import com.branerix.spreadsheet.util.DoubleConverter;
import com.branerix.spreadsheet.util.StringConverter;
import com.branerix.spreadsheet.util.ZeroDate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class XLSXWorkbookWriter extends AbstractExcelWorkbookWriter<SXSSFWorkbook> {
    static final String CHARACTER_SET = "UTF-8";
    private static final Logger LOGGER = Logger.getLogger(XLSXWorkbookWriter.class.getName());
    private static final String EMPTY = "";
    /**
     * SXSSF keeps only this many rows in memory and flushes older ones to a temporary file, so
     * rows behind the window cannot be revisited.
     */
    private static final int ROW_ACCESS_WINDOW_SIZE = 300;
    // The number of milliseconds to wait while polling for a status, so as not to busy-spin
    private static final int SLEEPTIME = 10;

    // Maximum number of characters in an xlsx cell is 32767
    private static final int MAX_CELL_LENGTH = 32767;


    private final OutputStream outputStream;
    private int rowIndex;

    // Status data
    private CloseableBlockingQueue<RowMessage> rowMessages;
    private RowMessage nextRowMessage;
    private int lastRowNumber;

    /**
     * Runs after the superclass constructor, which has already created the workbook returned by
     * getWorkbook().
     */
    private DataFormat format = getWorkbook().createDataFormat();

    /**
     * Creates exporter for XLSX format with constant memory consumption.
     *
     * @param outputStream the sheet will be written to
     */
    public XLSXWorkbookWriter(OutputStream outputStream) {
        this(outputStream, new ByteArrayOutputStream());
    }

    private XLSXWorkbookWriter(OutputStream outputStream, ByteArrayOutputStream templateOutputStream) {
        super(new SXSSFWorkbook(ROW_ACCESS_WINDOW_SIZE), templateOutputStream);
        this.outputStream = outputStream;
        createHeaderStyle();
        createLockedStyle();
        createStatusHeaderStyle();
        // Until a last-row message is seen, every row is eligible for a status.
        lastRowNumber = Integer.MAX_VALUE;
    }

    @Override
    public void setHeader(Column... columns) {
        super.setHeader(columns);
        super.updateData();
    }

    @Override
    public void createCellStyles(List<LineColumn> lineColumns) {
        // intentionally empty
    }

    @Override
    public void setConditionalFormattingStyles(Map<String, ConditionalFormattingStyle> conditionalFormattingStylesMap) {
        // intentionally empty
    }


    public void addRecord(Field... fields) {
        addRecord(null, fields);
    }

    /**
     * Only logs; the record is not written.
     */
    public void addRecord(boolean sheetBreak, String sheetName, boolean useExactPositioning, LineColumn... lineColumns){
        LOGGER.severe("Not supported for BML. Please use output format SXSSF for streaming.");
    }

    @Override
    public void addRecord(Row.Status status, Field... fields) {
        SXSSFSheet dataSheet;
        // Only on the first call: rows continue after the existing rows of the "data" sheet,
        // leaving row 0 for the header.
        if (rowIndex == 0) {
            dataSheet = getWorkbook().getSheet(DATA_SHEET);
            rowIndex = dataSheet == null ? 1 : dataSheet.getLastRowNum() + 1;
        } else {
            dataSheet = getWorkbook().getSheet(DATA_SHEET);
        }

        final SXSSFRow row = dataSheet.createRow(rowIndex++);

        // rowIndex has already been advanced, so pass the index of the row just created
        writeStatusCellForRow(row, rowIndex - 1, status);

        for (Field field : fields) {
            Column fieldColumn = field.getColumn();

            if (null != fieldColumn) {
                int columnIndex = getColumnIndices().get(fieldColumn);
                String cellValue = deriveCellValue(field);

                CellType cellType = deriveColumnType(field, cellValue);
                // A null value, such as an unmapped enum constant or an unsupported date object,
                // leaves the cell absent.
                if (cellValue != null) {
                    CellStyle cellStyle = determineColumnStyle(fieldColumn);
                    // Check, if value starts with eq sign. In that case
                    // the value must be escaped with apostrophe.
                    if (cellValue.startsWith("=") && cellValue.trim().length() > 1) {
                        cellValue = "'" + cellValue;
                    }

                    // Truncate text if it is too long
                    if(cellValue.length() > MAX_CELL_LENGTH) {
                        cellValue = truncateText(cellValue, MAX_CELL_LENGTH);
                        cellStyle = getErrorTextStyle();
                    }

                    final SXSSFCell cell = row.createCell(columnIndex, cellType);

                    switch (cellType) {
                        case NUMERIC:
                            FieldType ft = fieldColumn.getType();
                            if ((FieldType.DOUBLE == ft) || (FieldType.FLOAT == ft)) {
                                cellValue = DoubleConverter.toExcelNumberFormat(cellValue);
                                if (cellValue.isEmpty()) {
                                    cell.setCellValue("");
                                } else {

                                    cellStyle = determineColumnCellStyle(fieldColumn);

                                    cell.setCellValue(Double.parseDouble(cellValue));

                                    final String[] parts = cellValue.split("\\.");

                                    // The decimals in the converted text set the display format:
                                    // "1234.50" gives "##,#0.00". The style is stored per column,
                                    // so its format follows the most recent value written.
                                    if (parts.length > 1) {
                                        int decimals = parts[1].length();

                                        if (decimals > 0) {
                                            if (cellStyle == null) {
                                                cellStyle = getWorkbook().createCellStyle();
                                            }
                                            cellStyle.setDataFormat(format.getFormat( "##,#0." + StringUtils.repeat("0", decimals)));
                                            addColumnCellStyle(fieldColumn, cellStyle);
                                        }
                                    }
                                }
                            } else {
                                // Other numeric types are parsed only when the text is a valid
                                // number, otherwise the text is written into the numeric cell.
                                if (NumberUtils.isNumber(cellValue)) {
                                    cell.setCellValue(Double.parseDouble(cellValue));
                                } else {
                                    cell.setCellValue(cellValue);
                                }
                            }
                            break;
                        default:
                            cell.setCellValue(cellValue);
                            break;
                    }

                    cell.setCellStyle(cellStyle);
                }
            } else {
                LOGGER.severe("Could not find a column relating to [" + field.getValue() + "]");
            }
        }
    }

    private String truncateText(String xmlText, int maxLength) {
        if (xmlText.length() <= maxLength) {
            return xmlText;
        }

        final StringBuffer result = new StringBuffer(xmlText);
        // Keeps maxLength - 3 characters so the result with "..." is exactly maxLength: with 32767
        // the text is cut to 32764 and ends at 32767. If the last "&" has no later ";", the cut
        // fell inside an entity such as "&amp;", so the text is cut before that "&" and the result
        // is shorter.
        result.setLength(maxLength - 3); // reserve 3 chars for "..."

        // We cannot cut at sub-strings like &amp;. In this case we should strip them before processing

        final int lastAmpersand = result.lastIndexOf("&");
        final int lastSemicolon = result.lastIndexOf(";");

        if ((lastAmpersand >= 0) && (lastSemicolon < lastAmpersand)) {
            result.setLength(lastAmpersand);
        }

        result.append("...");

        return result.toString();
    }

    @Override
    public void setStatusColumn(final ImportResult importResult) {
        super.setStatusColumn(importResult);

        if ((importResult != null) && (importResult.getSession() != null)) {
            rowMessages = importResult.getSession().getRows();
            // Primes the one-message lookahead used by getMessagesForRow.
            fetchNextRowMessage();
        } else {
            rowMessages = null;
            nextRowMessage = null;
        }
    }

    /**
     * Fetches the next row message from the status queue, waiting while the queue is still open.
     * Leaves null if the queue is closed and empty.
     *
     * @see #SLEEPTIME
     */
    private void fetchNextRowMessage() {
        if (rowMessages != null) {
            nextRowMessage = rowMessages.poll();
            // Waits in SLEEPTIME steps until a message arrives or the queue is closed. An
            // interrupt is logged, kept on the thread and ends the export.
            while ((nextRowMessage == null) && !rowMessages.isClosed()) {
                try {
                    nextRowMessage = rowMessages.poll(SLEEPTIME, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ex) {
                    LOGGER.log(Level.WARNING, "InterruptedException when polling queue", ex);
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for import results", ex);
                }
            }
            // One more poll after closing picks up a message added just before the queue closed.
            if (rowMessages.isClosed() && nextRowMessage == null) {
                nextRowMessage = rowMessages.poll();
            }
            // No else needed, an empty queue is no problem
        }
        // A last-row message caps the rows that get status cells; until one arrives lastRowNumber
        // stays Integer.MAX_VALUE.
        if ((nextRowMessage != null) && nextRowMessage.isLastRow()) {
            this.lastRowNumber = nextRowMessage.getNumber();
        }
        // No else needed, an empty queue is no problem
    }

    /**
     * Writes a status and messages to status columns for a given row number.
     *
     * @param row the row in which to write
     * @param rowNumber the row number for which to write status
     * @param existingStatus the status from the input spreadsheet - only used in case of reimport
     */
    private void writeStatusCellForRow(final SXSSFRow row, int rowNumber, Row.Status existingStatus) {
        CellStyle cellStyle = getStatusCellStyles().get(MessageType.info);
        final CellStyle textCellStyle = getCellStyles().get(FieldType.TEXT);
        if ((existingStatus == null) || (existingStatus.getType() == Row.StatusType.NONE)) {
            // Rows after the last reported row, or with no status queue, get no status cells at
            // all.
            if (rowNumber <= lastRowNumber && rowMessages != null) {
                final RowMessage rowMessage = getMessagesForRow(rowNumber);

                String importStatus = COLUMN_STATUS_OK;
                final StringBuilder importCode = new StringBuilder();
                final StringBuilder importText = new StringBuilder();

                if (rowMessage != null) {
                    // Get the most serious type of all messages.
                    MessageType maxMessageType = MessageType.info;
                    Iterator<Message> messageIterator = rowMessage.getMessages().iterator();
                    while (messageIterator.hasNext()) {
                        Message message = messageIterator.next();

                        MessageType type = message.getType();
                        if (type.moreSeriousThan(maxMessageType)) {
                            maxMessageType = type;
                        }

                        final String code = message.getCode();
                        if (code != null) {
                            importCode.append(code);
                        }
                        final String text = message.getText();
                        if (text != null) {
                            importText.append(text);
                        }

                        // Separators are added even when a code or text is null, so line n of the
                        // code cell and line n of the text cell belong to the same message.
                        if (messageIterator.hasNext()) {
                            importCode.append("\n");
                            importText.append("\n");
                        }
                    }

                    cellStyle = getStatusCellStyles().get(maxMessageType);

                    // A row message with an empty list still reports "ok", but with the style of
                    // info.
                    if (!rowMessage.getMessages().isEmpty()) {
                        importStatus = maxMessageType.name();
                    }
                }

                SXSSFCell cell = row.createCell(DATA_STATUS_COLUMN);
                cell.setCellValue(importStatus);
                cell.setCellStyle(cellStyle);

                cell = row.createCell(1);
                cell.setCellValue(importCode.toString());
                cell.setCellStyle(textCellStyle);

                cell = row.createCell(2);
                cell.setCellValue(importText.toString());
                cell.setCellStyle(textCellStyle);

            }
        } else {
            MessageType type = MessageType.fromRowStatus(existingStatus);
            // If the status maps to no message type, the info style is kept.
            if (type != null) {
                cellStyle = getStatusCellStyles().get(type);
            }

            String value = existingStatus.getType().getDescription();
            SXSSFCell cell = row.createCell(DATA_STATUS_COLUMN);
            cell.setCellValue(value);
            cell.setCellStyle(cellStyle);

            value = existingStatus.getCode();
            if (value == null) {
                value = EMPTY;
            }
            cell = row.createCell(1);
            cell.setCellValue(value);
            cell.setCellStyle(textCellStyle);

            value = existingStatus.getText();
            if (value == null) {
                value = EMPTY;
            }
            cell = row.createCell(2);
            cell.setCellValue(value);
            cell.setCellStyle(textCellStyle);
        }
    }

    /**
     * Gets the message for the given row number. Returns null if no messages exists for this row.
     *
     * @param rowNumber
     *            the row number to retrieve messages for
     * @return null or a row message
     */
    private RowMessage getMessagesForRow(int rowNumber) {
        RowMessage message = null;
        // Messages for rows that were not written are passed over.
        while (nextRowMessage != null && rowNumber > nextRowMessage.getNumber()) {
            LOGGER.severe("Import Results are not ordered correctly");
            fetchNextRowMessage();
        }
        if (nextRowMessage != null && rowNumber == nextRowMessage.getNumber()) {
            message = nextRowMessage;
            fetchNextRowMessage();
        }

        return message;
    }

    private String deriveCellValue(Field field) {
        Object fieldValue = field.getValue();
        final FieldType type = field.getColumn().getType();

        return deriveCellValue(field, fieldValue, type);
    }

    private String deriveCellValue(Field field, Object fieldValue, FieldType type) {
        final String value;
        switch (type) {
            case ENUM:
                value = getEnumValue(field, fieldValue);
                break;

            case BYTE:
            case DOUBLE:
            case FLOAT:
            case INTEGER:
            case LONG:
            case STRING:
            case MULTIBYTESTRING:
                value = getFieldStringValue(fieldValue);
                break;

            case TEXT:
                value = StringConverter.toDOS(getFieldStringValue(fieldValue));
                break;

            case TIME:
                value = getFieldTimeValue(fieldValue);
                break;

            case DATE:
            case UTC:
                value = getFieldDateValue(fieldValue);
                break;

            default:
                // Any field type added later must get a case here, or writing a record fails.
                throw new AssertionError("Case statement missing for enum constant \"" + type + "\"");
        }
        return value;
    }


    /**
     * ZeroDate is written empty. Dates that Excel cannot express, where getExcelDate is negative,
     * are written as ISO 8601 text. Others become the serial day number. Any other value gives
     * null, and no cell is written.
     */
    private String getFieldDateValue(Object fieldValue) {
        String result = null;
        if (fieldValue instanceof ZeroDate) {
            result = EMPTY;
        } else if (fieldValue instanceof Date) {
            double excelDate = DateUtil.getExcelDate((Date) fieldValue);
            if (excelDate < 0) {
                result = formatDateTimeISO8601((Date) fieldValue);
            } else {
                result = Double.toString(excelDate);
            }
        }
        return result;
    }

    /**
     * Seconds since midnight as a fraction of a day: 43200 gives 0.5. Negative or non-Integer
     * values give an empty string.
     */
    private String getFieldTimeValue(Object fieldValue) {
        String result = EMPTY;
        if (fieldValue instanceof Integer && (((Integer) fieldValue).intValue() >= 0)) {
            result = Double.toString(((Integer) fieldValue).intValue() / 86400.0);
        }
        return result;
    }

    private String getFieldStringValue(Object fieldValue) {
        return fieldValue == null ? null : fieldValue.toString();
    }

    private String getEnumValue(Field field, Object fieldValue) {
        return field.getColumn().getEnum().getConstants().get(fieldValue);
    }


    /**
     * Enum values stay text because they are written as their constant labels. Dates are numeric
     * only from YEAR1900 on and with a non-empty value, which matches the serial numbers from
     * getFieldDateValue. DOUBLE and FLOAT columns are numeric whatever the value's class.
     */
    private CellType deriveColumnType(Field field, String fieldValue) {
        CellType columnType = CellType.STRING;

        final FieldType fieldType = field.getColumn().getType();

        if ((field.getValue() instanceof Number) && (field.getColumn().getEnum() == null)) {
            columnType = CellType.NUMERIC;
        } else if (field.getValue() instanceof Boolean) {
            columnType = CellType.BOOLEAN;
        } else if ((field.getValue() instanceof Date)
                && !((Date) field.getValue()).before(YEAR1900) && (fieldValue != null) && !fieldValue.isEmpty()) {
            columnType = CellType.NUMERIC;
        } else if ((fieldType == FieldType.DOUBLE) || (fieldType == FieldType.FLOAT)) {
            columnType = CellType.NUMERIC;
        }
        return columnType;
    }


    @Override
    public void close() throws IOException {
        // The workbook must be written before dispose, which removes the temporary files holding
        // flushed rows, also when writing fails. The output stream is not closed here.
        try {
            super.getWorkbook().write(outputStream);
        } finally {
            super.getWorkbook().dispose();
        }
    }

    public void setAuthor(String author) {
        // intentionally empty
    }
}
