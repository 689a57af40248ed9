/*
 * Streams records as TSML XML in chunks. A dom4j document holds the data root, header-session and
 * session with their columns and enums; setHeader builds it and the first record completes it. On
 * the first record the document is serialized only up to an open rows tag, and rows are then
 * written as text. Every chunkSize records the open tags are closed by hand, the document is
 * trimmed to data/session/rows, and its start is written again as the next document. setHeader
 * must precede addRecord, and close ends the last chunk or, without records, writes the
 * header-only document.
 */
package com.branerix.spreadsheet.tsml;

import com.branerix.spreadsheet.IWorkbookWriter;
import com.branerix.spreadsheet.importresult.ImportResult;
import com.branerix.spreadsheet.model.Column;
import com.branerix.spreadsheet.model.ConditionalFormattingStyle;
import com.branerix.spreadsheet.model.Field;
import com.branerix.spreadsheet.model.FieldType;
import com.branerix.spreadsheet.model.LineColumn;
import com.branerix.spreadsheet.model.Row;
import com.branerix.spreadsheet.util.DateConverter;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXWriter;
import org.dom4j.io.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * 
 * Writes data records as TSML, split into chunks of chunkSize records (default 100).
 * Each chunk is written to the OutputStream as a separate XML document.
 */
public class InforTSMLWorkbookWriter implements IWorkbookWriter {

	/**
	 * Wraps the stream in a UTF-8 writer and builds the skeleton document: data, then
	 * header-session and session, each with an empty enums element, which setHeader then fills.
	 */
	public InforTSMLWorkbookWriter(OutputStream outputStream)
	{
		try {
			this.writer = new OutputStreamWriter(outputStream, UTF8);
		} catch (UnsupportedEncodingException e) {
			//nothing to do here, UTF-8 is an encoding supported by specification
		}
		initializeDocument();
	}

	/**
	 * Uses the given chunk size instead of 100; the assert is checked only when assertions are
	 * enabled.
	 */
	public InforTSMLWorkbookWriter(OutputStream outputStream, int chunkSize)
	{
		this(outputStream);
		assert chunkSize > 0;
		this.chunkSize = chunkSize;
	}

	@Override
	public void addRecord(Field... fields) 
	{
		addRecord(null, fields);
	}

	/**
	 * Records whose status has a type other than NONE are not written but still advance rowNumber,
	 * so row numbers in the output can have gaps; skipping the second of three records yields rows
	 * 1 and 3.
	 */
	public void addRecord(Row.Status status, Field... fields)
	{
		if(!headerIsSet)
			throw new IllegalStateException("\"setHeader\" should have been invoked before invoking \"addRecord\".");
		rowNumber++;
		if(status == null || status.getType() == Row.StatusType.NONE)
		{
			try {
				rowCountInChunk++;
				// The chunk count is checked before writing. With chunkSize 100, records 1 to 100
				// go to the first document; record 101 pushes the count to 101, closes that
				// document, starts a new one and counts itself as 1.
				if(rowCountInChunk>chunkSize){
					startNextChunk();
					rowCountInChunk=1;
				}
				// Only the first record goes through the document, which also emits the head with
				// columns, enums and the header row; later records are appended as text.
				if(!firstRecordAdded){
					addFirstRecord(fields);
					firstRecordAdded = true;
				}
				else{
					addNextRecord(fields);
				}
			} catch (IOException ex) {
				throw new UncheckedIOException("Error when adding record to TSML document", ex);
			}	
		}
	}

	/**
	 * Finishes the last chunk, or writes the header-only document if no record was added.
	 */
	@Override
	public void close() throws IOException {
		// After records, the current chunk is closed. Without records, the whole document is
		// written, minus empty enums and an empty header-session.
		if(firstRecordAdded)
		{
			writeEndOfDocument();
		}else{
			removeEmptyDocumentElements();
			document.write(writer);
		}
		writer.flush();
		// Closing the writer also closes the stream passed to the constructor.
		writer.close();
	}

	@Override
	public void newSheet(String sheetName) {
		if(!TAG_DATA.equals(sheetName))
			logger.warning("Ignoring sheet name \""+sheetName+"\". Using name \""+TAG_DATA+"\" instead.");
	}

	@Override
	public void setHeader(Column... columns) {
		// Each column goes to the columns element of header-session or session according to
		// isHeaderSession, and its session name is set on that same parent.
		for (Column column : columns) {
			Element tsmlColumn = convertColumn(column);

			Element tsmlColumns = getColumnsElement(column.isHeaderSession());
			tsmlColumns.add(tsmlColumn);

			updateEnums(column);
			updateSessionName(tsmlColumns.getParent(), column.getSessionName());
		}
		headerIsSet = true;
		// Restarting at zero gives the first record after the header the number 1.
		rowNumber = 0;
	}

