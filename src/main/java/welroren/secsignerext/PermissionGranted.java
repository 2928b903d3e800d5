/*
 * Response that carries one boolean grant flag after the BaseResponse fields. The constructor sets
 * the flag for sending, and parsing overwrites it.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class PermissionGranted extends BaseResponse {

	private boolean permissionGranted;
	
	public PermissionGranted(int sid, boolean permissionGranted) {
		super(sid);
		// Major version 0x37 is set for every instance.
		setMajorVersion(0x37);
		this.permissionGranted = permissionGranted;
	}

	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		int pos = super.parseRequiredParams(seq);
		//permissionGranted will be a boolean
		try{
			ASN1Object booleanObj = seq.get(pos++);
			if(booleanObj instanceof ASN1Boolean){
				this.permissionGranted = ((ASN1Boolean)booleanObj).getValue();
			}
			else
				throw new ParseException("Parameter 'permissionGranted' is not of type ASNBoolean", 0);	
		}
		catch (Exception e) {
			// Every failure in the block is rethrown under this single prefix, and that includes
			// the type-mismatch ParseException above.
			throw new ParseException("Could not decode required parameter: " + e.getMessage(), 0);
		}
		return pos;
	}

	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		seq.add(ASN1Boolean.valueOf(this.permissionGranted));
	}

}
