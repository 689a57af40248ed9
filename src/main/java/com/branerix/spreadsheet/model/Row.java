package com.branerix.spreadsheet.model;

import java.util.ArrayList;
import java.util.List;

public class Row {

	public enum StatusType {
		NONE(""), OK("ok"), INFO("info"), WARNING("warning"), ERROR("error");

		private String description;

		private StatusType(String description) {
			this.description = description;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * Matching ignores case; "" maps to NONE, while null or an unknown text returns null.
		 */
		public static StatusType fromString(String description) {
			StatusType result = null;
			for (StatusType type : StatusType.values()) {
				if (type.description.equalsIgnoreCase(description)) {
					result = type;
					break;
				}
			}
			return result;
		}
	}

	/**
	 * The status of the row being imported. The type is the culmination of
	 * messages it receiced throughout the import process. The code is the
	 * number of the first message. The text will be the standardized text
	 * associated with the message number.
	 */
	public static class Status {
		/**
		 * The type may be null, and the single-argument constructor leaves code and text null.
		 */
		private StatusType type;
		private String code;
		private String text;

		public Status(StatusType type, String code, String text) {
			this.type = type;
			this.code = code;
			this.text = text;
		}

		public Status(StatusType type) {
			this(type, null, null);
		}

		/**
		 * @return the code
		 */
		public String getCode() {
			return code;
		}

		/**
		 * @return the text
		 */
		public String getText() {
			return text;
		}

		/**
		 * @return the type
		 */
		public StatusType getType() {
			return type;
		}

		/**
		 * @param code the code to set
		 */
		public void setCode(String code) {
			this.code = code;
		}

		/**
		 * @param text the text to set
		 */
		public void setText(String text) {
			this.text = text;
		}

		/**
		 * @param type the type to set
		 */
		public void setType(StatusType type) {
			this.type = type;
		}
	}

	/**
	 * getFields returns this live list, so callers can add to it directly.
	 */
	private final List<Field> fields = new ArrayList<Field>();
	private Status status;

	public List<Field> getFields() {
		return fields;
	}

	public void addField(Field field) {
		this.fields.add(field);
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

}
