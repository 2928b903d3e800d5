/*
 * Links one annotation option to one portfolio, with the pair of ids as the key. checkSpecificData
 * requires both ids to be present and to be at least 1000. The entity has no single id and no
 * active flag.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignerext.Entity;
import welroren.secsignerext.ValidationException;

/**
 * BO für WfPFAnnotOptionsPortf
 *
 */
public class WfPfAnOptPortf extends Entity {
	
	/**
	 * Changing this number makes earlier serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = 20240620001L;
	
	
	//-----------------------------------------------------------------------------
	
	private Long wfpfAnnotOptionId;
	
	private Long portfolioId;
	
	//-----------------------------------------------------------------------------
	
	/**
	 * <code>String [] attributeNames</code> Definition aller Attribute.
	 */    
	private static final String [] attributeNames = {"wfpfannotoptionsID", "portfolioID"
	};
		
	//-----------------------------------------------------------------------------
	
	@Override
	public String [] defAttributes() {
		return attributeNames;
	}

	//-----------------------------------------------------------------------------
	
	/**
	 * Spez-Daten checken.
	 *
	 * @throws ValidationException
	 */
	@Override
	public void checkSpecificData() throws ValidationException {

		// Notnames checken
		if (getPortfolioId() == null) {
			// The portfolio id is checked before the option id, so when both are missing, the
			// error names portfolioID.
			throw new ValidationException(this, "portfolioID", BoErrorType.REQUIRED);
		}
		// Values below 1000 are rejected with the same REQUIRED error type as null. For example,
		// 999 fails and 1000 passes. The null check just before keeps auto-unboxing from throwing
		// NullPointerException here.
		if (getPortfolioId() < 1000) {
			throw new ValidationException(this, "portfolioID", BoErrorType.REQUIRED);			
		}
		if (getWfpfAnnotOptionId() == null) {
			throw new ValidationException(this, "wfpfannotoptionsID", BoErrorType.REQUIRED);
		}
		// The same bound applies to the option id: 999 fails and 1000 passes.
		if (getWfpfAnnotOptionId() < 1000) {
			throw new ValidationException(this, "wfpfannotoptionsID", BoErrorType.REQUIRED);		
		}
	}

	//-----------------------------------------------------------------------------
	
	/**
	 * @return boolean
	 */
	@Override
	public boolean hasSingleId() {
		// Returning false means the entity has no single numeric id, so it is identified by the
		// composite key from getIdName.
		return false;
	}

	//-----------------------------------------------------------------------------
	
	@Override
	public String getIdName() {

		// The key attributes are given in lower case, separated by a comma: first the option id,
		// then the portfolio id.
		return "wfpfannotoptionsid,portfolioid";
	}

	//-----------------------------------------------------------------------------
	
	/**
	 * @return boolean
	 */
	@Override
	public boolean hasActiveFlag() {
		// The entity has no active flag, so its rows are not switched active or inactive.
		return false;
	}

	//-----------------------------------------------------------------------------
	
	/**
	 * @return the portfolioId
	 */
	public Long getPortfolioId() {
		return portfolioId;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * @param portfolioId the portfolioId to set
	 */
	public void setPortfolioId(Long portfolioId) {
		this.portfolioId = portfolioId;
	}
	
	//-----------------------------------------------------------------------------
	
	/**
	 * @return the wfpfAnnotOptionId
	 */
	public Long getWfpfAnnotOptionId() {
		return wfpfAnnotOptionId;
	}
	
	//-----------------------------------------------------------------------------

	/**
	 * @param wfpfAnnotOptionId the wfpfAnnotOptionId to set
	 */
	public void setWfpfAnnotOptionId(Long wfpfAnnotOptionId) {
		this.wfpfAnnotOptionId = wfpfAnnotOptionId;
	}
	
	//-----------------------------------------------------------------------------
	
}
