package com.branerix.spreadsheet;

import com.branerix.spreadsheet.importresult.ImportResult;
import com.branerix.spreadsheet.model.Column;
import com.branerix.spreadsheet.model.ConditionalFormattingStyle;
import com.branerix.spreadsheet.model.Field;
import com.branerix.spreadsheet.model.LineColumn;
import com.branerix.spreadsheet.model.Row;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Instances come from IWorkbookService.createWorkbookWriter, one per output stream.
 */
public interface IWorkbookWriter {

  /**
   * Initialize the spreadsheet header.
   *
   * @param columns the spreadsheet columns
   */
  void setHeader(Column... columns);

  void createCellStyles(List<LineColumn> lineColumns);

  void setAuthor(String name);

  void setConditionalFormattingStyles(Map<String, ConditionalFormattingStyle> styles);

  /**
   * Append a row to the spreadsheet.
   *
   * @param fields the field values plus some additional properties
   */
  void addRecord(final Field... fields);

  /**
   * Unlike the other overloads, this one takes layout-driven LineColumn cells rather than Field
   * values.
   */
  void addRecord(boolean sheetBreak, String sheetName, boolean useExactPositioning, LineColumn... lineColumns);

  /**
   * Like addRecord(Field...), but with a row status written alongside the fields.
   */
  void addRecord(Row.Status status, Field... fields);

  /**
   * set status column
   *
   * set header status column
   */
  void setStatusColumn(ImportResult importResult);

  /**
   * Create a new sheet with a given name.
   */
  void newSheet(String sheetName);

  void setStatusColumnsToBeWritten(boolean writeContainerStatus);

  /**
   * Ends writing to the stream; failures surface as IOException.
   */
  void close() throws IOException;
}
