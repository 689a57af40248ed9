/*
 * Writes column-described records into an Apache POI workbook as a data sheet, with a header row,
 * optional import-status columns at the left, an optional sensitivity banner row above the header,
 * and an "enums" sheet whose named ranges feed dropdown validation. The constructor picks the
 * first sheet not named "enums" and stamps the application version into the core properties.
 * newSheet then creates the target sheet and the type-based styles, and the header and
 * status-header styles must exist before setHeader runs. setHeader fills columnIndices and the
 * enum validation ranges, and every later step places cells through that map. close, or updateData
 * for streaming sheets, adds list validations and auto-fits columns by writing and then removing a
 * row of wide sample values; only close writes the workbook to the stream.
 */
package com.branerix.spreadsheet;

import com.branerix.spreadsheet.importresult.ImportResult;
import com.branerix.spreadsheet.importresult.MessageType;
import com.branerix.spreadsheet.model.Column;
import com.branerix.spreadsheet.model.ConditionalFormattingStyle;
import com.branerix.spreadsheet.model.Field;
import com.branerix.spreadsheet.model.FieldBorder;
import com.branerix.spreadsheet.model.FieldType;
import com.branerix.spreadsheet.model.LineColumn;
import com.branerix.spreadsheet.util.StringConverter;
import com.branerix.spreadsheet.util.ZeroDate;

import java.awt.Color;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;
import java.util.logging.Logger;

import javax.swing.UIDefaults;
import javax.swing.UIManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.poi.POIXMLProperties;
import org.apache.poi.POIXMLProperties.CoreProperties;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Name;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddressList;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Used to create an Excel sheet writer.
 * 
 */
public abstract class AbstractExcelWorkbookWriter<W extends Workbook> implements IWorkbookWriter {

    /**
     * Name of the lookup sheet: EnumSheetBuilder creates it, and the constructor skips it when
     * choosing the data sheet.
     */
    public static final String ENUMS_SHEET = "enums";

    public static final String DATA_SHEET = "data";

    /**
     * These prefixes are joined by addCellComment into newline-separated "key: value" lines in
     * each header cell's comment.
     */
    static final String COMMENT_DOMAIN = "domain: ";

    static final String COMMENT_TYPE = "type: ";

    static final String COMMENT_EOL = "\n";

    static final String COMMENT_NAME = "name: ";

    static final String COMMENT_ELEMENT = "element: ";

    static final String COMMENT_PRIM_KEY = "primaryKey: ";

    static final String COMMENT_SESSION = "session: ";
    static final String COMMENT_HEADER_SESSION = "headerSession: ";
    /**
     * The MAX_ and DEFAULT_ constants below are sample values that getMaximumValueFor writes into
     * the temporary sizing row, so their printed width decides how wide auto-fit makes each
     * column.
     */
    static final Double MAX_DOUBLE_FLOAT_VALUE = 8.8888888888888E11;

    static final int MAX_INTEGER_VALUE = 888888;

    static final Long MAX_LONG_VALUE = 888888888L;

    static final byte MAX_BYTE_VALUE = 8;

    /**
     * A TIME sample of 86399 seconds becomes 86399 / 86400, about 0.99999 of a day, which the
     * h:mm:ss format shows as 23:59:59.
     */
    static final Integer MAX_TIME_VALUE = 86399;

    /**
     * STRING and TEXT samples are this character repeated to the column length, or to the default
     * lengths below when the column gives none.
     */
    static final char DEFAULT_STRING_VALUE = 'X';

    static final int DEFAULT_STRING_LENGTH = 10;

    static final int DEFAULT_TEXT_WIDTH = 80;

    /**
     * constant {@code Date} set to 01-Jan-1900.
     */
    static final Date YEAR1900 = new Date(-2208988800000L);
    static final int DATA_STATUS_COLUMN = 0;
    static final String COLUMN_STATUS_OK = "ok";
    private static final Logger LOGGER = Logger.getLogger(AbstractExcelWorkbookService.class.getName());

    /**
     * setVersion writes this text as the core-properties description of the workbook.
     */
    static final String APP_VERSION = "Java App version 2.0.36";
    /**
     * Excel number-format codes: "m" after "h" means minutes, elsewhere it means month.
     */
    private static final String UTC_FORMAT = "m/d/yy h:mm";
    private static final String TIME_FORMAT = "h:mm:ss";
    private static final String DATE_FORMAT = "m/d/yy";

    static final String COLON = ":";

    private static final String ENUMS_HEADER_VALUE = "value";
    private static final String ENUMS_HEADER_DESCRIPTION = "description";
    /**
     * The length of this array, three, is the offset of the first data column whenever status
     * columns are written.
     */
    private static final String[] STATUS_COLUMN_HEADERS = new String[] { "Import Status", "Import Code", "Import Message" };

    /**
     * Height in points of the bold font used in the sensitivity banner row.
     */
    static final int SENSITIVITY_FONT_HEIGHT = 14;

    /**
     * The workbook is supplied by the subclass and is never replaced; all styles, fonts and sheets
     * are created in it.
     */
    private final W workbook;

