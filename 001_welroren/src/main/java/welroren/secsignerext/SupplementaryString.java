package welroren.secsignerext;

import java.text.ParseException;

/**
 * Response whose value travels as optional tagged field 10021, holding IA5 text.
 */
public class SupplementaryString extends BaseResponse {

	private String supplementaryValue;
	
	public SupplementaryString(int sid, String supplementaryValue) {
		super(sid);
		setMajorVersion(0x31);
		this.supplementaryValue = supplementaryValue;
	}
	
	@Override
	public void parseOptionalParam(ASNTaggedObject obj) throws ParseException {
		switch (obj.getTagNo()) {
			case 10021: 
				ASNObject ob = obj.getObject(12);
				// Content of another type fails this cast.
				this.supplementaryValue = ((Asn1Ia5Text)ob).toString();
				break;
			default:
				super.parseOptionalParam(obj);
		}
	}
	
	@Override
	public void writeOptionalParams(ASNSequenceOrSet seq) {
		super.writeOptionalParams(seq);
		// A null value omits tag 10021 entirely.
		if(null != this.supplementaryValue)
		seq.add(new ASNTaggedObject(new Asn1Ia5Text(this.supplementaryValue), 10021, true));		
	}

}
