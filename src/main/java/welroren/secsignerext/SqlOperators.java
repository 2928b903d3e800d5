package welroren.secsignerext;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Query state of a filter entity: the operator code and the compared value per column (keyed by
 * the lower-cased column name, the id column as "id"), and the alternatives of an OR filter.
 */
public class SqlOperators implements Serializable {

	private static final long serialVersionUID = 20260101001L;

	private final Map<String, Integer> operatorCodes = new HashMap<>();
	private final Map<String, Object> valueMap = new HashMap<>();
	private List<Entity> values;

	public Map<String, Integer> getOperatorCodes() {
		return operatorCodes;
	}

	public Map<String, Object> getValueMap() {
		return valueMap;
	}

	/** @return the OR alternatives, or null when the filter has none */
	public List<Entity> getValues() {
		return values;
	}

	public void setValues(List<Entity> values) {
		this.values = values;
	}
}