    /**
     * Target sheet for the header, records, validation and sizing; the constructor sets it to the
     * first sheet not named "enums", leaves it null if there is none, and newSheet replaces it.
     */
    private Sheet sheet;
    /**
     * Filled by createStyles with entries for TIME, DATE, UTC and TEXT only, so setStyle and
     * determineColumnStyle find nothing for any other type.
     */
    private final Map<FieldType, CellStyle> cellStyles = new EnumMap<FieldType, CellStyle>(FieldType.class);
    private final Map<Column, CellStyle> columnCellStyles = new HashMap<Column, CellStyle>();
    private final Map<MessageType, CellStyle> statusCellStyles = new EnumMap<MessageType, CellStyle>(MessageType.class);
    private CellStyle headerStyle;
    private CellStyle headerKeyStyle;
    private CellStyle headerStyleRight;
    private CellStyle headerKeyStyleRight;
    private CellStyle defaultKeyCellStyle;
    private CellStyle lockedStyle;
    /**
     * Grey-filled copies of the entries in cellStyles, keyed by the same types, used for
     * primary-key columns.
     */
    private final Map<FieldType, CellStyle> keyCellStyles = new EnumMap<FieldType, CellStyle>(FieldType.class);
    /**
     * Base styles built per LineColumn by createCellStyles; lookups rely on LineColumn equality
     * and hash code.
     */
    private final Map<LineColumn, XSSFCellStyle> lineColumnCellStyles = new HashMap<LineColumn, XSSFCellStyle>();
    private Map<String, ConditionalFormattingStyle> conditionalFormatStyles = new HashMap<String, ConditionalFormattingStyle>();
    /**
     * Two-level cache of combined styles: LineColumn, then the exact style string, then the style
     * built by createCellStyle.
     */
    private Map<LineColumn, Map<String, XSSFCellStyle>> conditionalFormatStylesCache = new HashMap<LineColumn, Map<String, XSSFCellStyle>>();
    /**
     * Maps each header column to its sheet column index; rebuilt by each setHeader call and null
     * before the first one.
     */
    private Map<Column, Integer> columnIndices;
    private CellStyle statusHeaderStyle;
    private CellStyle errorTextStyle;
    /**
     * Enum domain name to the data-sheet cells that must pick from it; EnumSheetBuilder adds the
     * keys, setHeader adds the ranges, and addValidation turns each entry into a list validation.
     */
    private final Map<String, CellRangeAddressList> enums = new HashMap<>();
    private Drawing drawingPatriarch;
    private CreationHelper creationHelper;
    private final OutputStream outputStream;
    private XSSFCellStyle sensitivityCellStyle;
    private XSSFFont sensitivityFont;
    private DateFormat iso8601formatter;
    /**
     * Decides whether setHeader writes the three status columns and whether close and updateData
     * stamp the version.
     */
    private boolean statusColumnsToBeWritten = true;
    /**
     * Read by addStatusHeaderCells to hide or show the status columns; setStatusColumn sets it.
     */
    private boolean statusColumnsHidden = true;

    protected AbstractExcelWorkbookWriter(W workbook, OutputStream outputStream) {
        this.workbook = workbook;
        this.outputStream = outputStream;

        int numberOfSheets = workbook.getNumberOfSheets();

        // The loop stops at the first sheet whose name is not "enums", so the lookup sheet is
        // never the target even when it comes first.
        for (int i = 0; i < numberOfSheets; i++) {
            Sheet candidateSheet = workbook.getSheetAt(i);
            if (!(ENUMS_SHEET.equals(candidateSheet.getSheetName()))) {
                this.sheet = candidateSheet;
                break;
            }
        }

        // Runs in the constructor so the description is present whatever is written later.
        setVersion();
    }

    /**
     * Instantiate cell styles for the different Excel formatted types e.g. {@link FieldType#DATE}, {@link FieldType#TIME}, {@link FieldType#UTC}, {@link FieldType#TEXT}.
     */
    private void createStyles() {
        // Each call builds a new set of styles in the workbook and overwrites the map entries, so
        // only the most recent set is used afterwards.
        final DataFormat dataFormat = getCreationHelper().createDataFormat();
        final CellStyle timeStyle = getWorkbook().createCellStyle();
        timeStyle.setDataFormat(dataFormat.getFormat(TIME_FORMAT));
        cellStyles.put(FieldType.TIME, timeStyle);
        final CellStyle dateStyle = getWorkbook().createCellStyle();
        dateStyle.setDataFormat(dataFormat.getFormat(DATE_FORMAT));
        cellStyles.put(FieldType.DATE, dateStyle);
        final CellStyle utcStyle = getWorkbook().createCellStyle();
        utcStyle.setDataFormat(dataFormat.getFormat(UTC_FORMAT));
        cellStyles.put(FieldType.UTC, utcStyle);
        final CellStyle textStyle = getWorkbook().createCellStyle();
        textStyle.setWrapText(true);
        cellStyles.put(FieldType.TEXT, textStyle);
        // Each key style clones its type style before adding the grey fill, so key date and time
        // columns keep their number format.
        for (Entry<FieldType, CellStyle> entry : cellStyles.entrySet()) {
            final CellStyle keyStyle = workbook.createCellStyle();
            keyStyle.cloneStyleFrom(entry.getValue());
            keyStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            keyStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            keyCellStyles.put(entry.getKey(), keyStyle);
        }
        defaultKeyCellStyle = getWorkbook().createCellStyle();
        defaultKeyCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        defaultKeyCellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
        // Green, yellow and red fills for the import message types, exposed to subclasses through
        // getStatusCellStyles.
        final CellStyle infoStatusStyle = getWorkbook().createCellStyle();
        infoStatusStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        infoStatusStyle.setFillForegroundColor(IndexedColors.GREEN.getIndex());
        final CellStyle warningStatusStyle = getWorkbook().createCellStyle();
        warningStatusStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        warningStatusStyle.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        final CellStyle errorStatusStyle = getWorkbook().createCellStyle();
        errorStatusStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        errorStatusStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
        statusCellStyles.put(MessageType.info, infoStatusStyle);
        statusCellStyles.put(MessageType.warning, warningStatusStyle);
        statusCellStyles.put(MessageType.error, errorStatusStyle);

        // Left blank here; changeSensitivityStyle sets its fill and font from the first column
        // that has a sensitivity.
        sensitivityCellStyle = (XSSFCellStyle) getWorkbook().createCellStyle();

        sensitivityFont = (XSSFFont) getWorkbook().createFont();
        sensitivityFont.setFontHeightInPoints((short) SENSITIVITY_FONT_HEIGHT);
        sensitivityFont.setBold(true);

        // Cloning the text style keeps wrapping, and the red fill is added on top.
        errorTextStyle = getWorkbook().createCellStyle();
        errorTextStyle.cloneStyleFrom(textStyle);
        errorTextStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        errorTextStyle.setFillForegroundColor(IndexedColors.RED.getIndex());
    }

    public W getWorkbook() {
        return workbook;
    }

    /**
     * Instantiate the styles for header cells (plain and key, left and right aligned).
     */
    public void createHeaderStyle() {
        // Key headers use white bold text on a brown fill, and plain headers use brown bold text
        // with no fill.
        headerStyle = workbook.createCellStyle();
        final Font headerFont = workbook.createFont();
        headerFont.setColor(IndexedColors.BROWN.getIndex());
        headerFont.setBold(true);
        headerStyle.setFont(headerFont);
        headerKeyStyle = workbook.createCellStyle();
        final Font headerFontKey = workbook.createFont();
        headerFontKey.setColor(IndexedColors.WHITE.getIndex());
        headerFontKey.setBold(true);
        headerKeyStyle.setFont(headerFontKey);
        headerKeyStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        headerKeyStyle.setFillForegroundColor(IndexedColors.BROWN.getIndex());
        // The right-aligned variants are clones, so they differ from their source only in
        // alignment; determineHeaderStyle picks them for numeric, date and time columns so the
        // headers line up with the values.
        headerStyleRight = workbook.createCellStyle();
        headerStyleRight.cloneStyleFrom(headerStyle);
        headerStyleRight.setAlignment(HorizontalAlignment.RIGHT);
        headerKeyStyleRight = workbook.createCellStyle();
        headerKeyStyleRight.cloneStyleFrom(headerKeyStyle);
        headerKeyStyleRight.setAlignment(HorizontalAlignment.RIGHT);
    }

