package welroren.secsignerext;

import welroren.workflow.bo.WorkflStepSigner;

/**
 * Kind of a workflow step signer, stored as its type ID in the signer's signerTypeId.
 */
public enum SignerType {
	USER(1), GROUP(2), EXTERNAL_SIGNER(3), PLACEHOLDER(4), WORKFLOW_STARTER_PLACEHOLDER(5),
	LDAP_REMOTE_USER(6), LDAP_REMOTE_USER_GROUP(7), CONTACT_DIRECTORY_GROUP(8);

	private final int typeId;

	SignerType(int typeId) {
		this.typeId = typeId;
	}

	public int getTypeId() {
		return typeId;
	}

	/**
	 * @throws IllegalArgumentException no signer type has this ID
	 */
	public static SignerType fromCode(int typeId) {
		for (SignerType type : values()) {
			if (type.typeId == typeId) {
				return type;
			}
		}
		throw new IllegalArgumentException("Unknown signer type ID " + typeId);
	}

	/** True for a signer of a SecSign ID user. */
	public static boolean isUserSigner(WorkflStepSigner signer) {
		return signer != null && signer.getSignerTypeId() != null && signer.getSignerTypeId().intValue() == USER.typeId;
	}

	/** True for a signer of a user group, also one from an LDAP directory. */
	public static boolean isGroupSigner(WorkflStepSigner signer) {
		if (signer == null || signer.getSignerTypeId() == null) {
			return false;
		}
		int typeId = signer.getSignerTypeId().intValue();
		return typeId == GROUP.typeId || typeId == LDAP_REMOTE_USER_GROUP.typeId;
	}
}
