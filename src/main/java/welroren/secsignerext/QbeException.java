package welroren.secsignerext;

/**
 * A checked error of the dependency registries: a registry is not in the state an operation needs.
 */
public class QbeException extends Exception {

	private static final long serialVersionUID = 1L;

	public QbeException(String msg) {
		super(msg);
	}
}
