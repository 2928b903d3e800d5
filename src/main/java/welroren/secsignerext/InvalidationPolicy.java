package welroren.secsignerext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Default values of the workflow settings of an organisation (table of key and value texts), used
 * when the organisation has stored no value of its own.
 */
public final class InvalidationPolicy {

	private static final String[] DEFAULTS = {
			"signature_pdfestsigbytelen", "30000",
			"max_number_of_workflows_in_collection", "20",
			"inform_signer_on_new_signing_request", "true",
			"inform_external_signer_on_new_signing_request", "true",
			"replace_unsafe_chars_in_doc_name", "true",
			"allowedexternaluser_simplesig", "true",
			"allowedexternaluser_initials", "true",
			"allowedexternaluser_remote_advsig", "true",
			"allowedexternaluser_remote_qualsig", "true",
			"allowedexternaluser_remote_seal", "false",
			"allowedexternaluser_secsigner", "false",
			"allow_rem_sig_account_internaluser", "true",
			"allow_rem_sig_account_externaluser", "true",
			"remotesignature_timeadjust", "0",
			"delete_remotesigprov_account_internaluser_inactive", "0",
			"delete_remotesigprov_account_externaluser_inactive", "0",
			"remotesigprov_account_ident_expiration_warning", "30",
			"remotesigprov_account_ident_expiration_warning_max_count", "3",
			"secsigner_certificate_expiration_warning", "30",
			"secsigner_certificate_expiration_warning_max_count", "3",
			"sig_approval_for_seal", "",
			"signer_role_in_workflow", "",
			"signme_phonenr_allowed_shadow_accounts", "",
	};

	/** The values of the setting invalidateAllDocuments: each constant's name in lower case. */
	public enum Option {
		ASK_FOR_APPROVAL("ask_for_approval"),
		CANCEL_WORKFLOW("cancel_workflow"),
		INFORM_MANAGER("inform_manager");

		private final String value;

		Option(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	private static final Map<String, String> DEFAULT_SETTINGS;

	static {
		Map<String, String> m = new HashMap<>();
		for (int i = 0; i < DEFAULTS.length; i += 2) {
			m.put(DEFAULTS[i], DEFAULTS[i + 1]);
		}
		DEFAULT_SETTINGS = Collections.unmodifiableMap(m);
	}

	private InvalidationPolicy() {
	}

	/** @return the default value of each workflow setting key (unmodifiable) */
	public static Map<String, String> getDefaultSettings() {
		return DEFAULT_SETTINGS;
	}

	/** @return the keys of the workflow settings that have a default value */
	public static Set<String> getKeys() {
		return DEFAULT_SETTINGS.keySet();
	}
}
