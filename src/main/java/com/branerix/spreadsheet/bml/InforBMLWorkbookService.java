package com.branerix.spreadsheet.bml;

import com.branerix.spreadsheet.IWorkbookService;
import com.branerix.spreadsheet.IWorkbookWriter;
import com.branerix.spreadsheet.importresult.ImportResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Reads a BML report and hands its rows to the workbook writer, which it closes at the end of the
 * report, as the other services do, so that a failure to write the workbook fails the conversion.
 */
public class InforBMLWorkbookService implements IWorkbookService {

	/**
	 * BML can only be read, so no writer exists for it.
	 */
	@Override
	public IWorkbookWriter createWorkbookWriter(OutputStream outputStream) {
		throw new UnsupportedOperationException("BML can only be read");
	}

	@Override
	public void process(URL url, IWorkbookWriter workbookWriter, ImportResult importResult) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Resolution of external entities is turned off for the parsed document.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();

		InforBMLHandler inforBMLHandler = new InforBMLHandler(workbookWriter);
		// The stream is closed in the finally block, even when parsing fails.
		InputStream inputStream = url.openStream();
		try {
			saxParser.parse(inputStream, inforBMLHandler);
			workbookWriter.close();
		} finally {
			inputStream.close();
		}
	}

}
