package welroren.secsignersigg;

/**
 * A class for service messages.
 * 
 */

public class ServiceMessage extends CommandMessage {
	/**
	 * Creates a new ServiceMessage.
	 * 
	 * @param commandId Command ID.
	 * @param version The message version.
	 */
	public ServiceMessage(int commandId, int version) {
		// Adds no fields, so its encoding is exactly that of CommandMessage.
		super(commandId, version);
	}
}
