package welroren.secsignerext;

/**
 * Element with no fields beyond those of VersionedMessage.
 */
public class EmptyAck extends VersionedMessage {

	public EmptyAck(int cid, int sid) {
		super(cid, sid);
	}

}
