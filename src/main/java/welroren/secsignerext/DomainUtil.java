package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Domain name helpers for WebAuthn RP IDs.
 */
public final class DomainUtil {

	private DomainUtil() {
	}

	/**
	 * @return the parent domains of the host that may serve as its RP ID, nearest first and down to
	 *         two labels: "a.b.example.com" gives "b.example.com" and "example.com"
	 */
	@NotNull
	public static List<String> getPossibleTopDomains(@NotNull String host) {
		List<String> domains = new ArrayList<>();
		String[] labels = host.split("\\.");
		for (int i = 1; i <= labels.length - 2; i++) {
			domains.add(String.join(".", Arrays.copyOfRange(labels, i, labels.length)));
		}
		return domains;
	}
}
