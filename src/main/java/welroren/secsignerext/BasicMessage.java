package welroren.secsignerext;

/**
 * Element with no fields beyond those of VersionedMessage.
 */
public class BasicMessage extends VersionedMessage {

	public BasicMessage(int cid, int sid) {
		super(cid, sid);
	}
}
