/*
 * Carries one language code as IA5 text after the VersionedMessage fields, read and written at the
 * same position.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class LocaleLanguage extends VersionedMessage {

	/**
	 * Protected so that subclasses can read or set it. It is null until parsed, and writing passes
	 * whatever it holds to the text element.
	 */
	protected String localeLanguageCode;
	
	public LocaleLanguage(int cid, int sid) {
		super(cid, sid);
	}

	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		int pos = super.parseRequiredParams(seq);
		ASN1Object object = seq.get(pos++);
		if(object instanceof Asn1Ia5Text){
			this.localeLanguageCode = object.toString();
		} else 
			throw new ParseException("Parameter 'localeLanguageCode' is not of type ASNUTF8String", 0);	
		return pos;
	}

	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		seq.add(new Asn1Ia5Text(this.localeLanguageCode));
	}

}
