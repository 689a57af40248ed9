/*
 * Checks the rules the jobs rely on, outside a full run: how report numbers and dates are
 * normalised. It also checks two ways a conversion stops: an enum column with an undeclared
 * domain, and a workbook read back to TSML without its version comment.
 */
package com.branerix.spreadsheet;

import static com.branerix.spreadsheet.TableJobsTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.branerix.spreadsheet.model.LineColumn;
import com.branerix.spreadsheet.util.DoubleConverter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules and error paths that the jobs rest on.
 */
public class ConversionRulesTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void reportNumbersAndDatesAreNormalised() {
        // Both separator styles drop the thousands mark and use a dot as the decimal mark, so
        // "1.234,5" and "1,234.5" give the same "1234.5".
        assertEquals("1234.5", DoubleConverter.toExcelNumberFormat("1.234,5"));
        assertEquals("1234.5", DoubleConverter.toExcelNumberFormat("1,234.5"));
        // A trailing minus moves to the front and both decimals stay, so "12,50-" becomes
        // "-12.50".
        assertEquals("-12.50", DoubleConverter.toExcelNumberFormat("12,50-"));

        LineColumn dotted = new LineColumn();
        // With DDMMYY, "05.03.85" reads as day 5, month 3, year 85, which becomes 1985. The time
        // is kept as written.
        dotted.setValue("05.03.85 10:15");
        dotted.setDateFormat("DDMMYY");
        assertEquals("1985-03-05 10:15", dotted.getUtcDateStringValue());

        // a four-digit first part is the year, whatever the report's date format says
        LineColumn yearFirst = new LineColumn();
        yearFirst.setValue("2021/12/31");
        yearFirst.setDateFormat("DDMMYY");
        assertEquals("2021-12-31", yearFirst.getUtcDateStringValue());
    }

    @Test
    public void tsmlEnumColumnNeedsAKnownDomain() throws Exception {
        File tsml = folder.newFile("bad.tsml");
        // The session declares no enums element, so the domain "nowhere" cannot be found for
        // column c.
        Files.write(tsml.toPath(), ("<data><session><columns><column name=\"c\" description=\"C\" type=\"enum\" "
                + "domain=\"nowhere\"/></columns></session></data>").getBytes(StandardCharsets.UTF_8));
        try {
            run("-i", tsml.getPath(), "-o", new File(folder.getRoot(), "bad.xlsx").getPath());
            fail("an unknown domain must stop the conversion");
        } catch (Exception e) {
            assertEquals("Unknown domain set for column \"c\" which has type enum", e.getMessage());
        }
    }

    @Test
    public void workbookWithoutVersionCommentIsRefused() throws Exception {
        File xlsx = folder.newFile("plain.xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream out = new FileOutputStream(xlsx)) {
            // A1 holds the status header text but has no cell comment, and the read back to TSML
            // looks for the version in that comment.
            workbook.createSheet("data").createRow(0).createCell(0).setCellValue("Import Status");
            workbook.write(out);
        }
        try {
            run("-i", xlsx.getPath(), "-o", new File(folder.getRoot(), "out.tsml").getPath(), "-if", "XSSF", "-of",
                    "TSML");
            fail("a workbook without version must be refused");
        } catch (IllegalArgumentException e) {
            assertEquals("Version info missing in sheet", e.getMessage());
        }
    }
}
