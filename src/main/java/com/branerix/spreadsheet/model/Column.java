package com.branerix.spreadsheet.model;

/**
 * A column of a spreadsheet table. Columns are compared by identity, so each instance is its own
 * map key.
 */
public class Column {

  private String name;
  private String description;
  private FieldType type;
  private Integer elementNumber;
  private Integer length;
  private boolean partOfPrimaryKey;
  private boolean readOnly;
  private Enum enumeration;
  private Sensitivity sensitivity;
  private String sessionName;
  private boolean headerSession;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public FieldType getType() {
    return type;
  }

  public void setType(FieldType type) {
    this.type = type;
  }

  public Integer getElementNumber() {
    return elementNumber;
  }

  public void setElementNumber(Integer elementNumber) {
    this.elementNumber = elementNumber;
  }

  public Integer getLength() {
    return length;
  }

  public void setLength(Integer length) {
    this.length = length;
  }

  public boolean isPartOfPrimaryKey() {
    return partOfPrimaryKey;
  }

  public void setPartOfPrimaryKey(boolean partOfPrimaryKey) {
    this.partOfPrimaryKey = partOfPrimaryKey;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public Enum getEnum() {
    return enumeration;
  }

  public void setEnum(Enum enumeration) {
    this.enumeration = enumeration;
  }

  public Sensitivity getSensitivity() {
    return sensitivity;
  }

  public void setSensitivity(Sensitivity sensitivity) {
    this.sensitivity = sensitivity;
  }

  public String getSessionName() {
    return sessionName;
  }

  public void setSessionName(String sessionName) {
    this.sessionName = sessionName;
  }

  /**
   * Sets the session name and marks the column as part of the header session.
   */
  public void setHeaderSessionName(String headerSessionName) {
    this.sessionName = headerSessionName;
    this.headerSession = true;
  }

  /**
   * @return true when the session name was set through setHeaderSessionName
   */
  public boolean isHeaderSession() {
    return headerSession;
  }

}
