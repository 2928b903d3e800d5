/*
 * Answers the chatbot tool "queryEmailKeywords" with the analysis JSON of each of the
 * organisation's archived mail threads to which one keyword is assigned. The handler builds a
 * thread pattern limited to the query's organisation and a keyword pattern, then hands both to
 * DefaultToolOne.findAnalyses, which joins them by thread id and returns each matching thread
 * once.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import welroren.secpki.bo.ArchMailThread;
import welroren.secpki.bo.ArchMailKeyword;

/**
 * Default chatbot tool "queryEmailKeywords":
 * the org's mail threads carrying the given extracted keyword (ArchMailKeyword); answers with their analysis JSONs.
 */
public class DefaultToolFour implements ManualTool
{
	@Override
	public String getName()
	{
		return "queryEmailKeywords";
	}

	@Override
	public String getDescription()
	{
		return "Sucht archivierte E-Mail-Threads, denen das angegebene Stichwort zugeordnet ist, und liefert deren Thread-Analyse-JSONs.";
	}

	@Override
	public List<ToolParameter> getParameters()
	{
		List<ToolParameter> params = new ArrayList<>();
		params.add(new ToolParameter("keyword", "Ein einzelnes Stichwort (Fachbegriff, Produktname, Personen- oder Firmenname).", ParamType.STRING, true));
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
			ArchMailKeyword keywordPattern = new ArchMailKeyword();
			// A missing keyword criterion stays null here instead of becoming the text "null",
			// because toString is given null as its default.
			keywordPattern.setKeyword(Objects.toString(query.getCriteria().get("keyword"), null));
			return DefaultToolOne.findAnalyses(threadPattern, keywordPattern);
		};
	}
}
