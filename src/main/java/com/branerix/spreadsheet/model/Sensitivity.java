package com.branerix.spreadsheet.model;

/**
 * The sensitivity of the data, shown above the header. Colours are packed RGB values or, from -2
 * to -22, system colours.
 */
public class Sensitivity {

  private int level;
  private String description;
  private int backgroundColor;
  private int foregroundColor;

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public int getBackgroundColor() {
    return backgroundColor;
  }

  public void setBackgroundColor(int backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  public int getForegroundColor() {
    return foregroundColor;
  }

  public void setForegroundColor(int foregroundColor) {
    this.foregroundColor = foregroundColor;
  }

}
