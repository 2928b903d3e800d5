package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import welroren.workflow.bo.WflPfStepSigner;

/**
 * A list of portfolio step signers under one class, so it can be the value type of a cache.
 */
public class SignerListWrapper extends ArrayList<WflPfStepSigner> {

	private static final long serialVersionUID = 1L;

	private SignerListWrapper(List<WflPfStepSigner> signers) {
		super(signers);
	}

	public static SignerListWrapper of(List<WflPfStepSigner> signers) {
		return new SignerListWrapper(signers);
	}
}
