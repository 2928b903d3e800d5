package welroren.secsignerext;

/**
 * Element with no fields beyond those of ConstructedElement.
 */
public class EmptyResponse2 extends ConstructedElement {

	public EmptyResponse2(int cid, int sid) {
		super(cid, sid);
	}

}