	public void setStatusColumn(ImportResult importResult)
	{
	}

	/**
	 * IO errors here are logged, not thrown.
	 */
	public void flush(){
		try {
			writer.flush();
		} catch (IOException e) {
			logger.log(Level.SEVERE, "Error while trying to flush outputStreamWriter", e);
		}
	}

	/**
	 * Forwards characters only while active. Writer.append routes through write, so appended text
	 * is dropped too when inactive.
	 */
	private static class ActivatableWriter extends FilterWriter 
	{
		private boolean active = true;
		protected ActivatableWriter(Writer out) {
			super(out);
		}
		public void setActive(boolean active) {
			this.active = active;
		}
		@Override
		public void write(int c) throws IOException 
		{
			if(active)
				super.write(c);
		}
		
		@Override
		public void write(char[] cbuf, int off, int len) throws IOException 
		{
			if(active)
				super.write(cbuf, off, len);
		}
		
		@Override
		public void write(String str, int off, int len) throws IOException 
		{
			if(active)
				super.write(str, off, len);
		}
	}

	/**
	 * XMLWriter that emits the document until the named element, writes that element's open tag
	 * and then silences all further output, leaving the document open at that point.
	 */
	private static class PartialDocumentWriter extends XMLWriter
	{
		private final String tagName;
		private final ActivatableWriter activatableWriter;
		public PartialDocumentWriter(Writer writer, String tagName)
		{
			// The XMLWriter gets the wrapping writer through setWriter, so all of its output
			// passes through the on/off switch.
			super((Writer)null);
			this.tagName = tagName;
			activatableWriter = new ActivatableWriter(writer);
			setWriter(activatableWriter);
		}
		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException 
		{
			// Writing the open tag directly rather than through the superclass leaves the output
			// ending in an open tag that later row text can follow; writeEndOfDocument writes the
			// matching end tags.
			if(tagName.equals(qName)){
				try {
					activatableWriter.append(LEFT_ANGLE_BRACKET).append(tagName).append(RIGHT_ANGLE_BRACKET);
				} catch (IOException e) {
					throw new SAXException(e);
				}
				activatableWriter.setActive(false);
			}else{
				super.startElement(uri, localName, qName, atts);
			}
		}
	}

	private static Logger logger = Logger.getLogger(InforTSMLWorkbookWriter.class.getName());

	public void setStatusColumnsToBeWritten(boolean toBeSet) {
	}

	public void addRecord(boolean sheetBreak, String sheetName, boolean useExactPositioning,
			LineColumn... lineColumns) {
	}

	public void setAuthor(String author) {
	}

	public void createCellStyles(List<LineColumn> lineColumns) {
	}

	public void setConditionalFormattingStyles(Map<String, ConditionalFormattingStyle> conditionalFormattingStylesMap) {
	}

	private Document document;
	private Writer writer;
	/**
	 * Set once the document head has been written; decides whether close only appends end tags or
	 * writes the whole document.
	 */
	private boolean firstRecordAdded;
	private int chunkSize = DEFAULT_CHUNK_SIZE;
	/**
	 * Records in the current chunk, from 1 up to chunkSize once a record has been written.
	 */
	private int rowCountInChunk;
	/**
	 * Number of the last record since setHeader, written as the number attribute of each row.
	 */
	private int rowNumber;
	private boolean headerIsSet;

	/**
	 * Creating the rows element lets serialization stop there. Header-session fields go into a row
	 * inside header-session, which the head then writes once. The data fields, plus an error
	 * element with all field errors joined by newlines, form the data row written after the head.
	 */
	private void addFirstRecord(Field... fields) throws IOException {
		getOrCreateChildElement(getSessionElement(), TAG_ROWS);
		Element dataRow = DocumentHelper.createElement(TAG_ROW);
		dataRow.addAttribute(ATTR_NUMBER, String.valueOf(rowNumber));
		boolean hasErrors = false;
		StringBuilder errors = null;
		for (Field field : fields) 
		{
			if(field.hasError())
			{
				hasErrors = true;
				if(errors == null)
					errors = new StringBuilder(field.getError());
				else
					errors.append('\n').append(field.getError());				
			}			
			// Errors are collected before the column check, so a field without a column still adds
			// its error to the row.
			if(field.getColumn() == null){
				logger.warning(WARNING_MISSING_COLUMN);
				continue;
			}
			boolean inHeader = field.getColumn().isHeaderSession();
			Element newField = convertField(field);

			if(inHeader){
				Element rowInHeaderSession = getOrCreateChildElement(getHeaderSessionElement(), TAG_ROW);
				rowInHeaderSession.add(newField);
			}else{			
				dataRow.add(newField);
			}
		}
		if(hasErrors)
		{
			Element errorNode = DocumentHelper.createElement(TAG_ERROR);
			// Text set here is escaped by dom4j when serialized, so no manual escaping is needed,
			// unlike in addNextRecord.
			errorNode.setText(errors.toString());
			dataRow.add(errorNode);
		}
		// Empty enums and an empty header-session are detached so that they do not appear in the
		// written head.
		removeEmptyDocumentElements();
		writeStartOfDocument();

		writer.write(dataRow.asXML());
	}
	
