/*
 * Turns TSML XML into calls on an IWorkbookWriter. The first data element opens a sheet named
 * "data". Column definitions collect in a ColumnMap that is passed to setHeader when a columns
 * section ends. Each row's fields are converted according to their column's type and passed to
 * addRecord. Columns and the row from a header-session section are copied to the front of every
 * later session's columns and rows. Enums defined by domain, and the highest-level sensitivity
 * seen so far, are attached to columns parsed after them. The workbook closes when data ends, or,
 * inside a multiXML wrapper, only when multiXML ends.
 */
package com.branerix.spreadsheet.tsml;

import com.branerix.spreadsheet.IWorkbookWriter;
import com.branerix.spreadsheet.model.Column;
import com.branerix.spreadsheet.model.Field;
import com.branerix.spreadsheet.model.FieldType;
import com.branerix.spreadsheet.model.Row;
import com.branerix.spreadsheet.model.Sensitivity;
import com.branerix.spreadsheet.util.DateConverter;
import com.branerix.spreadsheet.util.ZeroDate;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class InforTSMLHandler extends DefaultHandler {
	private static final String NAME = "name";
	private static final String DESC = "description";
	private static final String TYPE = "type";
	private static final String READONLY = "read-only";
	private static final String PRIM_KEY = "isPartOfPrimaryKey";
	private static final String LENGTH = "length";
	private static final String ELEMENT = "element";
	private static final String VALUE = "value";
	private static final String DOMAIN = "domain";
	private static final String LEVEL = "level";
	private static final String BACKGROUND_COLOR = "backgroundcolor";
	private static final String FOREGROUND_COLOR = "foregroundcolor";
	private static final String DATA_SHEET_NAME = "data";

	/**
	 * Used by the default branch of convertStringToFieldValue, which calls each class's String
	 * constructor. ENUM maps to Integer, so an enum field holds its numeric constant.
	 */
	private static final Map<FieldType, Class<?>> FIELD_TYPE_CLASSES = new EnumMap<FieldType, Class<?>>(FieldType.class);
	static {
		FIELD_TYPE_CLASSES.put(FieldType.BYTE, Byte.class);
		FIELD_TYPE_CLASSES.put(FieldType.INTEGER, Integer.class);
		FIELD_TYPE_CLASSES.put(FieldType.LONG, Long.class);
		FIELD_TYPE_CLASSES.put(FieldType.FLOAT, Float.class);
		FIELD_TYPE_CLASSES.put(FieldType.DOUBLE, Double.class);
		FIELD_TYPE_CLASSES.put(FieldType.STRING, String.class);
		FIELD_TYPE_CLASSES.put(FieldType.ENUM, Integer.class);
		FIELD_TYPE_CLASSES.put(FieldType.TEXT, String.class);
	}

	enum Element {

		MULTI("multiXML"), 
		SPREADSHEET("data"), 
		TABLE("session"), 
		HEADER_SESSION("header-session"), 
		COLUMNS("columns"), 
		COLUMN("column"), 
		ROWS("rows"), 
		ROW("row"), 
		ERROR("error"), 
		FIELD("field"), 
		ENUMS("enums"), 
		ENUM("enum"), 
		CONSTANT("constant"), 
		SENSITIVITY("sensitivity");

		private final String elementName;

		Element(String elementName) {
			this.elementName = elementName;
		}

		/**
		 * Matching ignores case. An unknown name is logged and null is returned, and both element
		 * callbacks then ignore that element.
		 */
		public static Element fromName(String elementName) {
			Element element = null;
			for (Element e : Element.values()) {
				if (e.getElementName().equalsIgnoreCase(elementName)) {
					element = e;
					break;
				}
			}
			if (element == null) {
			    logger.log(Level.SEVERE, "Invalid TSML.", new IllegalArgumentException("Invalid element " + elementName));
			}
			return element;
		}

		public String getElementName() {
			return elementName;
		}
	}

	/**
	 * Looks up columns by name alone, or by name plus element number for repeating columns. values
	 * keeps insertion order, which becomes the header order given to setHeader. Adding the same
	 * name, or the same name and number, twice replaces the lookup entry, but both columns remain
	 * in values.
	 */
	public static class ColumnMap {

		// Either name or element number

		private final Map<String, Column> singleColumnMap = new HashMap<String, Column>();
		private final Map<String, Map<Integer, Column>> repeatingColumnMap = new HashMap<String, Map<Integer, Column>>();
		private final List<Column> values = new ArrayList<Column>();

		public ColumnMap() {
		}

		/**
		 * Re-adding each column rebuilds both lookup maps, and the copy holds the same Column
		 * objects as the source.
		 */
		public ColumnMap(ColumnMap columnMap) {
			for (Column column : columnMap.values) {
				add(column);
			}
		}

		/**
		 * A null element number searches only the single-column map, so a column that was defined
		 * with an element number is found only when that number is given.
		 */
		public Column get(String name, Integer elementNumber) {
			Column column;
			if (elementNumber == null) {
				column = singleColumnMap.get(name);
			} else {
				Map<Integer, Column> columnByNumber = repeatingColumnMap.get(name);
				column = columnByNumber == null ? null : columnByNumber.get(elementNumber);
			}
			return column;
		}

		/**
		 * A non-numeric element string is treated as absent. For example, "3" looks up (name, 3),
		 * while "x" falls back to the single-column lookup by name.
		 */
		public Column get(String name, String elementNumber) {
			Integer elementNr = null;
			if (elementNumber != null) {
				try {
					elementNr = Integer.valueOf(elementNumber);
				} catch (NumberFormatException ex) {
					// No worries, table is not a repeating element
				}
			}
			return get(name, elementNr);
		}

		public final void add(Column column) {
			values.add(column);
			String name = column.getName();
			Integer elementNumber = column.getElementNumber();
			if (elementNumber == null) {
				singleColumnMap.put(name, column);
			} else {
				Map<Integer, Column> columnByNumber = repeatingColumnMap.get(name);
				if (columnByNumber == null) {
					columnByNumber = new HashMap<Integer, Column>();
					repeatingColumnMap.put(name, columnByNumber);
				}
				columnByNumber.put(elementNumber, column);
			}
		}

		public List<Column> values() {
			return values;
		}
	}

	private boolean inHeader;

	private ColumnMap columns;
	private Column tempColumn;
	private Field tempField;
	private Row tempRow;

	private final IWorkbookWriter workbookWriter;

	/**
	 * Cleared at every start tag, so it holds only the text that follows the most recent opening
	 * tag; field and constant values are read from it.
	 */
	private final StringBuilder tempValue = new StringBuilder();

	private com.branerix.spreadsheet.model.Enum tempEnum;
	private int tempEnumConstantValue;
	private final Map<String, com.branerix.spreadsheet.model.Enum> enums = new HashMap<String, com.branerix.spreadsheet.model.Enum>();
	private Sensitivity sensitivity;

	private ColumnMap headerColumns;
	private Row headerRow;

	private String sessionName;
	
	private String headerSessionName;
	
	private boolean usingMultiDocuments;

	private boolean sheetOpened;
	
	public InforTSMLHandler(IWorkbookWriter workbookWriter) {
		this.workbookWriter = workbookWriter;
		this.columns = new ColumnMap();
	}

	private static Logger logger = Logger.getLogger(InforTSMLHandler.class.getName());
	
    private static final String DOMAIN_ERROR_MESSAGE = "%s domain set for column \"%s\" which has type enum";
	
	@Override
	public void startElement(String namespaceURI, String sName, // simple name
			String qName, // qualified name
			Attributes attrs) throws SAXException {
		// Read in and store the values of each element into
		// proper object
		tempValue.setLength(0);
		// The text buffer has already been cleared at this point, so even ignored elements reset
		// it.
		Element element = Element.fromName(qName);
		if (element == null) {
			return;
		}
		switch (element) {
		case SPREADSHEET:
			startSpreadsheetElement(attrs);
			break;
		case TABLE:
			sessionName = attrs.getValue(NAME);
			break;
		case HEADER_SESSION:
			startHeaderElement(attrs);
			break;
		case COLUMN:
			startColumnElement(attrs);
			break;
		case ROW:
			startRowElement();
			break;
		case FIELD:
			startFieldElement(attrs);
			break;
		case ENUM:
			startEnumElement(attrs);
			break;
		case CONSTANT:
			// A missing or non-numeric value attribute throws NumberFormatException here, without
			// being wrapped in a SAXException.
			tempEnumConstantValue = Integer.parseInt(attrs.getValue(VALUE));
			break;
		case COLUMNS:
			startColumnsElement();
			break;
		case SENSITIVITY:
			startSensitivityElement(attrs);
			break;
		case MULTI:
			startMultiDocuments();
			break;
		default:
			break;
		}
	}

	private void startSensitivityElement(Attributes attrs) {
		// Only a strictly higher level replaces the current sensitivity. With level 2 held, a
		// level-3 element updates it, and another level-2 element is ignored.
		if (sensitivity == null) {
			sensitivity = new Sensitivity();
		} else {
			// We already have a sensitivity set, but we want the one with the highest level.
			if (sensitivity.getLevel() >= Integer.parseInt(attrs.getValue(LEVEL)))
				return;
		}
		sensitivity.setLevel(Integer.parseInt(attrs.getValue(LEVEL)));
		sensitivity.setDescription(attrs.getValue(DESC));
		sensitivity.setBackgroundColor(Integer.parseInt(attrs.getValue(BACKGROUND_COLOR)));
		sensitivity.setForegroundColor(Integer.parseInt(attrs.getValue(FOREGROUND_COLOR)));
	}

	private void startColumnsElement() {
		// When a header was parsed, each columns section starts from a fresh copy of the header
		// columns, so header columns come first. Without a header, columns keeps accumulating
		// across sections.
		if (headerColumns != null) {
			columns = new ColumnMap(headerColumns);
		}
	}

	private void startEnumElement(Attributes attrs) {
		tempEnum = new com.branerix.spreadsheet.model.Enum();
		tempEnum.setDomain(attrs.getValue(DOMAIN));
		// A later enum with the same domain replaces the earlier one for columns defined after it.
		enums.put(tempEnum.getDomain(), tempEnum);
	}

	private void startRowElement() {
		tempRow = new Row();
		// Header fields are placed before this row's own fields, matching the header-first column
		// order.
		if (headerRow != null) {
			tempRow.getFields().addAll(headerRow.getFields());
		}
	}

	private void startHeaderElement(Attributes attrs) {
		inHeader = true;
		headerSessionName = attrs.getValue(NAME);
	}

	private void startFieldElement(Attributes attrs) throws SAXException {
		tempField = new Field();
		String fieldName = attrs.getValue(NAME);
		String elementNumber = attrs.getValue(ELEMENT);
		// The field must name a column already declared in the current column map; otherwise the
		// parse fails.
		Column column = columns.get(fieldName, elementNumber);
		if (column == null) {
			throw new SAXException("No column found for field " + fieldName);
		}
		tempField.setColumn(column);
	}

	private void startSpreadsheetElement(Attributes attrs) {
		
		Map<String, String> metaData = new HashMap<String, String>();
		for (int i = 0; i < attrs.getLength(); i++) {
			metaData.put(attrs.getQName(i), attrs.getValue(i));
		}
		
		// The sheet name is always "data", whatever the element's attributes say. Only the first
		// document opens it; later documents of <multiXML> go on filling it.
		if (!sheetOpened) {
			workbookWriter.newSheet(DATA_SHEET_NAME);
			sheetOpened = true;
		}
	}

	private void startColumnElement(Attributes attrs) throws SAXException {
		tempColumn = new Column();
		tempColumn.setName(attrs.getValue(NAME));
		tempColumn.setDescription(attrs.getValue(DESC));
		// Columns defined inside the header section record the header session name; all other
		// columns record the current session name.
		if (inHeader) {
			tempColumn.setHeaderSessionName(headerSessionName);		
		} else {
			tempColumn.setSessionName(sessionName);
		}
		FieldType type = FieldType.fromFieldName(attrs.getValue(TYPE));
		tempColumn.setType(type);
		// An enum column needs a non-blank domain attribute whose enum was defined earlier in the
		// document.
		if (type == FieldType.ENUM) {
			String domain = attrs.getValue(DOMAIN);
			if (StringUtils.isBlank(domain)) {
				throw new SAXException(String.format(DOMAIN_ERROR_MESSAGE, "No", tempColumn.getName()));
			}
			com.branerix.spreadsheet.model.Enum e = enums.get(domain);
			if (e == null) {
				throw new SAXException(String.format(DOMAIN_ERROR_MESSAGE, "Unknown", tempColumn.getName()));
			}	
			tempColumn.setEnum(e);
		}
		
		// Optional attributes are applied only when they are non-blank; otherwise the Column keeps
		// its own defaults.
		String readOnlyValue = attrs.getValue(READONLY);
		if (StringUtils.isNotBlank(readOnlyValue)) {
			tempColumn.setReadOnly(Boolean.parseBoolean(readOnlyValue));
		}
		
		String primaryKeyValue = attrs.getValue(PRIM_KEY);
		if (StringUtils.isNotBlank(primaryKeyValue)) {
			tempColumn.setPartOfPrimaryKey(Boolean.parseBoolean(primaryKeyValue));
		}
		
		String lengthValue = attrs.getValue(LENGTH);
		if (StringUtils.isNotBlank(lengthValue)) {
			tempColumn.setLength(Integer.parseInt(lengthValue));
		}
		
		String elementValue = attrs.getValue(ELEMENT);
		if (StringUtils.isNotBlank(elementValue)) {
			tempColumn.setElementNumber(Integer.parseInt(elementValue));
		}
		
		// The sensitivity in effect when the column is read, possibly null, is attached to it.
		tempColumn.setSensitivity(sensitivity);		
	}

	private void startMultiDocuments() {
		usingMultiDocuments = true;
	}
	
	@Override
	public void endElement(String namespaceURI, String sName, // simple name
			String qName // qualified name
	) throws SAXException {
		Element element = Element.fromName(qName);
		if (element == null) {
			return;
		}
		
		switch (element) {
		case SPREADSHEET:
			endSpreadsheetElement();
			break;
		case HEADER_SESSION:
			inHeader = false;
			break;
		case COLUMN:
			columns.add(tempColumn);
			break;
		case ROW:
			endRowElement();
			break;
		case FIELD:
			endFieldElement();
			break;
		case CONSTANT:
			// The text of the constant element becomes the label for its numeric value within the
			// current enum.
			tempEnum.getConstants().put(tempEnumConstantValue, tempValue.toString());
			break;
		case COLUMNS:
			endColumnElement();
			break;
		case MULTI:
			closeWorkbook();
			break;
		default:
			break;
		}
	}

	private void endFieldElement() throws SAXException {
		Column column = tempField.getColumn();
		try {
			// If the reflective constructor fails with NumberFormatException, the raw text is kept
			// instead; for example, an INTEGER field containing "abc" is stored as "abc". Parse
			// failures in the TIME, DATE and UTC branches are not wrapped this way, so they reach
			// the generic catch and end the parse.
			tempField.setValue(convertStringToFieldValue(tempValue.toString(), column.getType()));
		} catch(InvocationTargetException ex) {
			//Check if NumberFormatException as cause (invalid number)
			if (!(ex.getCause() instanceof NumberFormatException)) {
				throw new SAXException(ex);
			} else {
				//Set as String value instead of a number
				tempField.setValue(tempValue.toString());
			}			
		}
		catch(Exception ex) {
			throw new SAXException(ex);
		}
		tempRow.addField(tempField);
	}

	private void endRowElement() {
		if (inHeader) {
			// The header row is kept as a template for later rows and is not written as a record.
			headerRow = tempRow;
		} else {
			List<Field> fields = tempRow.getFields();
			workbookWriter.addRecord(fields.toArray(new Field[fields.size()]));
		}
	}

	private void endColumnElement() {
		if (inHeader) {
			// This snapshot is what each later columns section copies from.
			headerColumns = new ColumnMap(this.columns);
		} else {
			List<Column> values = this.columns.values();
			// setHeader is called once for each non-header columns section, using that section's
			// accumulated columns.
			workbookWriter.setHeader(values.toArray(new Column[values.size()]));
			//Keep columns
		}
	}

	private void endSpreadsheetElement() throws SAXException {			
		// With multiXML, each data element ends without closing, so several documents can write to
		// one workbook before the multiXML end tag closes it.
		if (!usingMultiDocuments) {
			closeWorkbook();
		}
	}

	private void closeWorkbook() throws SAXException {
		try {
			workbookWriter.close();
		} catch (IOException e) {
			throw new SAXException("Unable to close workbook", e);
		}		
	}

	public void characters(char[] buf, int offset, int len) throws SAXException {
		tempValue.append(buf, offset, len);
	}

	public static Object convertStringToFieldValue(String stringValue, FieldType fieldType) throws NoSuchMethodException, InstantiationException,
			IllegalAccessException, InvocationTargetException {
		Object result = null;
		switch (fieldType) {
		case TIME:
			result = Integer.valueOf(stringValue);
			break;
		case DATE:
			// The text is parsed as an int and passed to DateConverter.
			result = DateConverter.convert(Integer.parseInt(stringValue));
			break;
		case UTC:
			long seconds = Long.parseLong(stringValue);
			// The value is seconds since the epoch. Zero becomes a ZeroDate, and 86400 becomes a
			// Date of 86,400,000 milliseconds.
			if (seconds == 0) {
				result = new ZeroDate(ZeroDate.DateType.LN_UTC);
			} else {
				result = new Date(TimeUnit.MILLISECONDS.convert(seconds, TimeUnit.SECONDS));
			}
			break;
		case DOUBLE:
		case FLOAT:
			// Floating-point values stay strings with surrounding whitespace trimmed; for example,
			// " 1.5 " becomes "1.5".
			result = stringValue.trim();
			break;
		default:
			// For example, INTEGER "42" becomes Integer 42. BYTE "300" fails inside the Byte
			// constructor and surfaces as an InvocationTargetException whose cause is a
			// NumberFormatException.
			Class<?> type = FIELD_TYPE_CLASSES.get(fieldType);
			Constructor<?> constructor = type.getConstructor(String.class);
			result = constructor.newInstance(stringValue);
		}
		return result;
	}
}
