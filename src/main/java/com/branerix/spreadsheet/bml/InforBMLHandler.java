/*
 * Reads a BML report through SAX callbacks and turns it into workbook records through an
 * IWorkbookWriter. The head declares properties, styles and layouts. Each layout's lines and
 * fields become LineColumn objects, filed in layoutLineColumns by line ID and field position. In
 * the body, each row names a layout line, and its e elements fill the matching LineColumn objects
 * in order. Filled columns gather in rowMap by output row until a change of layout, a repeated or
 * earlier line, or the end of the report flushes them to the writer. The properties element must
 * end before the layouts for exact positioning to apply to them, and the head must end before the
 * body rows.
 */
package com.branerix.spreadsheet.bml;

import com.branerix.spreadsheet.IWorkbookWriter;
import com.branerix.spreadsheet.model.BarCode;
import com.branerix.spreadsheet.model.BarCodeBCD;
import com.branerix.spreadsheet.model.ConditionalFormattingStyle;
import com.branerix.spreadsheet.model.FieldBorder;
import com.branerix.spreadsheet.model.FieldType;
import com.branerix.spreadsheet.model.LineColumn;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.apache.fontbox.ttf.NamingTable;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fontbox.type1.Type1Font;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class handles BML file parsing and workbook creation.
 */
public class InforBMLHandler extends DefaultHandler {
    /**
     * Attribute names read from BML elements; excelOutputSheetName is read on both the report and
     * the row element.
     */
    private static final String SHEET_NAME = "excelOutputSheetName";
    private static final String STYLE_SHEET_CLASS = "class";
    private static final String ID = "id";
    private static final String PERS = "pers";
    private static final String FIELD_TYPE = "fldtype";
    private static final String EXCEL_ROWS = "excelOutputRows";
    private static final String EXCEL_SHEET_BREAK = "excelOutputSheetBreak";
    private static final String EXCEL_ROW = "excelOutputRow";
    private static final String EXCEL_COLUMN = "excelOutputColumn";
    private static final String LAYOUT = "layout";
    private static final String DATA_SHEET_NAME = "data";

    /**
     * When the border attribute is present it sets all four sides and the per-side attributes are
     * ignored, in both fields and styles.
     */
    private static final String BORDER = "border"; //$NON-NLS-1$
    private static final String BORDER_TOP = "bordertop"; //$NON-NLS-1$
    private static final String BORDER_BOTTOM = "borderbottom"; //$NON-NLS-1$
    private static final String BORDER_LEFT = "borderleft"; //$NON-NLS-1$
    private static final String BORDER_RIGHT = "borderright"; //$NON-NLS-1$

    /**
     * Class to hold ReportLayout properties.
     */
    private class ReportLayout {
        /**
         * Comes from excelOutputSheetBreak="yes" and is passed only with the first record of each
         * flush in addRowMap.
         */
        private boolean sheetBreak;
        /**
         * Comes from excelOutputRows; if that is missing or 0 and the layout is not skipped,
         * endLayoutElement sets it to the number of lline elements. initRowMap pre-creates this
         * many empty rows.
         */
        private int numRows;
        /**
         * Set from a row's excelOutputSheetName and read when that layout's rows are flushed.
         */
        private String sheetName;

        ReportLayout(boolean sheetBreak, int numRows) {
            this.sheetBreak = sheetBreak;
            this.numRows = numRows;
        }

        public boolean isSheetBreak() {
            return sheetBreak;
        }

        public int getNumRows() {
            return numRows;
        }

        public void setNumRows(int rows) {
            this.numRows = rows;
        }

        public String getSheetName() {
            return sheetName;
        }

        /**
         * Example: "Q1/Q2: sales" becomes "Q1_Q2_ sales"; a null or empty name stores null.
         */
        public void setSheetName(String rowSheetName) {
            // Replace characters not allowed in sheet names and cut to 31 characters
            this.sheetName = StringUtils.isEmpty(rowSheetName) ? null : StringUtils.left(
                rowSheetName.replaceAll("[\\[\\]/\\?\\*:\\\\]", "_"), 31);
        }
    }

    /**
     * Class to hold RowLayout properties.
     */
    private class RowLayout {
        /**
         * Filled LineColumn objects of the current row, in the order their e elements matched a
         * field.
         */
        private final List<LineColumn> lineColumns;

        public RowLayout() {
            lineColumns = new ArrayList<LineColumn>();
        }

        public List<LineColumn> getLineColumns() {
            return lineColumns;
        }

        public void addLineColumn(LineColumn lineColumn) {
            lineColumns.add(lineColumn);
        }
    }

    /**
     * Turned on by the property useExactPositioning="true" when the properties element ends. Row
     * and layout IDs then get the ".1" suffix, and a pagebreak skips the next row.
     */
    private boolean useExactPositioning = false;
    /**
     * When set, the next row's start and its e values are ignored; endRowElement clears it.
     * Because that row's end still sees the previous row's layout ID, it flushes the pending rows.
     */
    private boolean skipNextRow = false;

    private static final String DEFAULT_FONT = "Arial";

    private static final int DEFAULT_FONT_SIZE = 11;

    private static final String EXACT_POSITIONING_SUFFIX = ".1"; //$NON-NLS-1$

    /**
     * A layout whose ID starts with this prefix is always skipped.
     */
    private static final String FIXED_COLUMN_DUMMY = "fixed.column.dummy";

