package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import welroren.secpki.bo.ArchMailThread;

/**
 * Default chatbot tool "queryEmailThreads":
 * the org's archived mail threads matching the given classification; answers with their analysis JSONs.
 */
public class DefaultToolOne implements ManualTool
{
	@Override
	public String getName()
	{
		return "queryEmailThreads";
	}

	@Override
	public String getDescription()
	{
		return "Sucht archivierte E-Mail-Threads nach ihrer Klassifikation (Haupttyp, Priorität, Stimmung) und liefert deren Thread-Analyse-JSONs.";
	}

	@Override
	public List<ToolParameter> getParameters()
	{
		List<ToolParameter> params = new ArrayList<>();
		params.add(new ToolParameter("primaryType", "Haupttyp des Threads: " + EmailSearchTool.quotedEnumNames(EmailSearchTool.EmailType.class), ParamType.STRING, false));
		params.add(new ToolParameter("priority", "Prioritätslevel: " + EmailSearchTool.quotedEnumNames(EmailSearchTool.PriorityLevel.class), ParamType.STRING, false));
		params.add(new ToolParameter("sentiment", "Stimmung: " + EmailSearchTool.quotedEnumNames(EmailSearchTool.Sentiment.class), ParamType.STRING, false));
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
			List<String> analysisJsons = new ArrayList<>();
			try
			{
				threadPattern.setPrimaryType(Objects.toString(query.getCriteria().get("primaryType"), null));
				threadPattern.setPriority(Objects.toString(query.getCriteria().get("priority"), null));
				threadPattern.setSentiment(Objects.toString(query.getCriteria().get("sentiment"), null));
				ServiceLocator.getInstance().ensureRequestScope();
				for (ArchMailThread thread : ServiceLocator.getInstance().resolve(ArchMailThreadRepository.class).findMatching(threadPattern))
				{
					if (thread.getAnalysisJson() != null)
					{
						analysisJsons.add(new String(thread.getAnalysisJson()));
					}
				}
			}
			catch (SecSignException e)
			{
				throw new UncheckedWrapperException(e);
			}
			return JsonUtil.toJson(analysisJsons, false);
		};
	}
}
