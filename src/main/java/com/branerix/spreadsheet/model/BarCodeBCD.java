package com.branerix.spreadsheet.model;

/**
 * A barcode described in the report body; its caption is the value it encodes.
 */
public class BarCodeBCD extends BarCode {

  private String caption;

  public String getCaption() {
    return caption;
  }

  public void setCaption(String caption) {
    this.caption = caption;
  }

}
