/*
 * Concrete versioned message with no fields beyond those VersionedMessage handles.
 */
package welroren.secsignerext;

public class DefaultMessage extends VersionedMessage {
	public DefaultMessage(int majorVersion, int minorVersion) {
		super(majorVersion, minorVersion);
	}
}