    /**
     * True between the start of head and the start of body. It decides whether field elements
     * define columns or a barcode amends a row's field.
     */
    private boolean isMetaDataProcessing;

    private static Logger logger = Logger.getLogger(InforBMLHandler.class.getName());

    /**
     * Property name to value. Besides flags, a font name may map to a font file path used to
     * resolve the font's full name.
     */
    private Map<String, String> propertiesMap = new HashMap<String, String>();
    private Map<String, ConditionalFormattingStyle> conditionalFormattingStylesMap =
        new HashMap<String, ConditionalFormattingStyle>();
    /**
     * Caches the resolved full name for each font name, so each font file is read at most once. An
     * unresolved name maps to Arial.
     */
    private Map<String, String> fontNameFullNameMap = new HashMap<String, String>();
    private Map<String, ReportLayout> reportLayoutMap = new HashMap<String, ReportLayout>();
    /**
     * Line ID (or layout ID plus ".1") to a 1-based field position to LineColumn. The same
     * LineColumn objects are refilled for every row of that line. Positions count every field
     * element, including those whose column is 0 or less and so have no entry.
     */
    private Map<String, Map<Integer, LineColumn>> layoutLineColumns = new HashMap<String, Map<Integer, LineColumn>>();
    /**
     * Pending output rows, from 0-based output row to its columns, kept until addRowMap writes and
     * clears them.
     */
    private Map<Integer, List<LineColumn>> rowMap = new HashMap<Integer, List<LineColumn>>();
    private RowLayout currentRowLayout;
    private String layoutLineID;
    /**
     * A row's layout attribute, plus ".1" in exact mode. It must contain a dot, e.g. "L1.2": the
     * part before the last dot is the layout ID and the part after it is the line number.
     */
    private String currentRowLayoutID;
    /**
     * The ID of the last ended row; comparing it with the next row's ID decides when pending rows
     * are flushed.
     */
    private String previousRowLayoutID;
    private int layoutLineFieldIndex;
    private final IWorkbookWriter workbookWriter;
    /**
     * Cleared at every start tag and appended to by characters(), so end handlers see only the
     * text after the latest start tag.
     */
    private final StringBuilder tempValue = new StringBuilder();
    /**
     * True while inside a layout without pers or with pers="no", or one with the dummy prefix; its
     * lines and fields are not registered.
     */
    private boolean skipLayout;
    private String layoutID;
    /**
     * The 1-based position of the latest e in the current row; it is matched against field
     * positions. A skipped row leaves it at 0, which no field uses.
     */
    private int cellValueCount;
    private String cellStyles;
    private String cellDisplayFormat;
    private String layoutStyles;
    private String reportStyles;
    private int layoutLineCount;

    private String sheetName;
    private String reportFontName;

    private String userName;
    /**
     * Replaced by each l_dateformat value and copied onto every cell filled afterwards.
     */
    private String dateformat = "YYMMDD";
    private int reportFontSize;
    /**
     * pwidth is kept as read, while pagewidth and the margins are multiplied by 10 in
     * startReportElement. Only image widths use these values.
     */
    private double pwidth;
    private double pagewidth;
    private double lmargin;
    private double rmargin;

    public InforBMLHandler(IWorkbookWriter workbookWriter) {
        this.workbookWriter = workbookWriter;
    }

    /**
     * Known element names, matched without regard to case; "e" carries one cell value.
     */
    enum Element {
        REPORT("report"),
        LAYOUT("layout"),
        LLINE("lline"),
        SPECIAL("special"),
        FIELD("field"),
        TEXT("text"),
        IMAGE("image"),
        BARCODE("barcode"),
        OPTION("option"),
        BGITIEM("bgitem"),
        CELLVALUE("e"),
        PAGEBREAK("pagebreak"),
        EMPTYLINE("emptyline"),
        DISPLAYFORMATS("displayformats"),
        DATEFORMAT("dateformat"),
        LDATEFORMAT("l_dateformat"),
        CDATEFORMAT("c_dateformat"),
        FORMATTEDDATE("formatted_date"),
        CFORMATTEDDATE("c_formatted_date"),
        DATESEP("datesep"),
        TIMESEP("timesep"),
        RADIXCHAR("radixchar"),
        THOUSEP("thousep"),
        OVERFLOWCH("overflow_ch"),
        USERINFO("user_info"),
        LOCALE("locale"),
        BIDI("bidi"),
        USER("user"),
        HEAD("head"),
        BODY("body"),
        DISPLAY("display"),
        SORTGROUP("sortgroup"),
        PROPERTIES("properties"),
        PROPERTY("property"),
        STYLE("style"),
        STYLES("styles"),
        CONDITIONAL_FORMATS("conditional_formats"),
        CONDITIONAL_FORMAT("conditional_format"),
        INPUTFIELDS("input_fields"),
        INPUTFIELD("input_field"),
        ROWS("rows"),
        ROW("row"),
        ERROR("error");

        private final String elementName;

        Element(String elementName) {
            this.elementName = elementName;
        }

