package com.branerix.spreadsheet;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the sheet elements of workbook XML to find which sheet holds the data, by its place in the
 * workbook counted from 1.
 */
public class WorkbookHandler extends DefaultHandler {

    private static final String NAME_ATTRIBUTE = "name";
    private static final String SHEET_ELEMENT = "sheet";
    private int dataSheetNumber = 0;
    private int sheetCount = 0;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        if (qName.equals(SHEET_ELEMENT)) {
            String name = attributes.getValue(NAME_ATTRIBUTE);
            // The place, not the sheetId attribute: a sheet keeps its sheetId when it is moved, and
            // the data sheet is opened by its place.
            int sheetNumber = ++sheetCount;
            // the first sheet not named "enums" is the data sheet,
            // unless a sheet named "data" is found
            if (dataSheetNumber == 0 && !"enums".equals(name)){
                dataSheetNumber = sheetNumber;
            }else if("data".equals(name)){
                dataSheetNumber = sheetNumber;
            }
        }
    }

    /**
     * Returns 0 when no sheet matched. For example, "enums"(1), "x"(2), "data"(3) gives 3.
     */
    public int getDataSheetNumber() {
        return dataSheetNumber;
    }
}
