package com.branerix.spreadsheet.importresult;

import java.util.ArrayList;
import java.util.List;

/**
 * Import result of one row of the session. The last row reported by the import carries the
 * lastRow flag.
 */
public class RowMessage {

	private int number;
	private boolean lastRow;
	/**
	 * The returned list is this live instance.
	 */
	private final List<Message> messages = new ArrayList<Message>();

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public boolean isLastRow() {
		return lastRow;
	}

	public void setLastRow(boolean lastRow) {
		this.lastRow = lastRow;
	}

	public List<Message> getMessages() {
		return messages;
	}

	public void addMessage(Message message) {
		messages.add(message);
	}

}