        /**
         * Scans every constant in turn. An unknown or null name is logged as SEVERE and yields
         * null, which startElement and endElement ignore.
         */
        public static Element fromName(String elementName) {
            Element element = null;
            for (Element e : values()) {
                if (e.getElementName().equalsIgnoreCase(elementName)) {
                    element = e;
                    break;
                }
            }
            if (element == null) {
                logger.log(Level.SEVERE, "Invalid BML.", new IllegalArgumentException("Invalid element " + elementName));
            }
            return element;
        }

        public String getElementName() {
            return elementName;
        }
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Reset before dispatch, so text from before a nested start tag never reaches the end
        // handler.
        tempValue.setLength(0);

        Element element = Element.fromName(qName);

        if (element == null) {
            return;
        }

        switch (element) {
        case REPORT:
            startReportElement(attributes);
            break;

        case HEAD:
            isMetaDataProcessing = true;
            startHeadElement(attributes);
            break;

        case USER:
            userName = attributes.getValue("value");

            workbookWriter.setAuthor(userName);
            break;

        case PROPERTY:
            startPropertyElement(attributes);
            break;

        case STYLE:
            startStyleElement(attributes);
            break;

        case LAYOUT:
            // In exact mode the field position is reset for the whole layout. Any lline inside
            // still switches layoutLineID and resets the position.
            layoutLineCount = 0;

            if (useExactPositioning) {
                layoutLineFieldIndex = 0;
            }

            startLayoutElement(attributes);
            break;

        case LLINE:
            // Lines of skipped layouts are neither counted nor registered, so their fields have no
            // map.
            if (!skipLayout) {
                layoutLineCount++;
                layoutLineFieldIndex = 0;

                startLayoutLineElement(attributes);
            }
            break;

        case FIELD:
        case SPECIAL:
        case IMAGE:
        case BARCODE:
            // Fields are read in the head only; in the body, skipLayout still holds the last
            // layout's state, and a barcode there amends the row's field.
            if (!skipLayout && isMetaDataProcessing) {
                layoutLineFieldIndex++;
                startFieldElement(getTypeFromElement(element, attributes), attributes);
            } else {
                if (!isMetaDataProcessing) {
                    if (getTypeFromElement(element, attributes) == FieldType.BARCODE) {
                        startBarcodeElement(attributes);
                    }
                }
            }
            break;

        case OPTION:
            startOptionElement(attributes);
            break;

        case BODY:
            isMetaDataProcessing = false;
            break;

        case LDATEFORMAT:
            startDateFormatElement(attributes);
            break;

        case ROW:
            // Reset even for a skipped row, so its e elements match no field.
            cellValueCount = 0;
            if (!skipNextRow) {
                startRowElement(attributes);
            }
            break;

        case CELLVALUE:
            startCellValueElement(attributes);
            break;

        case PAGEBREAK:
            startPageBreakElement(attributes);
            break;

        default:
            break;
        }
    }

    /**
     * Opens an empty field map for this line; a repeated line ID replaces the earlier map.
     */
    private void startLayoutLineElement(Attributes attributes) {
        this.layoutLineID = attributes.getValue(ID);
        this.layoutLineColumns.put(layoutLineID, new HashMap<Integer, LineColumn>());
    }

