package welroren.secsignerext;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.workflow.bo.WorkflActionType.ActionKind;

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

	/** @return whether the action type applies an electronic seal, locally or remotely */
	public static boolean isSealAction(int actionTypeId) {
		ActionKind kind = kind(actionTypeId);
		return kind != null && kind.name().endsWith("_SEAL");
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
}
