package welroren.secsignerext;

/**
 * A topic of an archived mail thread found by the AI analysis, with its category and a weight
 * between -1 and 1.
 */
public class AnalysisTopic extends TransferObject {
	private static final long serialVersionUID = 2026_03_01_001L;

	private String topic;
	private String category;
	private double weight;

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public double getWeight() {
		return weight;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}
}
