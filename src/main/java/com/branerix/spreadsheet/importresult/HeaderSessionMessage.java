/*
 * Collects the header session's name and the messages reported for it, kept in the order
 * addMessage receives them.
 */
package com.branerix.spreadsheet.importresult;

import java.util.ArrayList;
import java.util.List;

/**
 * Import result of the header session.
 */
public class HeaderSessionMessage {

	private String name;
	private final List<Message> messages = new ArrayList<Message>();

	public void setName(String name) {
		this.name = name;
	}

	public void addMessage(Message message) {
		messages.add(message);
	}

}
