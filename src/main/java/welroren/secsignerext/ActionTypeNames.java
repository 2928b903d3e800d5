package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * Names of the access and signature approval types of a workflow action (WflActionOption's
 * accessTypeId and sigApprovalId share these ids): 1 none, 2 one-time password by mail, 3 by SMS.
 */
public final class ActionTypeNames {

	private static final String[] NAMES = {null, "none", "mail OTP", "SMS OTP"};

	private ActionTypeNames() {
	}

	/**
	 * @return the id of the type named (as {@link #getName} names it, ignoring case) or given as a
	 *         number; 0 for null or a name no type has
	 */
	public static int toId(Object nameOrId) {
		if (nameOrId instanceof Number) {
			return ((Number) nameOrId).intValue();
		}
		String text = nameOrId == null ? "" : nameOrId.toString().trim();
		if (StringUtils.isNumeric(text)) {
			return Integer.parseInt(text);
		}
		for (int id = 1; id < NAMES.length; id++) {
			if (NAMES[id].equalsIgnoreCase(text)) {
				return id;
			}
		}
		return 0;
	}

	/** @return the name of the type, or "unknown" for an id no type has */
	@NotNull
	public static String getName(int typeId) {
		return typeId > 0 && typeId < NAMES.length ? NAMES[typeId] : "unknown";
	}
}
