package welroren.secsignersigg;

/**
 * A base message for downstream client messages.
 * 
 */

public class BasicMessage extends StatusMessage {
	/**
	 * Creates a new BasicMessage.
	 * 
	 * @param statusId The status of the message.
	 */
	public BasicMessage(int statusId) {
		super(statusId);
		// Overrides the type set by the superclass constructor and adds no fields.
		setType(66);
	}
}
