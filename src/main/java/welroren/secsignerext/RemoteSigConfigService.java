package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflowConf;

/**
 * Service for providing the remote signature configuration functionality.<br>
 *
 * @see LoginStepBase
 */
public class RemoteSigConfigService extends LoginStepBase {

	/**
	 * Each key is saved only when the request carries it, so absent keys keep their stored value.
	 * Keys are saved one by one as raw request strings, so their order here has no effect.
	 */
	private static final String[] SETTING_KEYS = new String[] {
				"anonymize_externaluser",
				"store_remotesigprov_account_externaluser",
			    "allow_rem_sig_account_externaluser",
				"signme_shadowaccounts_externaluser",
				"delete_remotesigprov_account_externaluser_inactive",
				"allow_user_changes_by_external_for_account_registration",
				"allow_user_changes_by_internal_for_account_registration",
				"signme_username_must_be_email_for_external_user",
				"signme_username_must_be_email_for_internal_user",
				"signme_shadowaccounts_internaluser",
				"signme_2fa_app_required_internaluser",
				"allow_rem_sig_account_internaluser",
				"store_remotesigprov_accountdata_in_profile",
		        "delete_remotesigprov_account_internaluser_inactive",
				"remotesigprov_account_ident_expiration_warning",
				"remotesigprov_account_ident_expiration_warning_max_count",
				"ident_data_comparison_case_sensitive",
				"remotesignature_timeadjust",
				"signature_pdfestsigbytelen",
				"signature_pdf_jpg_conversion",
				"signature_pdf_png_transparency",
				"signature_pdf_max_dim_signer_icon",
				"secsigner_signeddocs_must_be_approved",
				"secsigner_certificate_expiration_warning",
				"secsigner_certificate_expiration_warning_max_count",
				"assign_user_secsigner_certificates",
				"signme_anonymize_document_names"
	};

	@Override
	protected Set<Integer> getAllowedSessionTypes() {
		return DASHBOARD_SESSION_TYPES;
	}

	/*
	 * Public methods
	 ******************************/

