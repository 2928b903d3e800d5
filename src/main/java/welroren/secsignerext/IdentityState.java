/*
 * Holds a signer status and a person, derives the BaseState flags from the status, and flattens
 * everything into a map. toMap layers values in this order: base values, status values, the
 * optional active process URL, then person values. A later value replaces an earlier one with the
 * same key. The flags are computed only in setSignerStatus, so setPerson must be called before it
 * for personPresent to reflect the person.
 */
package welroren.secsignerext;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class IdentityState extends BaseState
{
	
	private String returnUrl;
	
	/**
	 * Result of the sign-me signer status query.
	 */
	private SignerStatus signerStatus;
	
	private Identity person;
	
	
	@Override
	@NotNull
	public Map<String, Object> toMap()
	{
		Map<String, Object> values = super.toMap();
		
		if(signerStatus != null)
		{
			values.putAll(signerStatus.toMap());
			
			if (signerStatus.getActiveProcessUrl() != null)
			{
				// The active process URL template is filled with the account identifier of
				// getAccount(). The key is used as spelled.
				values.put("activeidentityverficationprocessurl", RemoteSignatureService.fillUrlTemplate(signerStatus.getActiveProcessUrl(), AccountUrlResolver.getAccountIdentifier(getAccount())));
			}
		}
		
		if(person != null)
		{
			values.putAll(person.toMap());
		}
		
		return values;
	}
	
	public void setReturnUrl(final String returnUrl)
	{
		this.returnUrl = returnUrl;
	}
	
	public SignerStatus getSignerStatus()
	{
		return signerStatus;
	}
	
	/**
	 * Flags from existing, verified and hasId: existing, verified and no id means
	 * identificationRequired. Existing and not verified means tokenCreationRequired. Not existing
	 * clears every flag. For example, existing=true, verified=false, id=null gives
	 * tokenCreationRequired=true and identificationRequired=false. signerActive always mirrors
	 * signerExisting. A null status throws NullPointerException before any flag changes.
	 */
	public void setSignerStatus(@NotNull final SignerStatus signerStatus)
	{
		this.signerStatus = Objects.requireNonNull(signerStatus);
		
		boolean hasSignerId = signerStatus.getIdentityId() != null;
		
		boolean signerExisting = signerStatus.isSignerExisting();
		boolean signerVerified = signerStatus.isSignerVerified();
		
		boolean identificationRequired = signerExisting && signerVerified && !hasSignerId;
		boolean tokenCreationRequired = signerExisting && !signerVerified;

		boolean personPresent = signerExisting && person != null && person.getExternalUserId() != null;
		
		boolean signerActive = signerExisting;
		
		setSignerExisting(signerExisting);
		setSignerActive(signerActive);
		setIdentificationRequired(identificationRequired);
		setTokenCreationRequired(tokenCreationRequired);
		setPersonPresent(personPresent);
	}
	
	public Identity getPerson()
	{
		return person;
	}
	
	public void setPerson(Identity person)
	{
		this.person = person;
	}
}
