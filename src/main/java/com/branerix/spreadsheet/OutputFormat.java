/*
 * Maps each writable output format to the SpreadsheetFormat that selects its workbook service.
 */
package com.branerix.spreadsheet;

public enum OutputFormat {
    /**
     * IER and BML are absent, so they can only be read.
     */
    XSSF(SpreadsheetFormat.XSSF), SXSSF(SpreadsheetFormat.SXSSF), TSML(SpreadsheetFormat.TSML);

    private final SpreadsheetFormat spreadsheetFormat;

    private OutputFormat(final SpreadsheetFormat spreadsheetFormat) {
        this.spreadsheetFormat = spreadsheetFormat;
    }

    public SpreadsheetFormat getSpreadsheetFormat() {
        return spreadsheetFormat;
    }

}
