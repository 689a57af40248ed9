/*
 * Checked exception offering the four standard constructors: none, a message, a cause, or a
 * message with a cause.
 */
package com.branerix.spreadsheet.model;

public class MissingEnumException extends Exception {

  private static final long serialVersionUID = 1L;

  public MissingEnumException() {
    super();
  }

  public MissingEnumException(String message, Throwable cause) {
    super(message, cause);
  }

  public MissingEnumException(String message) {
    super(message);
  }

  public MissingEnumException(Throwable cause) {
    super(cause);
  }
}
