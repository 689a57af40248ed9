/*
 * Collects a session's name, its session-level messages and its per-row messages. Row messages go
 * into a closeable queue bounded to 100 entries instead of a list, and the queue is closed once
 * the last row has been added.
 */
package com.branerix.spreadsheet.importresult;

import com.branerix.spreadsheet.util.CloseableBlockingQueue;

import java.util.ArrayList;
import java.util.List;

/**
 * Import result of the session, which may or may not include the processing of
 * lines contained in data
 */
public class SessionMessage {

	private String name;
	private final List<Message> sessionMessages = new ArrayList<Message>();
	/**
	 * Capacity 100; addRowMessage calls put on it, which is why that method declares
	 * InterruptedException.
	 */
	private final CloseableBlockingQueue<RowMessage> rows = new CloseableBlockingQueue<RowMessage>(100);

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<Message> getSessionMessages() {
		return sessionMessages;
	}

	public void addSessionMessage(Message... messages) {
		for (Message message : messages) {
			sessionMessages.add(message);
		}
	}

	public CloseableBlockingQueue<RowMessage> getRows() {
		return rows;
	}

	/**
	 * Adds the messages one at a time in argument order.
	 */
	public void addRowMessage(RowMessage... rowMessages) throws InterruptedException {
		for (RowMessage rowMessage : rowMessages) {
			rows.put(rowMessage);
		}
	}

	/**
	 * Closes the row queue; call it only after the final addRowMessage.
	 */
	public void finalRowMessageAdded() {
		rows.close();
	}

}
