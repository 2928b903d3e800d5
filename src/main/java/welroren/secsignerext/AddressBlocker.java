package welroren.secsignerext;

import java.net.InetAddress;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * Refuses connections from the client addresses listed in the setting {@code blockedAddresses}.
 */
public final class AddressBlocker {

	private AddressBlocker() {
	}

	/**
	 * @throws BlockedAddressException if the address is blocked
	 */
	public static void verify(@NotNull InetAddress address) throws BlockedAddressException {
		String blocked = ServerContext.getInstance().getSettings().getBlockedAddresses();
		if (Arrays.stream(blocked.split(",")).map(String::trim).anyMatch(address.getHostAddress()::equals)) {
			throw new BlockedAddressException("Connections from " + address.getHostAddress() + " are blocked.");
		}
	}
}
