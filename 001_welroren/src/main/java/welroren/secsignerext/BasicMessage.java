package welroren.secsignerext;

/**
 * Element with no fields beyond those of ConstructedElement.
 */
public class BasicMessage extends ConstructedElement {

	public BasicMessage(int cid, int sid) {
		super(cid, sid);
	}
}
