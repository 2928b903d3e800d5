/*
 * Lists notification kinds. Each constant carries a text tag that fromTag maps back to the
 * constant, and most also have a localization code in tagCodes. getLocalizedText resolves that
 * code through ActionUtil for a language and user. When nothing is found, it logs a warning and
 * returns an empty string instead of null. Both maps are filled once in the static block, after
 * every constant has been built.
 */
package welroren.secsignerext;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Enumerates notification types and the localization tag codes of their texts.
 */
public enum NotificationType {

	REMIND_USER_ABOUT_SIGNATURE("REMIND_USER_ABOUT_SIGNATURE"),
	
	STATUS_USER_OPEN_SIGN_REQUESTS("STATUS_USER_OPEN_SIGN_REQUESTS"),
			
	STATUS_EXTERNAL_SIGNER_OPEN_SIGN_REQUESTS("STATUS_EXTERNAL_SIGNER_OPEN_SIGN_REQUESTS"),
	
	/**
	 * The tag differs from the constant name here. fromTag("INFORM_USER_ABOUT_SIGNATURE") returns
	 * this constant, while fromTag("INFORM_SIGNER_ABOUT_SIGNATURE") returns null.
	 */
	INFORM_SIGNER_ABOUT_SIGNATURE("INFORM_USER_ABOUT_SIGNATURE"),

	INFORM_SIGNER_ABOUT_DELEGATION("INFORM_SIGNER_ABOUT_DELEGATION"),

	WORKFLOWSTATUS_CHANGED("WORKFLOWSTATUS_CHANGED"),

	WORKFLOW_EDITED("WORKFLOW_EDITED"),

	INACTIVE_PORTFOLIOS("INACTIVE_PORTFOLIOS"),

	WORKFLOW_APPROVAL_NEEDED("WORKFLOW_APPROVAL_NEEDED"),
	
	WAITING_FOR_PLACEHOLDERS("WAITING_FOR_PLACEHOLDERS"),

	INFORM_EXTERNAL_SIGNATURE("INFORM_EXTERNAL_SIGNATURE"),

	INFORM_EXTERNAL_ABOUT_DELEGATION("INFORM_EXTERNAL_ABOUT_DELEGATION"),
	
	INFORM_EXTERNAL_ABOUT_DOWNLOAD("INFORM_EXTERNAL_ABOUT_DOWNLOAD"),

	REMIND_EXTERNAL_SIGNATURE("REMIND_EXTERNAL_SIGNATURE"),

	CLOSURE("CLOSURE"),

	INFORM_STARTER_ABOUT_CREATED_NOT_STARTED_WORKFLOW("INFORM_STARTER_ABOUT_CREATED_NOT_STARTED_WORKFLOW"),
	
	INFORM_STARTER_ABOUT_DELETION("INFORM_STARTER_ABOUT_DELETION"),

	INFORM_STARTER_ABOUT_EID_MISMATCH("INFORM_STARTER_ABOUT_EID_MISMATCH"),

	SEND_PORTFOLIO("SEND_PORTFOLIO"),
	
	WARN_ABOUT_WORKFLOW_EXPIRATION("WARN_ABOUT_WORKFLOW_EXPIRATION"),

	CONTACT_REQUEST_RECEIVED("CONTACT_REQUEST_RECEIVED");

	public final String tag;

	/**
	 * Keyed by tag rather than by constant name. It is filled only in the static block and read
	 * only by fromTag.
	 */
	private static final Map<String, NotificationType> tagLookup = new HashMap<>();
	/**
	 * Read by getLocalizedText. Because the map is public and mutable, any entry put here changes
	 * the code looked up for every caller.
	 */
	public static final Map<NotificationType, String> tagCodes = new EnumMap<>(NotificationType.class);

	static {
		
		// This runs at class initialization, after all constants exist, so every tag field is
		// already set when it is read.
		for (NotificationType notificationType : NotificationType.values()) {
			tagLookup.put(notificationType.tag, notificationType);
		}

		// STATUS_USER_OPEN_SIGN_REQUESTS, STATUS_EXTERNAL_SIGNER_OPEN_SIGN_REQUESTS, SEND_PORTFOLIO
		// and CONTACT_REQUEST_RECEIVED have no entry, so tagCodes.get returns null for them.
		tagCodes.put(REMIND_USER_ABOUT_SIGNATURE, "93000016");
		tagCodes.put(INFORM_SIGNER_ABOUT_SIGNATURE, "93000017");
		tagCodes.put(INFORM_SIGNER_ABOUT_DELEGATION, "93000018");
		tagCodes.put(WORKFLOWSTATUS_CHANGED, "93000019");
		tagCodes.put(WORKFLOW_EDITED, "93000020");
		tagCodes.put(INACTIVE_PORTFOLIOS, "93000021");
		tagCodes.put(WORKFLOW_APPROVAL_NEEDED, "93000022");
		tagCodes.put(WAITING_FOR_PLACEHOLDERS, "93000023");
		tagCodes.put(INFORM_EXTERNAL_SIGNATURE, "93000024");
		tagCodes.put(INFORM_EXTERNAL_ABOUT_DELEGATION, "93000025");
		tagCodes.put(INFORM_EXTERNAL_ABOUT_DOWNLOAD, "70004752");
		tagCodes.put(REMIND_EXTERNAL_SIGNATURE, "93000026");
		tagCodes.put(CLOSURE, "93000027");
		tagCodes.put(INFORM_STARTER_ABOUT_DELETION, "70004753");
		tagCodes.put(INFORM_STARTER_ABOUT_EID_MISMATCH, "71000425");
		tagCodes.put(INFORM_STARTER_ABOUT_CREATED_NOT_STARTED_WORKFLOW, "70000576");
		tagCodes.put(WARN_ABOUT_WORKFLOW_EXPIRATION, "70005020");
	}

	NotificationType(String tag) {
		this.tag = tag;
	}

	/**
	 * Exact, case-sensitive match on the tag. An unknown or null tag returns null rather than
	 * throwing.
	 */
	public static NotificationType fromTag(String tag) {
		return tagLookup.get(tag);
	}

	public static String getLocalizedText(NotificationType type, String language, Long userId) {
		// For a type without an entry in tagCodes, tag is null, and that null is still passed on
		// to ActionUtil.
		String tag = tagCodes.get(type);
		String s = ActionUtil.getLocalizedString(tag, language, userId);
		// A missing string ends as an empty string, so callers never get null from this method.
		if (s == null) {
			Logger.warn("Did not find a localized string for tag '" + tag + "' for language '" + language + "'.");
			return "";
		}
		return s;
	}
}
