package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * Server details sent to the mobile app inside a response:
 * {@code ServerInfo ::= SEQUENCE { serverSecret UTF8String, clientStorage INTEGER, appUrl UTF8String }}.
 */
public class ServerInfo {

	private final String serverSecret;
	private final int clientStorage;
	private final String appUrl;

	public ServerInfo(String serverSecret, int clientStorage, String appUrl) {
		this.serverSecret = serverSecret;
		this.clientStorage = clientStorage;
		this.appUrl = appUrl;
	}

	/** Reads the three fields in order; any other layout fails. */
	public ServerInfo(ASN1Sequence seq) throws ParseException {
		if (seq.size() < 3 || !(seq.get(0) instanceof Asn1Ia5Text) || !(seq.get(1) instanceof ASN1Integer)
				|| !(seq.get(2) instanceof Asn1Ia5Text)) {
			throw new ParseException("ServerInfo is not a sequence of serverSecret, clientStorage and appUrl", 0);
		}
		this.serverSecret = seq.get(0).toString();
		this.clientStorage = ((ASN1Integer) seq.get(1)).getValue().intValue();
		this.appUrl = seq.get(2).toString();
	}

	public ASN1Sequence toAsn() {
		ASN1Sequence seq = new ASN1Sequence(true);
		seq.add(new Asn1Ia5Text(serverSecret));
		seq.add(new ASN1Integer(BigInteger.valueOf(clientStorage)));
		seq.add(new Asn1Ia5Text(appUrl));
		return seq;
	}

}
