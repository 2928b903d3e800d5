package welroren.secsignerext;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One choice of a search filter list: the value sent back when it is picked and the label shown.
 */
public class QueryOption {

	private final String value;
	private final String label;

	public QueryOption(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	/** @return the option as a map with the keys "value" and "label" */
	public Map<String, String> toMap() {
		Map<String, String> map = new LinkedHashMap<>();
		map.put("value", value);
		map.put("label", label);
		return map;
	}
}
