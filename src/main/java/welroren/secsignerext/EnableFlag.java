/*
 * Adds one boolean after the VersionedMessage fields. Parsing reads it from the next element and
 * writing appends it. It stays false until it is parsed.
 */
package welroren.secsignerext;

import java.text.ParseException;

public class EnableFlag extends VersionedMessage {

	private boolean enable;
	
	public EnableFlag(int cid, int sid) {
		super(cid, sid);
	}

	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		int pos = super.parseRequiredParams(seq);
		//enable will be a boolean
		try{
			ASN1Object booleanObj = seq.get(pos++);
			if(booleanObj instanceof ASN1Boolean){
				this.enable = ((ASN1Boolean)booleanObj).getValue();
			}
			else
				throw new ParseException("Parameter 'enable' is not of type ASNBoolean", 0);	
		}
		catch (Exception e) {
			// Wraps every failure in the block, the type check above included, into one
			// ParseException with this prefix.
			throw new ParseException("Could not decode required parameter: " + e.getMessage(), 0);
		}
		return pos;
	}

	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		seq.add(ASN1Boolean.valueOf(this.enable));
	}

	public boolean getEnable() {
		return enable;
	}

}
