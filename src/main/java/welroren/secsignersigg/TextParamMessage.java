package welroren.secsignersigg;

import java.text.ParseException;
import welroren.secsignerext.ASN1Sequence;
import welroren.secsignerext.ASN1TaggedObject;
import welroren.secsignerext.Asn1Utf8String;

/**
 * 
 * A TextParamMessage message for downstream client messages. The text value
 * is sent as an optional tagged parameter.
 * 
 * 
 */
public class TextParamMessage extends StatusMessage {
	private String textValue;

	/**
	 * Creates a new TextParamMessage.
	 * 
	 * @param statusId The status of the message.
	 * @param textValue The TextValue of the TextParamMessage.
	 */
	public TextParamMessage(int statusId, String textValue) {
		super(statusId);
		setType(49);
		this.textValue = textValue;
	}

	@Override
	public void parseOptional(ASN1TaggedObject tagged) throws ParseException {
		// Only tag 10021 carries the text, and other tags go to the parent. A non-UTF-8 payload
		// throws ClassCastException rather than ParseException.
		if (tagged.getTagNo() == 10021)
			textValue = ((Asn1Utf8String) tagged.getObject(12)).toString();
		else
			super.parseOptional(tagged);
	}

	@Override
	public void writeOptional(ASN1Sequence toSequence) {
		super.writeOptional(toSequence);
		// A null text is left out, so it reads back as null.
		if (textValue != null)
			toSequence.add(new ASN1TaggedObject(new Asn1Utf8String(textValue), 10021, true));
	}
}
