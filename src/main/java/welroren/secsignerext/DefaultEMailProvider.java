/*
 * Supplies each organisation's default email groups and email patterns, with one provider object
 * per mail group kind held in a static map. Patterns are built from template resources under
 * /emailpattern/, which carry =language, =format and =subject header lines followed by a =body
 * section, and are then handed to the org theme service. checkOrgEMailPatterns runs the repair
 * pass in a fixed order. First each provider's default group is made to exist, which sets that
 * provider's emailGroup field. Then patterns without a group are assigned to it, and finally
 * missing patterns or languages are filled in for every group. Because providers are shared
 * singletons, emailGroup holds the default group of the org checked most recently.
 */
package welroren.secsignerext;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.bo.EMailGroup;
import welroren.bo.EMailPattern;

public abstract class DefaultEMailProvider
{
    /**
     * Keyed by mail group kind, with one provider per kind; the EnumMap iterates in enum order, so
     * every loop over values() visits the providers in the same order.
     */
    private static final Map<EMailGroupTypeDao.MailGroupTypeKind, DefaultEMailProvider> providers = new EnumMap<>( EMailGroupTypeDao.MailGroupTypeKind.class );

    static {
        providers.put( EMailGroupTypeDao.MailGroupTypeKind.SecSignID, new SecSignIdDefaultEMailGroup() );
        providers.put( EMailGroupTypeDao.MailGroupTypeKind.SignaturePortal, new SignaturePortalDefaultEMailGroup() );
    }


    /**
     * Order matters. The pattern is first copied into the provider's own settings object, then
     * applyPermissions sets the recipient on it, and only then are the pattern id and its message
     * (the content) copied over.
     */
    public static BaseWorkflowTO createEMail( EMailPattern kind )
    {
        // The provider is chosen by the group of the pattern's kind, so its createSettings and
        // applyPermissions decide the transfer object type and the recipient.
        final DefaultEMailProvider provider = getProvider( kind.getPatternKind() );
        final BaseWorkflowTO newTo = TransferObject.copyBOToTO( kind, provider.createSettings() );
        final BaseWorkflowTO to = provider.applyPermissions( newTo );
        to.setId( kind.getId() );
        to.setContent( kind.getMessage() );
        return to;
    }

    public static boolean isActive( EMailPatternKind emailPatternKind )
    {
        // Only signature-portal kinds count as active; the provider map is not consulted.
        return emailPatternKind.isSignaturePortal();
    }

    @NotNull
    public static DefaultEMailProvider getProvider( EMailPatternKind kind )
    {
        // Lookup goes through the kind's group, so all kinds sharing a group share one provider
        // instance and its emailGroup field.
        return providers.get( kind.getGroup() );
    }

    @NotNull
    public static List<EMailGroup> getDefaultEMailGroups( @NotNull Long orgId )
    {
        // The returned groups are only built by each provider and are not stored; one group per
        // registered provider.
        Objects.requireNonNull( orgId, "Cannot get email group BOs for all default email groups. OrgId is null." );

        return providers.values().stream().
                           map( p -> p.createEMailGroup( orgId ) ).
                           collect( Collectors.toList());
    }

    @NotNull
    public static List<EMailPattern> getDefaultEMailPatterns( @NotNull Long orgId )
        throws ServiceException, IOException
    {
        Objects.requireNonNull( orgId, "Cannot get email pattern in org. OrgId is null." );
        List<EMailPattern> mailPatterns = new ArrayList<>();
        // Every kind except UNKNOWN_EMAIL_PATTERN_TYPE_ID is loaded in all template languages with
        // no group id. A kind without any template makes loadDefaultPatterns throw, which aborts
        // the whole list.
        for (EMailPatternKind emailPatternKind : EMailPatternKind.values() )
        {
            if ( emailPatternKind != EMailPatternKind.UNKNOWN_EMAIL_PATTERN_TYPE_ID )
            {
                mailPatterns.addAll( loadDefaultPatterns( emailPatternKind, null, null, orgId ) );
            }
        }
        return mailPatterns;
    }

    @NotNull
    public static Long getDefaultEMailGroupId( @NotNull EMailPatternKind typeId, @NotNull Long orgId )
        throws ServiceException
    {
        Objects.requireNonNull( orgId, "Cannot get default email group id. OrgId is null." );
        Objects.requireNonNull( typeId, "Cannot get default email group id. EmailPatternType is null." );

        // The provider's int type id is widened to long because the service looks default groups
        // up by a Long type.
        final Long defaultId = (long) getProvider( typeId ).getTypeId();

        try
        {
            return getEMailService().getDefaultEMailGroupId( defaultId, orgId );
        }
        catch ( WorkflowException e )
        {
            // WorkflowException from the service locator or the lookup is rewrapped so callers
            // only handle ServiceException.
            throw new ServiceException( e.getMessage(), e );
        }
    }

