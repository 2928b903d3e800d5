package welroren.secsignerext;

/**
 * Adds no fields; type and version go straight to ConstructedElement.
 */
public class SequenceWrapper extends ConstructedElement {

	public SequenceWrapper(int type, int version) {
		super(type, version);
	}
}
