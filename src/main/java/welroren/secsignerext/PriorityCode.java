/*
 * Response whose priority code travels as an optional IA5 text element under tag 10010. It is
 * written only when set and is read back when that tag arrives.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class PriorityCode  extends BaseResponse {

	private String priorityCode;

	public PriorityCode() {
		// Passes the fixed values 0x20, 1 and 38 to the parent, so no caller input reaches it.
		super(0x20, 1, 38);
	}

	@Override
	public void parseOptionalParam(ASN1TaggedObject obj) throws ParseException {
		switch (obj.getTagNo()) {
		case 10010:
			ASN1Object ob = obj.getObject(12);
			Asn1Ia5Text obAscii = (Asn1Ia5Text)ob;
			if (obAscii != null)
				this.priorityCode = obAscii.toString();
			else
				Logger.warn("Could not parse parameter tagged as 'priorityCode'.");
			break;
		default:
			// Other tags fall through to the parent's handler.
			super.parseOptionalParam(obj);
		}
	}

	@Override
	public void writeOptionalParams(ASN1Sequence seq) {
		super.writeOptionalParams(seq);
		if(null != this.priorityCode)
			seq.add(new ASN1TaggedObject(new Asn1Ia5Text(this.priorityCode), 10010, true));		
	}

	public void setPriorityCode(String priorityCode) {
		this.priorityCode = priorityCode;
	}
	
}
