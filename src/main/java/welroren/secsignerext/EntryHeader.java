package welroren.secsignerext;

/**
 * The signature method the signer selected in the signature editor: the action type it signs with.
 */
public class EntryHeader extends AbstractTO {

	private static final long serialVersionUID = 20261217001L;

	private Long action;

	public Long getAction() {
		return action;
	}

	public void setAction(Long action) {
		this.action = action;
	}
}