    /**
     * Builds one LineColumn from a field element's attributes and files it at the current field
     * position. excelOutputRow must also be numeric.
     */
    private void startFieldElement(FieldType fieldType, Attributes attributes) {
        // excelOutputColumn and excelOutputRow must be present and numeric, or Integer.parseInt
        // throws NumberFormatException. A column of 0 or less means the field has no output cell.
        int col = Integer.parseInt(attributes.getValue(EXCEL_COLUMN));
        if (col <= 0) {
            return;
        }
        int row = Integer.parseInt(attributes.getValue(EXCEL_ROW));
        // A row of 0 or less is taken from the line ID: "L1.3" gives 3, which becomes output row 2
        // after the 1-based conversion below.
        if (row <= 0) {
            row = Integer.parseInt(layoutLineID.substring(layoutLineID.lastIndexOf(".") + 1));
        }

        String fontFullName = "";
        String fontName = attributes.getValue("font");
        String fontSize = attributes.getValue("fontsize");
        String bold = attributes.getValue("bold");
        String italics = attributes.getValue("italic");
        String underline = attributes.getValue("underline");
        String multiLine = attributes.getValue("multiline");

        String borderAll = attributes.getValue(BORDER);
        String borderTop = attributes.getValue(BORDER_TOP);
        String borderLeft = attributes.getValue(BORDER_LEFT);
        String borderRight = attributes.getValue(BORDER_RIGHT);
        String borderBottom = attributes.getValue(BORDER_BOTTOM);

        LineColumn lcol = new LineColumn();
        // The BML positions are 1-based; LineColumn holds 0-based positions.
        lcol.setExcelOutputColumn(col - 1);
        lcol.setExcelOutputRow(row - 1);

        // Without a font attribute the report font is used. If the cache has no entry for the
        // name, a property with the same name gives a font file path. The full name is read from
        // that file, and an empty result is cached as Arial.
        if (StringUtils.isEmpty(fontName)) {
            fontName = this.reportFontName;
            fontFullName = this.fontNameFullNameMap.get(fontName);
        } else {
            fontFullName = this.fontNameFullNameMap.get(fontName);
        }

        if (fontFullName == null) {
            String fontFileName = this.propertiesMap.get(fontName);
            if (StringUtils.isNotEmpty(fontFileName)) {
                try {
                    fontFullName = getFontFullName(fontFileName);
                } catch (Exception e) {
                }
            }

            this.fontNameFullNameMap.put(fontName, StringUtils.isEmpty(fontFullName) ? DEFAULT_FONT : fontFullName);
            fontFullName = this.fontNameFullNameMap.get(fontName);
        }

        lcol.setFontName(fontFullName);
        // A present fontsize must be an integer; otherwise the report font size applies.
        lcol.setFontSize(fontSize != null ? Integer.parseInt(fontSize) : this.reportFontSize);
        lcol.setFgColor(attributes.getValue("fgcolor"));
        lcol.setBgColor(attributes.getValue("bgcolor"));
        lcol.setAlign(attributes.getValue("align"));
        // Only "yes", in any case, turns on bold, italics or underline.
        lcol.setBold(bold != null && bold.equalsIgnoreCase("yes"));
        lcol.setItalics(italics != null && italics.equalsIgnoreCase("yes"));
        lcol.setUnderline(underline != null && underline.equalsIgnoreCase("yes"));
        lcol.setMultiLine(multiLine);

        if (borderAll != null) {
            lcol.setBorderTop(new FieldBorder(borderAll));
            lcol.setBorderLeft(new FieldBorder(borderAll));
            lcol.setBorderRight(new FieldBorder(borderAll));
            lcol.setBorderBottom(new FieldBorder(borderAll));
        } else {
            lcol.setBorderTop(borderTop != null ? new FieldBorder(borderTop) : null);
            lcol.setBorderLeft(borderLeft != null ? new FieldBorder(borderLeft) : null);
            lcol.setBorderRight(borderRight != null ? new FieldBorder(borderRight) : null);
            lcol.setBorderBottom(borderBottom != null ? new FieldBorder(borderBottom) : null);
        }

        if (fieldType == FieldType.BARCODE) {
            // Barcode options start empty, so option elements in this field can append to them.
            lcol.setBarCode(getBarCode(attributes));
        }

        if (fieldType == FieldType.IMAGE) {
            double width = getDoubleValue("width", attributes);
            double height = getDoubleValue("height", attributes);
            if (useExactPositioning) {
                lcol.setWidth(width);
                lcol.setHeight(height);
            } else {
                // Only the width is scaled, by the usable page width over pwidth. Example: pwidth
                // 100, pagewidth 21 (stored 210), margins 1 and 1 (stored 10 each) give
                // (210-10-10)/100 = 1.9, so width 50 becomes 95. The height is kept.
                double factor = (pagewidth - rmargin - lmargin) / pwidth;
                lcol.setWidth(width * factor);
                lcol.setHeight(height);
            }
        }
        lcol.setFieldType(fieldType);
        lcol.setFieldDisplayFormat(attributes.getValue("displayformat"));

        // The map for layoutLineID must already exist, opened by startLayoutLineElement or, in
        // exact mode, startLayoutElement.
        this.layoutLineColumns.get(layoutLineID).put(layoutLineFieldIndex, lcol);
    }

    /**
     * Copies the barcode attributes as strings; the options start empty for later concatenation.
     */
    private BarCode getBarCode(Attributes attributes) {
        String name = attributes.getValue("name");
        String height = attributes.getValue("height");
        String width = attributes.getValue("width");
        String barcodeType = attributes.getValue("barcodeType");

        BarCode bc = new BarCode();
        bc.setName(name);
        bc.setHeight(height);
        bc.setWidth(width);
        bc.setBarcodeType(barcodeType);
        bc.setBarcodeOptions("");
        return bc;
    }

    private void startBarcodeElement(Attributes attributes) {
        String type = attributes.getValue("type");
        String height = attributes.getValue("height");
        String caption = attributes.getValue("caption");
        String options = attributes.getValue("options");

        // A barcode element in the body describes the field at the current e position of the
        // current row and replaces that field's barcode settings. Without a registered field, e.g.
        // in a skipped layout, it is dropped like the row's values.
        Map<Integer, LineColumn> lineColumnMap = this.layoutLineColumns.get(currentRowLayoutID);
        // cellValueCount is the number of e elements started so far, so a barcode after the nth e
        // amends field n. The change stays on the shared LineColumn for later rows of that line.
        LineColumn lc = lineColumnMap == null ? null : lineColumnMap.get(cellValueCount);
        if (lc == null) {
            return;
        }
        BarCodeBCD bcd = new BarCodeBCD();
        bcd.setBarcodeOptions(options);
        bcd.setCaption(caption);
        bcd.setHeight(height);
        bcd.setBarcodeType(type);
        lc.setFieldType(FieldType.BARCODE);
        lc.setBarCode(bcd);
    }

