package welroren.secsignerext;

/**
 * Adds no fields; type and version go straight to VersionedMessage.
 */
public class ConstructedWrapper extends VersionedMessage {

	public ConstructedWrapper(int type, int version) {
		super(type, version);
	}
}
