package com.branerix.spreadsheet.util;

import java.util.Date;

/**
 * Subclass of java.util.Date holding the zero time of a date type like LN date and UTC.
 */
public class ZeroDate extends Date {

	private static final long serialVersionUID = 1L;

	/**
	 * Available date types.
	 */
	public enum DateType {
		
		LN_DATE, 
		LN_UTC;
		
		private static final long MILLIS_FROM_1_TO_1970 = -62135769599999l;

		/**
		 * LN_DATE's zero time is the negative MILLIS_FROM_1_TO_1970 offset. LN_UTC's zero time is
		 * the epoch, 0 ms.
		 */
		public long getZeroTime() {
			long result = 0;
			switch(this) {
				case LN_DATE:
					result = MILLIS_FROM_1_TO_1970;
					break;
				case LN_UTC:
					break;
			}
			return result;
		}
	}

	public ZeroDate(final DateType dateType) {
		super();
		// Replaces the current time set by Date().
		setTime(dateType.getZeroTime());
	}

}
