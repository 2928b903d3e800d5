package welroren.secsignerext;

import java.util.List;

/**
 * The classification of an archived mail thread by the AI analysis: primary type, priority,
 * sentiment and the weighted topics.
 */
public class AnalysisTopics extends TransferObject {
	private static final long serialVersionUID = 2026_03_01_002L;

	private String primaryType;
	private String priority;
	private String sentiment;
	private List<AnalysisTopic> topicList;

	public String getPrimaryType() {
		return primaryType;
	}

	public void setPrimaryType(String primaryType) {
		this.primaryType = primaryType;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getSentiment() {
		return sentiment;
	}

	public void setSentiment(String sentiment) {
		this.sentiment = sentiment;
	}

	public List<AnalysisTopic> getTopicList() {
		return topicList;
	}

	public void setTopicList(List<AnalysisTopic> topicList) {
		this.topicList = topicList;
	}
}
