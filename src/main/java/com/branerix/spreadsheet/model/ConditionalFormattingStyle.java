/*
 * Holds optional style overrides for conditional formatting: background and foreground colours,
 * horizontal and vertical alignment, bold, italic and underline flags, and a border for each of
 * the four sides. Every property stays null until it is set, so an unset property is
 * distinguishable from one set to false or empty.
 */
package com.branerix.spreadsheet.model;

/**
 * A collection of style conditions and a set of style changes to be applied on
 * a conditional basis
 */
public class ConditionalFormattingStyle {

  /**
   * Colours and alignments are kept as the raw strings given; nothing here parses or validates
   * them.
   */
  private String bgcolor;
  private String fgcolor;
  private String halign;
  private String valign;
  /**
   * Boxed Booleans so that null means "not specified", which is different from an explicit false.
   */
  private Boolean isBold;
  private Boolean isItalics;
  private Boolean isUnderline;
  /**
   * Each side's border stays null unless its setter receives a parsed FieldBorder.
   */
  private FieldBorder borderTop;
  private FieldBorder borderLeft;
  private FieldBorder borderRight;
  private FieldBorder borderBottom;

  public String getBgcolor() {
    return bgcolor;
  }

  public void setBgcolor(String bgcolor) {
    this.bgcolor = bgcolor;
  }

  public String getFgcolor() {
    return fgcolor;
  }

  public void setFgcolor(String fgcolor) {
    this.fgcolor = fgcolor;
  }

  /**
   * @return the isBold
   */
  public Boolean isBold() {
    // Returns null while setBold has never received a non-null argument.
    return isBold;
  }

  /**
   * @param isBold the isBold to set
   */
  public void setBold(String isBold) {
    // A null argument leaves the current value as it is; otherwise only "yes" in any letter case
    // gives true, so "YES" becomes true while "no", "true" or "1" become false.
    if (null != isBold) {
      if (isBold.equalsIgnoreCase("yes")) {
        this.isBold = true;
      } else {
        this.isBold = false;
      }
    }
  }

  /**
   * @return the isItalics
   */
  public Boolean isItalics() {
    return isItalics;
  }

  /**
   * @param isItalics the isItalics to set
   */
  public void setItalics(String isItalics) {
    // Same rule as setBold: null is ignored, and only "yes" in any letter case gives true.
    if (null != isItalics) {
      if (isItalics.equalsIgnoreCase("yes")) {
        this.isItalics = true;
      } else {
        this.isItalics = false;
      }
    }
  }

  /**
   * @return the isUnderline
   */
  public Boolean isUnderline() {
    return isUnderline;
  }

  /**
   * @param isUnderline the isUnderline to set
   */
  public void setUnderline(String isUnderline) {
    // Same rule as setBold: null is ignored, and only "yes" in any letter case gives true.
    if (null != isUnderline) {
      if (isUnderline.equalsIgnoreCase("yes")) {
        this.isUnderline = true;
      } else {
        this.isUnderline = false;
      }
    }
  }

  public void setBorderTop(FieldBorder fieldBorder) {
    this.borderTop = fieldBorder;
  }

  public FieldBorder getBorderTop() {
    return this.borderTop;
  }
  
  public void setBorderLeft(FieldBorder fieldBorder) {
    this.borderLeft = fieldBorder;
  }

  public FieldBorder getBorderLeft() {
    return this.borderLeft;
  }

  public void setBorderRight(FieldBorder fieldBorder) {
    this.borderRight = fieldBorder;
  }

  public FieldBorder getBorderRight() {
    return this.borderRight;
  }

  public void setBorderBottom(FieldBorder fieldBorder) {
    this.borderBottom = fieldBorder;
  }

  public FieldBorder getBorderBottom() {
    return this.borderBottom;
  }

  public String getHorizontalAlignment() {
    return this.halign;
  }

  /**
   * Stored without checking against any fixed set of alignment names.
   */
  public void setHorizontalAlignment(String align) {
    this.halign = align;
  }

  public String getVerticalAlignment() {
    return this.valign;
  }

  public void setVerticalAlignment(String align) {
    this.valign = align;
  }

}
