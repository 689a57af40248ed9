package com.branerix.spreadsheet;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;

/**
 * Public utility class
 *
 */
public final class CellCommentHelper {

  private static final int COMMENT_BOTTOM_ROW = 7;

  /**
   * Private constructor (this is a pure static class)
   */
  private CellCommentHelper() {
    // do nothing
  }

  /**
   * <p>
   * Creates a comment for a cell. The comment box is anchored at the given cell, spans two
   * columns and ends at a fixed row.
   * </p>
   *
   * @param drawingPatriarch the drawing to which this comment belongs to (usually the main drawing
   *                         of a sheet)
   * @param creationHelper   the creation helper (contained in the workbook)
   * @param text             the text included in this comment
   * @param row              the index of the row where the comment is defined
   * @param col              the index of the column where the comment is defined
   * @return The generated comment
   */
  public static Comment createCellComment(Drawing drawingPatriarch, CreationHelper creationHelper,
      String text, int row, int col) {
    // Zero offsets align the box with cell edges.
    ClientAnchor anchor = creationHelper.createClientAnchor();
    anchor.setDx1(0);
    anchor.setDy1(0);
    anchor.setDx2(0);
    anchor.setDy2(0);
    anchor.setCol1(col);
    anchor.setRow1(row);
    anchor.setCol2(col + 2);
    // Row2 is the absolute row COMMENT_BOTTOM_ROW, not an offset from row. Col2 is two columns
    // right of col.
    anchor.setRow2(COMMENT_BOTTOM_ROW);

    Comment cellComment = drawingPatriarch.createCellComment(anchor);
    // The text is wrapped in a rich text string from the same workbook's creation helper.
    cellComment.setString(creationHelper.createRichTextString(text));

    return cellComment;
  }

}
