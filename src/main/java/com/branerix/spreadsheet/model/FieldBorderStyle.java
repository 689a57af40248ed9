/*
 * Line styles that FieldBorder derives from a border's type and size.
 */
package com.branerix.spreadsheet.model;

public enum FieldBorderStyle {
  
  DASHED, DOTTED, THIN, THICK, MEDIUM

}