    /**
     * Maps an element to a field type. An element whose name equals the IMAGE or BARCODE field
     * name wins over fldtype. fldtype is compared without regard to case, and byte maps to
     * INTEGER. A missing or unknown fldtype gives STRING.
     */
    private FieldType getTypeFromElement(Element element, Attributes attributes) {

        String elementName = element.getElementName();
        String fieldType = attributes.getValue(FIELD_TYPE);

        if (elementName.equalsIgnoreCase(FieldType.IMAGE.getFieldName())) {
            return FieldType.IMAGE;
        }

        if (elementName.equalsIgnoreCase(FieldType.BARCODE.getFieldName())) {
            return FieldType.BARCODE;
        }

        if (fieldType != null) {
            if (fieldType.equalsIgnoreCase(FieldType.DATE.getFieldName())) {
                return FieldType.DATE;
            }

            if (fieldType.equalsIgnoreCase(FieldType.TIME.getFieldName())) {
                return FieldType.TIME;
            }

            if (fieldType.equalsIgnoreCase(FieldType.UTC_DATE_TIME.getFieldName())) {
                return FieldType.UTC_DATE_TIME;
            }

            if (fieldType.equalsIgnoreCase(FieldType.LONG.getFieldName())) {
                return FieldType.LONG;
            }

            if (fieldType.equalsIgnoreCase(FieldType.INTEGER.getFieldName())
                || fieldType.equalsIgnoreCase(FieldType.BYTE.getFieldName())) {
                return FieldType.INTEGER;
            }

            if (fieldType.equalsIgnoreCase(FieldType.DOUBLE.getFieldName())) {
                return FieldType.DOUBLE;
            }

            if (fieldType.equalsIgnoreCase(FieldType.FLOAT.getFieldName())) {
                return FieldType.FLOAT;
            }
        }

        return FieldType.STRING;
    }

    /**
     * Registers a ReportLayout for every layout, skipped or not, so rows and flushes can look it
     * up. Example: pers="yes" with id "L2" is processed, while a missing pers skips the layout.
     */
    private void startLayoutElement(Attributes attributes) {
        this.layoutID = attributes.getValue(ID);

        String pers = attributes.getValue(PERS);
        String rows = attributes.getValue(EXCEL_ROWS);

        int excelOutputRows = rows != null ? Integer.parseInt(rows) : 0;
        String sheetBreak = attributes.getValue(EXCEL_SHEET_BREAK);
        boolean excelOutputSheetBreak = sheetBreak != null ? sheetBreak.equalsIgnoreCase("yes") : false;

        this.reportLayoutMap.put(this.layoutID, new ReportLayout(excelOutputSheetBreak, excelOutputRows));

        if (pers != null && !pers.equalsIgnoreCase("no") && !this.layoutID.startsWith(FIXED_COLUMN_DUMMY)) {
            this.skipLayout = false;
        } else {
            this.skipLayout = true;
        }

        if (this.useExactPositioning) {
            // In exact mode a map keyed by layout ID plus ".1" is opened at once, matching the row
            // IDs built in startRowElement.
            this.layoutLineID = this.layoutID + EXACT_POSITIONING_SUFFIX;
            this.layoutLineColumns.put(this.layoutLineID, new HashMap<Integer, LineColumn>());
        }
    }

    private void startDateFormatElement(Attributes attributes) {
        this.dateformat = attributes.getValue("value");
    }

    /**
     * The class and difo attributes hold for this value until the next e replaces them.
     */
    private void startCellValueElement(Attributes attributes) {
        if (!skipNextRow) {
            this.cellValueCount++;
            this.cellStyles = attributes.getValue(STYLE_SHEET_CLASS);
            this.cellDisplayFormat = attributes.getValue("difo");
        }
    }

    /**
     * Starts collecting a row and decides whether pending rows must be flushed first.
     */
    private void startRowElement(Attributes attributes) {
        this.currentRowLayout = new RowLayout();
        this.layoutStyles = attributes.getValue(STYLE_SHEET_CLASS);
        this.currentRowLayoutID = attributes.getValue(LAYOUT) + (useExactPositioning ? EXACT_POSITIONING_SUFFIX : "");

        // Runs whenever the attribute is present, even if empty, which clears the name. Stripping
        // the last dot segment turns "L1.2", or "L1.1" in exact mode, into the layout ID "L1".
        if (attributes.getIndex(SHEET_NAME) != -1) {
            String rowSheetName = attributes.getValue(SHEET_NAME);

            this.reportLayoutMap.get(
                currentRowLayoutID.substring(0, currentRowLayoutID.lastIndexOf("."))).setSheetName(rowSheetName);
        }

        int prevDotPos = previousRowLayoutID != null ? previousRowLayoutID.lastIndexOf(".") : 0;
        int currDotPos = currentRowLayoutID != null ? currentRowLayoutID.lastIndexOf(".") : 0;

        // Within one layout, a lower line number starts a new pass through the layout. Example:
        // pending rows from "L1.3" followed by a row for "L1.1" (3 > 1) are flushed before the new
        // row.
        if (null != previousRowLayoutID
            && !previousRowLayoutID.equalsIgnoreCase(currentRowLayoutID)
            && previousRowLayoutID.substring(0, prevDotPos).equalsIgnoreCase(currentRowLayoutID.substring(0, currDotPos))
            && Integer.parseInt(previousRowLayoutID.substring(prevDotPos + 1)) > Integer.parseInt(
                currentRowLayoutID.substring(currDotPos + 1))) {
            addRowMap();
        }

        // A repeated row ID, which every row has in exact mode, also flushes the pending rows.
        if (currentRowLayoutID != null && currentRowLayoutID.equalsIgnoreCase(previousRowLayoutID)) {
            addRowMap();
        }
    }

    private void startPageBreakElement(Attributes attributes) {
        // Outside exact mode a pagebreak has no effect.
        if (useExactPositioning) {
            skipNextRow = true;
        }
    }

