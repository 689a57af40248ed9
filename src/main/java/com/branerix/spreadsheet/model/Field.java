package com.branerix.spreadsheet.model;

/**
 * A value of a row in a given column, with the error met while reading it, if any.
 */
public class Field {

  private Column column;
  private Object value;
  private String error;

  public Column getColumn() {
    return column;
  }

  public void setColumn(Column column) {
    this.column = column;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  public boolean hasError() {
    return error != null;
  }

}