	/**
	 * Serializes the document through PartialDocumentWriter, so output stops after the open rows
	 * tag; SAX failures are rethrown as IOException.
	 */
	private void writeStartOfDocument() throws IOException {
		ContentHandler handler = new PartialDocumentWriter(writer, TAG_ROWS);
		SAXWriter saxWriter = new SAXWriter(handler);
		try {
			saxWriter.write(document);
		} catch (SAXException e) {
			throw new IOException(e);
		}
	}

	private void writeEndOfDocument() throws IOException
	{
		// These end tags mirror the elements left open by the head; header-session is already
		// complete, as it precedes session in the document.
		writer.write("</rows></session></data>");
	}

	/**
	 * Closes the current document, separates it from the next with a newline and writes the
	 * trimmed head as the next document.
	 */
	private void startNextChunk() throws IOException {
		writeEndOfDocument();
		writer.write("\n");
		trimDocument();
		writeStartOfDocument();
	}

	/**
	 * Later chunks carry only data, session with its attributes, and the empty rows element;
	 * header-session, columns and enums appear only in the first document.
	 */
	private void trimDocument() {
		Element headerSessionElement = getHeaderSessionElement();
		if(headerSessionElement != null)
		{
			headerSessionElement.detach();
		}
		Element sessionElement = getSessionElement();
		Iterator<Element> elementIterator = sessionElement.elementIterator();

		while( elementIterator.hasNext() )
		{
			Element childElement = elementIterator.next();
			if(!TAG_ROWS.equals(childElement.getName()))
			{
				elementIterator.remove();
			}			
		}
	}


	/**
	 * Relies on header-session still being attached, which holds only until trimDocument runs; it
	 * is called before the first head is written or at close without records.
	 */
	private void removeEmptyDocumentElements() {
		Element[] allEnumsElements = new Element[]{getEnumsElement(true), getEnumsElement(false)};
		for (Element enumsElement : allEnumsElements) {
			if(!enumsElement.hasContent()){
				enumsElement.detach();
			}
		}
		Element headerSessionElement = getHeaderSessionElement();
		if(!headerSessionElement.hasContent())
			headerSessionElement.detach();
	}

	/**
	 * Builds the row as text with the same layout as the first record. Header-session fields are
	 * skipped because the head with the header row is not written again. Field elements are
	 * serialized by dom4j, while the error text is escaped by hand since it is written raw.
	 */
	private void addNextRecord(Field... fields) throws IOException 
	{
		writer.append(LEFT_ANGLE_BRACKET).append(TAG_ROW).append(' ').append(ATTR_NUMBER).append("=\"").append(String.valueOf(rowNumber)).append("\"").append(RIGHT_ANGLE_BRACKET);
		boolean hasErrors = false;
		StringBuilder errors = null;
		for (Field field : fields) 
		{
			if(field.hasError())
			{
				hasErrors = true;
				if(errors == null)
					errors = new StringBuilder(field.getError());
				else
					errors.append('\n').append(field.getError());				
			}			
			if(field.getColumn() == null){
				logger.warning(WARNING_MISSING_COLUMN);
				continue;
			}
			boolean inHeader = field.getColumn().isHeaderSession();
			Element newField = convertField(field);

			if(!inHeader){			
				writer.write(newField.asXML());	
			}
		}
		if(hasErrors)
		{
			escapeXmlText(errors);
			writer.append(LEFT_ANGLE_BRACKET).append(TAG_ERROR).append(RIGHT_ANGLE_BRACKET).append(errors.toString()).append(LEFT_ANGLE_BRACKET).append('/').append(TAG_ERROR).append(RIGHT_ANGLE_BRACKET);
		}
		writer.append(LEFT_ANGLE_BRACKET).append('/').append(TAG_ROW).append(RIGHT_ANGLE_BRACKET);
	}

