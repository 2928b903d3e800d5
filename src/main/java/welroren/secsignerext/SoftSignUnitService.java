package welroren.secsignerext;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.SQLException;
import java.text.ParseException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decides whether a user gets a soft sign unit and creates one when needed.
 */
public interface SoftSignUnitService {

    /**
     * Whether the given user belongs to the 'autogenerate user certificate' group.
     *
     * @param orgid The organization whose groups are to be checked
     * @param userId The user id whose membership in the group is to be checked
     * @param config server config
     * @throws SQLException
     */
    boolean isUserInAutogenGroup(final @NotNull Long orgid, final @NotNull  Long userId, final @Nullable ServerConfig config,
            final @Nullable EmailNotificationListener emailNotificationListener, final @Nullable InetAddress logonIPAddress) throws SQLException, ServiceException;

    /**
     * In SoftSignUnitProvisioner this is the full overload with config, listener and logon address
     * all null.
     */
    void ensureSoftSignUnit(final @NotNull Long orgId, final String user, final Long userId, final Boolean isBackuped) throws ServiceException, SQLException, WorkflowException, MailException, CertSignSoftRejectException, IOException, ParseException, XmlCryptoException, ValidationException, SoftkeyException;

    void ensureSoftSignUnit(final @NotNull Long orgId, final String user, final Long userId, final Boolean isBackuped, final @Nullable ServerConfig config,
            final @Nullable EmailNotificationListener emailNotificationListener, final @Nullable InetAddress logonIPAddress) throws ServiceException, SQLException,
        WorkflowException, MailException, CertSignSoftRejectException, IOException, ParseException, XmlCryptoException, ValidationException, SoftkeyException;

}
