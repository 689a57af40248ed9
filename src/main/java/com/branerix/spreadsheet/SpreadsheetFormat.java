/*
 * Lists every format SpreadsheetServices can build a workbook service for.
 */
package com.branerix.spreadsheet;

public enum SpreadsheetFormat {
    XSSF, SXSSF, TSML, IER, BML
}
