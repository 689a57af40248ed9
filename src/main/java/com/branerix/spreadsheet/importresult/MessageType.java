/*
 * Ranks message severity by declaration order and converts a row status into the matching
 * severity.
 */
package com.branerix.spreadsheet.importresult;

import com.branerix.spreadsheet.model.Row;

public enum MessageType {

  info, warning, error;

  /**
   * Compares ordinals, so info ranks below warning and warning below error; reordering the
   * constants changes every comparison.
   */
  public boolean moreSeriousThan(MessageType other) {
    return ordinal() > other.ordinal();
  }

  /**
   * Returns null for a null status, a null type, or the NONE and OK types, which have no severity.
   */
  public static MessageType fromRowStatus(Row.Status rowStatus) {
    MessageType result = null;
    if (rowStatus != null) {
      Row.StatusType type = rowStatus.getType();
      if (type != null) {
        switch (type) {
          case INFO:
            result = info;
            break;
          case WARNING:
            result = warning;
            break;
          case ERROR:
            result = error;
            break;
          default:
            break;
        }
      }
    }
    return result;
  }

}
