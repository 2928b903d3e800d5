package welroren.secsignerext;

/**
 * Element with no fields beyond those of ConstructedElement.
 */
public class EmptyNotice extends ConstructedElement {

	public EmptyNotice(int cid, int sid) {
		super(cid, sid);
	}

}
