package com.branerix.spreadsheet;

import com.branerix.spreadsheet.model.BarCode;
import com.branerix.spreadsheet.model.BarCodeBCD;
import com.branerix.spreadsheet.model.Column;
import com.branerix.spreadsheet.model.ConditionalFormattingStyle;
import com.branerix.spreadsheet.model.Field;
import com.branerix.spreadsheet.model.FieldType;
import com.branerix.spreadsheet.model.LineColumn;
import com.branerix.spreadsheet.util.DoubleConverter;
import com.ssaglobal.bml.BML2HTML;
import com.ssaglobal.bml.BML2PDF;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

/**
 * Writes an Excel Workbook using Apache POI's streaming API.
 * Only supports the XLSX format.
 *
 */
public class SXLSXWorkbookWriter extends AbstractExcelWorkbookWriter<SXSSFWorkbook> {
    
	final static String CHARACTER_SET = "UTF-8";
    private static final Logger LOGGER = Logger.getLogger(XLSXWorkbookWriter.class.getName());
    /**
     * SXSSF keeps only this many rows in memory; older rows are flushed and can no longer be read
     * or changed. This is why only the row just created is looked up below.
     */
    private static final int ROW_ACCESS_WINDOW_SIZE = 200;
    private static final int ROWS_AUTOSIZE_COLUMNS = 100;
    private static final String BSE_ENV = "BSE";
    private static final String PDF_PROPERTIES = "/PDF.properties";
    private String pdfPropertiesFile;
    private boolean pdfPropFileExists;
    // Maximum number of characters in an Excel cell
    private static final int MAX_CELL_LENGTH = 32767;
    private final OutputStream outputStream;
    private int rowIndex;
    private int sheetIndex;
    /**
     * Field initializers run after the super constructor, so the workbook already exists here.
     */
    private DataFormat format = getWorkbook().createDataFormat();
    private static final String DATE_FORMAT = "m/d/yy";
    /**
     * Holds every column that is excluded from auto-sizing, with the type of the field that
     * excluded it; only the keys are checked.
     */
    private Map<Integer, FieldType> columnsNotAutoSized = new HashMap<Integer, FieldType>();

    /**
     * Construct an Excel XLSX workbook with an output stream
     * 
     * @param outputStream
     *            Write the Excel workbook to this stream
     */
    public SXLSXWorkbookWriter(final OutputStream outputStream) {
        this(outputStream, new ByteArrayOutputStream());
    }

    /**
     * @param outputStream
     *            Write the Excel workbook to this stream
     */
    private SXLSXWorkbookWriter(final OutputStream outputStream, final ByteArrayOutputStream templateOutputStream) {
        super(new SXSSFWorkbook(ROW_ACCESS_WINDOW_SIZE), templateOutputStream);
        this.outputStream = outputStream;
        // If BSE is unset, the path begins with "null". The existence check runs once here, and
        // barcodes get a null properties path when the file is absent.
        pdfPropertiesFile = System.getenv( BSE_ENV ) + PDF_PROPERTIES;
        pdfPropFileExists = new File(pdfPropertiesFile ).exists();
    }

    /* @see com.branerix.spreadsheet.AbstractExcelWorkbookWriter#createCellStyles(java.util .List) */
    @Override
    public void createCellStyles(final List<LineColumn> lineColumns) {
        super.createCellStyles(lineColumns);
    }

    /**
     * Passes the conditional formatting styles on to the base writer
     * 
     * @param conditionalFormattingStylesMap
     */
    /* @See com.branerix.spreadsheet.AbstractExcelWorkbookWriter#setConditionalFormattingStyles(java.util.Map) */
    @Override
    public void setConditionalFormattingStyles(final Map<String, ConditionalFormattingStyle> conditionalFormattingStylesMap) {
        super.setConditionalFormattingStyles(conditionalFormattingStylesMap);
    }
    
