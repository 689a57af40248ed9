package com.branerix.spreadsheet.ier;

import com.branerix.spreadsheet.bml.InforBMLWorkbookService;

/**
 * IER input is read as a BML report: this service adds nothing to the BML report reader.
 */
public class InforIERWorkbookService extends InforBMLWorkbookService {
}
