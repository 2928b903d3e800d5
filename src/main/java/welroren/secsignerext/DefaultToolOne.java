/*
 * Answers the chatbot tool "queryEmailThreads" by filtering the organisation's archived mail
 * threads on their own classification fields. It also holds findAnalyses, which the other four
 * query tools call with a joined pattern. That method turns a thread pattern into the serialized
 * list of analysis JSONs.
 */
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
		// All three criteria are optional. Each description lists the allowed names taken from an
		// EmailSearchTool enum, so the text offered to the chatbot follows those enums.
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
			// Each criterion goes through Objects.toString with a null default, so an absent one
			// leaves its pattern field null rather than the text "null".
			threadPattern.setPrimaryType(Objects.toString(query.getCriteria().get("primaryType"), null));
			threadPattern.setPriority(Objects.toString(query.getCriteria().get("priority"), null));
			threadPattern.setSentiment(Objects.toString(query.getCriteria().get("sentiment"), null));
			return findAnalyses(threadPattern, null);
		};
	}

	/**
	 * The analysis JSONs of the mail threads matching the pattern, each thread once; with a joined
	 * pattern only the threads that have a matching row of it (linked by archMailThreadId).
	 */
	static String findAnalyses(ArchMailThread threadPattern, Entity joined)
	{
		List<String> analysisJsons = new ArrayList<>();
		try
		{
			if (joined != null)
			{
				// Links the joined entity's ArchMailThreadId to the thread's archMailThreadId, so
				// only threads with at least one matching joined row are found.
				threadPattern.addJoin(joined, new String[]{"ArchMailThreadId"}, new String[]{"archMailThreadId"});
				// Without distinct, the join would return a thread once per matching joined row,
				// so a thread with three matching events would appear three times.
				threadPattern.setDistinct();
			}
			// The request scope is ensured before the repository is resolved from the
			// ServiceLocator.
			ServiceLocator.getInstance().ensureRequestScope();
			for (ArchMailThread thread : ServiceLocator.getInstance().resolve(ArchMailThreadRepository.class).findMatching(threadPattern))
			{
				// Threads that have no stored analysis are skipped, so the answer can be empty
				// even when threads match.
				if (thread.getAnalysisJson() != null)
				{
					analysisJsons.add(new String(thread.getAnalysisJson()));
				}
			}
		}
		catch (SecSignException | ConditionException e)
		{
			// The checked exceptions are wrapped because the handler is a Function, which cannot
			// throw them.
			throw new UncheckedWrapperException(e);
		}
		// The collected strings are serialized together into one JSON result. With no match, an
		// empty list is serialized.
		return JsonUtil.toJson(analysisJsons, false);
	}
}
