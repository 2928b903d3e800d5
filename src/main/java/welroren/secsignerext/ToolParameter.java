/*
 * Immutable description of one tool parameter: name, description, type and whether it is required,
 * all fixed in the constructor and only read back through getters.
 */
package welroren.secsignerext;

/**
 * One parameter of a {@link ManualTool}, as offered to the LLM.
 */
public class ToolParameter {

	private final String name;
	private final String description;
	private final ParamType type;
	private final boolean required;

	/**
	 * No argument is checked, so null values are stored as given.
	 */
	public ToolParameter(String name, String description, ParamType type, boolean required) {
		this.name = name;
		this.description = description;
		this.type = type;
		this.required = required;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public ParamType getType() {
		return type;
	}

	public boolean isRequired() {
		return required;
	}
}
