package com.branerix.spreadsheet.importresult;

/**
 * A message of the import: its code, how serious it is, and its text.
 */
public class Message {

	private String code;
	private MessageType type;
	private String text;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public MessageType getType() {
		return type;
	}

	public void setType(MessageType type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
