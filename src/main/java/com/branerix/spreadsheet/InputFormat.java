/*
 * Maps each readable input format to the SpreadsheetFormat that selects its workbook service.
 */
package com.branerix.spreadsheet;

public enum InputFormat {
    /**
     * SXSSF has no constant here; it is output-only.
     */
    XSSF(SpreadsheetFormat.XSSF), TSML(SpreadsheetFormat.TSML), IER(SpreadsheetFormat.IER), BML(SpreadsheetFormat.BML);

    private final SpreadsheetFormat spreadsheetFormat;

    private InputFormat(final SpreadsheetFormat spreadsheetFormat) {
        this.spreadsheetFormat = spreadsheetFormat;
    }

    public SpreadsheetFormat getSpreadsheetFormat() {
        return spreadsheetFormat;
    }

}
