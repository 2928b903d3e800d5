package welroren.secsignersigg;

/**
 * A class for simple messages.
 * 
 */

public class SimpleMessage extends CommandMessage {
	/**
	 * Creates a new SimpleMessage.
	 * 
	 * @param commandId Command ID.
	 * @param version The message version.
	 */
	public SimpleMessage(int commandId, int version) {
		// Adds no fields, so its encoding is exactly that of CommandMessage.
		super(commandId, version);
	}
}
