package com.branerix.spreadsheet.tsml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * A special Stream that allows us to read multiple XML documents
 * in one Input stream as if they were a single document.
 * The documents are wrapped in one multiXML root element and every XML declaration
 * inside the stream has <?xml replaced by <?xyz, so that a SAX parser
 * can parse the stream as a single document.
 * 
 */
public class MultiDocumentStream extends InputStream
{
	private final InputStream original;
	/**
	 * Two halves of 1024 bytes each. Once reading passes the first half, the second half is moved
	 * down and the freed space is refilled.
	 */
	private final byte[] buffer = new byte[2*HALFBUFSIZE];
	private int nextByte;
	private int bufferEnd;
	private boolean startTagWritten;
	private boolean endTagWritten;


	public MultiDocumentStream(final InputStream inputStream) {
		super();
		original = inputStream;
		nextByte = 0;
		bufferEnd = 0;
	}

	@Override
	public int read() throws IOException 
	{
		return nextByteFromBuffer();
	}

	@Override
	public void close() throws IOException 
	{
		original.close();
	}
	
	@Override
	public int available() throws IOException 
	{
		// Returns 1 as a hint that more data follows, not as a byte count. It returns 0 only once
		// the closing wrapper tag has been fully read.
		return endTagWritten && nextByte == bufferEnd ? 0 : 1;
	}

	private int nextByteFromBuffer() throws IOException 
	{
		int result = -1;
		if(nextByte >= HALFBUFSIZE)
		{
			shiftBuffer();
		}
		if(nextByte >= bufferEnd)
		{
			fillBuffer();
		}
		// Unread bytes that may begin a declaration are not handed out before the rest of it has
		// arrived, so that replacePattern sees the whole declaration even when a short read split
		// it.
		while(!endTagWritten && nextByte < bufferEnd && bufferEnd - nextByte < DECLARATION.length()
				&& DECLARATION.startsWith(new String(buffer, nextByte, bufferEnd - nextByte, StandardCharsets.ISO_8859_1)))
		{
			fillBuffer();
		}
		if(nextByte < bufferEnd)
		{
			// The mask returns bytes as 0..255, keeping -1 free to signal end of stream.
			result = buffer[nextByte] & 0xFF;
			nextByte++;
		}
		return result;
	}

	private void shiftBuffer() throws IOException 
	{
		assert nextByte >= HALFBUFSIZE;
		assert bufferEnd >= HALFBUFSIZE;
		// For example, nextByte 1030 and bufferEnd 2048 become 6 and 1024 after the shift.
		System.arraycopy(buffer, HALFBUFSIZE, buffer, 0, bufferEnd - HALFBUFSIZE);
		nextByte -= HALFBUFSIZE;
		bufferEnd -= HALFBUFSIZE;
		fillBuffer();
	}

	private void fillBuffer() throws IOException 
	{
		// The opening wrapper tag is placed once, before any byte of the wrapped stream. The
		// closing tag is appended once, at end of stream.
		if(!startTagWritten)
		{
			buffer[bufferEnd++] = '<';
			for(int i=0; i < WRAPPER_TAG_NAME.length(); i++)
			{
				buffer[bufferEnd++] = (byte) WRAPPER_TAG_NAME.charAt(i);
			}
			buffer[bufferEnd++] = '>';
			startTagWritten = true;
		}
		if(bufferEnd < 2*HALFBUFSIZE)
		{
			int read = original.read(buffer, bufferEnd, 2*HALFBUFSIZE-bufferEnd);
			if(read == -1)
			{
				if(!endTagWritten)
				{
					buffer[bufferEnd++] = '<';
					buffer[bufferEnd++] = '/';
					for(int i=0; i < WRAPPER_TAG_NAME.length(); i++)
					{
						buffer[bufferEnd++] = (byte) WRAPPER_TAG_NAME.charAt(i);
					}
					buffer[bufferEnd++] = '>';
					endTagWritten = true;
				}
			}
			else
			{
				bufferEnd += read;
			}
		}	
		replacePattern();	
	}
	
	private void replacePattern() {
		try {
			// ISO-8859-1 maps each byte to one char, so match offsets are also byte offsets into
			// the buffer.
			String bufferContents = new String(buffer, nextByte, bufferEnd - nextByte, "ISO-8859-1");
			Pattern pattern = Pattern.compile(FINDPATTERN);
			Matcher matcher = pattern.matcher(bufferContents);

			while (matcher.find()) {
				int index = nextByte + matcher.start();
				for (int i = 0; i < REPLACETEXT.length(); i++) {
					// The replacement has the same length as the match, so no bytes move. The \b
					// in the pattern keeps something like <?xmlx from matching.
					buffer[index++] = (byte) REPLACETEXT.charAt(i);
				}
			}
		} catch (UnsupportedEncodingException e) {
			// nothing to do here, ISO-8859-1 is an encoding supported by definition
		}
	}

	private static final String WRAPPER_TAG_NAME = "multiXML";
	private static final String DECLARATION = "<?xml";
	private static final String FINDPATTERN = "<\\?xml\\b";
	private static final String REPLACETEXT = "<?xyz";
	private static final int HALFBUFSIZE = 1024;

	
}
