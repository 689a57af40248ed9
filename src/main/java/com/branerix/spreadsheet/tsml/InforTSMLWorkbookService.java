/*
 * Connects TSML input to a workbook writer. createWorkbookWriter wraps an output stream in an
 * InforTSMLWorkbookWriter, and process reads the document at a URL through a MultiDocumentStream
 * into a SAX parse whose InforTSMLHandler sends columns and rows to the given writer.
 */
package com.branerix.spreadsheet.tsml;

import com.branerix.spreadsheet.IWorkbookService;
import com.branerix.spreadsheet.IWorkbookWriter;
import com.branerix.spreadsheet.importresult.ImportResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class InforTSMLWorkbookService implements IWorkbookService {

	@Override
	public IWorkbookWriter createWorkbookWriter(OutputStream outputStream) {
		return new InforTSMLWorkbookWriter(outputStream);
	}

	@Override
	public void process(URL url, IWorkbookWriter workbookWriter, ImportResult importResult) throws Exception {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// Resolution of external entities is turned off for the parsed document.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser = factory.newSAXParser();
		
		
		// The handler opens the single "data" sheet itself and closes the writer when the data or
		// multiXML element ends.
		InforTSMLHandler inforTSMLHandler = new InforTSMLHandler(workbookWriter);
		// The stream is closed in the finally block, even when parsing fails.
		InputStream inputStream = new MultiDocumentStream(url.openStream());
		try {
			// A SAXException from the handler, such as a field whose column was not declared,
			// leaves process here.
			saxParser.parse(inputStream, inforTSMLHandler);
		} finally {
			inputStream.close();
		}
	}

}
