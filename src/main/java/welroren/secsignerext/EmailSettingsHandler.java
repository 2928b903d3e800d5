package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * REST Handler which handles all incoming requests for the organisation's E-Mail settings.
 */
public class EmailSettingsHandler extends LoginStepBase
{
	/**
	 * @return Default List of HttpServletResponse Codes supported by this handler
	 */
	@Override
	protected Set<Integer> getAllowedSessionTypes()
	{
		return DASHBOARD_SESSION_TYPES;
	}

	/**
	 * The e-mail settings are stored in the org theme service.
	 */
	private final OrgThemeService getEmailService() throws WorkflowException
	{
		return ServiceLocator.getInstance().getOrgThemeService();
	}

	@Override
	protected void doGet(RequestContext context, Connection connection) throws WorkflowException, SQLException, ServiceException
	{
		// Only the collection path is served; a resource ID in the path is rejected.
		if (hasPathSegments())
			throw unknownEndpoint();

		// create output object:
		responseData = loadEmailSettings();
	}

	@Override
	protected void doPost(RequestContext context, Connection connection) throws WorkflowException, ServiceException, SQLException
	{
		if (hasPathSegments())
			throw unknownEndpoint();

		// update settings and output:
		updateEmailSettings();
	}

	@Override
	protected void doDelete(RequestContext context, Connection connection) throws WorkflowException
	{
		throw methodNotAllowed();
	}

	/**
	 * Retrieves all E-Mail group configurations of the organisation.
	 *
	 * @return E-Mail Messages Map to be returned as response.
	 */
	private final Map<String, Object> loadEmailSettings() throws SQLException, ServiceException, WorkflowException
	{
		// The permission is checked before any settings are read.
		requirePermission("welroren.secsignid.rest.custom.v1.EMailSettings.getEmailSettings");
		OrgThemeService orgThemeService = getEmailService();
		String orgThemeLang = getLanguage();
		// The LinkedHashMap keeps the groups in the order getEmailGroups returns them. Each group
		// maps to its settings in the request language.
		return AbstractDao.mapById(
				orgThemeService.getEMailGroups(getOrgId(), null),
				emailGroup -> orgThemeService.getEmailSettings(emailGroup, orgThemeLang));
	}

	/**
	 * Updates all E-Mail Message templates and links of a given E-Mail Group for one specific locale.
	 */
	private final void updateEmailSettings() throws WorkflowException, ServiceException, SQLException
	{
		requirePermission("welroren.secsignid.rest.custom.v1.EMailSettings.updateEmailSettings");

		// verify input:
		try
		{
			// All input is validated before the group ID is read. A ValidationException becomes a
			// 400, with the original exception kept as the cause.
			EmailAddressValidator.validateEmailSettings(getParameters());
			EmailAddressValidator.validateValue(getParameter("supportemail"));
			EmailAddressValidator.validateValue(getParameter("supportlink"));
			EmailAddressValidator.validateValue(getParameter("emaildownloadlink"));
		}
		catch (ValidationException validationException)
		{
			throw new WorkflowException(validationException.getMessage(), 400, validationException);
		}

		// extract message template informations:
		Long emailGroupId = getLongParameter("emailgroupid");
		// The group ID is required. emaillanguage may be null and is passed on as it is.
		if (emailGroupId == null)
			throw new WorkflowException("Cannot update email settings. The email group id is missing.", 400);
		String lang = getParameter("emaillanguage");

		// update settings:
		ServiceLocator.getInstance().getOrgThemeService().updateEmailSettings(emailGroupId, lang, getParameters(), getOrgId());
	}

	@Override
	public StringBuilder render()
	{
		StringBuilder strB;
		// The font-face CSS is appended after the template. On failure the method returns null
		// instead of page content.
		try
		{
			// each mail group's saved support e-mail, support link and download link
			StringBuilder groups = new StringBuilder();
			responseData.forEach((id, settings) -> {
				Map<String, String> tokens = toPlaceholderMap((Map<String, ?>) settings);
				tokens.put("%id%", id);
				groups.append(StringUtils.replaceTokens(loadPattern("pattern/pattern_custom_email_settings_listitem.html"), tokens, true));
			});
			strB = StringUtils.replaceTokens(loadPattern("pattern/pattern_custom_email_settings.html"), Map.of("%emailgroups%", groups.toString()));
			strB
					.append(ServiceLocator.getInstance().resolve(ThemeCssGenerator.class).getFontFaceCss(getOrgId(), true));
		}
		catch (RestException e)
		{
			logger.error(e, "Cannot create org theme font font faces CSS code");
			return null;
		}
		return strB;
	}
}
