/*
 * Answers the chatbot tool "queryEmailTopics" with the analysis JSON of each of the organisation's
 * archived mail threads classified under a topic, a topic category, or both. The handler builds a
 * thread pattern limited to the query's organisation and an ArchMailTopic pattern from the two
 * criteria. It then hands them to DefaultToolOne.findAnalyses, which joins them by thread id.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import welroren.secpki.bo.ArchMailThread;
import welroren.secpki.bo.ArchMailTopic;

/**
 * Default chatbot tool "queryEmailTopics":
 * the org's mail threads classified under the given topic or category (ArchMailTopic); answers with their analysis JSONs.
 */
public class DefaultToolThree implements ManualTool
{
	@Override
	public String getName()
	{
		return "queryEmailTopics";
	}

	@Override
	public String getDescription()
	{
		return "Sucht archivierte E-Mail-Threads nach Thema oder Themenkategorie und liefert deren Thread-Analyse-JSONs.";
	}

	@Override
	public List<ToolParameter> getParameters()
	{
		List<ToolParameter> params = new ArrayList<>();
		params.add(new ToolParameter("topic", "Themenname aus der Topic-Klassifikation.", ParamType.STRING, false));
		// Both parameters are optional. The category description lists the names of
		// EmailSearchTool.TopicCategory, while the topic is free text.
		params.add(new ToolParameter("category", "Topic-Kategorie: " + EmailSearchTool.quotedEnumNames(EmailSearchTool.TopicCategory.class), ParamType.STRING, false));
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
			ArchMailTopic topicPattern = new ArchMailTopic();
			// An absent topic or category stays null in the pattern. Objects.toString only turns a
			// value that is present into text.
			topicPattern.setTopic(Objects.toString(query.getCriteria().get("topic"), null));
			topicPattern.setCategory(Objects.toString(query.getCriteria().get("category"), null));
			return DefaultToolOne.findAnalyses(threadPattern, topicPattern);
		};
	}
}
