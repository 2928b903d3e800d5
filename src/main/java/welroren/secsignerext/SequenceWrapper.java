package welroren.secsignerext;

/**
 * Adds no fields; type and version go straight to VersionedMessage.
 */
public class SequenceWrapper extends VersionedMessage {

	public SequenceWrapper(int type, int version) {
		super(type, version);
	}
}
