package welroren.secsignerext;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Settings of a card reader search: whether any reader is accepted, and which PKCS#11 libraries
 * were already tried.
 */
public class CardReaderSettings {

	private static final String[] LIBRARIES = {"CardOs", "SafeNet", "Cryptovision", "Charismathics", "Aladdin", "SafeSign", "Nexus", "Zka"};

	private final boolean acceptAnyReader;
	private final Set<String> tried = new LinkedHashSet<>();
	private boolean pkcs11Unavailable;

	public CardReaderSettings(boolean acceptAnyReader) {
		this.acceptAnyReader = acceptAnyReader;
	}

	public boolean isAcceptAnyReader() {
		return acceptAnyReader;
	}

	/** PKCS#11 can't be used at all, so the search is over. */
	public void setPkcs11Unavailable() {
		pkcs11Unavailable = true;
	}

	/** true once every PKCS#11 library was tried or PKCS#11 is unavailable. */
	public boolean isSearchFinished() {
		return pkcs11Unavailable || tried.size() == LIBRARIES.length;
	}

	/** The PKCS#11 libraries not tried yet. */
	public String describePkcs11Libraries() {
		List<String> open = new ArrayList<>(List.of(LIBRARIES));
		open.removeAll(tried);
		return String.join(", ", open);
	}

	public boolean isCardOsTried() {
		return tried.contains("CardOs");
	}

	public void setCardOsTried() {
		tried.add("CardOs");
	}

	public boolean isSafeNetTried() {
		return tried.contains("SafeNet");
	}

	public void setSafeNetTried() {
		tried.add("SafeNet");
	}

	public boolean isCryptovisionTried() {
		return tried.contains("Cryptovision");
	}

	public void setCryptovisionTried() {
		tried.add("Cryptovision");
	}

	public boolean isCharismathicsTried() {
		return tried.contains("Charismathics");
	}

	public void setCharismathicsTried() {
		tried.add("Charismathics");
	}

	public boolean isAladdinTried() {
		return tried.contains("Aladdin");
	}

	public void setAladdinTried() {
		tried.add("Aladdin");
	}

	public boolean isSafeSignTried() {
		return tried.contains("SafeSign");
	}

	public void setSafeSignTried() {
		tried.add("SafeSign");
	}

	public boolean isNexusTried() {
		return tried.contains("Nexus");
	}

	public void setNexusTried() {
		tried.add("Nexus");
	}

	public boolean isZkaTried() {
		return tried.contains("Zka");
	}

	public void setZkaTried() {
		tried.add("Zka");
	}
}
