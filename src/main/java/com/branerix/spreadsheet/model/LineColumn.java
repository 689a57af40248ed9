/*
 * Describes a single output cell: its value, target row and column, font, colours, borders, field
 * type, size, and three layers of style strings. It also turns date and time values into
 * year-month-day text, picks a matching date parser, and builds a spreadsheet date display format.
 * These steps share state. getUtcDateStringValue may set dateFormat and the time-only flag, and
 * getFormatter, getExcelFormat and the part-position lookups then read them, so for date values it
 * is expected to run first.
 */
package com.branerix.spreadsheet.model;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.commons.lang.StringUtils;

public class LineColumn {

  private String value;
  private int excelOutputColumn;
  private int excelOutputRow;
  private String fontName;
  private String fgColor;
  private String bgColor;
  private boolean isBold, isItalics, isUnderline;
  private int fontSize;
  private String align;
  private String multiLine;
  private BarCode barCode;
  private FieldBorder borderTop;
  private FieldBorder borderLeft;
  private FieldBorder borderRight;
  private FieldBorder borderBottom;
  private FieldType fieldType;
  /**
   * A six-letter token made of YY, MM and DD pairs in the order the parts appear, such as
   * "DDMMYY"; the index of a pair divided by two gives that part's position.
   */
  private String dateFormat;
  /**
   * Set by getUtcDateStringValue when the value's first separator is a colon.
   */
  private boolean isTimeFieldOnly;
  private String cellStyles;
  private String layoutStyles;
  private String reportStyles;
  private String fieldDisplayFormat;
  private String cellDisplayFormat;
  /**
   * Derived in setFieldDisplayFormat, and only honoured while cellDisplayFormat is empty.
   */
  private boolean monthFirst;
  private Double width, height;

  /**
   * Used when the date text contains no character other than letters and digits.
   */
  static final String DEFAULT_DATE_FORMAT_SEPARATOR = "-";

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public int getExcelOutputColumn() {
    return excelOutputColumn;
  }

  public void setExcelOutputColumn(int excelOutputColumn) {
    this.excelOutputColumn = excelOutputColumn;
  }

  public int getExcelOutputRow() {
    return excelOutputRow;
  }

  public void setExcelOutputRow(int excelOutputRow) {
    this.excelOutputRow = excelOutputRow;
  }

  public boolean isBold() {
    return isBold;
  }

  public void setBold(boolean isBold) {
    this.isBold = isBold;
  }

  public boolean isItalics() {
    return isItalics;
  }

  public void setItalics(boolean isItalics) {
    this.isItalics = isItalics;
  }

  public int getFontSize() {
    return fontSize;
  }

  public void setFontSize(int fontSize) {
    this.fontSize = fontSize;
  }

  public String getFontName() {
    return fontName;
  }

  public void setFontName(String fontName) {
    this.fontName = fontName;
  }

  public String getFgColor() {
    return fgColor;
  }

  public void setFgColor(String fgColor) {
    this.fgColor = fgColor;
  }

  public String getBgColor() {
    return bgColor;
  }

  public void setBgColor(String bgColor) {
    this.bgColor = bgColor;
  }

  public boolean isUnderline() {
    return isUnderline;
  }

  public void setUnderline(boolean isUnderline) {
    this.isUnderline = isUnderline;
  }

  public String getAlign() {
    return align;
  }

  public void setAlign(String align) {
    this.align = align;
  }

  public String getMultiLine() {
    return multiLine;
  }

  public void setMultiLine(String multiLine) {
    this.multiLine = multiLine;
  }

  public FieldType getFieldType() {
    return fieldType;
  }

  public void setFieldType(FieldType fieldType) {
    this.fieldType = fieldType;
  }

  public BarCode getBarCode() {
    return barCode;
  }

