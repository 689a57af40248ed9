/*
 * Exercises the table jobs through run, on files written into a temporary folder. TSML is the
 * shared input: a header session with one key column, and a session with a column of each type, an
 * enum domain and two rows. tsmlToXlsx turns it into a workbook. Later tests edit that workbook or
 * attach import results, convert it again, and compare the columns and values read from the first
 * TSML document. ConversionRulesTest and ReportJobsTest reuse run and text.
 */
package com.branerix.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellAddress;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The table jobs, run through the real main on files written here: TSML to XLSX, the edited XLSX
 * back to TSML, and XLSX with import results to XLSX with status columns.
 */
public class TableJobsTest {

    /**
     * Row B-2 holds 0 as its date and -1 as its time, which the workbook shows as blank cells and
     * the read back restores.
     */
    static final String TSML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<data><header-session name=\"hdr\"><columns>"
            + "<column name=\"company\" description=\"Company\" type=\"integer\" isPartOfPrimaryKey=\"true\"/>"
            + "</columns><rows><row><field name=\"company\">100</field></row></rows></header-session>"
            + "<session name=\"items\"><enums><enum domain=\"itemStatus\">"
            + "<constant value=\"1\">Active</constant><constant value=\"2\">Blocked</constant></enum></enums>"
            + "<columns><column name=\"item\" description=\"Item\" type=\"string\" isPartOfPrimaryKey=\"true\"/>"
            + "<column name=\"qty\" description=\"Quantity\" type=\"integer\"/>"
            + "<column name=\"price\" description=\"Price\" type=\"double\"/>"
            + "<column name=\"status\" description=\"Status\" type=\"enum\" domain=\"itemStatus\"/>"
            + "<column name=\"since\" description=\"Since\" type=\"date\"/>"
            + "<column name=\"at\" description=\"At\" type=\"time\"/>"
            + "<column name=\"note\" description=\"Note\" type=\"text\"/></columns><rows>"
            + "<row><field name=\"item\">A-1</field><field name=\"qty\">5</field><field name=\"price\">12.50</field>"
            + "<field name=\"status\">1</field><field name=\"since\">738000</field><field name=\"at\">3600</field>"
            + "<field name=\"note\">line1\nline2</field></row>"
            + "<row><field name=\"item\">B-2</field><field name=\"qty\">7</field><field name=\"price\">3.25</field>"
            + "<field name=\"status\">2</field><field name=\"since\">0</field><field name=\"at\">-1</field>"
            + "<field name=\"note\">x</field></row></rows></session></data>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void tsmlBecomesXlsxWithHeaderCommentsEnumsAndTypedValues() throws Exception {
        File xlsx = tsmlToXlsx(TSML);

