/*
 * Carries a result code and a missing-share count as two INTEGER entries directly after the
 * VersionedMessage fields. Its only constructor fixes the version at 1003.1. Parsing overwrites
 * the constructor's values. No optional tags are declared, so trailing tagged entries go to
 * VersionedMessage's critical-tag check.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.text.ParseException;

/**
 * ASN.1 definition: <br/>
 * <pre>{@code <br/>
 * ResultCodeMessage ::= CONSTRUCTOR {
 * 	INHERIT VersionedMessage,
 * 	REQUIRED
 * 		resultCode  INTEGER ,
 * 		missingShareCount INTEGER,
 * 	OPTIONAL
 * 	BODY
 * 		nil }
 * }</pre>
 * 
 * <br/>
 * See also:<br/>
 * {@link VersionedMessage}<br/>
 * {@link DecryptionShareMessage}
 */
public class ResultCodeMessage extends VersionedMessage {
	
	private int resultCode;
	private int missingShareCount;
	
	/**
	 * As the only constructor, it must be given placeholder values, such as new
	 * ResultCodeMessage(0, 0), even when the message will be filled by parseMessage.
	 */
	public ResultCodeMessage(int resultCode, int missingShareCount) {
		super(1003, 1);
		this.resultCode = resultCode;
		this.missingShareCount = missingShareCount;
	}
	
	@Override
	public int parseRequiredParams(ASN1Sequence seq) throws ParseException {
		int firstIndex = super.parseRequiredParams(seq);
		
		ASN1Object resultCodeObj = seq.get(firstIndex++);
		if (resultCodeObj instanceof ASN1Integer) {
			ASN1Integer resultCodeInt = (ASN1Integer) resultCodeObj;
			// intValue keeps the low 32 bits, so a code of 4294967301 (2^32 + 5) is read as 5;
			// missingShareCount below is read the same way.
			this.resultCode = resultCodeInt.getValue().intValue();
		} else {
			throw new ParseException("Parameter 'resultCode' is not of type ASNInteger", 0);
		}
		
		ASN1Object missingShareCountObj = seq.get(firstIndex++);
		if (missingShareCountObj instanceof ASN1Integer) {
			ASN1Integer missingShareCountInt = (ASN1Integer) missingShareCountObj;
			this.missingShareCount = missingShareCountInt.getValue().intValue();
		} else {
			throw new ParseException("Parameter 'missingShareCount' is not of type ASNInteger", 0);
		}
		
		return firstIndex;
	}
	
	@Override
	public void writeRequiredParams(ASN1Sequence seq) throws ParseException {
		super.writeRequiredParams(seq);
		
		seq.add(new ASN1Integer(BigInteger.valueOf(this.resultCode)));
		seq.add(new ASN1Integer(BigInteger.valueOf(this.missingShareCount)));
	}

}
