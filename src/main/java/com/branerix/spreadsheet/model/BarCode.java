/*
 * Holds one barcode field of a report layout. Height, width, type and options stay as the report's
 * strings, so turning them into numbers or settings is left to whoever reads them.
 */
package com.branerix.spreadsheet.model;

/**
 * A barcode field of a report layout. Sizes come as the report's text.
 */
public class BarCode {

  private String name;
  /**
   * Kept as text; getHeight returns it unparsed, and an attribute that was never set leaves it
   * null.
   */
  private String height;
  private String width;
  private String barcodeType;
  private String barcodeOptions;

  public void setName(String name) {
    this.name = name;
  }

  public String getHeight() {
    return height;
  }

  public void setHeight(String height) {
    this.height = height;
  }

  public void setWidth(String width) {
    this.width = width;
  }

  public String getBarcodeType() {
    return barcodeType;
  }

  public void setBarcodeType(String barcodeType) {
    this.barcodeType = barcodeType;
  }

  public String getBarcodeOptions() {
    return barcodeOptions;
  }

  public void setBarcodeOptions(String barcodeOptions) {
    this.barcodeOptions = barcodeOptions;
  }

}