        try (XSSFWorkbook workbook = new XSSFWorkbook(xlsx)) {
            Sheet data = workbook.getSheet("data");
            // Columns 0 to 2 are the status columns, and A1 carries the version comment that the
            // read back checks. Data columns start at index 3: company first, then item to note at
            // 4 to 10.
            assertEquals("Import Status", text(data, 0, 0));
            assertEquals("version: 1", data.getCellComment(new CellAddress(0, 0)).getString().getString());
            assertEquals("Company", text(data, 0, 3));
            // Each header comment lists the column's attributes, one per line. A header-session
            // column names its session as headerSession; other columns use session.
            assertEquals("name: company\ntype: integer\nprimaryKey: true\nheaderSession: hdr",
                    data.getCellComment(new CellAddress(0, 3)).getString().getString());
            assertEquals("name: status\ntype: enum\nsession: items\ndomain: itemStatus",
                    data.getCellComment(new CellAddress(0, 7)).getString().getString());

            Sheet enums = workbook.getSheet("enums");
            // The enums sheet puts the domain name in A1 and its constants in column B from row 3,
            // the range the name itemStatus covers as B3:B4.
            assertEquals("itemStatus", text(enums, 0, 0));
            assertEquals("Blocked", text(enums, 3, 1));
            assertEquals("'enums'!$B$3:$B$4", workbook.getName("itemStatus").getRefersToFormula());

            // The header session's value 100 appears in the first data row's company cell.
            assertEquals(100, data.getRow(1).getCell(3).getNumericCellValue(), 0);
            assertEquals("A-1", text(data, 1, 4));
            assertEquals(5, data.getRow(1).getCell(5).getNumericCellValue(), 0);
            assertEquals(12.5, data.getRow(1).getCell(6).getNumericCellValue(), 0);
            // Enum cells show each constant's description, so 1 shows as Active and 2 as Blocked.
            assertEquals("Active", text(data, 1, 7));
            // day 738000 counts from 1970-01-01 = 719163
            assertEquals(18837L * 86400000L, data.getRow(1).getCell(8).getDateCellValue().getTime());
            // 3600 seconds is one hour, which is 1/24 of a day as an Excel time fraction.
            assertEquals(1 / 24d, data.getRow(1).getCell(9).getNumericCellValue(), 1e-9);
            // The newline in the note is written as CR LF.
            assertEquals("line1\r\nline2", text(data, 1, 10));
            assertEquals("Blocked", text(data, 2, 7));
            // A date of 0 and a time of -1 come out as blank cells, whose string value is "".
            assertEquals("", text(data, 2, 8));
            assertEquals("", text(data, 2, 9));
        }
    }

    @Test
    public void editedXlsxBecomesTsmlWithTheSameColumnsAndValues() throws Exception {
        File tsml = folder.newFile("back.tsml");
        // -if XSSF and -of TSML run the conversion the other way, from the workbook to TSML.
        run("-i", tsmlToXlsx(TSML).getPath(), "-o", tsml.getPath(), "-if", "XSSF", "-of", "TSML");

        // The TSML writer can write several documents into one file, so only the first is parsed.
        Document document = DocumentHelper.parseText(firstDocument(tsml));
        Element header = document.getRootElement().element("header-session");
        assertEquals("hdr", header.attributeValue("name"));
        assertEquals("company", header.element("columns").element("column").attributeValue("name"));
        // The header session's row comes back as a direct child of header-session, with no rows
        // element around it.
        assertEquals("100", header.element("row").element("field").getText());

        Element session = document.getRootElement().element("session");
        assertEquals("[item:string, qty:integer, price:double, status:enum, since:date, at:time, note:text]",
                columns(session));
        // The domain's constants come back in their order, the second being Blocked.
        assertEquals("Blocked", session.element("enums").element("enum").elements("constant").get(1).getText());

        List<Element> rows = session.element("rows").elements("row");
        assertEquals(2, rows.size());
        // Values come back in TSML form: 12.50 as 12.5, the status as its number 1 rather than
        // Active, date and time as day and second counts, and CR LF as a newline.
        assertEquals("[A-1, 5, 12.5, 1, 738000, 3600, line1\nline2]", values(rows.get(0)).toString());
        // The blank date and time cells of B-2 become 0 and -1 again.
        assertEquals("[B-2, 7, 3.25, 2, 0, -1, x]", values(rows.get(1)).toString());
    }

    @Test
    public void workbookEditedByHandIsReadBackAsEdited() throws Exception {
        Element session;
        try (InputStream in = new FileInputStream(tsmlToXlsx(TSML)); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet data = workbook.getSheet("data");
            Row header = data.getRow(0);
            // status headers deleted, and a column's header deleted with its comment
            header.removeCell(header.getCell(1));
            // Cell 5 is qty's header, so qty is missing from the columns read back below.
            header.removeCell(header.getCell(2));
            header.getCell(5).removeCellComment();
            header.removeCell(header.getCell(5));
            // 1965-03-05 12:00, and a column retyped to UTC date and time holding 2021-03-05 12:00
            data.getRow(1).getCell(8).setCellValue(23806.5);
            Comment at = header.getCell(9).getCellComment();
            // The type read back comes from the header comment, so editing the comment retypes the
            // column.
            at.setString(new XSSFRichTextString(at.getString().getString().replace("type: time", "type: utc date/time")));
            data.getRow(1).getCell(9).setCellValue(44260.5);
            // a note beside the enum's name, and the enums sheet moved in front
            workbook.getSheet("enums").getRow(0).createCell(1).setCellValue("note");
            // Neither the extra cell beside the domain name nor the new sheet order stops the enum
            // from being read; status stays enum with value 1.
            workbook.setSheetOrder("enums", 0);
            session = readBack(workbook).element("session");
        }
        // qty is gone and at carries its new type.
        assertEquals("[item:string, price:double, status:enum, since:date, at:utc date/time, note:text]",
                columns(session));
        // day 717400 is 1965-03-05; 1614945600 seconds is 2021-03-05 12:00 UTC
        assertEquals("[A-1, 12.5, 1, 717400, 1614945600, line1\nline2]",
                values(session.element("rows").element("row")).toString());
    }

    @Test
    public void workbookWithoutFirstRowIsReadBack() throws Exception {
        List<Element> rows;
        try (InputStream in = new FileInputStream(tsmlToXlsx(TSML)); XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            // everything one row down, but the version comment stays on A1, in a row without cells
            Sheet data = workbook.getSheet("data");
            data.shiftRows(0, data.getLastRowNum(), 1);
            Cell status = data.getRow(1).getCell(0);
            String version = status.getCellComment().getString().getString();
            status.removeCellComment();
            // The new comment is anchored to row 0, column 0, so the version stays on A1 while the
            // header now sits on row 1.
            Comment comment = data.createDrawingPatriarch().createCellComment(new XSSFClientAnchor());
            comment.setString(new XSSFRichTextString(version));
            comment.setRow(0);
            comment.setColumn(0);
            rows = readBack(workbook).element("session").element("rows").elements("row");
        }
        // Both data rows still come back with their values, one row lower than before.
        assertEquals(2, rows.size());
        assertEquals("[A-1, 5, 12.5, 1, 738000, 3600, line1\nline2]", values(rows.get(0)).toString());
    }

    @Test
    public void importResultsFillTheStatusColumns() throws Exception {
        // Row numbers count data rows from 1, matching sheet rows 1 and 2. Row 1 has a warning and
        // an error, and row 2 carries islast.
        File results = write("results.xml", "<?xml version=\"1.0\"?><import-results>"
                + "<header-session name=\"hdr\"><message code=\"H1\" type=\"info\">fine</message></header-session>"
                + "<session name=\"items\"><message code=\"S1\" type=\"warning\">note</message>"
                + "<row number=\"1\"><message code=\"W2\" type=\"warning\">Check price</message>"
                + "<message code=\"E100\" type=\"error\">Bad quantity</message></row>"
                + "<row number=\"2\" islast=\"true\"><message code=\"I7\" type=\"info\">Read</message></row>"
                + "</session></import-results>");
        File out = folder.newFile("status.xlsx");
        // With -r, the XSSF to XSSF job writes the results file into the status columns.
        run("-i", tsmlToXlsx(TSML).getPath(), "-o", out.getPath(), "-if", "XSSF", "-of", "XSSF", "-r",
                results.getPath());

        try (XSSFWorkbook workbook = new XSSFWorkbook(out)) {
            Sheet data = workbook.getSheet("data");
            // Column 0 is visible once results are filled in.
            assertFalse(data.isColumnHidden(0));
            // A row with a warning and an error shows error. Its codes and texts are joined with
            // newlines in columns 1 and 2, in message order.
            assertEquals("error", text(data, 1, 0));
            assertEquals("W2\nE100", text(data, 1, 1));
            assertEquals("Check price\nBad quantity", text(data, 1, 2));
            assertEquals("info", text(data, 2, 0));
            assertEquals("I7", text(data, 2, 1));
            // The data columns keep their places.
            assertEquals("A-1", text(data, 1, 4));
        }
    }

    @Test(timeout = 20000)
    public void unreadableImportResultsFailTheConversion() throws Exception {
        // A results element the reader does not know ends the conversion with an
        // IllegalArgumentException.
        File results = write("bad.xml", "<?xml version=\"1.0\"?><import-results><unknown/></import-results>");
        try {
            // an id of its own, so that a hang here does not hold up the other runs
            run("-i", tsmlToXlsx(TSML).getPath(), "-o", folder.newFile("bad.xlsx").getPath(), "-if", "XSSF", "-of",
                    "XSSF", "-r", results.getPath(), "-id", "unreadable");
            fail("results that cannot be read must fail the conversion");
        } catch (IllegalArgumentException e) {
            assertEquals("Invalid element unknown", e.getMessage());
        }
    }

    @Test
    public void tsmlOfSeveralDocumentsFillsOneDataSheet() throws Exception {
        StringBuilder tsml = new StringBuilder("<?xml version=\"1.0\"?><data><session name=\"s\"><columns>"
                + "<column name=\"n\" description=\"N\" type=\"integer\"/></columns><rows>");
        // 150 rows split into documents of 100 and 50, so the round trip below writes two
        // documents.
        for (int i = 1; i <= 150; i++) {
            tsml.append("<row><field name=\"n\">").append(i).append("</field></row>");
        }
        // The TSML writer splits its output into documents of 100 rows.
        File split = folder.newFile("split.tsml");
        run("-i", tsmlToXlsx(tsml.append("</rows></session></data>").toString()).getPath(), "-o",
                split.getPath(), "-if", "XSSF", "-of", "TSML");
        // Splitting on the declaration leaves an empty part before the first one, so two
        // declarations give three parts and the count is 2.
        assertEquals(2, new String(Files.readAllBytes(split.toPath()), StandardCharsets.UTF_8).split("<\\?xml").length - 1);

        File xlsx = folder.newFile("joined.xlsx");
        // No -if or -of here: the two-document TSML is converted back to XLSX with the defaults.
        run("-i", split.getPath(), "-o", xlsx.getPath());

        try (XSSFWorkbook workbook = new XSSFWorkbook(xlsx)) {
            // Both documents fill the single data sheet, with the rows in input order.
            assertEquals(1, workbook.getNumberOfSheets());
            Sheet data = workbook.getSheet("data");
            assertEquals(150, data.getLastRowNum());
            for (int i = 1; i <= 150; i++) {
                assertEquals(i, data.getRow(i).getCell(3).getNumericCellValue(), 0);
            }
        }
    }

    /**
     * Saves an edited workbook, converts it to TSML and returns the first document's root.
     */
    private Element readBack(XSSFWorkbook workbook) throws Exception {
        // The names are fixed, so each test may call readBack only once.
        File edited = folder.newFile("edited.xlsx");
        try (OutputStream out = new FileOutputStream(edited)) {
            workbook.write(out);
        }
        File tsml = folder.newFile("edited.tsml");
        run("-i", edited.getPath(), "-o", tsml.getPath(), "-if", "XSSF", "-of", "TSML");
        return DocumentHelper.parseText(firstDocument(tsml)).getRootElement();
    }

    private File tsmlToXlsx(String tsml) throws Exception {
        // a space in the name, which the file's URL encodes
        File xlsx = new File(folder.getRoot(), "table " + folder.getRoot().list().length + ".xlsx");
        run("-i", write("in" + folder.getRoot().list().length + ".tsml", tsml).getPath(), "-o", xlsx.getPath());
        return xlsx;
    }

    private File write(String name, String content) throws IOException {
        File file = folder.newFile(name);
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            writer.write(content);
        }
        return file;
    }

    static void run(String... args) throws Exception {
        // Calls SpreadsheetIntegrationMain6.main in this JVM, so a failure reaches the test as an
        // exception.
        SpreadsheetIntegrationMain6.main(args);
    }

    static String text(Sheet sheet, int row, int col) {
        Cell cell = sheet.getRow(row).getCell(col);
        // The cell must be a string or blank cell. A missing row or cell gives a
        // NullPointerException.
        return cell.getStringCellValue();
    }

    private static String firstDocument(File tsml) throws IOException {
        String all = new String(Files.readAllBytes(tsml.toPath()), StandardCharsets.UTF_8);
        // Searching from index 1 skips the declaration at the start. With no second declaration,
        // the whole file is one document.
        int second = all.indexOf("<?xml", 1);
        return second < 0 ? all : all.substring(0, second);
    }

    private static String columns(Element session) {
        List<String> columns = new ArrayList<String>();
        for (Element column : session.element("columns").elements("column")) {
            // Gives one "name:type" entry per column, such as "item:string", in the columns'
            // order.
            columns.add(column.attributeValue("name") + ":" + column.attributeValue("type"));
        }
        return columns.toString();
    }

    private static List<String> values(Element row) {
        List<String> values = new ArrayList<String>();
        for (Element field : row.elements("field")) {
            // Takes the text of each field in document order; a row with fewer fields gives a
            // shorter list.
            values.add(field.getText());
        }
        return values;
    }
}
