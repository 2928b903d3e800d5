/*
 * Defines an eID configuration type row with a single Description attribute, which validate
 * requires and limits to 125 characters.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

public class EidConfigType extends Entity
{

	private static final long serialVersionUID = 20240422001L;
		
	private static final String[] attributeNames = 
		new String[] {"Description"};

	public String[] defAttributes()
	{
		return attributeNames;
	}

	public void validate() throws ValidationException
	{
		String  descr = getDescription();
		// Null fails as REQUIRED first, and only a non-null value reaches the length test, where
		// 126 characters fail as TOO_LONG.
		if (descr == null)
			throw new ValidationException (this, "Description", BoErrorType.REQUIRED);
		if (descr.length() > 125)
			throw new ValidationException (this, "Description", BoErrorType.TOO_LONG);
	}

}
