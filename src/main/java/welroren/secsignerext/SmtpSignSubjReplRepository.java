package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SmtpSignSubjRepl;

/**
 * Access handler for the {@link SmtpSignSubjRepl} business object.
 */

public class SmtpSignSubjReplRepository extends AbstractDao<SmtpSignSubjRepl> {
    /**
     * Constructor.
     *
     * @param requestContext request context (request-specific objects)
     * @param blContext      global BL context
     */
    public SmtpSignSubjReplRepository(RequestContext requestContext, DbSessionConfig blContext) {
        super(requestContext, blContext);
    }

    @Override
    protected SmtpSignSubjRepl newEntity() {
        return new SmtpSignSubjRepl();
    }

    /**
     * Given a sign config id, return a list of prefix/suffix pairs.
     * <p>
     * Errors are caught and logged, an empty list is returned in that case.
     *
     * @param smtpSignConfigId sign config id to get subject replacements for (not <code>null</code>)
     * @param con              database connection
     *
     * @return List of {@link SmtpSignSubjRepl} containing the subject replacement information or an empty list
     */
    public List<SmtpSignSubjRepl> findBySmtpSignConfigId(@NotNull final Long smtpSignConfigId, final Connection con) {
        Logger.trace("Get SmtpSignSubjRepl from database");
        // Checked before the try, so a null ID throws NullPointerException instead of yielding the
        // empty list.
        Objects.requireNonNull(smtpSignConfigId, "Cannot get SmtpSignSubjRepl: smtpSignConfigId is null");

        SmtpSignSubjRepl filter = new SmtpSignSubjRepl();
        filter.setSmtpSignConfigId(smtpSignConfigId);
        try {
            return findByExample(filter, con);
        } catch (SQLException e) {
            Logger.error(e);
            return Collections.emptyList();
        }
    }

    /**
     * Reads pairs of subject prefixes and suffixes from the server settings.
     *
     * @return List of {@link SmtpSignSubjRepl} containing the subject replacement information
     *         or an empty list if no information found
     */
    public List<SmtpSignSubjRepl> loadSubjectReplacementsFromConfig() {
        final List<SmtpSignSubjRepl> replList = new ArrayList<>();
        final ServerSettings srvConf = requestContext.getServerSettings();
        boolean foundSubjectReplacement = true;
        // Reads indexes 0, 1, 2, ... until the first index where prefix or suffix is missing. A
        // gap, or a pair with only one half, ends the list and hides all later indexes.
        for (int i = 0; foundSubjectReplacement; ++i) {
            final String prefix = srvConf.getSubjectPrefix(i);
            final String suffix = srvConf.getSubjectSuffix(i);
            if ((null != prefix) && (null != suffix)) {
                SmtpSignSubjRepl prefixSuffixTuple = new SmtpSignSubjRepl();
                prefixSuffixTuple.setPrefix(prefix);
                prefixSuffixTuple.setSuffix(suffix);
                replList.add(prefixSuffixTuple);
            } else {
                foundSubjectReplacement = false;
            }
        }

        return replList;
    }

    /**
     * Deletes all SmtpSignSubjRepl with the given smtpSignConfigId from the database and inserts the SmtpSignSubjRepl
     * from the list parameter holding prefix/suffix pairs for SMTP subject replacements.
     *
     * @param list             List of {@link SmtpSignSubjRepl} objects which shall be stored in the database
     * @param smtpSignConfigId sign config id to match, must not be null
     * @param con              database connection
     *
     * @throws ServiceException    is thrown in case of errors
     * @throws ValidationException if a validation fails
     * @throws SQLException        if SQL operation fails.
     */
    public void replaceSubjectReplacements(final List<SmtpSignSubjRepl> list,
                                           @NotNull final Long smtpSignConfigId,
                                           final Connection con)
        throws ServiceException, ValidationException, SQLException {

        Logger.trace("Update SmtpSignSubjRepl");
        Objects.requireNonNull(smtpSignConfigId, "Cannot remove and add SmtpSignSubjRepls: smtpSignConfigId is null");

        // Items without a config ID are given this one, which changes the caller's objects. Any
        // other ID aborts before anything is deleted.
        for (SmtpSignSubjRepl item : list) {
            if (item.getSmtpSignConfigId() == null) {
                item.setSmtpSignConfigId(smtpSignConfigId);
            } else if (!smtpSignConfigId.equals(item.getSmtpSignConfigId())) {
                throw new ServiceException("Could not add SmtpSignSubjRepl, expected smtpSignConfigId: "
                    + smtpSignConfigId + ", but objects smtpSignConfigId is: " + item.getSmtpSignConfigId());
            }
        }

        SmtpSignSubjRepl filterObject = new SmtpSignSubjRepl();
        filterObject.setSmtpSignConfigId(smtpSignConfigId);
        // Delete-then-insert replaces the whole set; an empty list leaves the config with no
        // replacements. Both run on con, so atomicity depends on the caller's transaction.
        delete(filterObject, con);
        insertAll(list, con);
    }
}