	/**
	 * Escapes in place. For example, a<b&c becomes a&lt;b&amp;c. The position skips past the
	 * inserted text, so the new ampersand is not escaped again.
	 */
	private void escapeXmlText(StringBuilder text) {
		if(text != null)
		{
			int pos = 0;
			while(pos < text.length())
			{
				char c = text.charAt(pos);
				if(c == '<')
				{
					text.replace(pos, pos+1, "&lt;");
					pos += 4;
				}
				else if(c == '&')
				{
					text.insert(pos + 1, "amp;");
					pos += 5;
				}
				else
				{
					pos ++;
				}
			}
		}
	}

	/**
	 * Optional attributes are added only when set; read-only and isPartOfPrimaryKey appear only
	 * with the value true.
	 */
	private Element convertColumn(Column column) {
		Element tsmlColumn = DocumentHelper.createElement(TAG_COLUMN);
		tsmlColumn.addAttribute(ATTR_NAME, column.getName());
		tsmlColumn.addAttribute(ATTR_DESCRIPTION, column.getDescription());
		tsmlColumn.addAttribute(ATTR_TYPE, column.getType().getFieldName());
		if (column.isReadOnly())
			tsmlColumn.addAttribute(ATTR_READ_ONLY, TAG_TRUE);
		if (column.getLength() != null)
			tsmlColumn.addAttribute(ATTR_LENGTH, column.getLength().toString());
		if (column.getElementNumber() != null)
			tsmlColumn.addAttribute(ATTR_ELEMENT, column.getElementNumber().toString());
		if (column.getEnum() != null)
			tsmlColumn.addAttribute(ATTR_DOMAIN, column.getEnum().getDomain());
		if(column.isPartOfPrimaryKey())
		{
			tsmlColumn.addAttribute(ATTR_PRIM_KEY, TAG_TRUE);
		}
		return tsmlColumn;
	}

	/**
	 * The column must be non-null, which both record methods check before calling.
	 */
	private Element convertField(Field field) {
		Element tsmlField = DocumentHelper.createElement(TAG_FIELD);

		Column column = field.getColumn();
		tsmlField.addAttribute(ATTR_NAME, column.getName());
		if (column.getElementNumber() != null){
			tsmlField.addAttribute(ATTR_ELEMENT, String.valueOf(column.getElementNumber()));
		}

		tsmlField.addText(getFieldValue(field));

		return tsmlField;
	}

	private Element getColumnsElement(boolean isHeaderSession) {
		Element parent = isHeaderSession ? getHeaderSessionElement() : getSessionElement();
		return getOrCreateChildElement(parent, TAG_COLUMNS);
	}

	private Element getEnumsElement(boolean isHeaderSession) {
		Element parent = isHeaderSession ? getHeaderSessionElement() : getSessionElement();
		return parent.element(TAG_ENUMS);
	}

	private String getFieldValue(Field field){
		Object value = field.getValue();
		return value == null ? getNullFieldValue(field) : getNonNullFieldValue(field, value);
	}

	/**
	 * Null values get a type-specific marker: 0 for DATE, UTC and UTC_DATE_TIME, -1 for TIME, and
	 * an empty string for every other type.
	 */
	private String getNullFieldValue(Field field){
		String result = "";
		FieldType type = field.getColumn().getType();

		if(type == FieldType.DATE || type == FieldType.UTC || type == FieldType.UTC_DATE_TIME){
			result = "0";
		}else if(type == FieldType.TIME){
			result = "-1";
		}
		return result;
	}

	private String getNonNullFieldValue(Field field, Object value){
		String fieldValue;
		switch(field.getColumn().getType()) 
		{
		// DATE, UTC and UTC date/time values must be Date objects and STRING and TEXT values must
		// be Strings, otherwise the cast throws ClassCastException.
		case DATE:
			fieldValue = String.valueOf(DateConverter.convert((Date) value));
			break;
		case STRING:
		case TEXT:
			fieldValue = (String) value;
			break;
		case UTC:
		case UTC_DATE_TIME:
			// Milliseconds are truncated to whole seconds, e.g. 90500 ms since the epoch becomes
			// 90.
			fieldValue = String.valueOf(TimeUnit.SECONDS.convert(((Date)value).getTime(),TimeUnit.MILLISECONDS));	
			break;
		case BYTE:
		case DOUBLE:
		case FLOAT:
		case INTEGER:
		case LONG:
		case TIME:
			fieldValue = String.valueOf(value);  
			break; 
		case ENUM:
			fieldValue = String.valueOf(value);
			break;

		default:
			fieldValue = String.valueOf(value);
		}
		return fieldValue;
	}

