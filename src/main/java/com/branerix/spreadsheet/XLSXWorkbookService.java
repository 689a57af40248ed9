/*
 * Supplies the xlsx-specific steps of the abstract workbook service. The template workbook is
 * built by XLSX2TemplateXLSX, and output goes through XLSXWorkbookWriter. Records are copied by
 * finding the data sheet's position in the package's workbook.xml entry and then having
 * DataSheetHandler stream that sheet from the URL.
 */
package com.branerix.spreadsheet;

import com.branerix.spreadsheet.model.Column;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.SAXException;

public class XLSXWorkbookService extends AbstractExcelWorkbookService<XSSFWorkbook> {
	private static final Logger LOGGER = Logger.getLogger(XLSXWorkbookService.class.getName());

	public IWorkbookWriter createWorkbookWriter(OutputStream outputStream) {
		return new XLSXWorkbookWriter(outputStream);
	}

	@Override
	protected XSSFWorkbook retrieveWorkbook(URL url) throws IOException {
		XSSFWorkbook xssfWorkbook;
		try {
			LOGGER.info("Template creation started.");
			XLSX2TemplateXLSX xlsx2template = new XLSX2TemplateXLSX(url);
			xssfWorkbook = xlsx2template.process();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return xssfWorkbook;
	}

	/**
	 * Returns the place of the data sheet, counted from 1, read from the workbook.xml entry.
	 *
	 * @param inputStream
	 *            the input stream to the template file
	 * @return the place of the data sheet
	 */
	private int getDataSheetNumber(InputStream inputStream)
			throws IOException, ParserConfigurationException, SAXException {
		ZipInputStream zip = null;
		int number = 0;
		try {
			zip = new ZipInputStream(inputStream);
			// Entries are scanned in zip order, and the first name ending in "workbook.xml" is
			// parsed.
			for (ZipEntry zipEntry = zip.getNextEntry(); zipEntry != null; zipEntry = zip.getNextEntry()) {
				if (!zipEntry.getName().endsWith("workbook.xml")) {
					continue;
				}

				SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
				// With this feature on, a DOCTYPE declaration in the entry makes the parse fail.
				saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				SAXParser saxParser = saxParserFactory.newSAXParser();

				WorkbookHandler workbookHandler = new WorkbookHandler();
				// The parser reads from the zip stream, which at this point yields only the
				// current entry's bytes.
				saxParser.parse(zip, workbookHandler);
				number = workbookHandler.getDataSheetNumber();
				break;
			}
			// Zero means no matching entry was found, or the handler reported no data sheet.
			if (number == 0) {
				throw new SAXException("No sheetId found for data sheet");
			}
		} finally {
			if (zip != null) {
				zip.close();
			}
		}
		return number;
	}

	@Override
	protected void copyRecords(IWorkbookWriter target, Sheet tableSheet, Column[] columns, URL url,
			XSSFWorkbook workbook) throws IOException, ParserConfigurationException, SAXException {

		// getDataSheetNumber closes this stream. processDataSheet then reads the URL again on its own.
		int dataSheetNumber = this.getDataSheetNumber(url.openStream());
		// The status column count and header row index are read from the table sheet and handed to
		// the data sheet handler.
		int nrStatusColumns = this.getNumberOfStatusColumns(tableSheet);
		int indexOfHeaderRow = this.getHeaderRowIndex(tableSheet);

		LOGGER.info("Copy records started.");

		DataSheetHandler dataSheetHandler = new DataSheetHandler(target, columns, nrStatusColumns, indexOfHeaderRow);

		dataSheetHandler.processDataSheet(url, dataSheetNumber);
	}

}
