package welroren.secsignerext;

import java.util.List;

/**
 * The AI analysis of an archived mail: the events, keywords and topics of its thread.
 */
public class AnalysisResponse extends TransferObject {
	private static final long serialVersionUID = 2026_03_01_004L;

	private List<AnalysisEvent> events;
	private List<String> keywords;
	private AnalysisTopics topics;

	public List<AnalysisEvent> getEvents() {
		return events;
	}

	public void setEvents(List<AnalysisEvent> events) {
		this.events = events;
	}

	public List<String> getKeywords() {
		return keywords;
	}

	public void setKeywords(List<String> keywords) {
		this.keywords = keywords;
	}

	public AnalysisTopics getTopics() {
		return topics;
	}

	public void setTopics(AnalysisTopics topics) {
		this.topics = topics;
	}
}
