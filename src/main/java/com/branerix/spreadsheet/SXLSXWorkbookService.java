/*
 * Provides an IWorkbookService whose writer is an SXLSXWorkbookWriter built on the caller's output
 * stream.
 */
package com.branerix.spreadsheet;

import com.branerix.spreadsheet.importresult.ImportResult;

import java.io.OutputStream;
import java.net.URL;

public class SXLSXWorkbookService implements IWorkbookService {
	/**
	 * Each call builds a new writer on the stream it is given.
	 */
	@Override
	public IWorkbookWriter createWorkbookWriter(OutputStream outputStream) {
		return new SXLSXWorkbookWriter(outputStream);
	}

	@Override
	public void process(URL inputUrl, IWorkbookWriter workbookWriter, ImportResult importResult) throws Exception {
	}
}
