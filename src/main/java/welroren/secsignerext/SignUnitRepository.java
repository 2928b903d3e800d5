package welroren.secsignerext;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.smartcard.SimulatedCard;

/**
 * Registry of the server's signing units on smartcards: one unit per PC/SC card reader with a
 * card in it, numbered from 1 in reader order, found when the units are first asked for; or the
 * stand-in card of the setting simulatedCard alone.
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

	/** The settings the units were found under; a server started anew searches again. */
	private ServerSettings scannedFor;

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

	/** All units; the card readers are searched on the first call under the server's settings. */
	@NotNull
	public synchronized SigningUnit[] findAll() {
		ServerSettings settings = RequestContext.getCurrent().getServerSettings();
		if (null == units || settings != scannedFor) {
			units = scan();
			scannedFor = settings;
		}
		return units.clone();
	}

	private static SigningUnit[] scan() {
		String simulated = RequestContext.getCurrent().getServerSettings().getSimulatedCard();
		if (null != simulated) {
			return new SigningUnit[] {openSimulatedCard(simulated)};
		}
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

	/**
	 * The stand-in card of the setting simulatedCard as unit 1, "Simulated card reader".
	 *
	 * @param setting its PIN, its PUK and the entries typed on its PIN pad, comma-separated
	 */
	private static SigningUnit openSimulatedCard(@NotNull String setting) {
		String[] values = setting.split(",");
		SimulatedCard card;
		try {
			card = new SimulatedCard(values[0].trim(), values.length > 1 ? values[1].trim() : "");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Cannot make the simulated card: " + e.getMessage(), e);
		}
		for (int i = 2; i < values.length; i++) {
			card.typeOnPinPad(values[i].trim());
		}
		Logger.info("The server's card reader is the simulated card.");
		return new CardSigningUnit(1L, "Simulated card reader", openCard(card.getBasicChannel()));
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
