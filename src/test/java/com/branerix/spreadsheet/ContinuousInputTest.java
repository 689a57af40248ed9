/*
 * Drives SpreadsheetIntegrationMain in this JVM as a calling program would. One test appends TSML
 * to a file that an asynchronous, signalled export is already reading, and then checks the
 * workbook. The other gives main an input that does not exist and checks the line it prints.
 */
package com.branerix.spreadsheet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The launcher as a calling program in the same JVM uses it.
 */
public class ContinuousInputTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void exportReadsInputWrittenAfterTheStartUntilSignalled() throws Exception {
        // newFile creates the file empty, because the export opens its input as soon as it starts.
        File input = folder.newFile("growing.tsml");
        File out = new File(folder.getRoot(), "growing.xlsx");
        SpreadsheetIntegrationMain.main(new String[] { "-a", "-s", "-id", "growing", "-i", input.getPath(), "-o",
                out.getPath() });

        // The second argument opens the file in append mode, so the file the export already holds
        // is not truncated.
        try (OutputStream writer = new FileOutputStream(input, true)) {
            write(writer, "<?xml version=\"1.0\"?><data><session name=\"s\"><columns>"
                    + "<column name=\"n\" description=\"N\" type=\"integer\"/></columns><rows>");
            for (int i = 1; i <= 3; i++) {
                // The pauses let the export reach the end of what has been written before more
                // arrives.
                Thread.sleep(300);
                write(writer, "<row><field name=\"n\">" + i + "</field></row>");
            }
            // a second document, its declaration split between two writes
            write(writer, "</rows></session></data>\n<?x");
            Thread.sleep(300);
            write(writer, "ml version=\"1.0\"?><data><session name=\"s\"><rows><row><field name=\"n\">4</field></row>"
                    + "</rows></session></data>");
        }
        // With 1 the call waits for the export to finish, so the workbook is complete before it is
        // opened.
        SpreadsheetIntegrationMain.writingToStreamFinished(1, "growing");

        try (XSSFWorkbook workbook = new XSSFWorkbook(out)) {
            Sheet data = workbook.getSheet("data");
            // Row 0 is the header and rows 1 to 4 hold n = 1 to 4, so the last index is 4. n sits
            // in column 3, after the three status columns.
            assertEquals(4, data.getLastRowNum());
            assertEquals(3, data.getRow(3).getCell(3).getNumericCellValue(), 0);
            assertEquals(4, data.getRow(4).getCell(3).getNumericCellValue(), 0);
        }
    }

    @Test
    public void failedExportIsPrintedAsInternalError() throws Exception {
        File missing = new File(folder.getRoot(), "missing.tsml");
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // The printed line goes to a buffer so it can be checked. The finally block restores the
        // real stream even if main throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            SpreadsheetIntegrationMain.main(new String[] { "-i", missing.getPath(), "-o",
                    new File(folder.getRoot(), "none.xlsx").getPath() });
        } finally {
            System.setOut(stdout);
        }
        String line = new String(printed.toByteArray(), StandardCharsets.UTF_8).trim();
        // The call above returns normally, so the failure must show as a printed line that starts
        // with the input path.
        assertTrue(line, line.startsWith("Internal error: " + missing.getPath()));
    }

    private static void write(OutputStream writer, String text) throws Exception {
        writer.write(text.getBytes(StandardCharsets.UTF_8));
        writer.flush();
    }
}