    /**
     * A repeated property name overwrites the earlier value.
     */
    private void startPropertyElement(Attributes attributes) {
        String name = attributes.getValue("name");
        String value = attributes.getValue("value");

        propertiesMap.put(name, value);
    }

    /**
     * Stores a named style; a repeated name replaces the earlier one. Unlike fields, bold, italics
     * and underline are passed on as raw strings.
     */
    private void startStyleElement(Attributes attributes) {
        String name = attributes.getValue("name");
        String bold = attributes.getValue("bold");
        String italics = attributes.getValue("italic");
        String underline = attributes.getValue("underline");

        String borderAll = attributes.getValue(BORDER);
        String borderTop = attributes.getValue(BORDER_TOP);
        String borderLeft = attributes.getValue(BORDER_LEFT);
        String borderRight = attributes.getValue(BORDER_RIGHT);
        String borderBottom = attributes.getValue(BORDER_BOTTOM);

        ConditionalFormattingStyle style = new ConditionalFormattingStyle();
        style.setItalics(italics);
        style.setBold(bold);
        style.setUnderline(underline);
        style.setFgcolor(attributes.getValue("fgcolor"));
        style.setBgcolor(attributes.getValue("bgcolor"));
        style.setHorizontalAlignment(attributes.getValue("halign"));
        style.setVerticalAlignment(attributes.getValue("valign"));
        if (borderAll != null) {
            style.setBorderTop(new FieldBorder(borderAll));
            style.setBorderLeft(new FieldBorder(borderAll));
            style.setBorderRight(new FieldBorder(borderAll));
            style.setBorderBottom(new FieldBorder(borderAll));
        } else {
            style.setBorderTop(borderTop != null ? new FieldBorder(borderTop) : null);
            style.setBorderLeft(borderLeft != null ? new FieldBorder(borderLeft) : null);
            style.setBorderRight(borderRight != null ? new FieldBorder(borderRight) : null);
            style.setBorderBottom(borderBottom != null ? new FieldBorder(borderBottom) : null);
        }

        this.conditionalFormattingStylesMap.put(name, style);
    }

    /**
     * Missing or empty sizes read as 0. The sheet name is used later when the head creates the
     * sheet.
     */
    private void startReportElement(Attributes attributes) {
        this.sheetName = attributes.getValue(SHEET_NAME);
        this.reportStyles = attributes.getValue(STYLE_SHEET_CLASS);
        this.pwidth = getDoubleValue("pwidth", attributes);

        this.pagewidth = getDoubleValue("pagewidth", attributes) * 10;

        this.lmargin = getDoubleValue("lmargin", attributes) * 10;

        this.rmargin = getDoubleValue("rmargin", attributes) * 10;

        String fontName = attributes.getValue("fontface");
        if (StringUtils.isNotEmpty(fontName)) {
            this.reportFontName = fontName;
        } else {
            this.reportFontName = DEFAULT_FONT;
        }

        String fontSize = attributes.getValue("fontsize");
        if (StringUtils.isNotEmpty(fontSize)) {
            this.reportFontSize = Integer.parseInt(fontSize);
        } else {
            this.reportFontSize = DEFAULT_FONT_SIZE;
        }
    }

    /**
     * Missing or empty gives 0.0; a non-numeric value throws NumberFormatException.
     */
    private double getDoubleValue(String attrName, Attributes attributes) {
        String value = attributes.getValue(attrName);
        return StringUtils.isEmpty(value) ? 0.0d : Double.parseDouble(value);
    }

    /**
     * Appends "name=" here, and endOptionElement appends the option's text and ";". Example:
     * options height 40 and wide 2 give "height=40;wide=2;".
     */
    private void startOptionElement(Attributes attributes) {
        String key = attributes.getValue("name");
        LineColumn lc = getOptionBarcodeColumn();
        if (null != lc) {
            lc.getBarCode().setBarcodeOptions(lc.getBarCode().getBarcodeOptions().concat(key + "="));
        }
    }

    private void startHeadElement(Attributes attributes) {
        // The one sheet is created when the head starts, named from the report attribute or
        // "data".
        this.workbookWriter.newSheet(StringUtils.isEmpty(sheetName) ? DATA_SHEET_NAME : sheetName);
        this.workbookWriter.setStatusColumnsToBeWritten(false);
    }

    /**
     * Dispatches end tags; most element types need no closing work.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {

        Element element = Element.fromName(qName);

        if (element == null) {
            return;
        }

        switch (element) {
        case REPORT:
            endReportElement();
            break;

        case HEAD:
            endHeadElement();
            break;

        case LAYOUT:
            endLayoutElement();
            break;

        case OPTION:
            endOptionElement();
            break;

        case ROW:
            endRowElement();
            break;

        case CELLVALUE:
            endCellValueElement();
            break;

        case PROPERTIES:
            endPropertiesElement();
            break;

        case STYLES:
            endStylesElement();
            break;

        default:
            break;
        }
    }

    private void endPropertiesElement() {
        // Only "true", in any case, enables exact positioning; any other value or a missing one
        // disables it.
        String useExact = this.propertiesMap.get("useExactPositioning");
        this.useExactPositioning = useExact != null ? useExact.equalsIgnoreCase("true") : false;
    }

    /**
     * Copies the collected text and the current date format and styles into the field at position
     * cellValueCount. Values beyond the registered fields are dropped. Any exception is rethrown
     * as a SAXException.
     */
    private void endCellValueElement() throws SAXException {

        try {
            Map<Integer, LineColumn> lineColumnMap = this.layoutLineColumns.get(currentRowLayoutID);
            if (null != lineColumnMap) {
                LineColumn lineColumn = lineColumnMap.get(cellValueCount);
                if (null != lineColumn) {
                    lineColumn.setValue(tempValue.toString());
                    lineColumn.setDateFormat(this.dateformat);
                    lineColumn.setCellStyles(this.cellStyles);
                    lineColumn.setCellDisplayFormat(this.cellDisplayFormat);
                    lineColumn.setLayoutStyles(this.layoutStyles);
                    lineColumn.setReportStyles(this.reportStyles);

                    currentRowLayout.addLineColumn(lineColumn);

                }
            }
        } catch (Exception e) {
            throw new SAXException(e);
        }

    }

