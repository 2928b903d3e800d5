package welroren.secsignerext;

/**
 * Element with no fields beyond those of VersionedMessage.
 */
public class EmptyNotice extends VersionedMessage {

	public EmptyNotice(int cid, int sid) {
		super(cid, sid);
	}

}
