/*
 * Answers the chatbot tool "queryThreadEvents" with the analysis JSON of each of the
 * organisation's archived mail threads that have an event matching a type and status. The handler
 * builds a thread pattern limited to the query's organisation and an ArchMailThrEvent pattern from
 * the two criteria. DefaultToolOne.findAnalyses joins them by thread id and lists each matching
 * thread once.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import welroren.secpki.bo.ArchMailThread;
import welroren.secpki.bo.ArchMailThrEvent;

/**
 * Default chatbot tool "queryThreadEvents":
 * the org's mail threads having an event of the given type and status (ArchMailThrEvent); answers with their analysis JSONs.
 */
public class DefaultToolTwo implements ManualTool
{
	@Override
	public String getName()
	{
		return "queryThreadEvents";
	}

	@Override
	public String getDescription()
	{
		return "Sucht archivierte E-Mail-Threads mit einem Event des angegebenen Typs und Status und liefert deren Thread-Analyse-JSONs.";
	}

	@Override
	public List<ToolParameter> getParameters()
	{
		List<ToolParameter> params = new ArrayList<>();
		// Both criteria are optional. Their descriptions list the names of
		// EmailSearchTool.ThreadEventType and EmailSearchTool.EventStatus, so the chatbot is
		// offered the values those enums define.
		params.add(new ToolParameter("eventType", "Typ eines Thread-Events: " + EmailSearchTool.quotedEnumNames(EmailSearchTool.ThreadEventType.class), ParamType.STRING, false));
		params.add(new ToolParameter("eventStatus", "Status eines Thread-Events: " + EmailSearchTool.quotedEnumNames(EmailSearchTool.EventStatus.class), ParamType.STRING, false));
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
			ArchMailThrEvent eventPattern = new ArchMailThrEvent();
			// A missing eventType or eventStatus leaves that pattern field null, because
			// Objects.toString returns its null default for an absent criterion.
			eventPattern.setType(Objects.toString(query.getCriteria().get("eventType"), null));
			eventPattern.setStatus(Objects.toString(query.getCriteria().get("eventStatus"), null));
			return DefaultToolOne.findAnalyses(threadPattern, eventPattern);
		};
	}
}
