/*
 * Identity state that also carries a login process. The inherited toMap result is extended with
 * the login process values. On a key clash, the login process value wins because it is added last.
 */
package welroren.secsignerext;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * Identity state that additionally provides the values of a login process.
 */
public class IdentityLoginState extends IdentityState
{
	
	@NotNull
	private final LoginProcess loginProcess;
	
	/**
	 * The status is checked before it is passed to setSignerStatus, which derives the state flags.
	 * person is still null at this point, so personPresent always starts false.
	 */
	public IdentityLoginState(@NotNull final SignerStatus signerStatus, @NotNull final LoginProcess loginProcess)
	{
		Objects.requireNonNull(signerStatus, "Cannot create identity state with login process. The signer status is null.");
		setSignerStatus(signerStatus);
		this.loginProcess = Objects.requireNonNull(loginProcess, "Cannot create identity state with login process. The login process is null.");
	}
	
	@Override
	@NotNull
	public Map<String, Object> toMap()
	{
		Map<String, Object> values = super.toMap();
		
		values.putAll(loginProcess.toMap());
		
		return values;
	}
	
}