    public static List<EMailPattern> getEMailPatterns( EMailPatternKind patternKind,
                                                       int languageId, Long emailGroupId, @NotNull Long orgId,
                                                       Connection conn )
    {
        // The numeric language is turned into the code used as a template file suffix, so one
        // language yields at most one template.
        final String langStr = EmailAddressUtil.getLanguageCode( languageId );
        try
        {
            // Patterns come from the template resources, not from the database, and carry
            // emailGroupId as their group.
            return providers.get( patternKind.getGroup() ).loadPatterns( patternKind, langStr, emailGroupId,
                orgId, conn );
        }
        catch ( ServiceException ex )
        {
            // A missing template or read failure is logged and reported as an empty list rather
            // than thrown.
            Logger.error( ex );
        }
        return Collections.emptyList();
    }

    /**
     * Set by existsDefaultEMailGroup or createDefaultEMailGroup for the org being checked; read by
     * getEMailGroupId, which throws while it is null.
     */
    protected EMailGroup emailGroup;

    private static OrgThemeService getEMailService()
            throws WorkflowException
    {
        return ServiceLocator.getInstance().getOrgThemeService();
    }

    protected DefaultEMailProvider()
    {
    }

    public static void checkDefaultEMailPatterns(Connection connection) {
        Long[] allOrgIds;
        try {
            // If the org ids cannot be read, the check is skipped for all orgs after logging.
            allOrgIds = DaoFactory.getDao( OrgManager.class ).getAllOrgIds( connection );
        } catch (SQLException sqlException) {
            Logger.error(sqlException, "Could not get org form database to check email pattern");
            return;
        }
        if ( ByteArrays.isEmpty(allOrgIds) )
        {
            Logger.debug("No Org exists yet so email pattern are not yet available in the database." );
            return;
        }
        try {
            Logger.info("Will check whether all email pattern are available in the database for all organziations." );
            // Each org is checked inside its own try in checkOrgEMailPatterns, so one failing org
            // does not stop the others.
            checkDefaultEMailPatternsForOrgs(allOrgIds, connection);
            Logger.debug("All default email pattern have been set in the database." );
        }
        catch (Exception e) {
            Logger.error("Error during email pattern check");
            Logger.error( e );
        }
    }

    public static void checkDefaultEMailPatternsForOrg(Long orgId, Connection connection)
    {
        try {
            Logger.info("Will check whether all email pattern are available in the database for org ID '" + orgId + "'." );
            // Wraps the single id in an array to reuse the same loop as the all-orgs check.
            checkDefaultEMailPatternsForOrgs( new Long[]{orgId}, connection);
            Logger.debug("All default email pattern have been set in the database." );
        }
        catch (Exception e) {
            Logger.error("Error during email pattern check");
            Logger.error( e );
        }
    }

    private static void checkDefaultEMailPatternsForOrgs(Long[] allOrgIds, Connection connection)
    {
        if ( ByteArrays.isEmpty(allOrgIds) )
        {
            Logger.debug("No Org exists yet so email pattern are not yet available in the database." );
            return;
        }
        for (Long orgId : allOrgIds) {
            checkOrgEMailPatterns(orgId, connection);
        }
    }

