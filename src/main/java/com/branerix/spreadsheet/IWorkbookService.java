/*
 * Creates workbook writers over output streams and processes content read from a URL into a
 * writer, recording outcomes in an import result.
 */
package com.branerix.spreadsheet;

import com.branerix.spreadsheet.importresult.ImportResult;

import java.io.OutputStream;
import java.net.URL;

public interface IWorkbookService {

  IWorkbookWriter createWorkbookWriter(OutputStream outputStream);

  void process(URL url, IWorkbookWriter workbookWriter, ImportResult importResult) throws Exception;
}
