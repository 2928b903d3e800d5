/*
 * Sends or reads a list of CA entries as raw byte arrays, with major version 57; each entry
 * becomes one octet string inside a nested sequence placed right after the base parameters.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class CertificateAuthorityList extends BaseResponse {

	private byte[][] caList;
	
	public CertificateAuthorityList(int type, byte[][] caList) {
		super(type);
		setMajorVersion(57);
		this.caList = caList;
	}
	@Override
	public int parseRequiredParams(ASN1Sequence array) throws ParseException {
		int index = super.parseRequiredParams(array);
		// Any failure here, whether a missing element, an entry that is not an octet string or the
		// type check below, is rethrown as a ParseException whose message gains a decode prefix.
		try {
	    	ASN1Object object = array.get(index++);
	    	if (object instanceof ASN1Sequence) {
		  		ASN1Sequence list = (ASN1Sequence)object;
		    	caList = new byte[list.size()][];
		    	for (int i = 0; i < caList.length; i++) {
		    		caList[i] = ((ASN1OctetString)list.get(i)).getOctets();
		    	}

	    	} else throw new ParseException("Parameter 'caList' is not of type ASNSequenceOrSet", 0);
		} catch (Exception ex) {
			throw new ParseException("Could not decode required parameter: " + ex.getMessage(), 0);
		}
		return index;
	}	
	@Override
	public void writeRequiredParams(ASN1Sequence array) throws ParseException {
		super.writeRequiredParams(array);
    	ASN1Sequence list = new ASN1Sequence(true);
    	for (byte[] ca : caList) {
    		list.add(new ASN1OctetString(ca));
    	}
		array.add(list);
	}
}
