/*
 * Stand-in for the outside report library's BML2HTML, which cannot be had. It holds only what
 * SXLSXWorkbookWriter calls: the barcode description handed to BML2PDF.getBarcodeImage.
 */
package com.ssaglobal.bml;

/**
 * Stand-in: only the inner BarCode is provided.
 */
public class BML2HTML {

    /**
     * A barcode to draw: its value, its height in millimetres and the name of its symbology.
     */
    public class BarCode {

        private final int height;
        private String value;
        private String j4lType;

        /**
         * @param type
         *            the report's numeric barcode type; the stand-in does not read it and draws
         *            Code 128 unless a type name is set
         * @param height
         *            the height in millimetres
         * @param options
         *            "name=value;" pairs; the stand-in draws without them
         * @param option
         *            taken and not used by the stand-in
         * @param flag
         *            taken and not used by the stand-in
         */
        public BarCode(int type, int height, String options, int option, boolean flag) {
            this.height = height;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Sets the symbology by name, e.g. "CODE128", "CODE_39", "EAN13" or "QR_CODE".
         */
        public void setJ4LType(String j4lType) {
            this.j4lType = j4lType;
        }

        int getHeight() {
            return height;
        }

        String getValue() {
            return value;
        }

        String getJ4LType() {
            return j4lType;
        }
    }
}