    /**
     * Flushes pending rows when this row cannot extend them, then files its columns by output row.
     * Rows accumulate only while they stay in one layout with rising line numbers. Example: "L1.1"
     * and "L1.2" accumulate; a later "L2.1" or "L1.1" flushes both. The first row has no previous
     * ID and nothing pending.
     */
    private void endRowElement() {

        List<LineColumn> lineColumns = currentRowLayout.getLineColumns();

        int prevDotPos = previousRowLayoutID != null ? previousRowLayoutID.lastIndexOf(".") : 0;
        int currDotPos = currentRowLayoutID != null ? currentRowLayoutID.lastIndexOf(".") : 0;

        if (null == previousRowLayoutID
            || previousRowLayoutID.equalsIgnoreCase(currentRowLayoutID)
            || !previousRowLayoutID.substring(0, prevDotPos).equalsIgnoreCase(
                currentRowLayoutID.substring(0, currDotPos))
            || Integer.parseInt(previousRowLayoutID.substring(prevDotPos + 1)) >= Integer.parseInt(
                currentRowLayoutID.substring(currDotPos + 1))) {
            addRowMap();
        }

        for (LineColumn lineColumn : lineColumns) {
            // Runs only when rowMap is empty, and then pre-creates the layout's numRows empty
            // rows. Example: with numRows 3, rows 0, 1 and 2 exist even if only row 1 gets values.
            initRowMap();
            int rowNumber = lineColumn.getExcelOutputRow();
            List<LineColumn> rowMapColumns = rowMap.get(rowNumber);
            if (null != rowMapColumns) {
                rowMapColumns.add(lineColumn);
            } else {
                rowMapColumns = new ArrayList<LineColumn>();
                rowMapColumns.add(lineColumn);
                rowMap.put(rowNumber, rowMapColumns);
            }
        }
        // Recorded after filing, so the next row compares against this one.
        previousRowLayoutID = currentRowLayoutID;
        skipNextRow = false;
        if (useExactPositioning) {
            // Exact-mode rows get a new list here, so a skipped row that follows adds no columns.
            currentRowLayout = new RowLayout();
        }

    }

    /**
     * Finishes the text started by startOptionElement; the text is the option's body collected
     * since its start tag.
     */
    private void endOptionElement() {
        LineColumn lc = getOptionBarcodeColumn();
        if (null != lc) {
            lc.getBarCode().setBarcodeOptions(lc.getBarCode().getBarcodeOptions().concat(tempValue.toString() + ";"));
        }
    }

    /**
     * The barcode field that an option element belongs to, or null. Only a barcode of a registered
     * layout line takes options; those of a skipped layout are dropped, as the line ID and index
     * still point at an earlier layout's field.
     */
    private LineColumn getOptionBarcodeColumn() {
        Map<Integer, LineColumn> lineColumnMap = skipLayout ? null : this.layoutLineColumns.get(this.layoutLineID);
        LineColumn lc = lineColumnMap == null ? null : lineColumnMap.get(this.layoutLineFieldIndex);
        return lc == null || lc.getBarCode() == null ? null : lc;
    }

    /**
     * Collects every registered LineColumn of every line and hands them to the writer once to
     * build cell styles. The order follows the maps' iteration, not the document.
     */
    private void endHeadElement() {
        List<LineColumn> allColumns = new ArrayList<LineColumn>();

        Iterator<Map.Entry<String, Map<Integer, LineColumn>>> lcit = this.layoutLineColumns.entrySet().iterator();
        while (lcit.hasNext()) {
            Map.Entry<String, Map<Integer, LineColumn>> lineEntry = lcit.next();
            Map<Integer, LineColumn> columns = lineEntry.getValue();
            Iterator<Map.Entry<Integer, LineColumn>> colit = columns.entrySet().iterator();
            while (colit.hasNext()) {
                allColumns.add(colit.next().getValue());
            }
        }

        this.workbookWriter.createCellStyles(allColumns);
    }

    private void endStylesElement() {
        this.workbookWriter.setConditionalFormattingStyles(this.conditionalFormattingStylesMap);
    }

    /**
     * A skipped layout keeps its row count, which is 0 unless excelOutputRows gave one.
     */
    private void endLayoutElement() {
        ReportLayout rl = this.reportLayoutMap.get(this.layoutID);

        if (!this.skipLayout) {
            if (null != rl && rl.getNumRows() == 0) {
                rl.setNumRows(this.layoutLineCount);
            }
        }
    }

