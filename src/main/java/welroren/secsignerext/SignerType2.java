package welroren.secsignerext;

import welroren.workflow.bo.WorkflStepSigner;
import welroren.workflow.bo.WrkflSgnrPattern;

/**
 * The signer type of one signer, built from its type ID, its short name ("user", "group",
 * "external", "placeholder", ...) or a signer pattern.
 */
public class SignerType2 {
	private int signerType;
	private boolean externalPlaceholder;
	private boolean delegate;
	private boolean sealing;

	public SignerType2(int signerType) {
		this.signerType = signerType;
	}

	public SignerType2(WorkflStepSigner signer) {
		this(signer.getSignerTypeId().intValue());
		this.externalPlaceholder = isPlaceholder() && BooleanUtil.isTrue(signer.getExternal());
		this.delegate = BooleanUtil.isTrue(signer.getIsDelegate());
		this.sealing = signer.getProviderId() != null && signer.getUserIdId() == null;
	}

	public SignerType2(WrkflSgnrPattern pattern) {
		this(pattern.getWflSignerType() != null ? pattern.getWflSignerType().intValue() : SignerType.USER.getTypeId());
		this.externalPlaceholder = isPlaceholder() && BooleanUtil.isTrue(pattern.getPlaceHolderExtern());
	}

	/**
	 * @param signerType a type ID or short name
	 * @throws WorkflowException the name is no signer type
	 */
	public SignerType2(String signerType) throws WorkflowException {
		if (StringUtils.isNumeric(signerType)) {
			this.signerType = Integer.parseInt(signerType);
		} else {
			SignerType type = null;
			for (SignerType candidate : SignerType.values()) {
				if (getTypeName(candidate.getTypeId()).equalsIgnoreCase(signerType)) {
					type = candidate;
				}
			}
			if (type == null) {
				throw new WorkflowException("Unknown signer_type '" + signerType + "'.", 400);
			}
			this.signerType = type.getTypeId();
		}
	}

	/** @return the short name of the type ID: "user", "group", "external", "placeholder" or the lower-case constant name */
	public static String getTypeName(int signerType) {
		SignerType type = SignerType.fromCode(signerType);
		switch (type) {
			case EXTERNAL_SIGNER:
				return "external";
			default:
				return type.name().toLowerCase();
		}
	}

	public static boolean isExternalSigner(WorkflStepSigner signer) {
		return signer != null && signer.getSignerTypeId() != null && new SignerType2(signer).isExternal();
	}

	/** External signers get a signer protocol of their own, sealed when the portfolio is sealed. */
	public static boolean needsProtocol(WorkflStepSigner signer) {
		return isExternalSigner(signer);
	}

	public static boolean isPlaceholderSigner(WorkflStepSigner signer) {
		return signer != null && (BooleanUtil.isTrue(signer.getIsPlaceholder())
				|| signer.getSignerTypeId() != null && new SignerType2(signer).isPlaceholder());
	}

	public int getSignerType() {
		return signerType;
	}

	public void setSignerType(int signerType) {
		this.signerType = signerType;
	}

	/** True for the placeholder of the workflow starter, whom the user of the authentication context stands for. */
	public boolean isCurrentUserSigner() {
		return signerType == SignerType.WORKFLOW_STARTER_PLACEHOLDER.getTypeId();
	}

	public boolean isSecSignIdUser() {
		return signerType == SignerType.USER.getTypeId();
	}

	public boolean isRemoteUser() {
		return signerType == SignerType.LDAP_REMOTE_USER.getTypeId();
	}

	public boolean isGroup() {
		return signerType == SignerType.GROUP.getTypeId() || signerType == SignerType.LDAP_REMOTE_USER_GROUP.getTypeId();
	}

	public boolean isContact() {
		return signerType == SignerType.CONTACT_DIRECTORY_GROUP.getTypeId();
	}

	public boolean isPlaceholder() {
		return signerType == SignerType.PLACEHOLDER.getTypeId() || signerType == SignerType.WORKFLOW_STARTER_PLACEHOLDER.getTypeId();
	}

	/** External signers and external placeholders. */
	public boolean isExternal() {
		return signerType == SignerType.EXTERNAL_SIGNER.getTypeId() || externalPlaceholder;
	}

	public boolean isDelegate() {
		return delegate;
	}

	/** A signer that names a signature provider but no user: the provider's seal signs for the step. */
	public boolean isSealing() {
		return sealing;
	}

	/** The name of an external placeholder is no email address, so it is not checked as one. */
	public boolean isEmailCheckEnabled() {
		return !isPlaceholder();
	}
}
