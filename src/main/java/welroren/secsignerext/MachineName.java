package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

/**
 * A host name bound to an address, as resolved by {@link IpBlockConfigStore#resolveAddresses(byte[])}.
 */
public class MachineName {

	private final String name;

	public MachineName(@NotNull String name) {
		this.name = name;
	}

	@NotNull
	public String getName() {
		return name;
	}
}