  public void setBarCode(BarCode barCode) {
    this.barCode = barCode;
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

  public String getDateFormat() {
    return dateFormat;
  }

  public void setDateFormat(String dateformat) {
    dateFormat = dateformat;
  }

  public boolean isTimeFieldOnly() {
    return isTimeFieldOnly;
  }

  public void setTimeFieldOnly(boolean isTimeOnly) {
    isTimeFieldOnly = isTimeOnly;
  }

  public String getCellStyles() {
    return cellStyles;
  }

  public void setCellStyles(String cellstyles) {
    cellStyles = cellstyles;
  }

  public String getLayoutStyles() {
    return layoutStyles;
  }

  public void setLayoutStyles(String layoutstyles) {
    layoutStyles = layoutstyles;
  }

  public String getReportStyles() {
    return reportStyles;
  }

  public void setReportStyles(String reportstyles) {
    reportStyles = reportstyles;
  }

  /**
   * Joins the report, layout and cell styles in that order with single spaces. A missing
   * reportStyles leaves a leading space, so layout "a" with cell "b" gives " a b", and all three
   * null give an empty string.
   */
  public String getHierarchicalStyles() {
    StringBuilder allStyles = new StringBuilder();
    if (null != reportStyles) {
      allStyles.append(reportStyles);
    }
    if (null != layoutStyles) {
      allStyles.append(" ").append(layoutStyles);
    }
    if (null != cellStyles) {
      allStyles.append(" ").append(cellStyles);
    }
    return allStyles.toString();
  }

  /**
   * Rewrites the date part of the value as year-month-day and keeps any time part. A value whose
   * first separator is a colon is treated as a time only and returned unchanged. The value must be
   * non-null.
   */
  public String getUtcDateStringValue() {
    String utcDateValue = getValue().toString();
    String separator = DEFAULT_DATE_FORMAT_SEPARATOR;
    String[] parts = utcDateValue.split(" ");
    String date = parts[0];
    // A time part is recognised only when the value splits on spaces into exactly two pieces.
    boolean hasTimeElement = (parts.length == 2);
    for (int i = 0; i < date.length(); i++) {
      char c = date.charAt(i);
      if (!Character.isLetterOrDigit(c)) {
        separator = Character.toString(c);
        // The dot is escaped because String.split takes a regular expression, and an unescaped dot
        // would match every character.
        if (separator.equalsIgnoreCase(".")) {
          separator = "\\" + separator;
        }
        break;
      }
    }
    // Sets the time-only flag, which changes what getFormatter and getExcelFormat return.
    if (separator.equalsIgnoreCase(":")) {
      setTimeFieldOnly(true);
      return utcDateValue;
    } else {
      String[] dateParts = date.split(separator);
      switch (dateParts.length) {
        case 3:
          // With no cell display format, the part order comes from the existing dateFormat, so
          // dateFormat must already be set. A four-digit part at index 0 switches it to YYMMDD and
          // one at index 2 to DDMMYY. A four-digit part at index 1, or none at all, leaves it
          // unchanged.
          if (StringUtils.isEmpty(getCellDisplayFormat())) {
            for (int i = 0; i < dateParts.length; i++) {
              if (dateParts[i].length() == 4) {
                if (i != getYearPosition()) {
                  switch (i) {
                    case 0:
                      setDateFormat("YYMMDD");
                      break;
                    case 2:
                      setDateFormat("DDMMYY");
                      break;
                  }
                }
                break;
              }
            }
          } else {
            String customFormat = "";
            // Builds the order from the pieces between % signs, so "%d/%m/%Y" gives DDMMYY; m and
            // d are matched case-sensitively, y in either case.
            String[] dfParts = getCellDisplayFormat().split("%");
            for (int i = 0; i < dfParts.length; i++) {
              if (dfParts[i].contains("m")) {
                customFormat = customFormat + "MM";
              }
              if (dfParts[i].contains("d")) {
                customFormat = customFormat + "DD";
              }
              if (dfParts[i].toLowerCase().contains("y")) {
                customFormat = customFormat + "YY";
              }
            }
            setDateFormat(customFormat);
          }
          int yearIntValue = Integer.valueOf(dateParts[getYearPosition()]);
          // Two-digit years from 70 to 99 get 1900 added, so 85 becomes 1985; values 0 to 69 get
          // 2000 added, so 05 becomes 2005; values above 99 are kept. A non-numeric year part
          // throws NumberFormatException.
          yearIntValue = (yearIntValue >= 70 && yearIntValue <= 99) ? 1900 + yearIntValue : (yearIntValue > 99 ? yearIntValue : 2000 + yearIntValue);
          String yearValue = String.valueOf(yearIntValue);
          String monthValue = dateParts[getMonthPosition()];
          String dayValue = dateParts[getDayPosition()];
          // Month and day are copied exactly as written, without zero padding.
          utcDateValue = yearValue + "-" + monthValue + "-" + dayValue;
          break;
        default:
          // Dates that do not split into three parts are passed through unchanged, though any time
          // part is still appended.
          utcDateValue = date;
          break;
      }
      if (hasTimeElement) {
        utcDateValue = utcDateValue + " " + parts[1];
      }
    }
    return utcDateValue;
  }

  /**
   * Returns a new parser each call. Time-only values with two or three colon-separated fields get
   * HH:mm or HH:mm:ss; other counts fall through to the date patterns.
   */
  public DateFormat getFormatter() {
    if (isTimeFieldOnly()) {
      String[] timeParts = getValue().toString().split(":");
      switch (timeParts.length) {
        case 2:
          return new SimpleDateFormat("HH:mm");
        case 3:
          return new SimpleDateFormat("HH:mm:ss");
      }
    }
    // The year-first patterns match the text getUtcDateStringValue produces. When monthFirst
    // holds, the pattern swaps the day and month fields.
    String utcDateValue = getValue().toString();
    String[] parts = utcDateValue.split(" ");
    boolean hasTimeElement = (parts.length == 2);
    if (hasTimeElement) {
      String time = parts[1];
      String[] timeParts = time.split(":");
      switch (timeParts.length) {
        case 2:
          return (monthFirst()) ? new SimpleDateFormat("yyyy-dd-MM HH:mm") : new SimpleDateFormat("yyyy-MM-dd HH:mm");
        case 3:
          return (monthFirst()) ? new SimpleDateFormat("yyyy-dd-MM HH:mm:ss") : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      }
    }
    return (monthFirst()) ? new SimpleDateFormat("yyyy-dd-MM") : new SimpleDateFormat("yyyy-MM-dd");
  }

  private boolean monthFirst() {
    // A non-empty cellDisplayFormat always forces false here, whatever the field display format
    // said.
    return (StringUtils.isEmpty(cellDisplayFormat) ? monthFirst : false);
  }

  private int getYearPosition() {
    return getElementPosition("YY");
  }

  private int getMonthPosition() {
    return getElementPosition("MM");
  }

  private int getDayPosition() {
    return getElementPosition("DD");
  }

  private int getElementPosition(String element) {
    // A missing token gives -1 / 2, which is 0, so it resolves to the first part; dateFormat must
    // be non-null.
    return dateFormat.indexOf(element) / 2;
  }

  /**
   * For a time-only value with two or three colon fields, returns " h:mm" or " h:mm:ss" with a
   * leading space. Otherwise it builds a slashed format from the six-letter dateFormat, so DDMMYY
   * becomes "DD/MM/YYYY", adding " h:mm" when the value has a time part.
   */
  public String getExcelFormat() {
    if (isTimeFieldOnly) {
      String[] parts = getValue().toString().split(":");
      switch (parts.length) {
        case 2:
          return " h:mm";
        case 3:
          return " h:mm:ss";
      }
    }
    // This overwrites dateFormat for good, which also changes the part positions used in later
    // calls.
    if (monthFirst()) {
      setDateFormat("MMDDYY");
    }
    String excelFormat = dateFormat.substring(0, 2) + "/" + dateFormat.substring(2, 4) + "/" + dateFormat.substring(4);
    excelFormat = excelFormat.replace("YY", "YYYY");
    // The seconds are never included in this format, even when the value has them.
    if (hasTimeElement()) {
      excelFormat += " h:mm";
    }
    return excelFormat;
  }

  /**
   * Uses the same exactly-two-pieces rule as getUtcDateStringValue and getFormatter.
   */
  private boolean hasTimeElement() {
    String utcDateValue = getValue().toString();
    String[] parts = utcDateValue.split(" ");
    return (parts.length == 2);
  }

  /**
   * @return the fieldDisplayFormat
   */
  public String getFieldDisplayFormat() {
    return fieldDisplayFormat;
  }

  /**
   * @param fldDispFormat the fieldDisplayFormat to set
   */
  public void setFieldDisplayFormat(String fldDispFormat) {
    fieldDisplayFormat = fldDispFormat;
    // True when the first "m" comes before the first "d", so "%m/%d/%y" gives true and "%d.%m.%y"
    // gives false. A format with a d but no m also gives true, because indexOf returns -1.
    monthFirst = StringUtils.isNotEmpty(fieldDisplayFormat) ? fieldDisplayFormat.indexOf("m") < fieldDisplayFormat.indexOf("d") : false;
  }

  /**
   * @return the cellDisplayFormat
   */
  public String getCellDisplayFormat() {
    return cellDisplayFormat;
  }

  /**
   * @param cellDispFormat the cellDisplayFormat to set
   */
  public void setCellDisplayFormat(String cellDispFormat) {
    cellDisplayFormat = cellDispFormat;
  }

  /**
   * @param height the height to set
   */
  public void setHeight(Double height) {
    this.height = height;
  }

  /**
   * @return the height
   */
  public Double getHeight() {
    return height;
  }

  /**
   * @param width the width to set
   */
  public void setWidth(Double width) {
    this.width = width;
  }

  /**
   * @return the width
   */
  public Double getWidth() {
    return width;
  }

}
