/*
 * Creates a fresh workbook service for a given SpreadsheetFormat; the entry point calls it twice
 * per conversion, once for the writer of the output format and once to read the input.
 */
package com.branerix.spreadsheet;

import com.branerix.spreadsheet.bml.InforBMLWorkbookService;
import com.branerix.spreadsheet.ier.InforIERWorkbookService;
import com.branerix.spreadsheet.tsml.InforTSMLWorkbookService;

public class SpreadsheetServices {

    public IWorkbookService getWorkbookService(final SpreadsheetFormat spreadsheetFormat) {
        final IWorkbookService workbookService;
        switch (spreadsheetFormat) {
        case XSSF:
            workbookService = new XLSXWorkbookService();
            break;
        case TSML:
            workbookService = new InforTSMLWorkbookService();
            break;
        case IER:
            workbookService = new InforIERWorkbookService();
            break;
        case SXSSF:
            workbookService = new SXLSXWorkbookService();
            break;
        case BML:
            workbookService = new InforBMLWorkbookService();
            break;
        // Unreachable for the five current constants; a constant added to SpreadsheetFormat
        // without a case here fails at run time.
        default:
            throw new UnsupportedOperationException("No IWorkbookService available for format " + spreadsheetFormat);
        }

        return workbookService;
    }
}
