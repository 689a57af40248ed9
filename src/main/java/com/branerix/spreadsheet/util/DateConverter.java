package com.branerix.spreadsheet.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Convert dates between integer day numbers and Java Date.
 * The integer holds a number of days, where 719163 corresponds to 1 Jan 1970; 0 is converted to a ZeroDate.
 * Java date is a long that holds the milliseconds since 1 Jan 1970.
 */
public final class DateConverter {
	
	private static final int NUMBER_OF_DAYS_TO_1970 = 719163;
	
	private DateConverter() {
		super();
	}
	
	public static Date convert(int date) {
		Date result = null;
		if (date == 0) {
			result = new ZeroDate(ZeroDate.DateType.LN_DATE);
		} else {
			// Example: 719164 gives 1 day, so 86,400,000 ms after 1 Jan 1970 UTC.
			int nrDaysSince1970 = date - NUMBER_OF_DAYS_TO_1970;
			long time = TimeUnit.MILLISECONDS.convert(nrDaysSince1970, TimeUnit.DAYS);
			result = new Date(time);
		}
		return result;
	}
	
	public static int convert(Date date) {
		long time = date.getTime();
		// Rounded down, so any time within the same UTC day yields the same number, before 1970
		// as well as after.
		int nrDaysSince1970 = (int) Math.floorDiv(time, TimeUnit.DAYS.toMillis(1));
		int dateValue = nrDaysSince1970 + NUMBER_OF_DAYS_TO_1970;
		return dateValue;
	}

}
