/*
 * Lists the supported field types, each paired with a display name that fromFieldName looks up
 * without regard to letter case.
 */
package com.branerix.spreadsheet.model;

public enum FieldType {

  BYTE("byte"),
  INTEGER("integer"),
  LONG("long"),
  FLOAT("float"),
  DOUBLE("double"),
  STRING("string"),
  MULTIBYTESTRING("multibyte string"),
  ENUM("enum"),
  DATE("date"),
  TIME("time"),
  UTC("utc"),
  UTC_DATE_TIME("utc date/time"),
  TEXT("text"),
  IMAGE("image"),
  BARCODE("barcode");

  private final String fieldName;

  private FieldType(String fieldName) {
    this.fieldName = fieldName;
  }

  public String getFieldName() {
    return fieldName;
  }

  /**
   * Scans every constant without stopping early, so the last match wins; a null or unknown name
   * throws IllegalArgumentException. For example, "Multibyte String" gives MULTIBYTESTRING.
   */
  public static FieldType fromFieldName(String field) {
    FieldType fieldType = null;
    for (FieldType type : FieldType.values()) {
      if (type.getFieldName().equalsIgnoreCase(field)) {
        fieldType = type;
      }
    }
    if (null == fieldType) {
      throw new IllegalArgumentException("No FieldType for field " + field);
    }
    return fieldType;
  }

}
