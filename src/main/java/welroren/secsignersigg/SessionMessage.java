package welroren.secsignersigg;

/**
 * A parent class for session protocol messages.
 * 
 */

public class SessionMessage extends ServerApiMessage {
	/**
	 * Creates a new SessionMessage.
	 * 
	 * @param commandId Command ID.
	 * @param version The message version.
	 */
	public SessionMessage(int commandId, int version) {
		// Adds no fields, so its encoding is exactly that of ServerApiMessage.
		super(commandId, version);
	}
}
