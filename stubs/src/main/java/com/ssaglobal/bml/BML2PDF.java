/*
 * Stand-in for the outside report library's BML2PDF, which cannot be had. It holds only what
 * SXLSXWorkbookWriter calls, and draws barcodes with ZXing (com.google.zxing).
 */
package com.ssaglobal.bml;

import java.awt.image.BufferedImage;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;

/**
 * Stand-in: draws the value of a barcode as an image.
 */
public class BML2PDF {

    /** The drawing assumes that a bar module is a third of a millimetre wide. */
    private static final int PIXELS_PER_MILLIMETRE = 3;

    private static final Logger LOGGER = Logger.getLogger(BML2PDF.class.getName());

    /**
     * Draws the barcode's value in the symbology its type name names, compared without case,
     * spaces, dashes and underscores; any other name, and no name, give Code 128. The image is as
     * high as the barcode's height.
     *
     * @param propertiesFile
     *            the report library's settings; the stand-in has none and does not read it
     * @return the image, or null when the value cannot be drawn in that symbology
     */
    public BufferedImage getBarcodeImage(BML2HTML.BarCode barCode, String propertiesFile) {
        BarcodeFormat format = getFormat(barCode.getJ4LType());
        int height = Math.max(1, barCode.getHeight() * PIXELS_PER_MILLIMETRE);
        try {
            // A width of 0 gives the narrowest image that holds every module.
            return MatrixToImageWriter.toBufferedImage(
                    new MultiFormatWriter().encode(barCode.getValue(), format, 0, height));
        } catch (WriterException | IllegalArgumentException e) {
            LOGGER.log(Level.WARNING, "Cannot draw \"" + barCode.getValue() + "\" as " + format, e);
            return null;
        }
    }

    private static BarcodeFormat getFormat(String typeName) {
        if (typeName != null) {
            String wanted = normalise(typeName);
            for (BarcodeFormat format : BarcodeFormat.values()) {
                if (normalise(format.name()).equals(wanted)) {
                    return format;
                }
            }
        }
        return BarcodeFormat.CODE_128;
    }

    private static String normalise(String name) {
        return name.replaceAll("[\\s_-]", "").toUpperCase();
    }
}
