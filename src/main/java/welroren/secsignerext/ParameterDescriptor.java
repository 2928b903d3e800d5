package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * One parameter of a SecSigner SOAP operation: the class it converts to and its element name.
 */
public class ParameterDescriptor {

	private final Class<?> type;
	private final String name;

	public ParameterDescriptor(@NotNull Class<?> type, @NotNull String name) {
		this.type = type;
		this.name = name;
	}

	@NotNull
	public Class<?> getType() {
		return type;
	}

	@NotNull
	public String getName() {
		return name;
	}
}
