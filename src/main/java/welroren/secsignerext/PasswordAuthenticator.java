package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.SecSignID;

/**
 * Checks a user's password for a request handler: at the LDAP/AD directory of the given ID, or
 * else against the password of the user's SecSign ID in the org.
 */
public class PasswordAuthenticator {

	@NotNull
	private final BaseRequestHandler handler;

	public PasswordAuthenticator(@NotNull BaseRequestHandler handler) {
		this.handler = handler;
	}

	/**
	 * @param countFailure   whether a wrong local password raises the user's PIN error count
	 * @param resetOnSuccess whether a right local password sets the PIN error count back to 0
	 * @param ldapServerId   the ID of the LDAP/AD directory to check the password at, or null
	 * @param logUse         whether a right local password is written to the usage log
	 * @return whether the password is right; a failing directory counts as a wrong password
	 */
	public boolean authenticate(@Nullable String userName, @Nullable String password, @NotNull Long orgId, boolean countFailure, boolean resetOnSuccess,
			@Nullable Long ldapServerId, boolean logUse, @NotNull RequestContext context, @NotNull Connection con) throws SQLException, WorkflowException {
		if (StringUtils.isBlank(userName) || StringUtils.isBlank(password)) {
			return false;
		}
		try {
			if (ldapServerId != null) {
				LdapAccount ldapAccount = ExternalDirectory.forUser(handler.session).withDirectory(DirectoryType.LDAP, 3).getById(ldapServerId);
				if (ldapAccount == null) {
					throw new WorkflowException("The LDAP/AD connector for the ID '" + ldapServerId + "' does not exist.", 404);
				}
				try {
					ldapAccount.authenticate(ldapAccount.resolveUserName(userName), password);
					return true;
				} catch (Exception e) {
					Logger.warn("LDAP password of user '" + userName + "' is not correct: " + e.getMessage());
					return false;
				}
			}
			SecSignID secSignId = new SecSignIdLookup(context, null).findByName(userName, orgId, con);
			return secSignId != null && new EmailValidator(context).validatePassword(secSignId, password, handler.getClientAddress(),
					handler.getRequest().getUserAgent(), countFailure, resetOnSuccess, false, logUse, null, con);
		} catch (ServiceException | ValidationException e) {
			throw new WorkflowException("The password of user '" + userName + "' could not be checked: " + e.getMessage(), 500, e);
		}
	}
}
