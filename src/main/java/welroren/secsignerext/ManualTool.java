package welroren.secsignerext;

import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/**
 * A tool the LLM may call during a chat: name, description and parameters are offered to the
 * model, the handler answers a call with text.
 */
public interface ManualTool {

	String getName();

	String getDescription();

	List<ToolParameter> getParameters();

	Function<ManualQuery, String> getHandler();

	/**
	 * Checks that the query names the org and user and carries every required parameter.
	 *
	 * @throws IllegalArgumentException if a required parameter is missing
	 */
	default void validateQuery(ManualQuery query) {
		Objects.requireNonNull(query, getName() + ": query must not be null");
		Objects.requireNonNull(query.getOrgId(), getName() + ": orgId must not be null");
		Objects.requireNonNull(query.getUserId(), getName() + ": userId must not be null");
		for (ToolParameter parameter : getParameters()) {
			if (parameter.isRequired() && query.getCriteria().get(parameter.getName()) == null) {
				throw new IllegalArgumentException(getName() + ": missing parameter " + parameter.getName());
			}
		}
	}
}
