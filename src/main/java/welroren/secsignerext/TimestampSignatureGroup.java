/*
 * Builds a signature group that grants one REST service name, TimeStamp.Signature, under the
 * timestamp group name.
 */
package welroren.secsignerext;

public class TimestampSignatureGroup extends SignatureGroupBase {
	
	public TimestampSignatureGroup() {
		super(DefaultUserGroupName.SIGNATURE_GROUP_TIMESTAMP_SIGNATURE, "50012702", "50012703", 
			"welroren.secsignid.rest.signatureportal.v1.TimeStamp.Signature");
	}

}
