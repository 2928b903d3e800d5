package welroren.secsignerext;

import java.util.List;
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
}
