/*
 * Response that carries an optional text value under tag 10021 after the BaseResponse fields. The
 * constructor fills it, and an incoming tag replaces it.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class SupplementaryString extends BaseResponse {

	private String supplementaryValue;
	
	public SupplementaryString(int sid, String supplementaryValue) {
		super(sid);
		// Major version 0x31 is set for every instance.
		setMajorVersion(0x31);
		this.supplementaryValue = supplementaryValue;
	}
	
	@Override
	public void parseOptionalParam(ASN1TaggedObject obj) throws ParseException {
		switch (obj.getTagNo()) {
			case 10021: 
				ASN1Object ob = obj.getObject(12);
				this.supplementaryValue = ((Asn1Ia5Text)ob).toString();
				break;
			default:
				super.parseOptionalParam(obj);
		}
	}
	
	@Override
	public void writeOptionalParams(ASN1Sequence seq) {
		super.writeOptionalParams(seq);
		// A null value leaves the tag out entirely.
		if(null != this.supplementaryValue)
		seq.add(new ASN1TaggedObject(new Asn1Ia5Text(this.supplementaryValue), 10021, true));		
	}

}
