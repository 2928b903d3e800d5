/*
 * A lookup entity with an id and a description, plus an enum of the two inform channels, each
 * carrying a numeric value. Validation only checks the inherited description.
 */
package welroren.workflow.bo;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

/**
 * BO für SgnPatInformType
 *
 */
public class SgnPatInformType extends Entity {
	
	private static final long serialVersionUID = 20260108001L;
	
	/**
	 * InformChannel enum
	 *
	 */
	public enum InformChannel {
		/**
		 * Each numeric value must stay unique, because building the lookup map in fromValue throws
		 * on duplicate keys.
		 */
		EMAIL(1), QRCODE(2);
		
	    private final Long value;
	    private static Map<Long, InformChannel> valueLookup;

	    private InformChannel(int value) {
	        this.value = (long) value;
	    }

	    public Long getValue() {
	        return value;
	    }
	    
	    /**
	     * Builds the value-to-constant map on the first call and reuses it on later calls. A value
	     * with no constant, for example 3, returns null instead of throwing.
	     */
	    public static InformChannel fromValue(Long value) {
	        if (valueLookup == null) {
	            valueLookup = Arrays.stream(InformChannel.values())
	                    .collect(Collectors.toMap(InformChannel::getValue, Function.identity()));
	        }
	        return valueLookup.get(value);
	    }
	}

	

	/**
	 * <code>String [] attributeNames</code> Definition aller Attribute.
	 */    
	private static final String [] attributeNames = {"sgnPatInformTypeId", "description"
	};
		
	//-----------------------------------------------------------------------------
	
	@Override
	public String [] defAttributes() {
		return attributeNames;
	}

	//-----------------------------------------------------------------------------

	/**
	 * SgnPatInformType hat kein Aktiv-Flag.
	 *
	 * @return false
	 */
	@Override
	public boolean hasActiveFlag() {
		// Reports that the entity has no active flag, so its records have no active/inactive
		// state.
		return false;
	}

	//--------------------------------------------------------------------------

	/**
	 * Spez-Daten checken.
	 *
	 * @throws ValidationException
	 */
	@Override
	public void checkSpecificData() throws ValidationException {
		String description = getDescription();

		// Notnames checken
		if (description == null) {
			// Description is required, and the null check runs before the length check. A
			// 256-character description passes this check and then fails with TOO_LONG.
			throw new ValidationException(this, "Description", BoErrorType.REQUIRED);
		}
		if (description.length() > 255) {
			throw new ValidationException(this, "Description", BoErrorType.TOO_LONG);
		}

	}

	//--------------------------------------------------------------------------
	
}