	private Element getHeaderSessionElement() {
		return document.getRootElement().element(TAG_HEADER_SESSION);
	}

	/**
	 * Returns the first child with that name or appends a new one, so repeated calls add no
	 * duplicates.
	 */
	private Element getOrCreateChildElement(Element parent, String childName) {
		Element child = parent.element(childName);
		if (child == null) {
			child = parent.addElement(childName);
		}
		return child;
	}

	private Element getSessionElement() {
		return document.getRootElement().element(TAG_SESSION);
	}

	private void initializeDocument() {
		document = DocumentHelper.createDocument();
		Element data = document.addElement(TAG_DATA);
		Element headerSession = data.addElement(TAG_HEADER_SESSION);
		Element session = data.addElement(TAG_SESSION);
		headerSession.addElement(TAG_ENUMS);
		session.addElement(TAG_ENUMS);
	}

	/**
	 * Only ENUM columns add an enum, and only once per domain within the enums element of their
	 * session, so columns sharing a domain reuse it. Each constant becomes a constant element with
	 * its key as the value attribute and its text as content.
	 */
	private void updateEnums(Column column) {
		FieldType type = column.getType();
		if(type == FieldType.ENUM)
		{
			com.branerix.spreadsheet.model.Enum enumeratedType = column.getEnum();
			String domain = enumeratedType.getDomain();

			Element enumsElement = getEnumsElement(column.isHeaderSession());
			Iterator<Element> enumIterator = enumsElement.elementIterator();
			while (enumIterator.hasNext()) {
				Element item = enumIterator.next();
				String itemDomain = item.attributeValue(ATTR_DOMAIN);
				if(domain.equals(itemDomain)){
					return;
				}
			}

			Element newEnum = enumsElement.addElement(TAG_ENUM);
			newEnum.addAttribute(ATTR_DOMAIN, domain);

			for (Map.Entry<Integer, String> entry : enumeratedType.getConstants().entrySet()) {
				Element constant = newEnum.addElement(TAG_CONSTANT);
				constant.addAttribute(ATTR_VALUE, entry.getKey().toString());
				constant.addText(entry.getValue());
			}
		}
	}

	/**
	 * A differing earlier name is overwritten after a severe log; a null name leaves the attribute
	 * untouched and logs a warning.
	 */
	private void updateSessionName(Element tsmlSession, String sessionName)
	{
		if(sessionName != null){
			String oldName = tsmlSession.attributeValue(ATTR_NAME);
			if(oldName != null && !oldName.equals(sessionName))
			{
				String message = String.format("Previously set name \"%1$s\" of <%2$s> will be overwritten by \"%3$s\"", oldName, tsmlSession.getName(), sessionName);
				logger.severe(message);
			}
			tsmlSession.addAttribute(ATTR_NAME, sessionName);
		}
		else{
			logger.warning("A Column without (header-)session name was encountered.");
		}
	}

	/**
	 * These names define the TSML layout; writeEndOfDocument hardcodes rows, session and data, so
	 * renaming those constants means changing it too.
	 */
	private static final String ATTR_PRIM_KEY = "isPartOfPrimaryKey";
	public static final String ATTR_ELEMENT = "element";
	public static final String ATTR_DESCRIPTION = "description";
	public static final String TAG_COLUMNS = "columns";
	public static final String TAG_COLUMN = "column";
	public static final String ATTR_TYPE = "type";
	public static final String ATTR_LENGTH = "length";
	public static final String ATTR_VALUE = "value";
	public static final String ATTR_DOMAIN = "domain";
	public static final String ATTR_NAME = "name";
	public static final String TAG_CONSTANT = "constant";
	public static final String TAG_ENUM = "enum";
	public static final String ATTR_READ_ONLY = "read-only";
	public static final String TAG_TRUE = "true";
	public static final String TAG_DATA = "data";
	public static final String TAG_ENUMS = "enums";
	public static final String TAG_HEADER_SESSION = "header-session";
	public static final String TAG_SESSION = "session";
	public static final String TAG_FIELD = "field";
	public static final String TAG_ROW = "row";
	public static final String TAG_ROWS = "rows";
	public static final String TAG_ERROR = "error";
	private static final String ATTR_NUMBER = "number";
	private static final String LEFT_ANGLE_BRACKET = "<";
	private static final String RIGHT_ANGLE_BRACKET = ">";
	private static final String WARNING_MISSING_COLUMN = "Skipping field without column info";
	private static final String UTF8 = "UTF-8";

	/**
	 * Records per document when no chunk size is given.
	 */
	private static final int DEFAULT_CHUNK_SIZE = 100;


}