    private static void checkOrgEMailPatterns( @NotNull Long orgId, Connection connection) {
        try
        {

            // Must run before the assignment loop below, because getEMailGroupId reads the
            // emailGroup field this step sets.
            for(DefaultEMailProvider dmp: providers.values()) {
                dmp.checkDefaultEMailGroup( orgId, connection );
            }

            // Assign the email patterns without an email group to the default email group
            for(EMailPatternKind pattern : EMailPatternKind.values()) {
                if ( ! pattern.isAvailable() ) {
                    continue;
                }

                if ( pattern == EMailPatternKind.UNKNOWN_EMAIL_PATTERN_TYPE_ID ) {
                    continue;
                }

                // A kind with no placeholders that is also not push-enabled is only logged;
                // processing of that kind continues.
                if ( NotificationPlaceholders.getPlaceholders(pattern).isEmpty() &&
                    ! pattern.isPushEnabled() )
                {
                    Logger.error("The email pattern type '" + pattern + "' seems to be missing in list " +
                        "EmailPatternHelper.getPatternForEmailPatternTypeId to get the pattern for each email template.");
                }

                List< EMailPattern > emailPatterns = getEMailService().getEMailPatternsByOrg( pattern, orgId );

                for (EMailPattern emailPattern : emailPatterns) {
                    if( emailPattern.getEmailGroupId() == null ) {
                        // The provider is picked by the pattern kind's group, so an ungrouped
                        // pattern joins the default group of its own kind's provider in this org.
                        DefaultEMailProvider provider = providers.get( pattern.getGroup() );
                        getEMailService().assignEMailGroup(
                            emailPattern.getId(),
                            provider.getEMailGroupId()
                        );
                    }
                }
            }

            // Runs for every group of each provider's type, not only the default group, so
            // user-created groups of that type are also completed.
            for ( DefaultEMailProvider dmp : providers.values() )
            {
                final List<EMailGroup> emailGroups = dmp.loadEMailGroups( orgId, connection );
                final Collection<EMailPatternKind> mailTypes = EMailPatternKind.listByGroupId( dmp.getTypeId() );

                for (EMailPatternKind patternType : mailTypes)
                {
                    if ( ! patternType.isAvailable() ) {
                        continue;
                    }

                    // the default patterns from the jar in all languages
                    final List< EMailPattern > defaultEmailPatterns = loadDefaultPatterns( patternType, null, null, orgId );
                    for (EMailGroup emailGroup : emailGroups) {
                        final List<EMailPattern> orgEmailPatterns =
                            getEMailService().getEMailPatterns( patternType, emailGroup.getId(), orgId );

                        // A group with no pattern of this kind receives every default language;
                        // otherwise only the languages it lacks are added.
                        if ( orgEmailPatterns.isEmpty() ) {
                            Logger.debug( "Org '" + OrgManager.getShortNameByOrgId( orgId, connection ) +
                                          "' with ID '" + orgId + "' is missing the email pattern '" +
                                          patternType + "' for email group '" + emailGroup.getName() +
                                          "' with ID '" + emailGroup.getId() + "'." );

                            getEMailService().addEMailPatterns(
                                emailGroup.getId(), defaultEmailPatterns
                            );
                        } else {
                            saveEMailPatterns( orgEmailPatterns, emailGroup.getId(), defaultEmailPatterns );
                        }
                    }
                }
            }



        } catch ( Exception e ) {
            Logger.error(e, "Error check email pattern: " + e.getMessage());
        }
    }

    public static void checkEMailPattern( @NotNull Long emailGroupId, EMailPatternKind patternKind, String languageStr,
        @NotNull Long orgId, Connection connection )
        throws IOException, ServiceException, SQLException, WorkflowException
    {
        // Same completion rule as the per-group loop in checkOrgEMailPatterns, applied to a single
        // group and kind; the default templates are always loaded in all languages.
        List<EMailPattern> defaultEmailPatterns = loadDefaultPatterns( patternKind, null, null, orgId );
        List<EMailPattern> orgEmailPatterns = getEMailService().getEMailPatterns( patternKind, emailGroupId, orgId );

        if(orgEmailPatterns.isEmpty())
        {
            Logger.debug( "Org '" + OrgManager.getShortNameByOrgId( orgId, connection) + "' with ID '" + orgId
                              + "' is missing the email pattern for email group with ID '"
                              + emailGroupId + "'." );

            getEMailService().addEMailPatterns( emailGroupId, defaultEmailPatterns
            );
        } else
        {
            saveEMailPatterns( orgEmailPatterns, emailGroupId, defaultEmailPatterns );
        }
    }

    private final List<EMailGroup> loadEMailGroups( Long orgId, Connection connection )
            throws SQLException, WorkflowException
    {
        // conn unused....
        return getEMailService().getEMailGroups( orgId, getTypeId() );
    }

