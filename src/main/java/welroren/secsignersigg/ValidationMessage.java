package welroren.secsignersigg;

import java.util.Date;

/**
 * An informational result of a validation: a message number and the date it refers to.
 */
public class ValidationMessage {

	private final int code;
	private final Date date;

	public ValidationMessage(int code, Date date) {
		this.code = code;
		this.date = date;
	}

	public int getCode() {
		return code;
	}

	public Date getDate() {
		return date;
	}
}
