package welroren.secsignerext;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.RegAuthLttrPttrn;
import welroren.ca.certmanage.bo.RegAuthPinLetter;
import welroren.mobile.bo.SecSignID;

/**
 * Manages SecSign ID registry authority pin letters.
 */
public class RegAuthPinLetterService2
    extends AbstractDao<RegAuthPinLetter> {

    /**
     * Creates a new RegAuthPinLetterService2.
     *
     * @param requestContext Request context.
     * @param dbSessionConfig Database session configuration.
     */
    public RegAuthPinLetterService2(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
        super(requestContext, dbSessionConfig);
    }

    @Override
    protected RegAuthPinLetter newEntity() {
        return new RegAuthPinLetter();
    }

    /**
     * Gets the registry authority pin letter with the given ID.
     *
     * @param pinLetterId Pin letter ID.
     * @param orgId Organization ID.
     * @param connection Database connection.
     * @return Registry authority pin letter.
     * @throws SQLException Thrown if a database error occurs.
     * @throws ServiceException Thrown if the pin letter could not be found
     * or belongs to a different org.
     */
    public RegAuthPinLetter getPinLetter(@NotNull Long pinLetterId, @NotNull Long orgId, Connection connection)
            throws SQLException, ServiceException {

        // Both IDs fail fast with a NullPointerException before any database access.
        Objects.requireNonNull(pinLetterId, "Cannot get reg authority pin letter. PinLetterId is null.");
        Objects.requireNonNull(orgId, "Cannot get reg authority pin letter. OrgId is null.");

        // The letter is read by ID alone. The org comparison below is what stops a caller from
        // reading another org's letter by its ID.
        RegAuthPinLetter regAuthPinLetter = this.findById(pinLetterId, connection);
        if (regAuthPinLetter == null)
            throw new ServiceException("Reg authority pin letter with ID '" + pinLetterId + "' not found.");

        // the pin letter must belong to the given org
        if (! BooleanUtil.isEqual((Object) orgId, (Object) regAuthPinLetter.getOrgId()))
            throw new ServiceException(
                "Reg authority pin letter with ID '" + pinLetterId + "' belongs to a different org.");

        return regAuthPinLetter;
    }

    /**
     * Gets the list of all registry authority pin letters in the specified organization.
     * @param orgId Organization ID.
     * @param connection Database connection.
     * @return List of registry authority pin letters.
     * @throws SQLException Thrown if a database error occurs.
     */
    public List<RegAuthPinLetter> getPinLetters(@NotNull Long orgId, Connection connection)
            throws SQLException {

        Objects.requireNonNull(orgId, "Cannot get list of reg authority pin lettern. OrgId is null.");

        RegAuthPinLetter regAuthPinLetter = new RegAuthPinLetter();
        regAuthPinLetter.setOrgId(orgId);
        return this.findByExample(regAuthPinLetter, connection);
    }

    /**
     * Deletes a registry authority pin letter together with its replace patterns.
     * @param pinLetterId Pin letter ID.
     * @param orgId Organization ID.
     * @param connection Database connection.
     * @return Number of deleted entries.
     * @throws SQLException Thrown if a database error occurs.
     * @throws ServiceException Thrown if the operation fails.
     */
    public long deletePinLetter(@NotNull Long pinLetterId, @NotNull Long orgId, Connection connection)
            throws ServiceException, SQLException {

        Objects.requireNonNull(pinLetterId, "Cannot delete reg authority pin letter. PinLetterId is null.");
        Objects.requireNonNull(orgId, "Cannot delete reg authority pin letter. OrgId is null.");

        // A letter of a different org is left untouched, together with its replace patterns.
        RegAuthPinLetter existing = this.findById(pinLetterId, connection);
        if (existing != null && ! BooleanUtil.isEqual((Object) orgId, (Object) existing.getOrgId()))
            return 0;

        // Replace patterns are deleted before the letter itself.
        new RegAuthPinLetterPatternService(this.requestContext, this.dbSessionConfig).deletePinLetterPattern(pinLetterId, connection);

        // The letter delete matches ID and org together. The returned count covers only this
        // delete, not the patterns removed above.
        RegAuthPinLetter pinLetter = new RegAuthPinLetter();
        pinLetter.setId(pinLetterId);
        pinLetter.setOrgId(orgId);
        return this.delete(pinLetter, connection);
    }

    /**
     * Gets a pin letter file in which all replace patterns
     * are replaced with SecSign ID profile data.
     *
     * @param pinLetterId ID of the registration authority pin letter.
     * @param id SecSign ID.
     * @param serialNo Serial number.
     * @param pin Generated PIN.
     * @param soPin Security officer PIN.
     * @param orgId Organization ID.
     * @param connection Database connection.
     * @return Uploaded file object containing the pin letter.
     * @throws ServiceException Thrown if the pin letter could not be found
     * or its form fields could not be filled.
     * @throws SQLException Thrown if a database error occurs.
     */
    public UploadedFile fillPinLetterPatterns(Long pinLetterId, @NotNull SecSignID id, String serialNo, String pin, String soPin, Long orgId, Connection connection)
            throws SQLException, ServiceException {

        // Looking up the letter first validates pinLetterId, orgId and org ownership, before the
        // SecSign ID is checked.
        RegAuthPinLetter regAuthPinLetter = this.getPinLetter(pinLetterId, orgId, connection);
        Objects.requireNonNull(id, "Cannot get reg authority pin letter with replace pattern. secSignId is null.");

        // The file starts with the stored content and is returned unchanged when the letter has no
        // replace patterns. The key secsignid is added after the profile map is built, so it
        // replaces any profile entry of that name.
        UploadedFile pinLetterFile = new UploadedFile(regAuthPinLetter.getDocument(), regAuthPinLetter.getDocumentName());

        // get the SecSign ID profile data and convert it into a key-value map
        Map<String, Object> secSignIdProfile = AbstractDao.toMap(
            new IdProfileUpdater(this.requestContext, this.dbSessionConfig).findBySecSignId(id, connection));
        // add the SecSign ID to the map
        secSignIdProfile.put("secsignid", id.getSecSignId());

        // get all replace patterns for the given pin letter
        List<RegAuthLttrPttrn> pinLetterPatterns = new RegAuthPinLetterPatternService(this.requestContext, this.dbSessionConfig)
            .getPinLetterPatterns(regAuthPinLetter.getId(), connection);
        if (! pinLetterPatterns.isEmpty()) {
            // fill the pin letter with the data of the SecSign ID profile
            List<FormFieldDataItem> formFieldDataItems = new ArrayList<>();
            for (RegAuthLttrPttrn pinLetterPattern : pinLetterPatterns) {
                String patternName = pinLetterPattern.getPatternName();
                String dataItemColName = pinLetterPattern.getColumnName();
                // Reserved column names are compared case-insensitively and checked before the
                // profile lookup. A profile column named like a reserved key, such as date, is
                // therefore never read from the profile.
                if (dataItemColName.equalsIgnoreCase("pin")) {
                    // The PIN and SO PIN values stay out of the log messages; only the pattern
                    // name is logged.
                    Logger.debug("Filling the PIN letter pattern '" + patternName + "' with the generated PIN.");
                    formFieldDataItems.add(new FormFieldDataItem(
                            patternName, pin));
                } else if (dataItemColName.equalsIgnoreCase("sopin")) {
                    Logger.debug("Filling the SO PIN letter pattern '" + patternName + "' with the generated security officer PIN.");
                    formFieldDataItems.add(new FormFieldDataItem(
                            patternName, soPin));
                } else if (dataItemColName.equalsIgnoreCase("serialno")) {
                    Logger.debug("Filling the PIN letter pattern '" + patternName + "' with the serial number '" + serialNo + "'.");
                    formFieldDataItems.add(new FormFieldDataItem(
                            patternName, serialNo));
                } else if (dataItemColName.equalsIgnoreCase("date")) {
                    // The date is the current date at fill time, in LONG style for the JVM's
                    // default locale.
                    String dateString = DateFormat.getDateInstance(DateFormat.LONG).format(new Date());
                    Logger.debug("Filling the PIN letter pattern '" + patternName + "' with the date '" + dateString + "'.");
                    formFieldDataItems.add(new FormFieldDataItem(
                            patternName, dateString));
                } else if (dataItemColName.equalsIgnoreCase("fullname")) {
                    // Missing names become empty strings, and the middle name is added only when
                    // non-empty. For example, "Anna", no middle name and "Berg" give "Anna Berg".
                    // With no first name, the result starts with a space.
                    StringBuilder fullName = new StringBuilder(Objects.toString(secSignIdProfile.get("firstname"), ""));
                    String middleName = (String) secSignIdProfile.get("middlename");
                    if (StringUtils.isNotEmpty(middleName))
                        fullName.append(" ").append(middleName);
                    fullName.append(" ").append(Objects.toString(secSignIdProfile.get("lastname"), ""));
                    String fullNameStr = fullName.toString();
                    Logger.debug("Filling the PIN letter pattern '" + patternName
                        + "' with the user's full name: '" + fullNameStr + "'.");
                    formFieldDataItems.add(new FormFieldDataItem(
                            patternName, fullNameStr));
                } else if (dataItemColName.equalsIgnoreCase("streetwithnumber")) {
                    // address1 and address2 are always joined by one space, so "Main Street" and
                    // "12" give "Main Street 12". A missing address2 leaves a trailing space.
                    StringBuilder street = new StringBuilder(Objects.toString(secSignIdProfile.get("address1"), ""));
                    street.append(" ").append(Objects.toString(secSignIdProfile.get("address2"), ""));
                    String streetStr = street.toString();
                    Logger.debug("Filling the PIN letter pattern '" + patternName
                        + "' with the user's street and house number: '" + streetStr + "'.");
                    formFieldDataItems.add(new FormFieldDataItem(
                            patternName, streetStr));
                } else if (dataItemColName.equalsIgnoreCase("citywithzipcode")) {
                    // The ZIP code comes before the city: "10115" and "Berlin" give "10115
                    // Berlin".
                    StringBuilder city = new StringBuilder(Objects.toString(secSignIdProfile.get("zipcode"), ""));
                    city.append(" ").append(Objects.toString(secSignIdProfile.get("city"), ""));
                    String cityStr = city.toString();
                    Logger.debug("Filling the PIN letter pattern '" + patternName
                        + "' with the user's ZIP code and city: '" + cityStr + "'.");
                    formFieldDataItems.add(new FormFieldDataItem(
                            patternName, cityStr));
                } else {
                    // Any other column name is used as a key of the profile map. A missing key or
                    // a null value passes null to the form field item.
                    Object value = secSignIdProfile.get(dataItemColName);
                    Logger.debug("Filling the PIN letter pattern '" + patternName + "' referring to the IdProfile column '"
                        + dataItemColName + "' with the value '" + value + "'.");
                    formFieldDataItems.add(new FormFieldDataItem(
                            patternName, Objects.toString(value, null)));
                }
            }
            // The form is filled from the stored letter content, and the result replaces the
            // file's content. Parse, signer and I/O errors become a ServiceException.
            try {
                // fill the pin letter with the id profile data
                pinLetterFile.setContent(PdfDocument.fillForm(
                    regAuthPinLetter.getDocument(), formFieldDataItems.toArray(new FormFieldDataItem[0]))
                    .getDocument().getRawData());
            } catch (ParseException | SignerException | IOException ex) {
                throw new ServiceException("Cannot field the form fields in the registry authority PIN letter with ID '"
                        + regAuthPinLetter.getId() + "'." , ex);
            }
        }
        return pinLetterFile;
    }
}