    private static List< EMailPattern > loadDefaultPatterns( EMailPatternKind type, String langStr, Long emailGroupId,
                                                             @NotNull Long orgId  )
        throws IOException, ServiceException
    {
        // Template file names are the kind's resource name plus an underscore and a language code.
        // With resource name X and no language, X_en and X_de are tried; with language fr, only
        // X_fr.
        final String patternInitiatorName = type.getResourceName();
        Logger.debug("Load default email pattern '" + type + "' and language code '" + langStr + "' for org with ID '" +
                         orgId + "'.");
        List<UploadedFile> templates = null;

        if ( StringUtils.isEmpty(langStr) )
        {
            templates = loadTemplates( patternInitiatorName + "_en", patternInitiatorName + "_de" );
        }
        else
        {
            templates = loadTemplates( patternInitiatorName + "_" + langStr );
        }

        // No template found for any tried name is an error, while a single missing language among
        // several is skipped.
        if ( CollectionUtil.isEmpty( templates ) ) {
            throw new ServiceException("Cannot load email pattern. No email body template was found with " +
                                               "name '" + patternInitiatorName + "' in the server jar.");
        }

        // The requested language, or en when none was given, is the fallback for any template that
        // has no =language line.
        langStr = StringUtils.isEmpty(langStr) ? "en" : langStr;

        final List<EMailPattern> patterns = new ArrayList<>();

        for ( UploadedFile template : CollectionUtil.emptyIfNull(templates) )
        {
            final BufferedReader reader = new BufferedReader(
                    new InputStreamReader( new ByteArrayInputStream( template.getContent() ),
                            StandardCharsets.UTF_8) );

            String fileLang = langStr;
            String fileSub = null;
            final StringBuilder fileBody = new StringBuilder();

            boolean bodyStarted = false;
            boolean isText = false;

            String line;
            while ((line = reader.readLine()) != null) {

                // Once =body is seen, every later line is body text, so header lines must come
                // before it.
                if ( bodyStarted ) {
                    final String trimmedLine = line.trim();
                    // we don't really need the indentation
                    if( !trimmedLine.isEmpty() ) {
                        // Blank lines are dropped as text, but the newline below is still
                        // appended, so paragraph breaks survive.
                        fileBody.append(trimmedLine);
                    }
                    // keep the line breaks
                    fileBody.append('\n');

                } else if (line.startsWith( "=language" )) {
                    // The header value is the second token of the line split at '='.
                    fileLang = StringUtils.split( line, '=' )[1];
                } else if (line.startsWith( "=format" )) {
                    final String format = StringUtils.split( line, '=' )[1];

                    // A format value of 2 marks the pattern as plain text; any other value, or no
                    // =format line, leaves it HTML.
                    isText = BooleanUtil.isEqual( BooleanUtil.convert( format, Integer.class ), Integer.valueOf( 2 ) );

                } else if (line.startsWith( "=subject" )) {
                    fileSub = StringUtils.split( line, '=' )[1];
                } else if (line.startsWith("=body")) {
                    bodyStarted = true;
                }
            }

            reader.close();

            EMailPattern pattern = new EMailPattern();
            pattern.setOrgId(orgId);
            pattern.setPatternKind(type);
            pattern.setEmailGroupId(emailGroupId);
            // Patterns built from templates start as unmodified, and the subject doubles as the
            // pattern name.
            pattern.setModified(Boolean.FALSE);
            pattern.setHtml(!isText);
            pattern.setLanguageId(EmailAddressUtil.getLanguageId(fileLang));
            pattern.setSubject(fileSub);
            pattern.setName(fileSub);

            final String trimmedBody = fileBody.toString().trim();

            // The trimmed body is passed through limitBlankLines with a limit of 2 and stored as
            // UTF-8 bytes.
            pattern.setMessage(StringUtils.limitBlankLines(trimmedBody, 2).getBytes(StandardCharsets.UTF_8));
            patterns.add(pattern);
        }
        return patterns;
    }


    private static List<UploadedFile> loadTemplates( String... names ) throws IOException
    {
        List<UploadedFile> templates = new ArrayList<>();
        for ( String name : names )
        {
            // A resource that is missing or has no content is skipped, so the list can be shorter
            // than names or empty.
            UploadedFile resource = ServerContext.getInstance().getResourceLoader().loadFile( "/emailpattern/" + name );
            byte[] bytes = resource == null ? null : resource.getContent();
            if ( bytes != null )
            {
                templates.add( new UploadedFile( bytes, name) );
            }
        }
        return templates;
    }

    private final List<EMailPattern> loadPatterns( EMailPatternKind type, String langStr, Long emailGroupId,
                                                   @NotNull Long orgId, Connection connection )
            throws ServiceException
    {
        try
        {
            return loadDefaultPatterns( type, langStr, emailGroupId, orgId );
        }
        catch ( IOException ex )
        {
            // IOException is wrapped with the kind and language so the caller sees only
            // ServiceException.
            throw new ServiceException( "Could not load email pattern for type id '" +
                                                type + "' and language '" +
                                                langStr + "': " + ex.getMessage(), ex );
        }
    }

