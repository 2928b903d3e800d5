package welroren.secsignerext;

/**
 * Builds the system prompt for the analysis of archived mails: it asks the language model for the
 * JSON object that is read into an {@link AnalysisResponse}.
 */
public class PromptBuilder {

	private final StringBuilder prompt = new StringBuilder()
			.append("You analyse e-mails for a knowledge base. The user message holds the plain text of one e-mail, ")
			.append("optionally preceded by 'existingAnalysisJson:' with the analysis of its thread so far; ")
			.append("merge the e-mail into that analysis.\n")
			.append("Answer with one JSON object only, without any other text, of this form:\n")
			.append("{\"events\": [{\"type\": \"...\", \"title\": \"...\", \"status\": \"...\", \"date\": \"yyyy-MM-dd'T'HH:mm:ss\", ")
			.append("\"metadata\": {\"key\": \"value\"}}],\n")
			.append(" \"keywords\": [\"...\"],\n")
			.append(" \"topics\": {\"primaryType\": \"...\", \"priority\": \"low|medium|high\", \"sentiment\": \"negative|neutral|positive\", ")
			.append("\"topicList\": [{\"topic\": \"...\", \"category\": \"...\", \"weight\": 0.0}]}}\n")
			.append("Events are appointments, deadlines, orders, payments and other dated facts of the e-mail; ")
			.append("weights lie between 0 and 1. Leave out what the e-mail does not say.");

	@Override
	public String toString() {
		return prompt.toString();
	}
}
