package com.branerix.spreadsheet;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.util.Units;

/**
 * Places a PNG picture on a sheet at a given cell, sized in millimetres.
 */
public class AddDimensionedImage {

    /**
     * The column is widened to the picture's width when it is narrower, and the picture spans as
     * many rows down as its height needs. This is the only behaviour there is, whatever value is
     * passed.
     */
    public static final int EXPAND_COLUMN = 2;

    private static final int EMU_PER_MILLIMETRE = Units.EMU_PER_CENTIMETER / 10;

    /** The widest column Excel allows, in 1/256 of a character. */
    private static final int MAX_COLUMN_WIDTH = 255 * 256;

    /**
     * Adds the picture to the workbook and anchors it with its top left corner at cell (col, row).
     *
     * @param width
     *            the picture's width in millimetres
     * @param height
     *            the picture's height in millimetres
     * @param resizeBehaviour
     *            {@link #EXPAND_COLUMN}, as the writers pass it
     */
    public void addImageToSheet(int col, int row, Sheet sheet, Drawing<?> drawing, byte[] pngBytes, double width,
            double height, int resizeBehaviour) {
        int widthEmu = (int) Math.round(width * EMU_PER_MILLIMETRE);
        if (getColumnWidthEmu(sheet, col) < widthEmu) {
            long columnWidth = (long) Math.ceil(widthEmu * 256d / Units.EMU_PER_CHARACTER);
            sheet.setColumnWidth(col, (int) Math.min(columnWidth, MAX_COLUMN_WIDTH));
        }
        // A picture wider than the widest column ends at the column's edge.
        int dx2 = Math.min(widthEmu, getColumnWidthEmu(sheet, col));

        // Rows not written yet have the default height.
        int remainingHeight = (int) Math.round(height * EMU_PER_MILLIMETRE);
        int lastRow = row;
        int rowHeight = getRowHeightEmu(sheet, lastRow);
        while (remainingHeight > rowHeight) {
            remainingHeight -= rowHeight;
            rowHeight = getRowHeightEmu(sheet, ++lastRow);
        }

        ClientAnchor anchor = drawing.createAnchor(0, 0, dx2, remainingHeight, col, row, col, lastRow);
        int pictureIndex = sheet.getWorkbook().addPicture(pngBytes, Workbook.PICTURE_TYPE_PNG);
        drawing.createPicture(anchor, pictureIndex);
    }

    private int getColumnWidthEmu(Sheet sheet, int col) {
        return Math.round(sheet.getColumnWidthInPixels(col) * Units.EMU_PER_PIXEL);
    }

    private int getRowHeightEmu(Sheet sheet, int rowIndex) {
        Row row = sheet.getRow(rowIndex);
        float points = row == null ? sheet.getDefaultRowHeightInPoints() : row.getHeightInPoints();
        return (int) Math.round(points * Units.EMU_PER_POINT);
    }
}
