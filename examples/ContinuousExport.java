import com.branerix.spreadsheet.SpreadsheetIntegrationMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The calling program's part of a continuous export: it starts the export on an input file that
 * it is still writing, writes the TSML in pieces, and signals the end of the data.
 *
 * <pre>
 * java -cp target/spreadsheet-integration.jar examples/ContinuousExport.java in.tsml out.xlsx
 * </pre>
 */
public class ContinuousExport {

    private static final String ID = "example";

    private static final String[] PIECES = {
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?><data><session name=\"orders\"><columns>"
            + "<column name=\"order\" description=\"Order\" type=\"string\"/>"
            + "<column name=\"amount\" description=\"Amount\" type=\"integer\"/></columns><rows>",
        "<row><field name=\"order\">A-1</field><field name=\"amount\">10</field></row>",
        "<row><field name=\"order\">A-2</field><field name=\"amount\">20</field></row>",
        "<row><field name=\"order\">A-3</field><field name=\"amount\">30</field></row>",
        "</rows></session></data>"
    };

    public static void main(String[] args) throws Exception {
        File input = new File(args[0]);
        File output = new File(args[1]);
        // The export opens the input file when it starts, so the file must exist, even empty.
        try (OutputStream writer = new FileOutputStream(input)) {
            // -a returns at once, -s keeps reading until the signal, -id names this export.
            SpreadsheetIntegrationMain.main(new String[] {
                "-a", "-s", "-id", ID, "-i", input.getPath(), "-o", output.getPath() });
            for (String piece : PIECES) {
                writer.write(piece.getBytes(StandardCharsets.UTF_8));
                writer.flush();
                Thread.sleep(500);
            }
        }
        // 1: return only once the export has finished.
        SpreadsheetIntegrationMain.writingToStreamFinished(1, ID);
        System.out.println(output.getAbsolutePath());
    }
}
