package welroren.secsignerext;

import javax.smartcardio.CardChannel;

/**
 * D-Trust V4.1/V4.4 card of a type other than standard and multi (type key 0x1180), driven as the
 * standard card.
 */
public class DTrustCardV4Other extends DTrustCardV4 {

	protected DTrustCardV4Other(CardChannel channel) throws ApduException, ServiceException {
		super(channel);
	}

	@Override
	public String getCardName() {
		return "D-Trust card V4.1/V4.4 Other";
	}
}
