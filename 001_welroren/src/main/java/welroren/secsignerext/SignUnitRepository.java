package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registry of the server's signing units on smartcards: one unit per PC/SC card reader with a
 * card in it, numbered from 1 in reader order, found when the units are first asked for.
 */
public class SignUnitRepository {

	private static final SignUnitRepository INSTANCE = new SignUnitRepository();

	/**
	 * The PACE values of the cards, from the settings named by the card ("pace." and the card
	 * serial in hex).
	 */
	private static final ConfigLookup PACE_VALUES = new ConfigLookup() {
		@Override
		public String lookup(@NotNull String key) throws ConfigException {
			String value = RequestContext.getCurrent().getServerSettings().get(key, null);
			if (null == value) {
				throw new ConfigException(false, "The setting " + key + " with the card's PACE value is missing.");
			}
			return value;
		}

		@Override
		public void setPath(String configDirFile) {
			Logger.warn("The card refused the PACE value of the setting " + configDirFile + ".");
		}
	};

	private SigningUnit[] units;

	@NotNull
	public static SignUnitRepository getInstance() {
		return INSTANCE;
	}

	/** @return the unit with the number, null if there is none */
	@Nullable
	public SigningUnit findSignUnit(int id) {
		SigningUnit[] all = findAll();
		return id >= 1 && id <= all.length ? all[id - 1] : null;
	}

	/** All units; the card readers are searched on the first call. */
	@NotNull
	public synchronized SigningUnit[] findAll() {
		if (null == units) {
			units = scan();
		}
		return units.clone();
	}

	private static SigningUnit[] scan() {
		List<SigningUnit> found = new ArrayList<>();
		List<CardTerminal> terminals;
		try {
			terminals = TerminalFactory.getDefault().terminals().list(CardTerminals.State.CARD_PRESENT);
		} catch (CardException | RuntimeException e) {
			Logger.warn("No PC/SC card readers: " + e.getMessage());
			return new SigningUnit[0];
		}
		for (CardTerminal terminal : terminals) {
			try {
				CardChannel channel = terminal.connect("*").getBasicChannel();
				found.add(new CardSigningUnit((long) found.size() + 1, terminal.getName(), openCard(channel)));
			} catch (CardException e) {
				Logger.warn(e, "Cannot connect to the card in " + terminal.getName());
			}
		}
		return found.toArray(new SigningUnit[0]);
	}

	/** The driver of the card, an ExcludedCardReader when no driver supports it. */
	private static CardBase openCard(CardChannel channel) {
		try {
			return DTrustCardV4.detectCard(channel, PACE_VALUES);
		} catch (ApduException | ServiceException | RuntimeException e) {
			Logger.info("Card not supported: " + e.getMessage());
			return new ExcludedCardReader(channel, String.valueOf(e.getMessage()));
		}
	}
}
