package welroren.secsignerext;

/**
 * Element with no fields beyond those of VersionedMessage.
 */
public class EmptyResponse2 extends VersionedMessage {

	public EmptyResponse2(int cid, int sid) {
		super(cid, sid);
	}

}
