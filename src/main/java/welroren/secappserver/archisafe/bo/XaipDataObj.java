/*
 * Holds one document's bytes and the id of the container it belongs to; validate requires both,
 * checking the container id first.
 */
package welroren.secappserver.archisafe.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

/**
 * A document tied to a container by xaipContId.
 */
public class XaipDataObj extends Entity {
	private static final long serialVersionUID = 100001L;

	private Long xaipContId;
	private byte[] document;

	private static final String[] attributeNames = {
		"XaipContId",
		"Document"
	};

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws ValidationException {
		if (getXaipContId() == null) {
			throw new ValidationException(this, "XaipContId", BoErrorType.REQUIRED);
		}
		
		// Only null fails; a zero-length document passes.
		if (getDocument() == null) {
			throw new ValidationException(this, "Document", BoErrorType.REQUIRED);
		}
	}

	public Long getXaipContId(){
		return xaipContId;
	}

	public byte[] getDocument(){
		return document;
	}
}