    /**
     * Flushes whatever rows are still pending when the report ends.
     */
    private void endReportElement() throws SAXException {
        addRowMap();
    }

    /**
     * A non-empty map is left alone, so only the first column of a flush sets up the pre-created
     * rows.
     */
    private void initRowMap() {
        if (rowMap.size() == 0) {
            rowMap = new HashMap<Integer, List<LineColumn>>();
            String rlID = currentRowLayoutID.substring(0, currentRowLayoutID.lastIndexOf("."));
            ReportLayout rl = reportLayoutMap.get(rlID);
            if (null != rl) {
                for (int i = 0; i < rl.getNumRows(); i++) {
                    rowMap.put(i, new ArrayList<LineColumn>());
                }
            }
        }
    }

    /**
     * Writes each pending row as one record, looking up sheet break and name from the pending
     * rows' layout (previousRowLayoutID), then clears the map. Only the first record carries the
     * sheet break.
     */
    private void addRowMap() {
        if (rowMap.size() > 0) {
            Iterator<Map.Entry<Integer, List<LineColumn>>> it = rowMap.entrySet().iterator();
            String rlID = previousRowLayoutID.substring(0, previousRowLayoutID.lastIndexOf("."));
            boolean shBreak = reportLayoutMap.get(rlID).isSheetBreak();
            String shName = reportLayoutMap.get(rlID).getSheetName();

            while (it.hasNext()) {
                Map.Entry<Integer, List<LineColumn>> rowLine = it.next();
                List<LineColumn> columns = rowLine.getValue();
                Iterator<LineColumn> it2 = columns.iterator();
                while (it2.hasNext()) {
                    LineColumn lc = it2.next();
                    // Any multiline value, not only "yes", enables merging. Example: two multiline
                    // columns with output column 2 holding "x" and "y" give one column "x\ny". The
                    // emptied second column is then removed.
                    if (lc.getMultiLine() != null) {
                        if (!lc.getValue().isEmpty()) {
                            concatMultiLine(columns, lc);
                        }
                        if (lc.getValue().isEmpty()) {
                            it2.remove();
                        }
                    }
                }

                workbookWriter.addRecord(shBreak, shName, useExactPositioning,
                    columns.toArray(new LineColumn[columns.size()]));
                shBreak = false;
            }
        }
        rowMap = new HashMap<Integer, List<LineColumn>>();
    }

    /**
     * Appends, with a newline, the value of every other column in the row that has the same output
     * column, and empties those columns.
     */
    private void concatMultiLine(List<LineColumn> lineColumns, LineColumn lc) {
        LineColumn col;
        Iterator<LineColumn> it = lineColumns.iterator();
        while (it.hasNext()) {
            col = it.next();
            if (lc != col && col.getExcelOutputColumn() == lc.getExcelOutputColumn()) {
                lc.setValue(lc.getValue() + "\n" + col.getValue());
                col.setValue("");
            }
        }
    }

    /**
     * A parser may deliver one text node in several calls, so chunks are appended.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        tempValue.append(ch, start, length);
    }

    /**
     * Chooses the reader by file extension, ignoring case: .ttf and .otf as TrueType, .pfb as Type
     * 1. Other extensions and any error give "", so the caller falls back to Arial.
     */
    private String getFontFullName(String file) throws Exception {

        try {
            File fontFile = new File(file);
            try {
                if (fontFile.getPath().toLowerCase().endsWith(".ttf") || fontFile.getPath().toLowerCase().endsWith(".otf")) {
                    return getTrueTypeFontName(fontFile);
                }
                if (fontFile.getPath().toLowerCase().endsWith(".pfb")) {
                    return getType1FontName(fontFile);
                }
                return "";
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error getting font information " + fontFile.getPath(), e);
                return "";
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Get Font information failed: " + e.getMessage(), e);
            return "";
        }
    }

    /**
     * Returns the font family from the naming table, or "" when the file cannot be parsed or has
     * no naming table or family. The parsed font is closed in every case.
     */
    private String getTrueTypeFontName(File fontFile) throws Exception {
        String fullName = "";

        TTFParser ttfParser = new TTFParser(false, true);

        TrueTypeFont ttf = null;
        try {
            ttf = ttfParser.parse(fontFile);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not load font file: " + fontFile, e);
        }

        try {
            NamingTable nameTable = null;
            if (ttf != null) {
                nameTable = ttf.getNaming();
            }

            if (nameTable == null) {
                logger.log(Level.SEVERE, "Missing 'name' table in font " + fontFile);
            } else {
                if (nameTable.getFontFamily() != null) {
                    fullName = nameTable.getFontFamily();
                } else {
                    logger.log(Level.SEVERE, "Missing 'name' entry for PostScript name in font " + fontFile);
                }
            }
        } finally {
            if (ttf != null) {
                ttf.close();
            }
        }

        return fullName;
    }

    /**
     * Returns the family name of a PFB font; the stream is closed even if parsing throws, and the
     * exception reaches getFontFullName.
     */
    private String getType1FontName(File pfbFile) throws Exception {
        String fullName = "";
        InputStream input = new FileInputStream(pfbFile);
        try {
            Type1Font type1 = Type1Font.createWithPFB(input);
            fullName = type1.getFamilyName();
        } finally {
            input.close();
        }

        return fullName;
    }

}
