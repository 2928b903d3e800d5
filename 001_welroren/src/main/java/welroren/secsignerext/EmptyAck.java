package welroren.secsignerext;

/**
 * Element with no fields beyond those of ConstructedElement.
 */
public class EmptyAck extends ConstructedElement {

	public EmptyAck(int cid, int sid) {
		super(cid, sid);
	}

}
