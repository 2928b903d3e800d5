package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;

/**
 * Identity verification state of a remote signature account at its provider: whether the signer
 * exists and is active, what the user still has to do, and the provider and account it belongs to.
 */
public class BaseState {

	private boolean signerExisting;
	private boolean signerActive;
	private boolean identificationRequired;
	private boolean tokenCreationRequired;
	private boolean personPresent;
	private RemoteSigProv provider;
	private RemSigProvAccnt account;

	/**
	 * @return true if the signer exists, is active and has nothing left to identify or to create
	 */
	public boolean isSuccessful() {
		return signerExisting && signerActive && !identificationRequired && !tokenCreationRequired;
	}

	/** @return whether the signer confirms with the provider's app (true once active at the provider), else by SMS */
	public boolean isAppMethod() {
		return signerActive;
	}

	public boolean exists() {
		return signerExisting;
	}

	@Nullable
	public RemSigProvAccnt getAccount() {
		return account;
	}

	@Nullable
	public Long getAccountId() {
		return account != null ? account.getAccountId() : null;
	}

	@NotNull
	public Map<String, Object> toMap() {
		Map<String, Object> values = new HashMap<>();
		values.put("signerexisting", signerExisting);
		values.put("signeractive", signerActive);
		values.put("identificationrequired", identificationRequired);
		values.put("tokencreationrequired", tokenCreationRequired);
		values.put("personpresent", personPresent);
		values.put("successful", isSuccessful());
		values.put("accountid", getAccountId());
		values.put("remsigprovid", provider != null ? provider.getId() : null);
		return values;
	}

	/** @return {@link #toMap()} with the account's name and provider type added */
	@NotNull
	public Map<String, Object> toFullMap() {
		Map<String, Object> values = toMap();
		values.put("accountname", account != null ? account.getAccountName() : null);
		values.put("providertypeid", account != null ? account.getProviderTypeId() : null);
		return values;
	}

	public void setSignerExisting(boolean signerExisting) {
		this.signerExisting = signerExisting;
	}

	public void setSignerActive(boolean signerActive) {
		this.signerActive = signerActive;
	}

	public void setIdentificationRequired(boolean identificationRequired) {
		this.identificationRequired = identificationRequired;
	}

	public void setTokenCreationRequired(boolean tokenCreationRequired) {
		this.tokenCreationRequired = tokenCreationRequired;
	}

	public void setPersonPresent(boolean personPresent) {
		this.personPresent = personPresent;
	}

	public void setProvider(@Nullable RemoteSigProv provider) {
		this.provider = provider;
	}

	public void setAccount(@Nullable RemSigProvAccnt account) {
		this.account = account;
	}
}
