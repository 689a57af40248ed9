package com.branerix.spreadsheet.util;

/**
 * Utilities for performing conversions on strings.
 */
public final class StringConverter {
	
	private static final char LF_CHAR = '\n';
	
	private static final char CR_CHAR = '\r';
	
	private static final String LF_STRING = "\n";
	
	private static final String CRLF_STRING = "\r\n";

	private StringConverter() {
		super();
		// does nothing. Prevents instantiation of a utility class
	}
	
	/**
	 * Converts all LF and CRLF strings in the given input into LF strings.
	 * 
	 * @param in The input string.
	 * @return A copy of <code>in</code>. All LF and CRLF strings have been converted into LF strings.
	 */
	public static String toUnix(final String in) {
		return convertEOLs(in, LF_STRING);
	}
	
	/**
	 * Converts all LF and CRLF strings in the given input into CRLF strings.
	 * 
	 * @param in The input string.
	 * @return A copy of <code>in</code>. All LF and CRLF strings have been converted into CRLF strings.
	 */
	public static String toDOS(final String in) {
		return convertEOLs(in, CRLF_STRING);
	}

	/**
	 * Each run of CR/LF characters becomes one separator per LF it holds, so a lone CR disappears.
	 * Example: "a\r\n\r\nb" to LF gives "a\n\nb", and "a\rb" gives "ab".
	 */
	private static String convertEOLs(final String in, final String lineSeparator) {
		StringBuilder result = new StringBuilder();
		// Buffers the current run of EOL characters until a non-EOL character or the end of input
		// flushes it.
		StringBuilder originalEOLs = new StringBuilder();
		boolean mustWriteEOLs = false;
		// Empty input gives an empty string.
		for (char ch : in.toCharArray()) {			
			if (ch == CR_CHAR || ch == LF_CHAR) {
				mustWriteEOLs = true;
				originalEOLs.append(ch);
			} else {
				if (mustWriteEOLs) {
					// char at current position is not an EOL, but there are EOLs between current and previous position
					appendEOLs(result, originalEOLs, lineSeparator);
					originalEOLs.setLength(0); // empty the buffer
					mustWriteEOLs = false;
				}
				result.append(ch);
		    }
		}
		// Without this flush, line breaks at the end of the input would be dropped.
		if (mustWriteEOLs) {
			// we have EOLs at the end of the string
			appendEOLs(result, originalEOLs, lineSeparator);
		}
		return result.toString();
	}
	
	private static void appendEOLs(final StringBuilder builder, 
			final CharSequence originalEolChars, final String lineSeparator) {
		int count = countLF(originalEolChars);
		while (count > 0) {
			builder.append(lineSeparator);
			count--;
		}
	}
	
	/**
	 * Counts entries of <code>\n</code> in the given string.
	 * 
	 * @param characters The string to count EOL characters in.
	 * @return The number of EOLs in <code>characters</code>.
	 */
	private static int countLF(final CharSequence characters) {
		int count = 0;
		for (int i = 0; i < characters.length(); i++) {
			if (characters.charAt(i) == LF_CHAR) {
				count++;
		    }
		}
		return count;
	}
}
