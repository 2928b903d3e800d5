/*
 * Answers the chatbot tool "queryEmailSenders" with the analysis JSON of each of the
 * organisation's archived mail threads that holds a mail from one sender. The handler builds a
 * thread pattern limited to the query's organisation and a mail pattern holding the sender, then
 * hands both to DefaultToolOne.findAnalyses, which joins them by thread id and collects the
 * results.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import welroren.secpki.bo.ArchMailThread;
import welroren.secpki.bo.ArchivedMail;

/**
 * Default chatbot tool "queryEmailSenders":
 * the org's mail threads containing a mail from the given sender (ArchivedMail); answers with their analysis JSONs.
 */
public class DefaultToolFive implements ManualTool
{
	@Override
	public String getName()
	{
		return "queryEmailSenders";
	}

	@Override
	public String getDescription()
	{
		return "Sucht archivierte E-Mail-Threads, die eine E-Mail des angegebenen Absenders enthalten, und liefert deren Thread-Analyse-JSONs.";
	}

	@Override
	public List<ToolParameter> getParameters()
	{
		List<ToolParameter> params = new ArrayList<>();
		params.add(new ToolParameter("fromEmail", "E-Mail-Adresse des Absenders (z.B. 'mueller@acme.de').", ParamType.STRING, true));
		return params;
	}

	@Override
	public Function<ManualQuery, String> getHandler()
	{
		return query ->
		{
			validateQuery(query);
			ArchMailThread threadPattern = new ArchMailThread();
			threadPattern.setOrgId(query.getOrgId());
			ArchivedMail mailPattern = new ArchivedMail();
			// Objects.toString with a null default leaves an absent fromEmail as null instead of
			// turning it into the text "null".
			mailPattern.setMailfrom(Objects.toString(query.getCriteria().get("fromEmail"), null));
			return DefaultToolOne.findAnalyses(threadPattern, mailPattern);
		};
	}
}
