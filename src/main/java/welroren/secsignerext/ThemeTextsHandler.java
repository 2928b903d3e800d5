package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Set;

import welroren.bo.OrgThemeText;

/**
 * Handles the requests for the text configuration.
 */
public class ThemeTextsHandler extends BaseThemeHandler
{
	@Override
	protected void doGet(RequestContext context, Connection connection) throws WorkflowException
	{
		responseData.putAll(getThemeTexts(context, connection));
	}

	@Override
	protected void doPost(RequestContext context, Connection connection) throws ServiceException, SQLException, WorkflowException
	{
		updateThemeTexts(getParameters(), context, connection);
	}

	@Override
	protected void doDelete(RequestContext context, Connection connection) throws WorkflowException, ServiceException, SQLException
	{
		if ( ! hasPermission("welroren.secsignid.rest.custom.v1.Text.updateThemeTexts") )
			throw new WorkflowException("User '" + session.getUserName() + "' is not allowed to reset the theme text " +
					"configuration.", 403);

		// Two forms are accepted. "type/lang" deletes the texts of one language. No path parts
		// resets all texts of the organisation.
		if (getPathSegmentCount() == 2)
		{
			String type = getPathSegment(0);		// first variable part should hold the type.
			String lang = getPathSegment(1);		// second variable part should hold the language.

			// "meta" and "link" select only the entries whose key starts with that type. Any other
			// type selects every entry that is neither meta nor link, so its actual value does not
			// matter.
			boolean mailsAndLinks = "meta".equals(type) || "link".equals(type);

			OrgThemeTextRemover remover = new OrgThemeTextRemover(context, getDatabase());

			// iterate over all texts, meta information and links
			Set<Map.Entry<String, OrgThemeText>> tmpEntries = new ThemeDao().loadTexts(getOrgId()).entrySet();
			for (Map.Entry<String, OrgThemeText> entry : tmpEntries)
			{
				if (mailsAndLinks)
				{
					// we're only interested in entries starting with type
					if (entry.getKey().startsWith(type))
						deleteThemeTexts(entry.getValue(), lang, remover, connection);
				}
				else
				{
					if (!entry.getKey().startsWith("meta") && !entry.getKey().startsWith("link"))
						deleteThemeTexts(entry.getValue(), lang, remover, connection);
				}
			}
		}
		else if (getPathSegmentCount() == 0)
		{
			getThemeService().resetTexts(getOrgId());
		}
		else
			throw unknownEndpoint();
		LocalizerFactory.refresh(getOrgId(), connection);
	}

	/**
	 * Removes the org theme texts and mails for the specified Org Theme Text in the specified language.
	 * @param orgThemeText the org theme text entry which describes the mail and text to remove
	 * @param isoLang language to delete, in ISO format
	 * @param remover remover to use
	 * @param connection a connection to the internal SP database
	 * @throws ServiceException an exception thrown by the theme services
	 * @throws SQLException an exception thrown by the underlying database connectors
	 */
	private final void deleteThemeTexts(OrgThemeText orgThemeText, String isoLang, OrgThemeTextRemover remover, Connection connection) throws ServiceException, SQLException
	{
		// The text and the mail are deleted separately, and either ID may be null. Only the text
		// deletion count is logged.
		if (orgThemeText.getTextId() != null)
		{
			long rowsDeleted = remover.deleteTexts(orgThemeText.getTextId(), isoLang, connection);
			logger.debug("Deleted " + rowsDeleted + " entries for language " + isoLang + "' for org theme text '" + orgThemeText.getName() + "'");
		}
		if (orgThemeText.getMailId() != null)
			remover.deleteTexts(orgThemeText.getMailId(), isoLang, connection);
	}

	@Override
	public StringBuilder render()
	{
		// The preview template comes before the texts template in the page.
		return loadPattern("pattern/pattern_custom_preview.html").append(loadPattern("pattern/pattern_custom_texts.html"));
	}
}
