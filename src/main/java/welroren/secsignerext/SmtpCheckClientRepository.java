package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SmtpCheckClient;

/**
 * Access handler for the {@link SmtpCheckClient} business object.
 */

public class SmtpCheckClientRepository extends AbstractDao<SmtpCheckClient> {
    /**
     * Constructor.
     *
     * @param requestContext request context (request-specific objects)
     * @param blContext      global BL context
     */
    public SmtpCheckClientRepository(RequestContext requestContext, DbSessionConfig blContext) {
        super(requestContext, blContext);
    }

    @Override
    protected SmtpCheckClient newEntity() {
        return new SmtpCheckClient();
    }

    /**
     * Gets from the database a list of {@link SmtpCheckClient} which are associated the the given smtpCheckConfigId
     *
     * @param smtpCheckConfigId smtp check config ID, must not be <code>null</code>
     * @param con               database connection
     *
     * @return List of {@link SmtpCheckClient} associated to smtpCheckConfigId, list maybe empty
     */
    public List<SmtpCheckClient> findBySmtpCheckConfigId(@NotNull final Long smtpCheckConfigId, final Connection con) {
        // Checked before the try, so a null ID throws instead of yielding an empty list.
        Objects.requireNonNull(smtpCheckConfigId, "Cannot get SmtpCheckClients, smtpCheckConfigId was null");
        Logger.trace("Get SmtpCheckClients for smtpCheckConfigId: " + smtpCheckConfigId);

        SmtpCheckClient filterObj = new SmtpCheckClient();
        filterObj.setSmtpCheckConfigId(smtpCheckConfigId);

        try {
            return findByExample(filterObj, con);
        } catch (SQLException e) {
            // SQL errors turn into an empty, modifiable list, the same result as a config without
            // clients.
            Logger.error(e);
            Logger.debug("Found no SmtpCheckClients for smtpCheckConfigId: " + smtpCheckConfigId);
            return new ArrayList<>();
        }
    }

    /**
     * Reads trusted clients from the properties file; if none are configured, default clients are returned.
     *
     * @return List of {@link SmtpCheckClient} which are parsed from the properties file.
     */
    public List<SmtpCheckClient> loadClientsFromProperties() {
        Logger.debug("Get SmtpCheckClients from properties file");
        final ServerSettings srvConf = requestContext.getServerSettings();
        List<SmtpCheckClient> clientList = new ArrayList<>();

        boolean foundNextClient = true;
        // Reads indexes 0, 1, 2, ... and stops at the first missing entry, so a gap hides all
        // later clients.
        for (int i = 0; foundNextClient; ++i) {
            String clientFromProperties = srvConf.getSmtpCheckClient(i);
            if (null != clientFromProperties) {
                SmtpCheckClient mapClient = new SmtpCheckClient();
                mapClient.setClient(clientFromProperties);
                clientList.add(mapClient);
            } else {
                foundNextClient = false;
            }
        }

        // Defaults apply only when no client is configured at all; a single configured client
        // replaces both defaults.
        if (clientList.isEmpty()) {
            // add default values
            SmtpCheckClient localhost = new SmtpCheckClient();
            localhost.setClient("localhost");
            clientList.add(localhost);
            SmtpCheckClient localhostV6 = new SmtpCheckClient();
            localhostV6.setClient("0:0:0:0:0:0:0:1");
            clientList.add(localhostV6);
        }

        return clientList;
    }

    /**
     * Deletes all SmtpCheckClient entries with the given smtpCheckConfigId from the database and inserts the
     * SmtpCheckClient from the list to the database.
     *
     * @param smtpCheckClients  List of {@link SmtpCheckClient} which shall be stored in the database
     * @param smtpCheckConfigId smtp check config ID, must not be <code>null</code>
     * @param con               database connection
     *
     * @throws ServiceException    is thrown in case of errors
     * @throws SQLException        if a database operation fails
     * @throws ValidationException if a validation fails
     */
    public void replaceSmtpCheckClients(final List<SmtpCheckClient> smtpCheckClients,
                                        @NotNull final Long smtpCheckConfigId,
                                        final Connection con)
        throws ServiceException, SQLException, ValidationException {
        Logger.trace("Update SmtpCheckClient");
        Objects.requireNonNull(smtpCheckConfigId, "Cannot update SmtpCheckClient. Given smtpCheckConfigId is null");

        // Unlike replaceSubjectReplacements, items are not given the config ID: each must already
        // carry exactly this ID, and a null ID also fails. The check runs before the delete, so a
        // rejected list changes nothing.
        if (smtpCheckClients.stream().anyMatch(client -> !smtpCheckConfigId.equals(client.getSmtpCheckConfigId()))) {
            throw new ServiceException("Cannot update SmtpCheckClients, found at least one object without valid smtpCheckConfigId");
        }

        SmtpCheckClient filterObj = new SmtpCheckClient();
        filterObj.setSmtpCheckConfigId(smtpCheckConfigId);
        Logger.debug("Delete SmtpCheckClients for smtpCheckConfigId: " + smtpCheckConfigId);
        // Delete-then-insert replaces the whole set; an empty list removes all clients of this
        // config.
        delete(filterObj, con);
        Logger.debug("Insert SmtpCheckClients for smtpCheckConfigId: " + smtpCheckConfigId);
        insertAll(smtpCheckClients, con);
    }

}
