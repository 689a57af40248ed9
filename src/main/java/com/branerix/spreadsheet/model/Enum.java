package com.branerix.spreadsheet.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An enumeration domain: its constants map each value to its description.
 */
public class Enum {

  private String domain;
  /**
   * getConstants returns this live map, so callers can put into it directly. Insertion order is
   * kept, which is the order in which the constants are written.
   */
  private final Map<Integer, String> constants = new LinkedHashMap<Integer, String>();

  public String getDomain() {
    return domain;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public Map<Integer, String> getConstants() {
    return constants;
  }

}
