/*
 * Builds a new in-memory workbook from an xlsx file by streaming each sheet's XML through the POI
 * SAX event API and copying the reported cells into a new sheet of the same name. One
 * SheetToTemplateXLSX per sheet recreates rows, cells and cell comments, storing values that parse
 * as numbers as numeric cells and the rest as strings. On a sheet named "data" (any case), only
 * rows 0 and 1 are copied, and once the row index passes 100 a BreakParsingException aborts that
 * sheet so process() moves on to the next one. The constructor opens the source package read-only,
 * and process() reverts it when it ends.
 */
package com.branerix.spreadsheet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.SAXHelper;
import org.apache.poi.xssf.eventusermodel.ReadOnlySharedStringsTable;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.model.CommentsTable;
import org.apache.poi.xssf.model.StylesTable;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Creates a template workbook from a xlsx file. Every sheet is copied, but of
 * the data sheet only the first rows are kept.
 */
public class XLSX2TemplateXLSX {
	/**
	 * Filled by process() and handed out by getSharedStrings(); null until process() has run.
	 */
	private ReadOnlySharedStringsTable sst;
	private static final String DATA_SHEET_NAME = "data";
	private static final String VERSION_CELL_REFERENCE = "A1";

	/**
	 * Thrown from startRow to abort the SAX parse of a data sheet early; process() catches it and
	 * continues with the next sheet.
	 */
	private class BreakParsingException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		
	}
	/**
	 * Holds per-sheet parse state, so a new instance is needed for every sheet.
	 */
	private class SheetToTemplateXLSX implements XSSFSheetXMLHandler.SheetContentsHandler {
		private String sheetName;
		private XSSFSheet currentSheet;
		XSSFRow currentSheetRow;
		
		private boolean firstCellOfRow;
		/**
		 * Stays -1 until the first startRow; currentCol is reset for each row and then taken from
		 * each cell's reference.
		 */
		private int currentRow = -1;
		private int currentCol = -1;
		
		public SheetToTemplateXLSX(XSSFSheet sh) {
			this.sheetName = sh.getSheetName();
			this.currentSheet = sh;
		}
		
		/**
		 * Rows 0 and 1 of the data sheet are kept; for example, row 2 is excluded.
		 */
		private boolean excludeRow() {
			return this.sheetName.equalsIgnoreCase(DATA_SHEET_NAME) && this.currentRow > 1;
		}

		/**
		 * Rows 2 to 100 are still reported but skipped, and row 101 is the first one that stops
		 * the parse.
		 */
		private boolean parseBreak() {
			return this.sheetName.equalsIgnoreCase(DATA_SHEET_NAME) && this.currentRow > 100;
		}
		
		/**
		 * The anchor spans four columns and four rows from the cell, so a cell at column 2, row 4
		 * gets a box over columns 2 to 6 and rows 4 to 8.
		 */
		private void setCellComment(XSSFCell cell, XSSFComment comment) {
			Drawing drawing = cell.getSheet().createDrawingPatriarch();
			CreationHelper factory = cell.getSheet().getWorkbook().getCreationHelper();
			ClientAnchor anchor = factory.createClientAnchor();
		    anchor.setCol1(cell.getColumnIndex());
		    anchor.setCol2(cell.getColumnIndex()+4);
		    anchor.setRow1(cell.getRowIndex());
		    anchor.setRow2(cell.getRowIndex()+4);
		    anchor.setDx1(100);
		    anchor.setDx2(200);
		    anchor.setDy1(100);
		    anchor.setDy2(200);
		    Comment newComment = drawing.createCellComment(anchor);
            newComment.setString(comment.getString());
            newComment.setRow(currentRow);
            newComment.setColumn(currentCol);
            cell.setCellComment(newComment);		    
		}
		
		@Override
		public void startRow(int rowNum) {
			this.firstCellOfRow = true;
			this.currentRow = rowNum;
			this.currentCol = -1;
			// The break check runs before the exclude check, so row 101 throws rather than being
			// quietly skipped.
			if(parseBreak()) {
                throw new BreakParsingException();
            }
			if(excludeRow()) {
				return;
			}
			// No row is created for excluded rows, so currentSheetRow still refers to the last
			// kept row; cell() returns early for those rows.
			this.currentSheetRow = this.currentSheet.createRow(this.currentRow);
		}

		@Override
		public void endRow(int rowNum) {
			//NOP
		}

		@Override
		public void cell(String cellReference, String formattedValue, XSSFComment comment) {
			// On excluded rows, only A1 reaches the version handling below; every other cell is
			// dropped.
			if(excludeRow() && !cellReference.equalsIgnoreCase(VERSION_CELL_REFERENCE)) {
				return;
			}

			if (this.firstCellOfRow) {
				this.firstCellOfRow = false;
			}

			// When the reference is missing, it is built from the tracked row and the column of
			// the previous cell, because currentCol is not updated until further down.
			if (cellReference == null) {
				cellReference = new CellAddress(this.currentRow, this.currentCol).formatAsString();
			}

			// Data sheet A1 holds the version. Row 0 is created here when the sheet has no row 0,
			// as then only A1's comment is reported, without startRow(0). An existing value is
			// kept, and an existing comment is replaced rather than duplicated.
			if (sheetName.equalsIgnoreCase(DATA_SHEET_NAME) && cellReference.equalsIgnoreCase(VERSION_CELL_REFERENCE)) {
				XSSFRow row = this.currentSheet.getRow(0);
				if (row == null) {
					row = this.currentSheet.createRow(0);
				}
				XSSFCell infoCell = row.getCell(0);
				if (infoCell == null) {
					// The value is written only when the cell is newly created, so a value already
					// in A1 wins.
					infoCell = row.createCell(0, CellType.STRING);
					infoCell.setCellValue(formattedValue);
				}
				if (comment != null) {
					if (infoCell.getCellComment() != null) {
						infoCell.removeCellComment();
					}
					setCellComment(infoCell, comment);
				}
				return;
			}
			// For example, "C7" gives column index 2.
			this.currentCol = (new CellReference(cellReference)).getCol();
			XSSFCell cell;
			// The value is the display text from DataFormatter, so "12.5" becomes the number 12.5,
			// while "1,000" or "12%" does not parse and is stored as a string.
			if(NumberUtils.isParsable(formattedValue)) {
				cell = this.currentSheetRow.createCell(currentCol, CellType.NUMERIC);				
				cell.setCellValue(Double.parseDouble(formattedValue));
			} else {
				cell = this.currentSheetRow.createCell(currentCol, CellType.STRING);
				cell.setCellValue(formattedValue);			
			}
			if (comment != null) {
				setCellComment(cell, comment);
			}
		}

		@Override
		public void headerFooter(String text, boolean isHeader, String tagName) {
			//NOP
		}
	}

	private static final Logger LOGGER = Logger.getLogger(XLSX2TemplateXLSX.class.getName());
	
	/**
	 * Opened read-only in the constructor and released by the finally block in process().
	 */
	private final OPCPackage xlsxPackage;
	
	private XSSFWorkbook wb;
	
	/**
	 * The URL must name a local file, its path decoded. Opening is read-only, and any open failure
	 * becomes IllegalStateException.
	 */
	public XLSX2TemplateXLSX(URL url) {
		OPCPackage pkg = null;
		File xlsxFile = new File(URI.create(url.toString()));
		// File.length() gives 0 for a file that does not exist, so the log line does not prove
		// that the file is there.
		LOGGER.info("The import file '" +  xlsxFile.getName() + "' has a file size of '"+ xlsxFile.length() + "' bytes.");

		try {
			pkg = OPCPackage.open(xlsxFile.getPath(), PackageAccess.READ);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		this.xlsxPackage = pkg;
	}
	
	/**
	 * Sets up POI's sheet handler with a fresh DataFormatter, and the false flag means cached
	 * formula results are reported rather than formula text. Exceptions thrown by the sheet
	 * handler end the parse and reach the caller.
	 */
	public void processSheet(StylesTable styles, ReadOnlySharedStringsTable strings, CommentsTable commentsTable,
			XSSFSheetXMLHandler.SheetContentsHandler sheetHandler, InputStream sheetInputStream) throws IOException, SAXException {
		DataFormatter formatter = new DataFormatter();
		InputSource sheetSource = new InputSource(sheetInputStream);
		try {
			XMLReader sheetParser = SAXHelper.newXMLReader();
			ContentHandler handler = new XSSFSheetXMLHandler(
					styles, commentsTable, strings, sheetHandler, formatter, false);
			sheetParser.setContentHandler(handler);
			sheetParser.parse(sheetSource);
		} catch (ParserConfigurationException e) {
			throw new IllegalStateException(e);
		}
	}

	public XSSFWorkbook process() throws IOException, OpenXML4JException, SAXException {
		// The source package is released when the template is built, or building it fails.
		try {
			// Shared strings must be loaded before any sheet is parsed, because cells refer into
			// this table.
			sst = new ReadOnlySharedStringsTable(this.xlsxPackage, false);
			XSSFReader xssfReader = new XSSFReader(this.xlsxPackage);
			StylesTable styles = xssfReader.getStylesTable();
			XSSFReader.SheetIterator iter = (XSSFReader.SheetIterator) xssfReader.getSheetsData();
			this.wb = new XSSFWorkbook();
			while (iter.hasNext()) {
				// The try-with-resources closes each sheet stream, including when the data sheet's
				// parse is aborted.
				try (InputStream stream = iter.next()) {
					String sheetName=iter.getSheetName();
					LOGGER.info("Template for sheet '" + sheetName + "'");
					// Sheets are created in source order under the same names.
					XSSFSheet sh = wb.createSheet(sheetName);
					processSheet(styles, sst, iter.getSheetComments(), new SheetToTemplateXLSX(sh),
							stream);
				} catch (BreakParsingException e) {
					continue; // proceed with next sheet
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
			wb.close();
			return this.wb;
		} finally {
			// Opened read-only, so revert releases it without the save that close attempts.
			this.xlsxPackage.revert();
		}
	}

	/**
	 * Returns null when called before process().
	 */
	public ReadOnlySharedStringsTable getSharedStrings() {
		return sst;
	}	
}
