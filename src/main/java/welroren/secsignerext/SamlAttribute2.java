package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An attribute that the server as SAML identity provider puts into a response: its name, name
 * format and value; a multi-valued attribute gives each of its comma-separated values on its own.
 */
public class SamlAttribute2 {

	@NotNull
	private final String name;
	@Nullable
	private final String nameFormat;
	@NotNull
	private final String value;
	private final boolean multiValued;

	public SamlAttribute2(@NotNull String name, @Nullable String nameFormat, @NotNull String value) {
		this(name, nameFormat, value, null);
	}

	public SamlAttribute2(@NotNull String name, @Nullable String nameFormat, @NotNull String value, @Nullable Boolean multiValued) {
		this.name = name;
		this.nameFormat = nameFormat;
		this.value = value;
		this.multiValued = Boolean.TRUE.equals(multiValued);
	}

	@NotNull
	public String getName() {
		return name;
	}

	@Nullable
	public String getNameFormat() {
		return nameFormat;
	}

	@NotNull
	public String getValue() {
		return value;
	}

	public boolean isMultiValued() {
		return multiValued;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