	/**
	 * Get the details of the remote signature configuration.
	 * <br><br>
	 * <b>Method: </b><i>{@code GET}</i><br>
	 *
	 * @param requestContext the current request context<br>
	 * @param connection the connection<br>
	 * @throws SQLException in case of a database error
	 * @throws ServiceException in case of a service error
	 * @throws WorkflowException in case one of the failure behaviors exists
	 *                           <ul><li>this is a single request (remote signature configuration get requests do not use path-params)</li></ul>
	 * @see #result
	 */
	@Override
	protected void doGet(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException {
		// This configuration has no id, so any request with a path param is rejected instead of
		// being read.
		if (hasPathSegments())
			throw badRequest();
		else
			responseData = getConfiguration(requestContext, connection);
	}

	/**
	 * Update the details of the remote signature configuration.
	 * <br><br>
	 * <b>Method: </b><i>{@code POST}</i><br>
	 *
	 * @param requestContext the current request context<br>
	 * @param connection the connection<br>
	 * @throws SQLException in case of a database error
	 * @throws ServiceException in case of a service error
	 * @throws WorkflowException in case one of the failure behaviors exists
	 *                           <ul><li>this is a single request (remote signature configuration updates do not use path-params)</li></ul>
	 * @see #result
	 */
	@Override
	protected void doPost(RequestContext requestContext, Connection connection) throws SQLException, ServiceException, WorkflowException {
		if (hasPathSegments())
			throw badRequest();
		else
			updateConfiguration(requestContext, connection);
	}

	/**
	 * Not supported.
	 *
	 * @param requestContext the current request context<br>
	 * @param connection the connection<br>
	 * @throws WorkflowException in case one of the failure behaviors exists
	 *                           <ul><li>method is not allowed (deleting the remote signature configuration is not supported)</li></ul>
	 */
	@Override
	protected void doDelete(RequestContext requestContext, Connection connection) throws WorkflowException {
		throw methodNotAllowed();
	}

	/*
	 * Protected/private methods
	 ******************************/

	/**
	 * Get the remote signature configuration's details.
	 *
	 * @param requestContext the current request context<br>
	 * @param connection the connection<br>
	 * @throws ServiceException if the service registry instance or the workflow service could not be received
	 * @throws SQLException in case of a database error
	 * @throws WorkflowException in case one of the failure behaviors exists
	 *                           <ul><li>the respective function does not exist (status code 403)</li></ul>
	 * @return a map with the attributes
	 * @see #configToMap(WorkflowConf)
	 */
	private final Map<String, Object> getConfiguration(RequestContext requestContext, Connection connection) throws ServiceException, SQLException, WorkflowException {

		if (!this.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration"))
			throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to get remote signature configuration.", 403);
		// The configuration is always read for the organisation of the current request.
		WorkflowConf wfConf = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getOrgId());
		Map<String, Object> map = AbstractDao.toMap(wfConf);
		// These entries are added after configToMap, so a key present in both takes the mail OTP
		// value.
		map.putAll(wfConf.getSettings());

		//Add the allowed phone numbers
		if (wfConf.isMobilePhoneNrShadowAccounts()) {
			map.put("signme_mobilephonenr", true);
		} else {
			// Mobile takes precedence and landline is only checked when mobile is off. Exactly one
			// of the three phone-number flags is put in the map.
			if (wfConf.isLandlinePhoneNrShadowAccounts()) {
				map.put("signme_landlinenr", true);
			} else { //If neither is set unambiguously, set it automatically to all
				// With neither flag set, this flag is reported, so the response always names one
				// choice.
				map.put("signme_allphonenr", true);
			}
		}
		return map;
	}

	/**
	 * Update the remote signature configuration's details.
	 *
	 * @param requestContext the current request context<br>
	 * @param connection the connection<br>
	 * @throws WorkflowException in case one of the failure behaviors exists
	 *                           <ul>
	 *                           	<li>the respective function does not exist (status code 403)</li>
	 *                           	<li>request validation failed (status code 400)</li>
	 *                           </ul>
	 * @throws ServiceException if the service registry instance or the workflow service could not be received
	 * @throws SQLException in case of a database error
	 */
	private final void updateConfiguration(RequestContext requestContext, Connection connection) throws WorkflowException, ServiceException, SQLException {

		if (!this.hasPermission("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.updateRemoteSignatureConfiguration"))
			throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to update remote signature configuration.", 403);
		// Validation runs before any write, so a rejected request leaves the stored configuration
		// untouched.
		validateRequest(requestContext, connection);

		final Long orgId = getOrgId();
		boolean isUpdateNecessary = false;
		// This object is filled only with the two button flags actually sent. It is passed on only
		// if at least one of them was present.
		WorkflowConf conf = new WorkflowConf();
		if (hasParameter("showextrmsigregbtn")) {
			isUpdateNecessary = true;
			// Boolean.valueOf yields true only for "true" in any case; any other value stores
			// false.
			conf.setShowExtRmSigRegBtn(Boolean.valueOf(getParameter("showextrmsigregbtn")));
		}
		if (hasParameter("showrmsigregbtn")) {
			isUpdateNecessary = true;
			conf.setShowRmSigRegBtn(Boolean.valueOf(getParameter("showrmsigregbtn")));
		}
		// Skipped when neither button flag was sent.
		if (isUpdateNecessary) ServiceLocator.getInstance().getWorkflowConfigService().updateConf(conf, orgId);

		//Check each key if it is present as a separate setting
		for (String key : SETTING_KEYS) {
			if (hasParameter(key))
				ServiceLocator.getInstance().getWorkflowConfigService().setSetting(key, getParameter(key), orgId);
		}
		//Set the allowed phone number setting for external users
		if (hasParameter("signme_mobilephonenr") || hasParameter("signme_landlinenr") || hasParameter("signme_allphonenr")) {
			final boolean mobileNrChecked = Boolean.valueOf(getParameter("signme_mobilephonenr"));
			final boolean landlineNrChecked = Boolean.valueOf(getParameter("signme_landlinenr"));
			String valueToSet = "signme_allphonenr";
			// Mobile wins when both flags are true; landline applies only when mobile is false.
			if (mobileNrChecked)
				valueToSet = "signme_mobilephonenr";
			else if (landlineNrChecked)
				valueToSet = "signme_landlinenr";
			// The settings cache is flushed after all writes, so reads that follow see every value
			// saved above.
			ServiceLocator.getInstance().getWorkflowConfigService().setSetting("signme_phonenr_allowed_shadow_accounts", valueToSet, orgId);
		}

		//Delete the cached settings
		ServiceLocator.getInstance().getWorkflowConfigService().flushSettings(orgId);
	}

	/**
	 * Rejects (400) a request that sends a setting whose value is neither "true", "false" nor a
	 * whole number.
	 */
	private void validateRequest(RequestContext requestContext, Connection connection) throws WorkflowException {
		for (String key : SETTING_KEYS) {
			String value = getParameter(key);
			if (value != null && !value.trim().matches("true|false|-?\\d+")) {
				throw badRequest("Invalid value '" + value + "' for setting '" + key + "'.");
			}
		}
	}

}