    private static void saveEMailPatterns( @NotNull List<EMailPattern> orgEmailPatterns, @NotNull Long emailGroupId,
                                       @NotNull List<EMailPattern> emailPatterns )
        throws ServiceException, WorkflowException
    {
        // Collects the language ids the group already has for this kind, so that the service
        // receives both the defaults and the languages already present.
        final Set<Integer> usedIds = orgEmailPatterns.stream().map( EMailPattern::getLanguageId ).collect( Collectors.toSet());
        getEMailService().addMissingEMailPatterns( emailGroupId, emailPatterns, usedIds );
    }

    protected abstract String getDisplayName();
    protected abstract String getInternalName();
    public abstract int getTypeId();

    protected abstract BaseWorkflowTO applyPermissions( BaseWorkflowTO to );
    protected abstract BaseWorkflowTO createSettings();
    /**
     * Valid only after checkDefaultEMailGroup has run for the current org, because that call fills
     * the field.
     */
    private final Long getEMailGroupId() throws ServiceException {
        if(emailGroup == null )
        {
            throw new ServiceException( "EMail Group is not set. Call checkAndCreateEmailGroup first." );
        }

        return emailGroup.getId();
    }

    protected void checkDefaultEMailGroup( @NotNull Long orgId, Connection connection ) throws ServiceException, SQLException, WorkflowException {
        // The existence check stores the found group, or null, in emailGroup; creation then
        // replaces null with the stored group.
        if ( !existsDefaultEMailGroup( orgId, connection ) )
        {
            createDefaultEMailGroup(orgId, connection);
        }
    }

    private final void createDefaultEMailGroup(@NotNull Long orgId, Connection connection) throws ServiceException, SQLException, WorkflowException {

        Objects.requireNonNull( orgId, () -> "Cannot create the default email group '" + DefaultEMailProvider.this.getInternalName() + "'. " +
            "OrgId is null." );
        // populate in the DB
        Logger.debug("Create default email group '" + getInternalName() + "' with type '" + getTypeId() +
                        "' in org '" + orgId + "'.");
            // This is a local variable; the stored group is read back into the emailGroup field.
            final EMailGroup emailGroup = createEMailGroup( orgId );
            getEMailService().saveEMailGroup( emailGroup, orgId );
            // The group is read back by type after saving, so the field carries the id the service
            // assigned.
            this.emailGroup = getEMailService().getEMailGroupByType( getTypeId(), orgId );
    }

    /*
     * creates the email group object without storing it
     */
    @NotNull
    public EMailGroup createEMailGroup( @NotNull Long orgId )
    {
        Objects.requireNonNull( orgId, "Cannot create email group BO for default email group. OrgId is null." );
        // Creation and modification dates share one instant. The group is marked as a system group
        // with font sizes 12 for text and footer and 16 for the header.
        final Date now = new Date();
        EMailGroup emailGroup = new EMailGroup();
        emailGroup.setOrgId(orgId);
        emailGroup.setTypeId(Long.valueOf(getTypeId()));
        emailGroup.setInternalName(DefaultEMailProvider.this.getInternalName());
        emailGroup.setName(DefaultEMailProvider.this.getDisplayName());
        emailGroup.setDescription( "Default EMail Group : " + DefaultEMailProvider.this.getDisplayName());
        emailGroup.setSystemGroup( Boolean.TRUE );
        emailGroup.setCreationDate( now );
        emailGroup.setModificationDate( now );
        emailGroup.setTextFontSize(12);
        emailGroup.setFooterFontSize(12);
        emailGroup.setHeaderFontSize(16);
        return emailGroup;
    }

    /**
     * Loads the default email group of this provider into emailGroup
     */
    private final boolean existsDefaultEMailGroup( @NotNull Long orgId, Connection connection )
            throws SQLException, WorkflowException
    {
        Objects.requireNonNull( orgId, () -> "Cannot check whether the default " +
            "email group '" + DefaultEMailProvider.this.getInternalName() + "' exists. OrgId is null." );

        Logger.debug("Check if default email group '" + getInternalName() + "' with type '" + getTypeId() +
                         "' exists in org '" + orgId + "'.");

        // The field is overwritten on every call, including with null when the org has no group of
        // this type.
        emailGroup = getEMailService().getEMailGroupByType( DefaultEMailProvider.this.getTypeId(), orgId );
        if(emailGroup != null )
        {
            Logger.debug("Default email group '" + getInternalName() + "' with type '" +
                             getTypeId() + "' exists in org '" + orgId + "'.");
            return true;
        } else
        {
            Logger.debug("Default email group '" + getInternalName() + "' with type '" + getTypeId() +
                             "' does not exist in org '" + orgId + "'. Will create the email group.");
            return false;
        }
    }


}
