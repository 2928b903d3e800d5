package welroren.secsignerext;

/**
 * Adds no fields; type and version go straight to ConstructedElement.
 */
public class ConstructedWrapper extends ConstructedElement {

	public ConstructedWrapper(int type, int version) {
		super(type, version);
	}
}
