package welroren.secsignerext;

import javax.smartcardio.CardChannel;

import org.jetbrains.annotations.NotNull;

/**
 * A card reader whose card the server cannot drive as a signature card. It keeps its unit number
 * in the registry but is left out of the card reader list, and refuses every PIN command.
 */
public class ExcludedCardReader extends CardBase {

	@NotNull
	private final String reason;

	/** @param reason why the card is not supported */
	public ExcludedCardReader(@NotNull CardChannel channel, @NotNull String reason) {
		super(channel);
		this.reason = reason;
	}

	@Override
	public String getCardName() {
		return "Unsupported card";
	}

	@Override
	public void unblock() throws ServiceException {
		throw new ServiceException(603, "The card is not supported: " + reason);
	}

	@Override
	public void changePin() throws ServiceException {
		throw new ServiceException(603, "The card is not supported: " + reason);
	}

	@Override
	public boolean isSignaturePinBlocked() throws ServiceException {
		throw new ServiceException(603, "The card is not supported: " + reason);
	}
}
