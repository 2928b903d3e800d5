/*
 * Data access for the client addresses attached to an SMTP sign configuration. Rows are read by
 * config id, built from numbered server settings with two loopback defaults, or replaced as a
 * whole for one config id after each entry's config id has been checked or filled in.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SmtpSignClients;

public class SmtpSignClientsBL extends AbstractDao<SmtpSignClients> {

    public SmtpSignClientsBL(RequestContext context, DbSessionConfig dbSessionConfig) {
        super(context, dbSessionConfig);
    }

    @Override
    protected SmtpSignClients newEntity() {
        return new SmtpSignClients();
    }

    /**
     * A SQLException is logged and turned into an empty list, so a failed read looks the same to
     * callers as a config with no clients.
     */
    public List<SmtpSignClients> findByConfigId(@NotNull Long smtpSignConfigId, Connection connection) {
        Logger.trace("Get SmtpSignClients from database");
        Objects.requireNonNull(smtpSignConfigId, "Cannot get SmtpSignClient: smtpSignConfigId is null");

        SmtpSignClients smtpSignClientFilter = new SmtpSignClients();
        smtpSignClientFilter.setSmtpSignConfigId(smtpSignConfigId);

        try {
            return findByExample(smtpSignClientFilter, connection);
        } catch (SQLException sqlException) {
            Logger.error(sqlException);
            return Collections.emptyList();
        }
    }

    // reads SmtpSignClient addresses from server settings
    public List<SmtpSignClients> readFromProperties() {
        Logger.debug("Read SmtpSignClients from properties file");
        List<SmtpSignClients> smtpSignClients = new ArrayList<>();
        ServerSettings serverSettings = ServerContext.getInstance().getSettings();
        boolean clientFound = true;

        // Reads index 0, 1, 2 and so on, stopping at the first null; with settings at 0 and 1 but
        // none at 2 the result has two entries, and anything after a gap is never read.
        for (int i = 0; clientFound; i++) {
            String clientAddr = serverSettings.getSmtpSignClient(i);
            if (clientAddr != null) {
                SmtpSignClients smtpSignClient = new SmtpSignClients();
                smtpSignClient.setClientAddress(clientAddr);
                smtpSignClients.add(smtpSignClient);
            } else {
                clientFound = false;
            }
        }

        // When no setting is found, the list falls back to localhost and the IPv6 loopback
        // address.
        if (smtpSignClients.isEmpty()) {
            SmtpSignClients smtpSignClient = new SmtpSignClients();
            smtpSignClient.setClientAddress("localhost");
            smtpSignClients.add(smtpSignClient);

            smtpSignClient = new SmtpSignClients();
            smtpSignClient.setClientAddress("0:0:0:0:0:0:0:1");
            smtpSignClients.add(smtpSignClient);
        }

        return smtpSignClients;
    }

    /**
     * Replaces every stored client of the given config with the list; entries with a null config
     * id get it filled in, so the caller's objects are modified.
     */
    public void replaceAll(List<SmtpSignClients> smtpSignClients, @NotNull Long smtpSignConfigId,
                           Connection connection)
            throws ServiceException, SQLException, ValidationException {
        Logger.trace("Update SmtpSignClients");
        Objects.requireNonNull(smtpSignConfigId, "Cannot remove and add SmtpSignClients: smtpSignConfigId is null");

        // All entries are checked before any row is deleted, so a mismatched config id throws with
        // the stored rows untouched.
        for (SmtpSignClients smtpSignClient : smtpSignClients) {
            if (smtpSignClient.getSmtpSignConfigId() == null) {
                smtpSignClient.setSmtpSignConfigId(smtpSignConfigId);
            } else if (!smtpSignConfigId.equals(smtpSignClient.getSmtpSignConfigId())) {
                throw new ServiceException("Could not add SmtpSignClient, expected smtpSignConfigId: "
                        + smtpSignConfigId + ", but objects smtpSignConfigId is: " + smtpSignClient.getSmtpSignConfigId());
            }
        }

        SmtpSignClients smtpSignClientFilter = new SmtpSignClients();
        smtpSignClientFilter.setSmtpSignConfigId(smtpSignConfigId);
        // Existing rows are deleted before the new ones are inserted, both on the caller's
        // connection.
        delete(smtpSignClientFilter, connection);
        insertAll(smtpSignClients, connection);
    }
}
