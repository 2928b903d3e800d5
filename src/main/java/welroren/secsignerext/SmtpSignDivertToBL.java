/*
 * Data access for the divert entries of an SMTP sign configuration, each pairing an original
 * recipient address with divert addresses. Entries are read by config id, built from numbered
 * pairs in the server settings, or replaced as a whole for one config id once each entry's config
 * id is checked or filled in.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SmtpSignDivertTo;

public class SmtpSignDivertToBL extends AbstractDao<SmtpSignDivertTo> {

    public SmtpSignDivertToBL(RequestContext context, DbSessionConfig dbSessionConfig) {
        super(context, dbSessionConfig);
    }

    @Override
    protected SmtpSignDivertTo newEntity() {
        return new SmtpSignDivertTo();
    }

    /**
     * A SQLException is logged and an empty list is returned, so a failed read and a config with
     * no entries look alike to callers.
     */
    public List<SmtpSignDivertTo> findByConfigId(@NotNull Long smtpSignConfigId, Connection connection) {
        Logger.trace("Get SmtpSignDivertTo from database");
        Objects.requireNonNull(smtpSignConfigId, "Cannot get SmtpSignDivertTo: smtpSignConfigId is null");

        SmtpSignDivertTo smtpSignDivertFilter = new SmtpSignDivertTo();
        smtpSignDivertFilter.setSmtpSignConfigId(smtpSignConfigId);

        try {
            return findByExample(smtpSignDivertFilter, connection);
        } catch (SQLException sqlException) {
            Logger.error(sqlException);
            return Collections.emptyList();
        }
    }

    // reads SmtpSignDivertTo entries from server settings until the first incomplete pair
    public List<SmtpSignDivertTo> readFromProperties() {
        Logger.debug("Read SmtpSignDivertTo from properties file");
        List<SmtpSignDivertTo> smtpSignDivertTos = new ArrayList<>();
        ServerSettings serverSettings = ServerContext.getInstance().getSettings();
        boolean divertConfFound = true;

        // Index 0 with both values and index 1 missing either value yields one entry, and index 2
        // onward is never read. Unlike the client list, no default entry is added when nothing is
        // found.
        for (int i = 0; divertConfFound; i++) {
            String originalToAddress = serverSettings.getDivertToOriginalAddress(i);
            String divertAddresses = serverSettings.getDivertToAddresses(i);

            if (originalToAddress != null && divertAddresses != null) {
                SmtpSignDivertTo smtpSignDivertTo = new SmtpSignDivertTo();
                smtpSignDivertTo.setOriginalToAddress(originalToAddress);
                smtpSignDivertTo.setDivertAddresses(divertAddresses);
                smtpSignDivertTos.add(smtpSignDivertTo);
            } else {
                divertConfFound = false;
            }
        }

        return smtpSignDivertTos;
    }

    /**
     * Replaces all stored divert entries of the config with the given list, setting the config id
     * on each entry that lacks one.
     */
    public void replaceAll(List<SmtpSignDivertTo> smtpSignDivertTos, @NotNull Long smtpSignConfigId,
                           Connection connection)
            throws ServiceException, ValidationException, SQLException {
        Logger.trace("Update SmtpSignDivertTo");
        Objects.requireNonNull(smtpSignConfigId, "Cannot remove and add SmtpSignDivertTos: smtpSignConfigId is null");

        // Every entry is checked before the delete, so a different config id throws while the
        // stored rows are still in place.
        for (SmtpSignDivertTo smtpSignDivertTo : smtpSignDivertTos) {
            if (smtpSignDivertTo.getSmtpSignConfigId() == null) {
                smtpSignDivertTo.setSmtpSignConfigId(smtpSignConfigId);
            } else if (!smtpSignConfigId.equals(smtpSignDivertTo.getSmtpSignConfigId())) {
                throw new ServiceException("Could not add SmtpSignDivertTo, expected smtpSignConfigId: "
                        + smtpSignConfigId + ", but objects smtpSignConfigId is: " + smtpSignDivertTo.getSmtpSignConfigId());
            }
        }

        SmtpSignDivertTo smtpSignDivertToFilter = new SmtpSignDivertTo();
        smtpSignDivertToFilter.setSmtpSignConfigId(smtpSignConfigId);
        // Old rows are deleted before the new list is inserted, both on the caller's connection.
        delete(smtpSignDivertToFilter, connection);
        insertAll(smtpSignDivertTos, connection);
    }
}
