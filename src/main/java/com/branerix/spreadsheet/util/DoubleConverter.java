package com.branerix.spreadsheet.util;

public class DoubleConverter {

	public static String toExcelNumberFormat(String cellValue) {
		// removing every character not between 0 and 9 and not a comma(,) or a dot(.) or a minus sign (-)
		cellValue = cellValue.replaceAll("[^\\d.,-]", "");
		int dotpos = cellValue.indexOf(".");
		int commapos = cellValue.indexOf(",");
		// if a dot is encountered before the comma then the comma must be a decimal separator and the dot - a thousand separator.
		// Otherwise if a comma is encountered before the dot then the dot is a decimal separator.
		if (dotpos > 0 && commapos > 0 && commapos < dotpos) {
			cellValue = cellValue.replace(",", "");
		} else if (dotpos > 0 && commapos > 0 && commapos > dotpos) {
			cellValue = cellValue.replace(".", "");
		}
		cellValue = cellValue.replace(",", ".");
		// negative sign at the end of the number
		if (!cellValue.isEmpty() && cellValue.endsWith("-")) {
			cellValue = "-" + cellValue.substring(0, cellValue.length() - 1);
		}
		return cellValue;
	}
}