    public void addRecord(final boolean sheetBreak, String sheetName, boolean useExactPositioning, final LineColumn... lineColumns) {

        // create a new sheet when required
        SXSSFSheet sheet;

        // A break on a sheet with no rows yet does not create a sheet; the current sheet is
        // reused. The second sheet gets the default name "Sheet 1", because sheetIndex is 1 at that
        // point.
        if (sheetBreak && rowIndex > 0) {
            sheetIndex++;
            rowIndex = 0;
            if (StringUtils.isEmpty(sheetName)) {
                sheet = super.getWorkbook().createSheet("Sheet " + sheetIndex);
            }
            else {
                // In Excel, when more than 1 sheet has the same name, a
                // suffix is added e.g. SheetName (2)
                int i = 0;
                String origSheetName = sheetName;

                // If the name is taken, " (1)", " (2)" and so on are tried in turn. The base name
                // is cut so that the name plus suffix stays within 31 characters, which for " (1)"
                // leaves 27 characters of the original.
                while (super.getWorkbook().getSheet(sheetName) != null) {
                    i++;
                    String suffix = " (" + i + ")";
                    // Sheet name must be 1 - 31 characters
                    sheetName = StringUtils.left(origSheetName, 31 - suffix.length()) + suffix;
                }

                sheet = super.getWorkbook().createSheet(sheetName);
            }
        }
        else {
            // workbook always starts with at least one sheet so workbook position == 0
            sheet = super.getWorkbook().getSheetAt(sheetIndex);

            // on a sheet break in the first sheet, name that sheet
            if (sheetIndex == 0 && sheetBreak) {
                if (!StringUtils.isEmpty(sheetName)) {
                    super.getWorkbook().setSheetName(super.getWorkbook().getSheetIndex(sheet), sheetName);
                }
            }
        }

        // After this line rowIndex is one past the row just created. Image and barcode anchors and
        // the log messages add getExcelOutputRow to that value.
        Row row = sheet.createRow(rowIndex++);

        for (LineColumn lineColumn : lineColumns) {
            int col = lineColumn.getExcelOutputColumn();
            
            // Data formats set below are written onto this style object, so they apply to every
            // cell that uses the same instance.
            XSSFCellStyle cellStyle = determineCellStyle(lineColumn);
            
            FieldType fieldType = lineColumn.getFieldType();
            
            switch (fieldType) {
                case IMAGE:
                    try {
                        String cellValue = lineColumn.getValue().toString();
                        if ( !cellValue.isEmpty() ) {
                            // Create a temporary buffered image from the given file name
                            BufferedImage image = ImageIO.read(new File(cellValue).toURI().toURL());
                            // assume that the row index starts at the previous block
                            addImage(sheet, image, lineColumn, useExactPositioning);
                        }
                    } catch (Exception e) {
                        LOGGER.severe("Could not construct an image for row [" + (rowIndex + lineColumn.getExcelOutputRow()) + 
                                "] column [" + lineColumn.getExcelOutputColumn() + "]");
                    }
                    break;
                
                case BARCODE:
					BufferedImage image;
					// The BCD type comes from a numeric string and the caption is used as the
					// value. Heights such as "12.7" are truncated to 12. Parse errors in either
					// branch are not caught and leave addRecord.
					if (lineColumn.getBarCode() instanceof BarCodeBCD) {
						BarCodeBCD bcd = (BarCodeBCD) lineColumn.getBarCode();
						BML2HTML html = new BML2HTML();
						BML2HTML.BarCode barCode = html.new BarCode(
								Integer.valueOf(bcd.getBarcodeType()),
								(int) Double.parseDouble(bcd.getHeight()),
								bcd.getBarcodeOptions(),
								0,
								false);
						barCode.setValue(bcd.getCaption());
						image = new BML2PDF().getBarcodeImage(barCode,
								pdfPropFileExists ? pdfPropertiesFile : null);
					} else {
						BarCode bc = lineColumn.getBarCode();
						BML2HTML html = new BML2HTML();
						BML2HTML.BarCode barCode = html.new BarCode(
								-1,
								(int) Double.parseDouble(bc.getHeight()),
								bc.getBarcodeOptions(),
								1,
								true);
						barCode.setValue(lineColumn.getValue().toString());
						// the barcode type is set after the value
						barCode.setJ4LType(lineColumn.getBarCode().getBarcodeType());
						image = new BML2PDF().getBarcodeImage(barCode,
								pdfPropFileExists ? pdfPropertiesFile : null);
					}

                    addBarcodeImage(sheet, image, lineColumn.getExcelOutputColumn(), rowIndex + lineColumn.getExcelOutputRow());
                    break;

                case INTEGER:
                case LONG:
                case FLOAT:
                case DOUBLE:
                    CellType cellType = CellType.NUMERIC;

                    String recordValue = lineColumn.getValue().toString();
                    if (fieldType == FieldType.FLOAT || fieldType == FieldType.DOUBLE) {
                        recordValue = DoubleConverter.toExcelNumberFormat(recordValue);
                    }

                    // A second value aimed at the same column of this row is joined to the
                    // existing text instead of replacing it.
                    Cell doubleCell = row.getCell(col);
                    if (doubleCell == null) {
                        doubleCell = row.createCell(col, cellType);
                        // An empty value is written as a string, which makes the cell a blank
                        // string cell.
                        if (recordValue.isEmpty()){
                            doubleCell.setCellValue("");
                        }else{
                            // A value that is not a number throws NumberFormatException, which is
                            // not caught here.
                            doubleCell.setCellValue(Double.parseDouble(recordValue));

                            // show as many decimal places as the value has
                            String[] parts = recordValue.split("\\.");
                            if(parts.length > 1){
                                int decimals = parts[1].length();
                                if (decimals > 0) {
                                    // use a grouped format when the display format has both separators
                                    String displayFormat = lineColumn.getCellDisplayFormat();
                                    if (null != displayFormat && displayFormat.contains(".") && displayFormat.contains(",")) {
                                        cellStyle.setDataFormat(format.getFormat("##,#0." + StringUtils.repeat("0", decimals)));
                                    } else {
                                        cellStyle.setDataFormat(format.getFormat("0." + StringUtils.repeat("0", decimals)));
                                    }
                                }
                            }
                        }
                    }
                    else {
                        concatenateCellValues(doubleCell, recordValue);
                    }
                    doubleCell.setCellStyle(cellStyle);
                    break;

                case UTC_DATE_TIME:
                    try {
                        cellType = CellType.NUMERIC;
                        lineColumn.setTimeFieldOnly(false);
                        
                        recordValue = lineColumn.getValue().toString();
                        Cell utcCell = row.getCell(col);
                        if (utcCell == null) {
                            utcCell = row.createCell(col, cellType);
                            // Only a new cell takes the UTC string; a value joined onto an
                            // existing cell uses the raw getValue text.
                            recordValue = lineColumn.getUtcDateStringValue();
                            if (!StringUtils.isEmpty(recordValue)) {
                                cellStyle.setDataFormat(getExcelFormat(lineColumn));
                                // If parsing fails, the exception is logged and the cell stays
                                // without a value or this style.
                                Date value = lineColumn.getFormatter().parse(recordValue);
                                utcCell.setCellValue(value);
                            }
                            else {
                                // leave blank
                                utcCell.setCellValue(recordValue);
                            }
                        }
                        else {
                            concatenateCellValues(utcCell, recordValue);
                        }
                        
                        utcCell.setCellStyle(cellStyle);
                    }
                    catch (Exception e) {
                        LOGGER.severe("Could not construct an utc for row [" + (rowIndex + lineColumn.getExcelOutputRow()) + 
                                "] column [" + lineColumn.getExcelOutputColumn() + "]");
                    }
                    break;

                case DATE:
                    try {
                        cellType = CellType.NUMERIC;
                        recordValue = lineColumn.getValue().toString();
                        Cell dateCell = row.getCell(col);
                        if (dateCell == null) {
                            dateCell = row.createCell(col, cellType);
                            if (!StringUtils.isEmpty(recordValue)) {
                                // the value is parsed as dd-MM-yyyy; the display format is set on the style
                                DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                                cellStyle.setDataFormat(format.getFormat(DATE_FORMAT));
                                dateCell.setCellValue(formatter.parse(recordValue));
                            }
                            else {
                                dateCell.setCellValue(recordValue);
                            }
                        }
                        else {
                            concatenateCellValues(dateCell, recordValue);
                        }
                        dateCell.setCellStyle(cellStyle);
                    } catch (Exception e) {
                        LOGGER.severe("Could not construct a date for row [" + (rowIndex + lineColumn.getExcelOutputRow()) + 
                                "] column [" + lineColumn.getExcelOutputColumn() + "]");
                    }
                    break;

                case TIME:
                    String formatString = "";
                    cellType = CellType.NUMERIC;

                    recordValue = lineColumn.getValue().toString();
                    Cell timeCell = row.getCell(col);
                    if (timeCell == null) {
                        timeCell = row.createCell(col, cellType);
                        // "08:30" gets "hh:mm" and "08:30:15" gets "hh:mm:ss". Any other number of
                        // parts leaves an empty format string. In every case the value is written
                        // as text.
                        String[] timeParts = recordValue.split(":");
                        switch (timeParts.length) {
                        case 2:
                            formatString = "hh:mm";
                            break;
                        case 3:
                            formatString = "hh:mm:ss";
                            break;
                        }
                        cellStyle.setDataFormat(format.getFormat(formatString));
                        timeCell.setCellValue(recordValue);
                    }
                    else {
                        concatenateCellValues(timeCell, recordValue);
                    }
                    timeCell.setCellStyle(cellStyle);
                    break;

                default:

                    cellType = CellType.STRING;
                    
                    recordValue = lineColumn.getValue().toString();
                    // The apostrophe is added before truncation and trimming, so it counts toward
                    // the length limit. A lone "=" is left as it is. The cell text is escaped on
                    // writing, so the apostrophe goes in as it is.
                    if(recordValue.startsWith("=") && recordValue.trim().length() > 1){
                        recordValue = "'" + recordValue;
                    }
                    
                    if ( recordValue.length() > MAX_CELL_LENGTH ) {
                        recordValue = truncateText(recordValue, MAX_CELL_LENGTH);
                    }
                    // Trimming comes after truncation, so the stored text can be shorter than the
                    // limit.
                    recordValue = recordValue.trim();
                    
                    Cell cell = row.getCell(col);
                    if (cell == null) {
                        cell = row.createCell(col, cellType);                    
                        cell.setCellValue(recordValue);
                    }
                    else {
                        concatenateCellValues(cell, recordValue);
                    }
                    cell.setCellStyle(cellStyle);
            }
            
            // Columns are skipped once rowIndex passes 100, and from then on they stay in
            // columnsNotAutoSized. That map is never cleared, so such a column is not auto-sized on later
            // sheets either, even though rowIndex restarts at 0 after a sheet break.
            if(columnsNotAutoSized.get(col) == null && !(lineColumn.getFieldType() == FieldType.IMAGE) && !(lineColumn.getFieldType() == FieldType.BARCODE) && rowIndex <= ROWS_AUTOSIZE_COLUMNS){
                // resize columns only for the first 100 rows
                sheet.trackColumnForAutoSizing(col);
                sheet.autoSizeColumn(col);                          
            }else{
                // remember the column so it is no longer auto-sized
                columnsNotAutoSized.put(col, lineColumn.getFieldType());
            }
        }
    }

