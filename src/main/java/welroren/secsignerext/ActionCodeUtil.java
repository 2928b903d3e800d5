package welroren.secsignerext;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflActionType.ActionKind;
import welroren.workflow.bo.WorkflowConf;

/**
 * Names and kinds of workflow action types, by their WorkflActionType id.
 */
public final class ActionCodeUtil {

	/** The action types that sign or seal through a remote signature provider. */
	public static final int[] remoteActionCodes = Arrays.stream(ActionKind.values()).filter(k -> k.name().contains("REMOTE"))
			.mapToInt(k -> k.getId().intValue()).toArray();

	private ActionCodeUtil() {
	}

	@Nullable
	private static ActionKind kind(int actionTypeId) {
		for (ActionKind kind : ActionKind.values()) {
			if (kind.getId().intValue() == actionTypeId) {
				return kind;
			}
		}
		return null;
	}

	/** @return the label of the action type, or "unknown" for an id no action type has */
	@NotNull
	public static String getActionTypeName(int actionTypeId) {
		ActionKind kind = kind(actionTypeId);
		return kind == null ? "unknown" : kind.getLabel();
	}

	/** @return whether the action type signs or seals through a remote signature provider */
	public static boolean isRemoteAction(int actionTypeId) {
		return Arrays.stream(remoteActionCodes).anyMatch(code -> code == actionTypeId);
	}

	/** @return whether the id is one of the known action types */
	public static boolean isSupported(int actionTypeId) {
		return kind(actionTypeId) != null;
	}

	/** @return whether the action type is left out of the action lists: bulk signing is started from the dashboard only */
	public static boolean isHidden(int actionTypeId) {
		return kind(actionTypeId) == ActionKind.BULK_SIGNATURE;
	}

	/** @return whether the action type applies an electronic seal, locally or remotely */
	public static boolean isSealAction(int actionTypeId) {
		ActionKind kind = kind(actionTypeId);
		return kind != null && kind.name().endsWith("_SEAL");
	}

	/**
	 * @return whether the action type is a qualified signature, locally or remotely: the provider
	 *         signs directly with the signer's qualified certificate
	 */
	public static boolean isDirectSign(int actionTypeId) {
		ActionKind kind = kind(actionTypeId);
		return kind == ActionKind.QUALIFIED_SIGNATURE || kind == ActionKind.QUALIFIED_REMOTE_SIGNATURE;
	}

	/** @return whether the action type is an advanced signature, locally or remotely */
	public static boolean isAdvanced(int actionTypeId) {
		ActionKind kind = kind(actionTypeId);
		return kind == ActionKind.ADVANCED_SIGNATURE || kind == ActionKind.ADVANCED_REMOTE_SIGNATURE;
	}

	/** @return whether the action type signs locally with the user's soft key (advanced signature) */
	public static boolean isSoftKey(int actionTypeId) {
		return kind(actionTypeId) == ActionKind.ADVANCED_SIGNATURE;
	}

	/**
	 * @return whether the action type needs the signer identified for real by the remote signature
	 *         provider: an advanced or qualified remote signature
	 */
	public static boolean needsRealIdent(int actionTypeId) {
		ActionKind kind = kind(actionTypeId);
		return kind == ActionKind.ADVANCED_REMOTE_SIGNATURE || kind == ActionKind.QUALIFIED_REMOTE_SIGNATURE;
	}

	/** @return whether the signature level (QES, QTSP, PAdES) can be chosen for the action type: remote signatures */
	public static boolean hasSignatureLevel(int actionTypeId) {
		return isRemoteAction(actionTypeId) && !isSealAction(actionTypeId);
	}

	/**
	 * @return the ids of the action types that count as the same action as the given one: those
	 *         with the same annotation code (see {@link #toActionCode}), in ascending order
	 */
	@NotNull
	public static int[] toCodes(int actionTypeId) {
		int code = toActionCode(actionTypeId);
		int[] codes = Arrays.stream(ActionKind.values()).mapToInt(k -> k.getId().intValue()).filter(id -> toActionCode(id) == code)
				.sorted().toArray();
		return codes.length == 0 ? new int[] { actionTypeId } : codes;
	}

