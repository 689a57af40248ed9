/*
 * Parses a border definition made of a size, a type and a colour separated by spaces, and derives
 * a FieldBorderStyle from the type and size.
 */
package com.branerix.spreadsheet.model;

public class FieldBorder {

  private Double borderSize;
  private String borderType;
  private String borderColor;
  private FieldBorderStyle borderStyle;

  /**
   * Needs at least three tokens: fewer throw ArrayIndexOutOfBoundsException, a non-numeric size
   * throws NumberFormatException, and a null definition throws NullPointerException.
   */
  public FieldBorder(String borderDefinition) {
    String[] arguments = borderDefinition.split(" ");
    this.borderSize = Double.valueOf(arguments[0]);
    this.borderType = arguments[1];
    this.borderColor = arguments[2];
    // Dashed and dotted win regardless of size; otherwise size picks the weight, so "0.1 solid x"
    // gives THIN, "0.25 solid x" gives MEDIUM and "0.5 solid x" gives THICK.
    if (this.borderType.equalsIgnoreCase("dashed")) {
      this.borderStyle = FieldBorderStyle.DASHED;
    } else if (this.borderType.equalsIgnoreCase("dotted")) {
      this.borderStyle = FieldBorderStyle.DOTTED;
    } else if (this.borderSize <= 0.1) {
      this.borderStyle = FieldBorderStyle.THIN;
    } else if (this.borderSize <= 0.3) {
      this.borderStyle = FieldBorderStyle.MEDIUM;
    } else {
      this.borderStyle = FieldBorderStyle.THICK;
    }
  }

  public FieldBorderStyle getBorderStyle() {
    return this.borderStyle;
  }


  public String getBorderColor() {
    return this.borderColor;
  }

}
