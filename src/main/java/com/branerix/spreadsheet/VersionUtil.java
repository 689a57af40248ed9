package com.branerix.spreadsheet;

import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellAddress;

/**
 * Utility class to work with the excel version in the sheet
 *
 */
public final class VersionUtil {

    private static final String VERSION_KEY = "version:";
    private static final int VERSION_VALUE = 1;

    private VersionUtil() {
    };
    
    /**
     * Get the excel version from the comment in the A1 cell of the sheet
     *
     * @param sheet
     *            Read the version from this sheet
     * @return The version from the sheet
     */
    public static int getVersion(Sheet sheet) {

        Comment cellComment = sheet.getCellComment(new CellAddress(0, 0));
        
        if (cellComment == null) {
            throw new IllegalArgumentException("Version info missing in sheet");
        }
        
        // A comment such as "version: 1" yields " 1", which is trimmed to 1. Non-numeric text
        // throws NumberFormatException, and text shorter than the key throws
        // StringIndexOutOfBoundsException.
        int version = Integer.parseInt(cellComment.getString().getString().substring(VERSION_KEY.length()).trim());
        
        // Only versions above the current one are rejected; lower values are returned as they are.
        if (version > VERSION_VALUE) {
            throw new IllegalArgumentException("Version of sheet \"" + version + "\" is too high and not supported (current " + VERSION_VALUE + ")");
        }
        
        return version;
    }

    /**
     * Set the excel version to be stored in the comment in the A1 cell of the sheet
     *
     * @param sheet
     *            Save the version in this sheet
     */
	public static void setVersion(final Sheet sheet, final Drawing drawingPatriarch,
			final CreationHelper creationHelper) {
		// Row 0 and its cell A1 must already exist, or this throws a NullPointerException.
		sheet.getRow(0).getCell(0).setCellComment(
				CellCommentHelper.createCellComment(drawingPatriarch, creationHelper, VERSION_KEY + " " + VERSION_VALUE, 0, 0));
	}
}