	/**
	 * @return whether the action type adds no signature or seal: viewing, acknowledging, filling
	 *         forms, uploading or checking documents
	 */
	public static boolean isActionCode(int actionTypeId) {
		for (ActionKind kind : new ActionKind[] { ActionKind.VIEW_AND_CHECK, ActionKind.ACKNOWLEDGEMENT, ActionKind.FORM_FILL,
				ActionKind.DOCUMENT_UPLOAD, ActionKind.DOCUMENT_CHECK }) {
			if (kind.getId().intValue() == actionTypeId) {
				return true;
			}
		}
		return false;
	}

	/** @return whether the action type adds a signature, a seal or a timestamp to the documents */
	public static boolean isSignAction(int actionTypeId) {
		return isSupported(actionTypeId) && !isActionCode(actionTypeId);
	}

	/**
	 * @return whether an external signer may take the action type: every type that adds no
	 *         signature, the others as the organisation's settings for external users allow
	 * @throws ServiceException for an id no action type has
	 */
	public static boolean isAllowedForExternal(int actionTypeId, @NotNull WorkflowConf conf) throws ServiceException {
		if (!isSupported(actionTypeId)) {
			throw new ServiceException("Unknown workflow action type " + actionTypeId + ".");
		}
		return isActionCode(actionTypeId) || conf.isExternalUserAllowed(actionTypeId);
	}

	/**
	 * @return whether the action type needs an identification of the signer at the remote
	 *         signature provider: the remote signatures, not the remote seal
	 */
	public static boolean requiresIdentification(int actionTypeId) {
		return isRemoteAction(actionTypeId) && !isSealAction(actionTypeId);
	}

	/** @return the message code of the name of every action type, by its id: 8202 and the id in four digits */
	@NotNull
	public static java.util.Map<Long, String> getActionTexts() {
		java.util.Map<Long, String> texts = new java.util.HashMap<>();
		for (ActionKind kind : ActionKind.values()) {
			texts.put(kind.getId(), String.valueOf(82020000L + kind.getId()));
		}
		return texts;
	}

	/** @return the title code of every portfolio state, keyed by its state id as text */
	@NotNull
	public static java.util.Map<String, String> getStatusMap() {
		java.util.Map<String, String> statuses = new java.util.HashMap<>();
		for (PortfolioState state : PortfolioState.values()) {
			statuses.put(String.valueOf(state.getStateId()), state.getTitleCode());
		}
		return statuses;
	}

	/**
	 * @return the code of the signature annotation used for the action type: a remote signature or
	 *         seal uses the annotation of the local one of the same level, every other type its own
	 *         id. For example, 9 (qualified remote signature) gives 4.
	 */
	public static int toActionCode(int actionTypeId) {
		ActionKind kind = kind(actionTypeId);
		if (kind == null) {
			return actionTypeId;
		}
		switch (kind) {
			case SIMPLE_REMOTE_SIGNATURE:
				return ActionKind.SIMPLE_SIGNATURE.getId().intValue();
			case ADVANCED_REMOTE_SIGNATURE:
				return ActionKind.ADVANCED_SIGNATURE.getId().intValue();
			case QUALIFIED_REMOTE_SIGNATURE:
				return ActionKind.QUALIFIED_SIGNATURE.getId().intValue();
			case QUALIFIED_REMOTE_ELECTRONIC_SEAL:
				return ActionKind.QUALIFIED_ELECTRONIC_SEAL.getId().intValue();
			default:
				return actionTypeId;
		}
	}

	/**
	 * @return the permission a signer needs for the action type, the one the portal pages show the
	 *         action by; null for an action type that needs none
	 */
	@Nullable
	public static String getDataPermissionName(int actionTypeId) {
		switch (actionTypeId) {
			case 18: return "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature";
			case 8: return "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature";
			case 9: return "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature";
			case 17: return "welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature";
			case 2: return "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature";
			case 3: return "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced.Signature";
			case 4: return "welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature";
			case 5: return "welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature";
			case 19: return "welroren.secsignid.rest.signatureportal.v1.TimeStamp.Signature";
			case 1: return "welroren.secsignid.rest.signatureportal.v1.Signature.Verification";
			case 21: return "welroren.secsignid.rest.signatureportal.v1.GeneralSignature.Signature";
			default: return null;
		}
	}
}
