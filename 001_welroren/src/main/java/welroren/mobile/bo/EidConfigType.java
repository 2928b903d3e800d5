package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.SignatureException;

public class EidConfigType extends Entity
{

	private static final long serialVersionUID = 20240422001L;
		
	private static final String[] attributeNames = 
		new String[] {"Description"};

	public String[] defAttributes()
	{
		return attributeNames;
	}

	/**
	 * Only Description is checked here: it is mandatory and at most 125 characters. A
	 * 126-character value raises TOO_LONG.
	 */
	public void validate() throws SignatureException
	{
		String  descr = getDescription();
		if (descr == null)
			throw new SignatureException (this, "Description", BoErrorType.MISSING);
		if (descr.length() > 125)
			throw new SignatureException (this, "Description", BoErrorType.TOO_LONG);
	}

}
