package welroren.secsignerext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.RemSigProvAccnt;
import welroren.secpki.bo.RemoteSigProv;
import welroren.user.bo.IdProfile;

/**
 * A remote signature provider with the user's accounts at it and the identity states found for
 * them. The account list may be changed while it is being iterated.
 */
public class ProviderAccounts {

	private final RemoteSigProv provider;
	private final List<RemSigProvAccnt> accounts = new CopyOnWriteArrayList<>();
	private final Map<RemSigProvAccnt, BaseState> states = new LinkedHashMap<>();

	public ProviderAccounts(@NotNull RemoteSigProv provider) {
		this.provider = provider;
	}

	/**
	 * @return one entry per provider, holding those accounts whose provider type is the provider's
	 */
	@NotNull
	public static List<ProviderAccounts> build(@NotNull List<RemoteSigProv> providers, @NotNull List<RemSigProvAccnt> accounts, @Nullable IdProfile profile) {
		List<ProviderAccounts> result = new ArrayList<>(providers.size());
		for (RemoteSigProv provider : providers) {
			ProviderAccounts entry = new ProviderAccounts(provider);
			for (RemSigProvAccnt account : accounts) {
				if (Objects.equals(account.getProviderTypeId(), provider.getProviderTypeId())) {
					entry.accounts.add(account);
				}
			}
			result.add(entry);
		}
		return result;
	}

	@NotNull
	public RemoteSigProv getProvider() {
		return provider;
	}

	@NotNull
	public List<RemSigProvAccnt> getAccounts() {
		return accounts;
	}

	public void putState(@NotNull RemSigProvAccnt account, @NotNull BaseState state) {
		states.put(account, state);
	}

	/**
	 * @return the accounts with their identity states, in the order the states were put
	 */
	@NotNull
	public List<Pair<RemSigProvAccnt, BaseState>> getAccountStates() {
		List<Pair<RemSigProvAccnt, BaseState>> result = new ArrayList<>(states.size());
		states.forEach((account, state) -> result.add(new Pair<>(account, state)));
		return result;
	}
}