    public void createLockedStyle() {
        // In Excel, the locked flag only takes effect once the sheet is protected.
        lockedStyle = workbook.createCellStyle();
        lockedStyle.setLocked(true);
    }

    /**
     * Instantiate the style for the status header cells.
     */
    public void createStatusHeaderStyle() {
        // An italic brown font sets the status headers apart from the bold data headers.
        statusHeaderStyle = workbook.createCellStyle();
        final Font headerFont = workbook.createFont();
        headerFont.setColor(IndexedColors.BROWN.getIndex());
        headerFont.setItalic(true);
        statusHeaderStyle.setFont(headerFont);
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void newSheet(String sheetName) {
        sheet = workbook.createSheet(sheetName);
        // The styles are built after the sheet is set because getCreationHelper reaches the
        // workbook through the sheet the first time it is called.
        createStyles();
    }

    public void setStatusColumnsToBeWritten(boolean toBeSet) {
        // Must be set before setHeader, which uses it to choose a first data column of 3 or 0.
        statusColumnsToBeWritten = toBeSet;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void setStatusColumn(ImportResult importResult) {
        // Only null versus non-null matters: a null result hides the status columns and any result
        // shows them. setHeader reads this through addStatusHeaderCells, so it must be called
        // first.
        statusColumnsHidden = (importResult == null);
    }

    /**
     * @param cfStylesMap
     *            the cfStyles to set
     */
    public void setConditionalFormattingStyles(Map<String, ConditionalFormattingStyle> cfStylesMap) {
        // Combined styles already built and cached by createCellStyle are not rebuilt when this
        // map is replaced.
        this.conditionalFormatStyles = cfStylesMap;
    }

    public void createCellStyles(List<LineColumn> lineColumns) {

        // One fresh base style per LineColumn; a LineColumn equal to an earlier one replaces that
        // entry.
        for (LineColumn lineColumn : lineColumns) {
            final XSSFCellStyle cellStyle = (XSSFCellStyle) getWorkbook().createCellStyle();
            setCellStyles(lineColumn, cellStyle);
            lineColumnCellStyles.put(lineColumn, cellStyle);
        }
    }

    private void setCellStyles(LineColumn lineColumn, final XSSFCellStyle cellStyle) {
        // set the background color
        if (lineColumn.getBgColor() != null) {
            // Colours are parsed with Color.decode, which accepts strings such as "#FF0000" or
            // "0xFF0000" and throws NumberFormatException for anything else.
            final Color bgColor = Color.decode(lineColumn.getBgColor());
            cellStyle.setFillForegroundColor(new XSSFColor(bgColor));
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }
        // Each style gets its own font object, so createCellStyle can change this font without
        // touching any other style.
        final XSSFFont cellFont = (XSSFFont) getWorkbook().createFont();
        cellFont.setFontName(lineColumn.getFontName());
        cellFont.setItalic(lineColumn.isItalics());
        cellFont.setFontHeight(lineColumn.getFontSize());
        if (lineColumn.getFgColor() != null) {
            final Color fgColor = Color.decode(lineColumn.getFgColor());
            cellFont.setColor(new XSSFColor(fgColor));
        }
        cellFont.setBold(lineColumn.isBold());
        // An underline value of 1 is a single underline and 0 is none.
        cellFont.setUnderline(lineColumn.isUnderline() ? (byte) 1 : (byte) 0);
        cellStyle.setFont(cellFont);
        // Each border side is set only when the LineColumn defines it, with its own colour decoded
        // from hex.
        FieldBorder border = lineColumn.getBorderTop();
        if (border != null) {
            cellStyle.setBorderTop(getBorderStyle(border));
            cellStyle.setTopBorderColor(new XSSFColor(Color.decode(border.getBorderColor())));
        }
        border = lineColumn.getBorderLeft();
        if (border != null) {
            cellStyle.setBorderLeft(getBorderStyle(border));
            cellStyle.setLeftBorderColor(new XSSFColor(Color.decode(border.getBorderColor())));
        }
        border = lineColumn.getBorderRight();
        if (border != null) {
            cellStyle.setBorderRight(getBorderStyle(border));
            cellStyle.setRightBorderColor(new XSSFColor(Color.decode(border.getBorderColor())));
        }
        border = lineColumn.getBorderBottom();
        if (border != null) {
            cellStyle.setBorderBottom(getBorderStyle(border));
            cellStyle.setBottomBorderColor(new XSSFColor(Color.decode(border.getBorderColor())));
        }
        // Only "centered" and "right" change the horizontal alignment, ignoring case; any other
        // value keeps the default.
        if (lineColumn != null) {
            cellStyle.setVerticalAlignment(VerticalAlignment.TOP);
            if (StringUtils.isNotEmpty(lineColumn.getAlign())) {
                if (lineColumn.getAlign().equalsIgnoreCase("centered")) {
                    cellStyle.setAlignment(HorizontalAlignment.CENTER);
                } else if (lineColumn.getAlign().equalsIgnoreCase("right")) {
                    cellStyle.setAlignment(HorizontalAlignment.RIGHT);
                }
                // Wrapping is nested in the alignment check, so a multi-line column without an
                // align value does not wrap.
                if (lineColumn.getMultiLine() != null) {
                    cellStyle.setWrapText(true);
                }
            }
        }
    }

    /**
     * @param field
     * @return BorderStyle
     */
    private BorderStyle getBorderStyle(FieldBorder field) {

        // Maps the model's border style to POI's; any value not listed falls back to THIN.
        switch (field.getBorderStyle()) {
        case DASHED:
            return BorderStyle.DASHED;
        case DOTTED:
            return BorderStyle.DOTTED;
        case THIN:
            return BorderStyle.THIN;
        case MEDIUM:
            return BorderStyle.MEDIUM;
        case THICK:
            return BorderStyle.THICK;
        default:
            return BorderStyle.THIN;
        }
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void setHeader(Column... columns) {
        // Row layout: an optional sensitivity row, then the header row, with data columns placed
        // after the optional status columns.
        boolean isSensitivitySet = false;
        Row sensitivityRow = null;
        Row headerNameRow = null;

        columnIndices = new HashMap<>();

        EnumSheetBuilder enumsSheetBuilder = null;

        // Any column with a sensitivity reserves a sensitivity row at row 0, with the header
        // moved to row 1. The sensitivity branch below writes into that row.
        boolean hasSensitivity = false;
        for (Column column : columns) {
            hasSensitivity |= column.getSensitivity() != null;
        }
        // When any column has a sensitivity the header moves down one row, for example the
        // sensitivity text in row 0 and the column names in row 1.
        if (hasSensitivity) {
            sensitivityRow = sheet.createRow(0);
            headerNameRow = sheet.createRow(1);
        } else {
            headerNameRow = sheet.createRow(0);
        }

        // With status columns the data starts at index 3, so columns[0] goes to column D,
        // columns[1] to E, and so on.
        int firstDataColumn = 0;
        if (statusColumnsToBeWritten) {
            addStatusHeaderCells(headerNameRow);
            firstDataColumn = STATUS_COLUMN_HEADERS.length;
        }

        for (int i = 0; i < columns.length; i++) {
            final Column column = columns[i];
            // This map is what addRecordsToWorksheet and createTemporaryRow use later to place
            // each field.
            columnIndices.put(column, i + firstDataColumn);

            final Cell columnHeaderNameCell = headerNameRow.createCell(i + firstDataColumn, Cell.CELL_TYPE_STRING);
            columnHeaderNameCell.setCellValue(column.getDescription());
            columnHeaderNameCell.setCellStyle(determineHeaderStyle(column));

            addCellComment(column, columnHeaderNameCell);

            // The enums sheet is created on the first column with an enum in this call, and add
            // skips domains it has already written.
            if (column.getEnum() != null) {

                if (enumsSheetBuilder == null) {
                    enumsSheetBuilder = new EnumSheetBuilder();
                }
                enumsSheetBuilder.add(column.getEnum());
            }

            // ENUM columns get a validation range from row 1 down to the last Excel 2007 row, in
            // their own column, under the named list for their domain.
            if (column.getType() == FieldType.ENUM) {

                Integer columnPos = columnIndices.get(column);

                enums.get(column.getEnum().getDomain()).addCellRangeAddress(1, columnPos, SpreadsheetVersion.EXCEL2007.getLastRowIndex(),
                        columnPos);
            }

            // A default column style makes cells without their own style, such as empty ones, use
            // the type's format or the grey key fill; types with no style leave the column
            // unstyled.
            final CellStyle columnCellStyle = determineColumnStyle(column);

            if (columnCellStyle != null) {
                sheet.setDefaultColumnStyle(i + firstDataColumn, columnCellStyle);
            }

            // The first sensitive column sets the shared banner colours and writes the
            // description; later sensitive columns only get blank cells in the same style, so the
            // text appears once at the left of the coloured strip.
            if (column.getSensitivity() != null) {
                if (!isSensitivitySet) {
                    // Blank, unstyled cells fill the status columns of the banner row when those
                    // columns are written.
                    if (statusColumnsToBeWritten) {
                        for (int j = 0; j < STATUS_COLUMN_HEADERS.length; j++) {
                            sensitivityRow.createCell(j, Cell.CELL_TYPE_BLANK);
                        }
                    }
                    changeSensitivityStyle(column);
                    Cell sensitivityCell = createSensitivityCell(sensitivityRow, i + firstDataColumn);
                    sensitivityCell.setCellValue(column.getSensitivity().getDescription());
                } else {
                    createSensitivityCell(sensitivityRow, i + firstDataColumn);
                }
                isSensitivitySet = true;
            }
        }
    }

    private Cell createSensitivityCell(Row row, int column) {
        // The cell starts blank; only the first sensitive column gets a description in setHeader.
        Cell sensitivityCell = row.createCell(column, Cell.CELL_TYPE_BLANK);
        sensitivityCell.setCellStyle(sensitivityCellStyle);
        return sensitivityCell;
    }

    private void changeSensitivityStyle(Column column) {
        // This changes the one shared style, so every banner cell, including ones created earlier,
        // takes these colours.
        sensitivityCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        Color bgColor = getColor(column.getSensitivity().getBackgroundColor());
        sensitivityCellStyle.setFillForegroundColor(new XSSFColor(bgColor));
        Color fgColor = getColor(column.getSensitivity().getForegroundColor());
        sensitivityFont.setColor(new XSSFColor(fgColor));
        sensitivityCellStyle.setFont(sensitivityFont);
    }

    /**
     * Values from -2 to -22 denote system colours of the current look and feel; any other value is an RGB colour.
     */
    private Color getColor(int color) {
    	Color newColor = null;
    	// Values from -22 to -2 read a named colour from the current look and feel; any other
    	// value is treated as packed RGB.
    	if (color <= -2 && color >= -22) {
	        UIDefaults defaults = UIManager.getLookAndFeel().getDefaults();
	        switch (color) {
	            case -2: newColor = defaults.getColor("scrollbar"); break;
	            case -3: newColor = defaults.getColor("desktop"); break;
	            case -4: newColor = defaults.getColor("activeCaption"); break;
	            case -5: newColor = defaults.getColor("inactiveCaption"); break;
	            case -6: newColor = defaults.getColor("menu"); break;
	            case -7: newColor = defaults.getColor("window"); break;
	            case -8: newColor = defaults.getColor("windowBorder");break;
	            case -9: newColor = defaults.getColor("menuText"); break;
	            case -10: newColor = defaults.getColor("windowText"); break;
	            case -11: newColor = defaults.getColor("activeCaptionText"); break;
	            case -12: newColor = defaults.getColor("activeCaptionBorder"); break;
	            case -13: newColor = defaults.getColor("inactiveCaptionBorder"); break;
	            case -14: newColor = defaults.getColor("desktop"); break;
	            case -15: newColor = defaults.getColor("textHighlight"); break;
	            case -16: newColor = defaults.getColor("textHighlightText"); break;
	            case -17: newColor = defaults.getColor("control"); break;
	            case -18: newColor = defaults.getColor("controlShadow"); break;
	            case -19: newColor = defaults.getColor("textInactiveText"); break;
	            case -20: newColor = defaults.getColor("controlText"); break;
	            case -21: newColor = defaults.getColor("inactiveCaptionText"); break;
	            case -22: newColor = defaults.getColor("controlHighlight"); break;
	        }
    	} else {
    		// new Color(int) uses the low 24 bits as RGB and is fully opaque, so 0xFF0000 is red
    		// and -1 is white.
    		newColor = new Color(color);
    	}
    	// A look-and-feel key that has no colour gives null, and red is used in that case.
    	return (newColor != null) ? newColor : Color.RED;
    }

    /**
     * Adds a comment to a header cell with the neccessary information required to interact with Landmark (via the upload stage).
     *
     * @param column
     * @param cell
     */
    private void addCellComment(Column column, Cell cell) {
        // For a key column named "id" with no element, session or enum, the comment is "name: id",
        // a "type: " line with the type's field name, and "primaryKey: true", each on its own
        // line.
        String cellComment = COMMENT_NAME + column.getName();

        // Determines if element exists
        if (column.getElementNumber() != null) {
            cellComment += COMMENT_EOL + COMMENT_ELEMENT + column.getElementNumber();
        }

        cellComment += COMMENT_EOL + COMMENT_TYPE + column.getType().getFieldName();

        // Determines if primary key exists
        if (column.isPartOfPrimaryKey()) {
            cellComment += COMMENT_EOL + COMMENT_PRIM_KEY + "true";
        }

        // Determines if session exists
        if (column.getSessionName() != null) {
            // The prefix shows whether the session belongs to the header or is a plain session.
            cellComment += COMMENT_EOL + (column.isHeaderSession() ? COMMENT_HEADER_SESSION : COMMENT_SESSION) + column.getSessionName();
        }

        // Determines if an enum exists
        if (column.getEnum() != null) {
            cellComment += COMMENT_EOL + COMMENT_DOMAIN + column.getEnum().getDomain();
        }

        // The comment is anchored at the header cell's own row and column, through the sheet's
        // cached drawing and creation helper.
        cell.setCellComment(CellCommentHelper.createCellComment(getDrawingPatriarch(), getCreationHelper(), cellComment, cell.getRowIndex(),
                cell.getColumnIndex()));
    }

    private void addStatusHeaderCells(Row row) {
        int columnIndex = 0;
        for (int i = 0; i < STATUS_COLUMN_HEADERS.length; i++) {
            // Status headers always occupy columns 0 to 2 of the given row, and each of those
            // columns is hidden or shown as statusColumnsHidden says.
            final Cell columnHeaderStatusCell = row.createCell(columnIndex++, Cell.CELL_TYPE_STRING);
            row.getSheet().setColumnHidden(columnHeaderStatusCell.getColumnIndex(), statusColumnsHidden);
            columnHeaderStatusCell.setCellValue(getStatusColumnHeader(i));
            columnHeaderStatusCell.setCellStyle(statusHeaderStyle);
        }
    }

    private String getStatusColumnHeader(int index) {
        return STATUS_COLUMN_HEADERS[index];
    }

    /**
     * Builds the "enums" sheet two columns per domain: row 0 holds the domain name, row 1 the
     * "value" and "description" headers, and each following row one constant's key and
     * description.
     */
    private class EnumSheetBuilder {

        private final Sheet enumsSheet;

        private final Row headerRow;

        private final Row nameRow;

        /**
         * Left column of the next domain; it moves right by two after each new domain.
         */
        private int currentColumnIndex;

        /**
         * Highest row created so far, so later domains reuse rows that earlier domains already
         * made instead of recreating them.
         */
        private int maxRowNumber;

        EnumSheetBuilder() {

            enumsSheet = workbook.createSheet(ENUMS_SHEET);

            nameRow = enumsSheet.createRow(0);
            headerRow = enumsSheet.createRow(1);
        }

        public void add(com.branerix.spreadsheet.model.Enum e) {

            // A domain already in the map is skipped, so it is written and named only once.
            if (!enums.containsKey(e.getDomain())) {
                enums.put(e.getDomain(), new CellRangeAddressList());

                nameRow.createCell(currentColumnIndex, Cell.CELL_TYPE_STRING).setCellValue(e.getDomain());

                headerRow.createCell(currentColumnIndex, Cell.CELL_TYPE_STRING).setCellValue(ENUMS_HEADER_VALUE);
                headerRow.createCell(currentColumnIndex + 1, Cell.CELL_TYPE_STRING).setCellValue(ENUMS_HEADER_DESCRIPTION);

                int rowIndex = 2;
                for (Entry<Integer, String> enumEntry : e.getConstants().entrySet()) {
                    Row row;
                    // Creating a row that already exists would replace it and drop the earlier
                    // domains' cells, so existing rows are fetched instead.
                    if (rowIndex > maxRowNumber) {
                        row = enumsSheet.createRow(rowIndex);
                        maxRowNumber = rowIndex;
                    } else {
                        row = enumsSheet.getRow(rowIndex);
                    }
                    rowIndex++;
                    row.createCell(currentColumnIndex, Cell.CELL_TYPE_NUMERIC).setCellValue(enumEntry.getKey());
                    row.createCell(currentColumnIndex + 1, Cell.CELL_TYPE_STRING).setCellValue(enumEntry.getValue());
                }

                // The workbook name equals the domain and points at the description column only;
                // for the first domain with three constants it refers to 'enums'!$B$3:$B$5.
                Name name = enumsSheet.getWorkbook().createName();
                name.setNameName(e.getDomain());
                name.setRefersToFormula("'" + enumsSheet.getSheetName() + "'!"
                        + new CellReference(2, currentColumnIndex + 1, true, true).formatAsString() + COLON
                        + new CellReference(1 + e.getConstants().size(), currentColumnIndex + 1, true, true).formatAsString());

                currentColumnIndex += 2;
            }
        }
    }

    /**
     * This adds a row of data to the results sheet. The {@link #setHeader(Column...)} must be called before calling this method.
     *
     *
     * @param fields
     */
    private void addRecordsToWorksheet(Field... fields) {
        // Each call appends one row below the current last row of the target sheet.
        final int newRowNum = sheet.getLastRowNum() + 1;
        final Row row = sheet.createRow(newRowNum);

        for (Field field : fields) {
            // The POI cell type follows the value's Java class, and a null value gives a blank
            // cell.
            final int cellType = deriveColumnTypeInt(field);
            final Column fieldColumn = field.getColumn();
            if (null != fieldColumn) {
                Integer columnIndex = columnIndices.get(fieldColumn);
                final Cell cell = row.createCell(columnIndex, cellType);
                deriveAndSetCellValue(cell, field);
            } else {
                // Fields with no column are logged and left out of the row.
                LOGGER.severe("Could not find a column relating to [" + field.getValue() + "]");
            }
        }
    }

    /**
     * Auto-size (auto-fit) each cell (set the width of the cell so it is large enough to display the contents).
     *
     */
    private void autoSize(Sheet passedSheet) {
        // Auto-fit needs content, so the sample row is written first and removed after the columns
        // are sized.
        createTemporaryRow();
        final Row row = passedSheet.getRow(passedSheet.getFirstRowNum());

        // Every column up to the last cell of the first row is sized; getLastCellNum is one past
        // the last index, so the loop stops in time.
        for (short columnIndex = 0; columnIndex < row.getLastCellNum(); columnIndex++) {
            passedSheet.autoSizeColumn(columnIndex);
        }

        // This assumes the temporary row is the last row, which holds because
        // addRecordsToWorksheet always appends.
        passedSheet.removeRow(passedSheet.getRow(passedSheet.getLastRowNum()));
    }

    /**
     * The spreadsheet column auto-sizing capability requires some content. As a result, a temporary row is created (and then removed) with the maximum value for each cell. This
     * addresses the auto-sizing issue, so that cells (with long text) are not cut-off (as they are in some cases related to strings).
     *
     */
    private void createTemporaryRow() {
        final List<Field> fields = new ArrayList<Field>();

        // One sample field per header column, placed through the same column-to-index map that
        // real records use.
        for (Entry<Column, Integer> entry : columnIndices.entrySet()) {
            final Column column = entry.getKey();

            final Field field = new Field();
            field.setValue(getMaximumValueFor(column));
            field.setColumn(column);
            fields.add(field);
        }

        addRecordsToWorksheet(fields.toArray(new Field[fields.size()]));
    }

    private Object getMaximumValueFor(Column column) {
        Object value = null;
        // DATE and UTC samples use the current time; types not listed, such as MULTIBYTESTRING,
        // get null.
        final Calendar calendar = Calendar.getInstance();

        switch (column.getType()) {
        case BYTE:
            value = MAX_BYTE_VALUE;
            break;
        case TIME:
            value = MAX_TIME_VALUE;
            break;
        case DATE:
        case UTC:
            value = calendar.getTime();
            break;
        case STRING:
            // A STRING column of length 25 gets 25 'X' characters, and one with no length gets 10.
            value = StringUtils.leftPad("", getLengthFor(column, DEFAULT_STRING_LENGTH), DEFAULT_STRING_VALUE);
            break;
        case TEXT:
            value = StringUtils.leftPad("", getLengthFor(column, DEFAULT_TEXT_WIDTH), DEFAULT_STRING_VALUE);
            break;
        case DOUBLE:
        case FLOAT:
            value = MAX_DOUBLE_FLOAT_VALUE;
            break;
        case ENUM:
            value = getLongestEnumValueFor(column);
            break;
        case INTEGER:
            value = MAX_INTEGER_VALUE;
            break;
        case LONG:
            value = MAX_LONG_VALUE;
            break;
        default:
            break;
        }
        return value;
    }

    private int getLengthFor(Column column, int defaultLength) {
        // A column length over 1000 falls back to the default, so 5000 becomes 10 for STRING or 80
        // for TEXT.
        int length = defaultLength;
        if (column.getLength() != null) {
            length = column.getLength();
            if (length > 1000) {
                length = defaultLength;
            }
        }
        return length;
    }

    /**
     * This gets the key of the enum constant with the longest description, to allow the column to take it.
     *
     * @param column
     * @return the key of the longest enum constant
     */
    private Object getLongestEnumValueFor(Column column) {
        // Returns the key rather than the text because deriveAndSetCellValue looks up the
        // description from the key. Ties keep the first entry found, and with no non-empty
        // description the result is null.
        int longestSize = 0;
        Object value = null;
        for (Entry<Integer, String> entry : column.getEnum().getConstants().entrySet()) {
            final int stringLength = entry.getValue().length();
            if (stringLength > longestSize) {
                longestSize = stringLength;
                value = entry.getKey();
            }
        }
        return value;
    }

    /**
     * Derive and set per cell type and value.
     *
     * @param passedCell
     * @param field
     * @return {@code Cell}
     */
    private Cell deriveAndSetCellValue(Cell passedCell, Field field) {
        final Object fieldValue = field.getValue();

        final FieldType type = field.getColumn().getType();

        // The type style is applied before the value, so date and time numbers display in their
        // format.
        setStyle(passedCell, type);

        switch (type) {
        case BYTE:
        case DOUBLE:
        case FLOAT:
        case INTEGER:
        case LONG:
            final Number valueNumber = (Number) fieldValue;
            // Numbers go through their string form into a double; the Long 888888888 becomes
            // 8.88888888E8.
            passedCell.setCellValue(Double.parseDouble(valueNumber.toString()));
            break;

        case TIME:
            setTimeValueOrEmpty(passedCell, fieldValue);
            break;

        case DATE:
        case UTC:
            setDateValueOrEmpty(passedCell, fieldValue);
            break;

        case STRING:
        case MULTIBYTESTRING:
            passedCell.setCellValue((String) fieldValue);
            break;

        case TEXT:
            passedCell.setCellValue(StringConverter.toDOS((String) fieldValue));
            break;

        case ENUM:
            // The field value is the constant's key; the cell shows the matching description, or
            // null when the key is not in the enum.
            final String enumDescription = field.getColumn().getEnum().getConstants().get(fieldValue);
            passedCell.setCellValue(enumDescription);
            break;

        default:
            // Any FieldType not handled above fails here rather than leaving the cell empty.
            throw new AssertionError("Case statement missing for enum constant \"" + type + "\"");
        }

        return passedCell;
    }

    private CellStyle determineHeaderStyle(Column column) {
        // Numeric, date and time types are right-aligned, as Excel shows their values; key columns
        // then get the brown-fill variants.
        boolean rightAligned = false;

        switch (column.getType()) {
        case BYTE:
        case TIME:
        case DATE:
        case UTC:
        case DOUBLE:
        case FLOAT:
        case INTEGER:
        case LONG:
            rightAligned = true;
            break;
        default:
            break;
        }
        if (column.isPartOfPrimaryKey()) {
            if (rightAligned) {
                return headerKeyStyleRight;
            } else {
                return headerKeyStyle;
            }
        } else {
            if (rightAligned) {
                return headerStyleRight;
            } else {
                return headerStyle;
            }
        }
    }

    /**
     * @param column
     *            the column to determine the style for.
     * @return the CellStyle
     */
    protected CellStyle determineColumnStyle(Column column) {
        CellStyle columnCellStyle = null;

        // Key columns use the grey clone for their type, or the plain grey default for types
        // without one; other columns get their type style, or null when there is none.
        if (column.isPartOfPrimaryKey()) {
            columnCellStyle = getKeyCellStyles().get(column.getType());
            if (columnCellStyle == null) {
                columnCellStyle = defaultKeyCellStyle;
            }
        } else {
            columnCellStyle = getCellStyles().get(column.getType());
        }
        return columnCellStyle;
    }

    protected CellStyle determineColumnCellStyle(Column column) {
        return getColumnCellStyles().get(column);
    }

    protected void addColumnCellStyle(Column column, CellStyle cStyle) {
        CellStyle columnCellStyle = getColumnCellStyles().get(column);
        // The first style registered for a column wins, and later calls for the same column are
        // ignored.
        if (columnCellStyle == null) {
            getColumnCellStyles().put(column, cStyle);
        }
    }

    /**
     * @return cellStyle
     */
    protected XSSFCellStyle determineCellStyle(LineColumn lineColumn) {
        // A non-empty style string gives a combined style cached per LineColumn and per exact
        // string, so "a b" and "b a" are built and stored separately; an empty string returns the
        // base style from createCellStyles.
        String cfStyles = lineColumn.getHierarchicalStyles();
        if (!cfStyles.isEmpty()) {
            if (null == conditionalFormatStylesCache.get(lineColumn)) {
                conditionalFormatStylesCache.put(lineColumn, new HashMap<String, XSSFCellStyle>());
            }
            XSSFCellStyle cellStyle = conditionalFormatStylesCache.get(lineColumn).get(cfStyles);
            if (cellStyle == null) {
                cellStyle = createCellStyle(lineColumn, cfStyles);
            }
            return cellStyle;
        }

        return lineColumnCellStyles.get(lineColumn);
    }

    private XSSFCellStyle createCellStyle(LineColumn lineColumn, String cfStyles) {
        // The base LineColumn attributes go on first, then each space-separated conditional style
        // in order, so a later name overrides an earlier one for the same attribute.
        final XSSFCellStyle cellStyle = (XSSFCellStyle) getWorkbook().createCellStyle();

        setCellStyles(lineColumn, cellStyle);

        for (String style : cfStyles.split(" ")) {
            final ConditionalFormattingStyle cfStyle = conditionalFormatStyles.get(style);
            // Names not found in the conditional style map are skipped.
            if (cfStyle != null) {
                // set the background color
                if (cfStyle.getBgcolor() != null) {
                    final Color bgColor = Color.decode(cfStyle.getBgcolor());
                    cellStyle.setFillForegroundColor(new XSSFColor(bgColor));
                    cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
                }
                if (cfStyle.isItalics() != null) {
                    // getFont returns the font created for this style in setCellStyles, so these
                    // edits stay within this style.
                    cellStyle.getFont().setItalic(cfStyle.isItalics());
                }
                if (cfStyle.isBold() != null) {
                    cellStyle.getFont().setBold(cfStyle.isBold());
                }
                if (cfStyle.isUnderline() != null) {
                    cellStyle.getFont().setUnderline(cfStyle.isUnderline() ? (byte) 1 : (byte) 0);
                }
                // it indicates that the font colour has been specified
                if (cfStyle.getFgcolor() != null) {
                    final Color fgColor = Color.decode(cfStyle.getFgcolor());
                    cellStyle.getFont().setColor(new XSSFColor(fgColor));
                }
                FieldBorder border = cfStyle.getBorderTop();
                if (border != null) {
                    cellStyle.setBorderTop(getBorderStyle(border));
                    cellStyle.setTopBorderColor(new XSSFColor(Color.decode(border.getBorderColor())));
                }
                border = cfStyle.getBorderLeft();
                if (border != null) {
                    cellStyle.setBorderLeft(getBorderStyle(border));
                    cellStyle.setLeftBorderColor(new XSSFColor(Color.decode(border.getBorderColor())));
                }
                border = cfStyle.getBorderRight();
                if (border != null) {
                    cellStyle.setBorderRight(getBorderStyle(border));
                    cellStyle.setRightBorderColor(new XSSFColor(Color.decode(border.getBorderColor())));
                }
                border = cfStyle.getBorderBottom();
                if (border != null) {
                    cellStyle.setBorderBottom(getBorderStyle(border));
                    cellStyle.setBottomBorderColor(new XSSFColor(Color.decode(border.getBorderColor())));
                }
                // Here "center", "right" and "left" are recognised, ignoring case, whereas
                // setCellStyles expects "centered".
                if (StringUtils.isNotEmpty(cfStyle.getHorizontalAlignment())) {
                    if (cfStyle.getHorizontalAlignment().equalsIgnoreCase("center")) {
                        cellStyle.setAlignment(HorizontalAlignment.CENTER);
                    } else if (cfStyle.getHorizontalAlignment().equalsIgnoreCase("right")) {
                        cellStyle.setAlignment(HorizontalAlignment.RIGHT);
                    } else if (cfStyle.getHorizontalAlignment().equalsIgnoreCase("left")) {
                        cellStyle.setAlignment(HorizontalAlignment.LEFT);
                    }
                    // Top alignment and wrapping are applied only when an alignment is given and
                    // the column is multi-line.
                    if (lineColumn.getMultiLine() != null) {
                        cellStyle.setVerticalAlignment(VerticalAlignment.TOP);
                        cellStyle.setWrapText(true);
                    }
                }
            }
        }
        // The inner map already exists because determineCellStyle creates it before calling this
        // method.
        conditionalFormatStylesCache.get(lineColumn).put(cfStyles, cellStyle);
        return cellStyle;
    }

    private void setDateValueOrEmpty(Cell cell, Object date) {
        // A ZeroDate becomes an empty string cell; values that are neither ZeroDate nor Date leave
        // the cell as it is.
        if (date instanceof ZeroDate) {
            cell.setCellValue("");
            cell.setCellType(Cell.CELL_TYPE_STRING);
        } else if (date instanceof Date) {
            // Excel date serials start at 1900, so earlier dates are written as ISO 8601 text such
            // as 1850-06-01T00:00:00Z.
            if (((Date) date).before(YEAR1900)) {
                cell.setCellValue(formatDateTimeISO8601((Date) date));
            } else {
                cell.setCellValue((Date) date);
            }
        }
    }

    private void setTimeValueOrEmpty(Cell cell, Object time) {
        // -1 marks an empty time; values of 0 or more are seconds turned into a fraction of a day,
        // so 3600 becomes 0.041666... and shows as 1:00:00. Other negative values leave the cell
        // untouched.
        if (((Integer) time).intValue() == -1) {
            cell.setCellValue("");
            cell.setCellType(Cell.CELL_TYPE_STRING);
        } else if (((Integer) time).intValue() >= 0) {
            cell.setCellValue(((Integer) time).intValue() / 86400.0);
        }
    }

    /**
     * @param date
     * @return formatted date as String.
     */
    protected String formatDateTimeISO8601(Date date) {
        return getISO8601Formatter().format(date);
    }

    /**
     * Returns the lazily created ISO 8601 format.
     *
     * @return DateFormat
     */
    private DateFormat getISO8601Formatter() {
        // The formatter is built on first use and reused; SimpleDateFormat keeps internal state,
        // so calls on one writer must not overlap across threads.
        if (iso8601formatter == null) {
            iso8601formatter = createISO8601Format();
        }
        return iso8601formatter;
    }

    /**
     * Create an ISO 8601 date format.
     *
     * @return DateFormat with ISO 8601.
     */
    public static DateFormat createISO8601Format() {
        // The literal 'Z' matches the output only because the zone is set to GMT on the next line.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    /**
     * Sets the style
     *
     * @param passedCell
     * @param type
     */
    private void setStyle(Cell passedCell, FieldType type) {
        // Only types with an entry in cellStyles change the cell's style; other cells keep the
        // style they already have.
        final CellStyle cellStyle = getCellStyles().get(type);

        if (cellStyle != null) {
            passedCell.setCellStyle(cellStyle);
        }
    }

    /**
     * Derive the field type. This uses the class of the field value.
     *
     * @param field
     * @return the derived field type as an int.
     */
    private int deriveColumnTypeInt(Field field) {
        // Dates count as numeric because Excel stores them as serial numbers; null and any other
        // class give a blank cell.
        int columnTypeInt = Cell.CELL_TYPE_BLANK;
        if (field.getValue() instanceof Number) {
            columnTypeInt = Cell.CELL_TYPE_NUMERIC;
        } else if (field.getValue() instanceof String) {
            columnTypeInt = Cell.CELL_TYPE_STRING;
        } else if (field.getValue() instanceof Boolean) {
            columnTypeInt = Cell.CELL_TYPE_BOOLEAN;
        } else if (field.getValue() instanceof Date) {
            columnTypeInt = Cell.CELL_TYPE_NUMERIC;
        }
        return columnTypeInt;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException {
        // Validation and the version stamp are added before sizing and writing; the output stream
        // is written to but not closed here.
        addValidation();
        if (statusColumnsToBeWritten) {
            VersionUtil.setVersion(sheet, getDrawingPatriarch(), getCreationHelper());
        }
        autoSize(sheet);
        workbook.write(outputStream);
    }

    /**
     * Prepares the sheet as close does, without writing; the sheet must be an SXSSFSheet or the
     * cast fails.
     */
    public void updateData() {
        addValidation();
        if (statusColumnsToBeWritten) {
            VersionUtil.setVersion(sheet, getDrawingPatriarch(), getCreationHelper());
        }
        ((SXSSFSheet) sheet).trackAllColumnsForAutoSizing();
        // SXSSF can only auto-size columns it tracks, so tracking is switched on around the sizing
        // and off again after it.
        autoSize(sheet);
        ((SXSSFSheet) sheet).untrackAllColumnsForAutoSizing();
    }

    private void setVersion() {
        POIXMLProperties xmlProps = null;

        // A streaming workbook keeps its properties in the wrapped XSSF workbook; a workbook of
        // any other type gets no description.
        if (workbook instanceof SXSSFWorkbook) {
            SXSSFWorkbook wb = (SXSSFWorkbook) workbook;
            xmlProps = wb.getXSSFWorkbook().getProperties();
        } else if (workbook instanceof XSSFWorkbook) {
            XSSFWorkbook wb = (XSSFWorkbook) workbook;
            xmlProps = wb.getProperties();
        }

        if (null != xmlProps) {
            CoreProperties coreProps = xmlProps.getCoreProperties();
            coreProps.setDescription(APP_VERSION);
        }
    }

    private void addValidation() {
        if (!enums.isEmpty()) {
            for (Entry<String, CellRangeAddressList> entry : enums.entrySet()) {
                // The list constraint names the workbook name that EnumSheetBuilder created for
                // the domain, so each dropdown offers that domain's descriptions.
                final DataValidationConstraint validationConstraint = sheet.getDataValidationHelper().createFormulaListConstraint(entry.getKey());
                final DataValidation validation = sheet.getDataValidationHelper().createValidation(validationConstraint, entry.getValue());
                validation.setShowErrorBox(true);
                validation.setShowPromptBox(true);
                sheet.addValidationData(validation);
            }
        }
    }

    /**
     * @return the Drawing
     */
    private Drawing getDrawingPatriarch() {
        // Created on first use and then reused, so every header comment is drawn on one drawing.
        if (drawingPatriarch == null) {
            drawingPatriarch = sheet.createDrawingPatriarch();
        }
        return drawingPatriarch;
    }

    private CreationHelper getCreationHelper() {
        if (creationHelper == null) {
            // Cached after first use; it comes from the workbook of the sheet current at that
            // moment.
            creationHelper = sheet.getWorkbook().getCreationHelper();
        }
        return creationHelper;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("sheet", sheet).toString();
    }

    protected Sheet getSheet() {
        return sheet;
    }

    /**
     * @return the headerStyle
     */
    protected CellStyle getHeaderStyle() {
        return headerStyle;
    }

    /**
     * @return the defaultKeyCellStyle
     */
    protected CellStyle getKeyStyle() {
        return defaultKeyCellStyle;
    }

    /**
     * @return the errorTextStyle
     */
    protected CellStyle getErrorTextStyle() {
        return errorTextStyle;
    }

    /**
     * @return the cellStyles
     */
    protected Map<FieldType, CellStyle> getCellStyles() {
        // Returns the live map, so changes made by a subclass affect setStyle and
        // determineColumnStyle.
        return cellStyles;
    }

    /**
     * @return the columnCellStyles
     */
    protected Map<Column, CellStyle> getColumnCellStyles() {
        return columnCellStyles;
    }

    /**
     * @return the keyCellStyles
     */
    protected Map<FieldType, CellStyle> getKeyCellStyles() {
        return keyCellStyles;
    }

    /**
     * @return the statusCellStyles
     */
    protected Map<MessageType, CellStyle> getStatusCellStyles() {
        return statusCellStyles;
    }

    /**
     * @return the columnIndices
     */
    protected Map<Column, Integer> getColumnIndices() {
        // Null until setHeader has run once.
        return columnIndices;
    }

}
