/*
 * Runs BML and IER reports through run to a streamed XLSX and opens the result with XSSFWorkbook.
 * report() writes one report that uses styles, multiline fields, an image, barcodes, a sheet
 * break, and a layout marked pers="no". The first two tests check the workbook built from it. The
 * third points the output at a device that refuses writes and expects the failure to end the
 * conversion.
 */
package com.branerix.spreadsheet;

import static com.branerix.spreadsheet.TableJobsTest.run;
import static com.branerix.spreadsheet.TableJobsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The report jobs, BML and IER to a streamed XLSX, run through the real main on a report written
 * here.
 */
public class ReportJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void bmlReportBecomesWorkbookWithValuesStylesAndPictures() throws Exception {
        try (XSSFWorkbook workbook = convert("BML")) {
            // The L2 row starts a new sheet named by its excelOutputSheetName, so the report
            // yields Sales first and Totals second.
            assertEquals(2, workbook.getNumberOfSheets());
            assertEquals("Totals", workbook.getSheetName(1));
            XSSFSheet sales = workbook.getSheet("Sales");

            // excelOutputColumn and excelOutputRow count from 1, so the field at column 1, row 1
            // of the report lands in cell (0, 0).
            assertEquals("Widget", text(sales, 0, 0));
            // "-12,50" is read with a comma as the decimal mark and stored as the number -12.5.
            assertEquals(-12.5, sales.getRow(0).getCell(1).getNumericCellValue(), 0);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            // "05-03-2021" follows the head's DDMMYY format, so it is day 5, month 3. Read in GMT,
            // the date field has no time, so it shows midnight.
            assertEquals("2021-03-05 00:00", format.format(sales.getRow(0).getCell(2).getDateCellValue()));
            // The utc date/time field keeps its 14:30, also checked in GMT.
            assertEquals("2021-03-05 14:30", format.format(sales.getRow(0).getCell(3).getDateCellValue()));
            // The time field stays a text cell holding "08:30"; text() would throw on a numeric
            // cell.
            assertEquals("08:30", text(sales, 0, 4));
            // Two multiline fields point at the same cell, and their values are joined with a
            // newline.
            assertEquals("first line\nsecond line", text(sales, 0, 5));
            assertEquals(1234.5, sales.getRow(1).getCell(1).getNumericCellValue(), 0);

            Cell styled = sales.getRow(0).getCell(0);
            XSSFCellStyle style = (XSSFCellStyle) styled.getCellStyle();
            assertTrue(style.getFont().getBold());
            // The first element has class "hot", which gives a bold font in FF0000 and a FFFF00
            // fill. The second row's element has no class, so its font is not bold.
            assertArrayEquals(new byte[] { (byte) 0xFF, 0, 0 }, style.getFont().getXSSFColor().getRGB());
            assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFF, 0 }, style.getFillForegroundXSSFColor().getRGB());
            assertTrue(!((XSSFCellStyle) sales.getRow(1).getCell(0).getCellStyle()).getFont().getBold());
            // A value starting with "=" is stored as text with a leading apostrophe, not as a
            // formula.
            assertEquals("'=Gadget", text(sales, 1, 0));

            List<XSSFShape> shapes = sales.getDrawingPatriarch().getShapes();
            // The drawing holds three shapes; the first two are the first row's image and barcode.
            assertEquals(3, shapes.size());
            XSSFPicture image = (XSSFPicture) shapes.get(0);
            // Report column 7 is index 6.
            assertEquals(6, image.getClientAnchor().getCol1());
            // 30 mm wide, the column widened to take it
            assertEquals(1080000, image.getClientAnchor().getDx2());
            // 20x10 pixels at 30 mm wide is 15 mm high: rows 1 and 2 of 15 points and 159000 EMU of row 3
            assertEquals(3, image.getClientAnchor().getRow2());
            assertEquals(159000, image.getClientAnchor().getDy2());
            assertEquals("png", image.getPictureData().suggestFileExtension());
            XSSFPicture barcode = (XSSFPicture) shapes.get(1);
            // The barcode of report column 8 sits at index 7 and carries non-empty picture data.
            assertEquals(7, barcode.getClientAnchor().getCol1());
            assertTrue(barcode.getPictureData().getData().length > 0);

            XSSFSheet totals = workbook.getSheet("Totals");
            assertEquals("Total", text(totals, 0, 0));
            // The integer field "2" on the Totals sheet is a number cell.
            assertEquals(2, totals.getRow(0).getCell(1).getNumericCellValue(), 0);
        }
    }

    @Test
    public void ierInputIsReadAsReport() throws Exception {
        try (XSSFWorkbook workbook = convert("IER")) {
            // InforIERWorkbookService adds nothing to the BML reader, so the same report yields
            // the same first sheet.
            assertEquals("Sales", workbook.getSheetName(0));
            assertEquals("Widget", text(workbook.getSheet("Sales"), 0, 0));
        }
    }

    @Test
    public void reportThatCannotBeWrittenFailsTheConversion() throws Exception {
        try {
            // /dev/full can be opened, but every write to it fails with "No space left on device".
            // InforBMLWorkbookService closes the writer inside process, so that failure leaves run
            // as an IOException.
            run("-i", report().getPath(), "-o", "/dev/full", "-if", "BML", "-of", "SXSSF");
            fail("a workbook that cannot be written must fail the conversion");
        } catch (IOException e) {
            assertEquals("No space left on device", e.getMessage());
        }
    }

    private XSSFWorkbook convert(String inputFormat) throws Exception {
        // Each test gets a fresh temporary folder, so the fixed file names here and in report()
        // are created only once per test.
        File out = folder.newFile("report.xlsx");
        run("-i", report().getPath(), "-o", out.getPath(), "-if", inputFormat, "-of", "SXSSF");
        return new XSSFWorkbook(out);
    }

    private File report() throws Exception {
        File png = folder.newFile("logo.png");
        // A 20x10 pixel PNG written to disk. The image element of the first row receives this
        // file's path as its value.
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", png);
        // Each body row names an lline through its layout attribute. Its e elements fill that
        // lline's fields, image and barcode in turn; the first row gives nine values for the nine
        // items of L1.1.
        String report = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<report excelOutputSheetName=\"Sales\" pwidth=\"190\" pagewidth=\"21\" lmargin=\"1\" rmargin=\"1\">"
                + "<head><user value=\"jdoe\"/><l_dateformat value=\"DDMMYY\"/>"
                + "<styles><style name=\"hot\" bold=\"yes\" fgcolor=\"#FF0000\" bgcolor=\"#FFFF00\"/></styles>"
                + "<layout id=\"L1\" pers=\"yes\"><lline id=\"L1.1\">"
                + "<field fldtype=\"string\" excelOutputColumn=\"1\" excelOutputRow=\"1\"/>"
                + "<field fldtype=\"double\" excelOutputColumn=\"2\" excelOutputRow=\"1\"/>"
                + "<field fldtype=\"date\" excelOutputColumn=\"3\" excelOutputRow=\"1\"/>"
                + "<field fldtype=\"utc date/time\" excelOutputColumn=\"4\" excelOutputRow=\"1\"/>"
                + "<field fldtype=\"time\" excelOutputColumn=\"5\" excelOutputRow=\"1\"/>"
                + "<field multiline=\"yes\" excelOutputColumn=\"6\" excelOutputRow=\"1\"/>"
                + "<field multiline=\"yes\" excelOutputColumn=\"6\" excelOutputRow=\"1\"/>"
                + "<image excelOutputColumn=\"7\" excelOutputRow=\"1\" width=\"30\" height=\"20\"/>"
                + "<barcode excelOutputColumn=\"8\" excelOutputRow=\"1\" height=\"10\" barcodeType=\"CODE_128\"/>"
                + "</lline></layout>"
                + "<layout id=\"L2\" pers=\"yes\" excelOutputSheetBreak=\"yes\"><lline id=\"L2.1\">"
                + "<field excelOutputColumn=\"1\" excelOutputRow=\"1\"/>"
                + "<field fldtype=\"integer\" excelOutputColumn=\"2\" excelOutputRow=\"1\"/>"
                + "</lline></layout>"
                // a layout that is not kept, with barcode options, and a kept one last
                + "<layout id=\"L3\" pers=\"no\"><lline id=\"L3.1\"><barcode excelOutputColumn=\"1\" "
                + "excelOutputRow=\"1\" barcodeType=\"CODE_128\"><option name=\"a\">1</option></barcode></lline></layout>"
                + "<layout id=\"L4\" pers=\"yes\"><lline id=\"L4.1\"><field excelOutputColumn=\"1\" excelOutputRow=\"1\"/>"
                + "</lline></layout></head><body>"
                + "<row layout=\"L1.1\"><e class=\"hot\">Widget</e><e>-12,50</e><e>05-03-2021</e>"
                + "<e>05-03-2021 14:30</e><e>08:30</e><e>first line</e><e>second line</e><e>" + png.getPath()
                + "</e><e>ABC-123</e></row>"
                + "<row layout=\"L1.1\"><e>=Gadget</e><e>1.234,5</e><e></e><e></e><e></e><e></e><e></e><e></e>"
                + "<e>X</e></row>"
                + "<row layout=\"L2.1\" excelOutputSheetName=\"Totals\"><e>Total</e><e>2</e></row>"
                + "<row layout=\"L3.1\"><e>dropped</e><barcode type=\"1\" height=\"10\" caption=\"dropped\"/></row>"
                + "</body></report>";
        // The .in extension says nothing about the format; run is always given -if for this file.
        File input = folder.newFile("report.in");
        Files.write(input.toPath(), report.getBytes(StandardCharsets.UTF_8));
        return input;
    }
}