	/**
	 * Turns the cell into a string cell and appends the new value after a space. Existing numeric
	 * text is first reduced to at most two decimals, so "3.14159" becomes "3.14" and "2.0" becomes
	 * "2". A date cell's serial number is handled the same way.
	 */
	private void concatenateCellValues(Cell workbookCell, String valueToAdd) {
		workbookCell.setCellType(CellType.STRING);
        String currentCellValue = workbookCell.getStringCellValue();
        if(NumberUtils.isNumber(currentCellValue)){
            DecimalFormat df = new DecimalFormat("#.##");
            currentCellValue = df.format(Double.valueOf(currentCellValue));
        }                        
        workbookCell.setCellValue(currentCellValue + " " + valueToAdd);
	}

    private short getExcelFormat(final LineColumn lineColumn) {
        return format.getFormat(lineColumn.getExcelFormat());
    }

    private void addImage(final Sheet sheet, final BufferedImage image, final LineColumn lineColumn, boolean useExactPositioning){
        final int col = lineColumn.getExcelOutputColumn();
        final int row = rowIndex + lineColumn.getExcelOutputRow();
        
        try {
            double width = lineColumn.getWidth();
            double height = lineColumn.getHeight();
            if (!useExactPositioning) {
                int origHeight = image.getHeight();
                int origWidth = image.getWidth();
                // The height keeps the image's proportions at the given width. A 400x200 image
                // with width 100 gives a ratio of 4 and a height of 50. A 50x20 image with width
                // 100 gives a ratio of 0.5 and a height of 40.
                double aspectRatio = (double) origWidth / width;
                height = origHeight / aspectRatio;
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(image, "png", baos);
            byte[] bytes = baos.toByteArray();

            new AddDimensionedImage().addImageToSheet(col, row, sheet, sheet.createDrawingPatriarch(), bytes, width, height,
                    AddDimensionedImage.EXPAND_COLUMN);
            
        } catch(Exception e) {
            LOGGER.severe("Could not construct an image for row [" + row + "] column [" + col + "]");
        }
    }
    
    private void addBarcodeImage(final Sheet sheet, final BufferedImage image, final int col, final int row){
        try {
            int height = image.getHeight();
            int width = image.getWidth();
            // calculate the height that keeps the aspect ratio for the fixed width
            final int ROW_HEIGHT = 20;
            final double EXCEL_ROW_FUDGE_FACTOR = ROW_HEIGHT + 8.5;
            // The barcode is always placed 30 wide, and its height keeps the image's proportions
            // relative to 28.5. A 200x50 image gives 0.25 * 28.5 = 7.125, which truncates to 7.
            int relativeHeight = (int) ((double) height / width * EXCEL_ROW_FUDGE_FACTOR);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(image, "png", baos);
            byte[] bytes = baos.toByteArray();
            
            new AddDimensionedImage().addImageToSheet(col, row, sheet, sheet.createDrawingPatriarch(), 
                    bytes, 30, relativeHeight, AddDimensionedImage.EXPAND_COLUMN);
            
        } catch(Exception e) {
            LOGGER.severe("Could not construct an image for row [" + row + "] column [" + col + "]");
        }
    }
    
    /**
     * Does nothing; records are written only through the LineColumn overload.
     */
    @Override
    public void addRecord(final com.branerix.spreadsheet.model.Row.Status status, final Field... fields) {
        // not supported in Excel
    }

    /**
     * Keeps the result within maxLength, including the "...". For example, "abcd&amp;xyz" with
     * maxLength 10 is cut to "abcd&am". The last '&' has no ';' after it, so the text is cut back
     * to "abcd" and becomes "abcd...".
     */
    private String truncateText(String xmlText, int maxLength) {
        if ( xmlText.length() <= maxLength ) {
            return xmlText;
        }
        StringBuffer result = new StringBuffer(xmlText);
        result.setLength(maxLength - 3);
        int lastAmpersand = result.lastIndexOf("&");
        int lastSemicolon = result.lastIndexOf(";");
        if (lastAmpersand >= 0 && lastSemicolon < lastAmpersand) {
            // An escaped character occurs just before truncation
            result.setLength(lastAmpersand);
        }
        result.append("...");
        return result.toString();
    }

    /**
     * Will escape different symbols in the original string
     * @param original
     * @return
     */
    protected String xmlEscape(String original) {

        StringBuilder sb = new StringBuilder(original);

        if (original != null && original.length() > 0) {
            int current = 0;

            do {
                char currentChar = sb.charAt(current);

                switch (currentChar) {
                case '>':
                    sb.deleteCharAt(current);
                    sb.insert(current, "&gt;");
                    break;
                case '<':
                    sb.deleteCharAt(current);
                    sb.insert(current, "&lt;");
                    break;
                case '&':
                    sb.deleteCharAt(current);
                    sb.insert(current, "&amp;");
                    break;
                case '\'':
                    sb.deleteCharAt(current);
                    sb.insert(current, "&apos;");
                    break;
                case '"':
                    sb.deleteCharAt(current);
                    sb.insert(current, "&quot;");
                    break;
                }
                
                current++;
            } while (current < sb.length());
        }

        return sb.toString();
    }
    
    /* @See com.branerix.spreadsheet.AbstractExcelWorkbookWriter#close() */
    @Override
    public void close() throws IOException {
        // dispose must follow write, because the rows already flushed are read back from SXSSF's
        // temporary files during write, and it runs even when write fails. The output stream is
        // left open for the caller.
        try {
            getWorkbook().write(outputStream);
        } finally {
            getWorkbook().dispose();
        }
    }

    @Override
    public void setHeader(final Column... columns) {
        // not supported in this excel format
    }

    public void addRecord(final Field... fields) {
        // not supported in this excel format
    }

    /**
     * Sets the creator in the core properties of the underlying XSSF workbook; it is written out
     * on close.
     */
    public void setAuthor(String author) {
        getWorkbook().getXSSFWorkbook().getProperties().getCoreProperties().setCreator(author);
    }
}
