/*
 * A BaseResponse that carries a ServerInfo as a required sequence right after the result code. The
 * three-argument constructor uses version 16.1, and both constructors build the ServerInfo from
 * the given secret, storage value and app URL. Parsing replaces that ServerInfo with one built
 * from the received sequence.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class ServerInfoMessage extends BaseResponse {
	private ServerInfo serverInfo;

	public ServerInfoMessage(String serverSecret, int clientStorage, String appUrl) {
		this(16,1,serverSecret,clientStorage,appUrl);
	}

	public ServerInfoMessage(int major, int minor, String serverSecret,
			int clientStorage, String appUrl) {
		// super(major, minor) leaves the result code at 0.
		super(major, minor);
		this.serverInfo = new ServerInfo(serverSecret, clientStorage, appUrl);
	}

	@Override
	public int parseRequiredParams(ASN1Sequence rawParameters)
			throws ParseException {
		int index = super.parseRequiredParams(rawParameters);
		ASN1Object asn1Object = rawParameters.get(index++);
		if (asn1Object instanceof ASN1Sequence) {
			// Replaces the ServerInfo built by the constructor with one decoded from the received
			// sequence.
			this.serverInfo = new ServerInfo(((ASN1Sequence) asn1Object));
		} else {
			throw new ParseException(
					"Parameter 'serverInfo' is not of type ASNSequenceOrSet",0);
		}
		return index;
	}

	@Override
	public void writeRequiredParams(ASN1Sequence parameters)
			throws ParseException {
		super.writeRequiredParams(parameters);
		// Written as a nested sequence at the position parseRequiredParams expects it.
		ASN1Sequence asnServerInfo = serverInfo.toAsn();
		parameters.add(asnServerInfo);
	}

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

}
