package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.RegAuthLttrPttrn;

/**
 * Stores the replace patterns of a pin letter. Each row links a form field name (patternName) to a
 * data item key (columnName), which RegAuthPinLetterService2 fills in.
 */
public class RegAuthPinLetterPatternService
    extends AbstractDao<RegAuthLttrPttrn> {

    /**
     * Creates a new RegAuthPinLetterPatternService.
     *
     * @param requestContext Request context.
     * @param dbSessionConfig Database session configuration.
     */
    public RegAuthPinLetterPatternService(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
        super(requestContext, dbSessionConfig);
    }

    @Override
    protected RegAuthLttrPttrn newEntity() {
        return new RegAuthLttrPttrn();
    }

    /**
     * Gets replace pattern of the specified registry authority pin letter.
     * @param pinLetterId ID of the registry authority pin letter whose
     * replace patterns are to be retrieved.
     * @param connection Database connection.
     * @return List of replace patterns of the specified registry authority pin letter.
     * @throws SQLException Thrown if a database error occurs.
     */
    @NotNull
    public List<RegAuthLttrPttrn> getPinLetterPatterns(
            @NotNull Long pinLetterId,
            Connection connection)
            throws SQLException {

        // A null ID fails with a NullPointerException, not a ServiceException.
        Objects.requireNonNull(
            pinLetterId, "Cannot get the list of registry authority pin letter pattern. The pin letter ID is null."
        );

        RegAuthLttrPttrn regAuthLttrPttrn = new RegAuthLttrPttrn();
        regAuthLttrPttrn.setPinLetterId(pinLetterId);
        return this.findByExample(regAuthLttrPttrn, connection);
    }

    /**
     * Deletes all replace patterns of the specified registry authority pin letter.
     * @param pinLetterId ID of the registry authority pin letter whose replace patterns
     * should be deleted.
     * @param connection Database connection.
     * @return Number of deleted replace patterns.
     * @throws ServiceException Thrown if the delete operation fails.
     * @throws SQLException Thrown if a database error occurs.
     */
    public long deletePinLetterPattern(@NotNull Long pinLetterId, Connection connection)
            throws ServiceException, SQLException {

        Objects.requireNonNull(
            pinLetterId, "Cannot delete registry authority pin letter pattern. The pin letter ID is null."
        );

        // Only the pin letter ID is set, so every pattern of that letter is deleted. The return
        // value is the number of deleted rows.
        RegAuthLttrPttrn regAuthLttrPttrn = new RegAuthLttrPttrn();
        regAuthLttrPttrn.setPinLetterId(pinLetterId);
        return this.delete(regAuthLttrPttrn, connection);
    }

    /**
     * Adds a replace pattern that should be replaced with a data item in a pin letter.
     * @param pinLetterId Pin letter ID.
     * @param pattern Text pattern, e.g. "First name".
     * @param dataItemId Data item ID, e.g. "firstname".
     * @param connection Database connection.
     * @throws SQLException Thrown if a database error occurs.
     * @throws ServiceException Thrown if the pattern name or column name is empty
     * or if saving the replace pattern fails.
     */
    public void addPinLetterPattern(@NotNull Long pinLetterId, String pattern, String dataItemId, Connection connection)
            throws ServiceException, SQLException {

        // The checks run in the order ID, pattern, data item, and the first failure wins. A null
        // ID throws a NullPointerException; a null or empty string throws a ServiceException.
        Objects.requireNonNull(
            pinLetterId, "Cannot add registry authority pin letter pattern. The pin letter ID is null."
        );

        if (StringUtils.isEmpty(pattern))
            throw new ServiceException("Cannot add registry authority pin letter pattern. The pattern name is null or empty.");

        if (StringUtils.isEmpty(dataItemId))
            throw new ServiceException("Cannot add registry authority pin letter pattern. The pattern column name is null or empty.");

        // When the letter is filled, columnName is matched case-insensitively against pin, sopin,
        // serialno, date, fullname, streetwithnumber and citywithzipcode. Any other value is
        // looked up as a key of the SecSign ID profile data.
        RegAuthLttrPttrn regAuthLttrPttrn = new RegAuthLttrPttrn();
        regAuthLttrPttrn.setPinLetterId(pinLetterId);
        regAuthLttrPttrn.setPatternName(pattern);
        regAuthLttrPttrn.setColumnName(dataItemId);
        try {
            this.insert(regAuthLttrPttrn, connection);
        } catch (ValidationException e) {
            throw new ServiceException("Cannot add registry authority pin letter pattern: " + e.getMessage(), e);
        }
    }
}
