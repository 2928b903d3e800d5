package welroren.secsignerext;

import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.ExtUserGroup;
import welroren.mobile.bo.SecSignID;
import welroren.user.bo.UserId;

public interface UserLookupService {

    /**
     * Returns null when no account matches the user name in the org.
     */
    @Nullable
    LdapAccount findUser(String userName, Long orgId)
            throws WorkflowException, ServiceException, SQLException;

    UserId findUserId(Long orgId, String userName) throws ServiceException;

    SecSignID getSecSignId(LdapAccount ldapAccount, Long orgId, String userName)
            throws ServiceException, ParseException, MailException;

    boolean checkPassword(LdapAccount ldapAccount, String password, @Nullable String saveRaUser, String[] roles)
            throws ServiceException;

    List<ExtUserGroup> getUserGroups(Long orgId, LdapAccount userAccount, String type)
            throws ServiceException, SQLException, ValidationException;

    boolean checkRole(Long orgId, int role) throws ServiceException;

    /**
     * Checks, whether the user with the given user name is valid and authorized.
     * The default implementation authorizes nobody.
     * @param userName  The user name.
     * @return <code>true</code> if the user with this user name is valid;
     * <code>false</code> if the user was unknown or lacked authorization.
     */
    default boolean authorize(@NotNull String userName, LdapAccount ldapAccount,
                              String[] roles, @NotNull ServerConfig config) {
        // Denies every user whatever arguments are given. Implementations must override this to
        // authorise anyone.
        return false;
    }
}
