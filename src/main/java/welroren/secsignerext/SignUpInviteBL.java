package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.SignUpInvite;
import welroren.user.bo.SignUpConf;

/**
 * Business Logic Process for this Object Type.
 */
public class SignUpInviteBL extends AbstractDao<SignUpInvite> {

    public SignUpInviteBL( RequestContext secService, DbSessionConfig config ) {
        super( secService, config );
    }

    @Override
    protected SignUpInvite newEntity() {
        return new SignUpInvite();
    }

    /**
     * Finds a active SignUp invite by the provided otp value.
     */
    public SignUpInvite findByOtp( @NotNull String otpValue, @NotNull Long orgId, Connection connection ) throws ServiceException, SQLException {

        // Both the OTP and the org are required. An empty or null value is reported as a
        // ServiceException and is never matched against the table.
        if ( StringUtils.isEmpty( otpValue ) || (orgId == null) ) {
            throw new ServiceException( "Can't find active invites for the provided values!" );
        }

        SignUpInvite filter = new SignUpInvite();
        filter.setOtp( otpValue );
        filter.setOrgId( orgId );

        // The filter matches on OTP and org only, not on state, so rows in any state with this OTP
        // are found.
        List<SignUpInvite> list = findByExample( filter, connection );

        // No match gives null, not an exception, so callers must check the result.
        if ( list.isEmpty() ) {
            return null;
        }

        // An OTP must identify a single invite within an org. Duplicates are treated as a data
        // error rather than picking one of them.
        if ( list.size() > 1 ) {
            throw new ServiceException( "Found " + list.size() +
                    " signup invite entries for otp '" + otpValue +
                    "' and orgid '" + orgId +
                    "' in database. Must be exactly 1." );
        }

        return list.get( 0 );

    }

    /**
     * <p><STRONG>Description:</STRONG><br><ul>
     * <li>Retrieves the open SignUpInvites .</li>
     * </ul></p>
     *
     * @return the {@code List<SignUpInvite>} When no SignUp invitations are available an empty list will be returned.
     */
    @NotNull
    public List<SignUpInvite> findActiveByOrg( @NotNull Long orgId, Connection connection ) throws ServiceException {
        // Active means state 0 (written by createInvite) or 5 (written by updateRequestToInvite),
        // the same pair isActive checks. State 0 rows come first in the result.
        List<SignUpInvite> activeInvites = new LinkedList<>();
        activeInvites.addAll( findByStateForOrg( 0L, orgId, connection ) );
        activeInvites.addAll( findByStateForOrg( 5L, orgId, connection ) );
        return activeInvites;
    }

    public long countActiveByOrg( @NotNull Long orgId, Connection connection ) throws SQLException {

        // Same state pair as findActiveByOrg, counted with two queries on one reused filter. For
        // example, 3 rows in state 0 and 2 in state 5 give 5.
        Objects.requireNonNull( orgId, "Can't get count of active invites for null orgId" );
        SignUpInvite filter = new SignUpInvite();
        filter.setOrgId( orgId );
        filter.setState( 0L );

        long count = count( filter, connection );
        filter.setState( 5L );

        count += count( filter, connection );
        return count;
    }

    /**
     * Gets the requested signup invites by org id. When no signUp requests are available an empty list will be
     * returned.
     */
    @NotNull
    public List<SignUpInvite> findRequestedByOrg( @NotNull Long orgId, Connection connection ) throws ServiceException {
        // State 4 marks a pending request, as written by createRequest.
        return findByStateForOrg( 4L, orgId, connection );
    }

    /**
     * Gets the signup invites with the given state by org id. When no such invites are available an empty list will be
     * returned.
     */
    @NotNull
    public List<SignUpInvite> findByStateForOrg( @NotNull Long signUpState, @NotNull Long orgId, Connection connection ) throws ServiceException {

        Objects.requireNonNull( orgId, "No OrgId provided in getSignUpInvitesForStateForOrg!" );
        Objects.requireNonNull( signUpState, "No SignUpState provided in getSignUpInvitesForStateForOrg!" );

        SignUpInvite filter = new SignUpInvite();
        filter.setOrgId( orgId );
        filter.setState( signUpState );

        // SQL failures are wrapped so callers only handle ServiceException. An empty list means no
        // matching rows, never an error.
        try {
            return findByExample( filter, connection );
        } catch ( SQLException e ) {
            throw new ServiceException( "Could not find the active SignUp invites for the Org: " + orgId, e );
        }
    }

    /**
     * Changes the SignUpInvite-state to the deactivated state (2).
     */
    public void deactivateInvite( Long secAdminId, Long signUpInviteID, Long orgID, Connection connection ) throws ServiceException {
        // State 2 is outside the active pair, so the invite stops passing isActive and drops out
        // of findActiveByOrg and countActiveByOrg.
        changeInviteState( 2L, secAdminId, signUpInviteID, orgID, connection );
    }

    /**
     * <p><STRONG>Description:</STRONG><br><ul> <li>Checks whether the signUpInvite is in a state where the
     * invite can be used.</li> </ul></p>
     *
     * @return {@code true} when the SignUp invite can be accepted.
     */
    public static boolean isActive( SignUpInvite invite ) {
        // Must stay in sync with the states queried by findActiveByOrg and countActiveByOrg. A
        // null state throws NullPointerException.
        return invite.getState().equals( 5L ) || invite.getState().equals( 0L );
    }

    /**
     * Changes the SignUpInvite-state to provided value.
     */
    private final void changeInviteState( Long signUpState, Long secId, Long signUpInviteID, Long orgID, Connection connection ) throws ServiceException {

        if ( orgID == null || signUpInviteID == null ) {
            throw new ServiceException( "No OrgId and signUpInviteID provided!" );
        }

        Logger.debug( "SignUp: Attempting to change the state of the SignUpInvite to '" + signUpState + "' for the id:" + signUpInviteID );

        SignUpInvite existingInvite;
        try {
            existingInvite = findById( signUpInviteID, connection );
        } catch ( SQLException e ) {
            throw new ServiceException( "Could not find the SignUp invites for the Org: " + orgID, e );
        }

        // The invite is loaded by id alone, so this comparison is the only thing that keeps an
        // invite of another org from being changed.
        if ( !orgID.equals( existingInvite.getOrgId() ) ) {
            throw new ServiceException( "The signUpInvite does not belong to the provided org. The state will not be changed!" );
        }

        // Only state, modification date and admin id are written. The loaded invite selects the
        // row to update.
        SignUpInvite update = new SignUpInvite();
        update.setState( signUpState );
        update.setDateModified( new Date() );
        update.setSecAdminId( secId );

        long count = 0;
        try {
            count = update( update, existingInvite, connection );
        } catch ( SQLException | ValidationException e ) {
            throw new ServiceException( "Couldn't update the state to '" + signUpState + "' for the SignUpInvite: " + signUpInviteID, e );
        }

        // When no row is updated, nothing is logged and no error is raised.
        if ( count > 0 ) {
            Logger.debug( "SignUp: Successfully changed the state of the SignUpInvite to '" + signUpState + "' for the id:" + signUpInviteID );
        }
    }

    /**
     * <p><STRONG>Description:</STRONG><br><ul> <li>Creates a new SignUpInvite.</li> </ul></p>
     *
     * @param signUpOTP      the one-time-password identifier
     * @param userEmail      the email to which the Invite will be send to
     * @param userFirstName  the first anem of the user.
     * @param userLastName   the last name of the user
     * @param userPhoneNo    the phone number of the user.
     * @param signUpConfigId the SignUpConfigId on which the signUp was based on.
     * @param originTypeId   The ID of the used origin type of the user.
     * @param orgId          the Org to which they would belong to
     * @return the newly saved SignUpInvite
     */
    public SignUpInvite createInvite( @NotNull String signUpOTP, @NotNull String userEmail, @NotNull String userFirstName,
                                      @NotNull String userLastName, String userPhoneNo, @NotNull Long signUpConfigId,
                                      Long originTypeId, @NotNull Long orgId, Connection con ) throws ServiceException, SQLException {

        Objects.requireNonNull( orgId, "Can't save new signup invite because orgid is null" );
        Objects.requireNonNull( signUpConfigId, "Can't save new signup invite because configId is null" );

        // The phone number is optional and not checked. The other four values must be non-empty.
        if ( StringUtils.isAnyEmpty( new String[]{ signUpOTP, userEmail, userLastName, userFirstName } ) ) {
            throw new ServiceException( "No otp, email, lastname and givenname provided!" );
        }

        SignUpInvite invite = new SignUpInvite();
        invite.setOrgId( orgId );

        invite.setOtp( signUpOTP );
        // the invite link carries the OTP as the invite's secret
        invite.setSecret( signUpOTP );
        invite.setEmail( userEmail );

        invite.setFirstName( userFirstName );
        invite.setPhoneNo( userPhoneNo );
        invite.setLastName( userLastName );
        invite.setSignUpConfigId( signUpConfigId );

        // New invites start in state 0, which counts as active.
        invite.setState( 0L );
        invite.setDateCreated( new Date() );
        invite.setDateModified( new Date() );
        invite.setOriginTypeId( originTypeId );

        try {
            insert( invite, con );
        } catch ( ValidationException e ) {
            throw new ServiceException( "Could not insert the invitation.", e );
        }
        return invite;
    }

    /**
     * Set the date modified of the signUpInviteToRefresh to now.
     *
     * @param signUpInviteToRefresh the SignUpInviteId to update
     */
    public void refreshInvite( @NotNull Long signUpInviteToRefresh, Connection con ) throws ServiceException, SQLException {

        Objects.requireNonNull( signUpInviteToRefresh, "Can't refresh the signup invite because signUpInviteToUpdate is null" );

        // The filter matches on id alone. Only the modification date changes, while state, OTP and
        // config stay as they are.
        SignUpInvite filter = new SignUpInvite();
        filter.setId( signUpInviteToRefresh );

        SignUpInvite update = new SignUpInvite();
        update.setDateModified( new Date() );

        try {
            update( update, filter, con );
        } catch ( ValidationException e ) {
            throw new ServiceException( "Failed to refresh the signup invite: " + signUpInviteToRefresh, e );
        }
    }


    /**
     * Update the signup config of the signUpInviteToUpdate to the new values.
     *
     * @param signUpInviteToUpdate the SignUpInviteId to update
     * @param newSignUpConfigId    the new SignUpConfig that will be used.
     */
    public void updateConfig( @NotNull Long signUpInviteToUpdate, @NotNull Long newSignUpConfigId, Connection con ) throws ServiceException, SQLException {

        Objects.requireNonNull( newSignUpConfigId, "Can't update the signup invite because configId is null" );
        Objects.requireNonNull( signUpInviteToUpdate, "Can't update the signup invite because signUpInviteToUpdate is null" );

        SignUpInvite filter = new SignUpInvite();
        filter.setId( signUpInviteToUpdate );

        // Used when an existing active invite is reused for another config. Its OTP and state are
        // kept.
        SignUpInvite update = new SignUpInvite();
        update.setSignUpConfigId( newSignUpConfigId );
        update.setDateModified( new Date() );

        try {
            update( update, filter, con );
        } catch ( ValidationException e ) {
            throw new ServiceException( "Failed to update the signUpConfig for the signup invite: " + signUpInviteToUpdate, e );
        }
    }

    /**
     * Updates the {@code SignUpRequest} to a {@code SignUpInvite} with the updated values.
     *
     * @param requestToConvert the request to convert to an Invite.
     * @param signUpOTP        the one-time-password identifier
     * @param signUpConfigId   the SignUpConfigId on which the signUp was based on.
     * @param originTypeId     The id of the used origin type.
     * @param orgId            the Org to which they would belong to
     * @return the newly saved SignUpInvite
     */
    public SignUpInvite updateRequestToInvite( @NotNull Long requestToConvert, @NotNull String signUpOTP, @NotNull Long signUpConfigId,
            @NotNull Long orgId, Long originTypeId, Connection con ) throws ServiceException, SQLException {

        Objects.requireNonNull( orgId, "Can't update signup request to signup invite because orgid is null" );
        Objects.requireNonNull( requestToConvert, "Can't update signup request to signup invite because requestId is null" );
        Objects.requireNonNull( signUpConfigId, "Can't update signup request to signup invite because configId is null" );

        if ( StringUtils.isEmpty( signUpOTP ) ) {
            throw new ServiceException( "No otp, requestId and orgId provided!" );
        }

        // Filtering on org as well as id leaves a request of another org untouched. The current
        // state is not part of the filter, so any row with this id and org is set to 5.
        SignUpInvite filter = new SignUpInvite();
        filter.setId( requestToConvert );
        filter.setOrgId( orgId );

        SignUpInvite update = new SignUpInvite();
        update.setOtp( signUpOTP );
        update.setSecret( signUpOTP );
        update.setUserOriginTypeId( originTypeId );
        update.setSignUpConfigId( signUpConfigId );
        update.setState( 5L );

        try {
            update( update, filter, con );
        } catch ( ValidationException e ) {
            throw new ServiceException( "Could not update the invitation.", e );
        }

        // The row is re-read so the caller gets the stored values, including fields such as the
        // email that were set when the request was created.
        return findById( requestToConvert, con );
    }

    /**
     * Creates or updates a new {@code SignUpRequest}.
     *
     * @param userEmail      the requester's email.
     * @param signUpConfigId the SignUpConfigId on which the signUp is based on.
     * @param orgId          the Org to which they want to belong.
     * @return the newly saved SignUpRequest
     */
    public SignUpInvite createRequest( @NotNull String userEmail, @NotNull Long signUpConfigId, @NotNull Long orgId, Connection con ) throws SQLException, ServiceException {

        Objects.requireNonNull( orgId, "Can't save signup request because orgid is null" );
        Objects.requireNonNull( signUpConfigId, "Can't save signup request because configId is null" );

        if ( StringUtils.isEmpty( userEmail ) ) {
            throw new ServiceException( "No email provided!" );
        }

        // Checked before any lookup, so a rejected address neither matches nor creates a request.
        if ( InputValidator.containsForbiddenChars( userEmail ) ) {
            Logger.debug( "Canceled signup request creation for email '" + userEmail + "' as it contains a forbidden character." );
            throw new ServiceException( "Please try again with another email address." );
        }

        // A pending request (state 4) for the same email and org is reused. Every such row gets
        // the new config, the first one found is returned, and no second request is inserted.
        SignUpInvite requeststoSearch = new SignUpInvite();
        requeststoSearch.setEmail( userEmail );
        requeststoSearch.setState( 4L );
        requeststoSearch.setOrgId( orgId );

        List<SignUpInvite> requests = findByExample( requeststoSearch, con );
        if ( !requests.isEmpty() ) {
            SignUpInvite existingInvite = new SignUpInvite();
            existingInvite.setSignUpConfigId( signUpConfigId );
            try {
                update( existingInvite, requeststoSearch, con );
            } catch ( ValidationException e ) {
                throw new ServiceException( "Could not update pending invitation.", e );
            }
            Logger.debug( "SignUp: " + userEmail + "already has a pending signUpRequest." );
            return requests.get( 0 );
        }


        SignUpInvite newSignUpRequest = new SignUpInvite();
        newSignUpRequest.setOrgId( orgId );
        newSignUpRequest.setSignUpConfigId( signUpConfigId );

        // there are no unique codes required for requests
        final Set<String> nonUniqueCodes = new HashSet<>();
        // Requests get a code of 42 random bytes with no uniqueness check. The invite OTP is
        // generated anew when the request is started.
        final int length = 42;
        newSignUpRequest.setOtp( generateUniqueCode( nonUniqueCodes, length ) );
        newSignUpRequest.setEmail( userEmail );
        newSignUpRequest.setState( 4L );

        try {
            insert( newSignUpRequest, con );
        } catch ( ValidationException e ) {
            throw new ServiceException( "Could not insert the invitation and update invitation state.", e );
        }
        return newSignUpRequest;
    }

    /**
     * START the requested signUpRequests.
     *
     * @param signUpRequestToStart the requestIds to start
     * @param signUpOTPLength      the total length of the otp codes.
     * @param signUpConfigId       the SignUpConfigId on which the signUp is based on.
     * @param originTypeId         the origin type for the new started sign up invitations.
     * @param orgId                the Org to which they want to belong.
     */
    public List<SignUpInvite> startSignUpRequests( @NotNull List<Long> signUpRequestToStart, int signUpOTPLength,
            @NotNull Long signUpConfigId, Long originTypeId, @NotNull Long orgId, Connection con )
            throws ServiceException, SQLException, WorkflowException {

        // Holds every OTP used by an active invite in this org, so new codes never collide with
        // them. Codes issued in this call are added as they are made.
        Set<String> generatedCodes = new HashSet<>();
        List<SignUpInvite> existingInvites = findActiveByOrg( orgId, con );
        SignUpConf signUpConf = ServiceLocator.getInstance().getOrgConfigService().getConfigById( signUpConfigId, orgId, ConfigType.SIGNUP_CONFIG, con );

        // Fill the existing codes cache. OTP are our only unique identifier in this case
        if ( !existingInvites.isEmpty() ) {
            Logger.debug( "SignUp: Building the cache to create new SignUp invite(s)" );
            for ( SignUpInvite invite : existingInvites ) {
                generatedCodes.add( invite.getOtp() );
            }
        }
        // With nothing pending there is nothing to start, whatever ids were passed.
        List<SignUpInvite> requestedInvites = findRequestedByOrg( orgId, con );
        if ( requestedInvites.isEmpty() ) {
            Logger.debug( "There are currently no pending requested SignUp invites." );
            return new ArrayList<>();
        }

        // Only ids of requests currently pending in this org are found in this map.
        final Map<Long, SignUpInvite> invitationsMap = new HashMap<>();
        for ( SignUpInvite si : requestedInvites ) {
            invitationsMap.put( si.getId(), si );
        }

        List<SignUpInvite> returnInvites = new ArrayList<>();

        Logger.debug( "SignUp: There were '" + signUpRequestToStart.size() + "' SignUp requests provided to be started." );

        // The username checks below apply only when id reuse is enabled and the username is built
        // from exactly one item named email, ignoring case.
        boolean isUseEmail = false;
        if ( BooleanUtil.isTrue( signUpConf.getEnableIdReuse() ) ) {
            String[] configuredValues = signUpConf.getValueNamesOfSignUpItemsForUsername();
            if ( configuredValues.length == 1 && "email".equalsIgnoreCase( configuredValues[0] ) ) {
                isUseEmail = true;
            }
        }

        for ( Long d : signUpRequestToStart ) {
            if ( isUseEmail ) {
                SignUpInvite request = findById( d, con );
                String email = request.getEmail();
                // A request whose email fails validation, or is already a username in the org, is
                // skipped and left out of the result.
                if ( !validateUsername( email, orgId, requestContext, con ) || !isUsernameUnique( email, orgId, requestContext, con ) ) {
                    Logger.debug( "SignUp: The signup request for the email address '" + email + "' wasn't send because with the current settings the user wouldn't be able to finish the signup." );
                    continue;
                }
            }

            Logger.debug( "SignUp: Starting the SignUp request: " + d );

            SignUpInvite curOfferings = invitationsMap.get( d );
            if ( curOfferings != null ) {

                // create the OTP
                String signUpOTP = generateUniqueCode( generatedCodes, signUpOTPLength );
                curOfferings = updateRequestToInvite( d, signUpOTP, signUpConfigId, orgId, originTypeId, con );
                Logger.debug( "SignUp: Started the SignUp request for: " + curOfferings.getEmail() );
                // Adding the new code keeps later requests in this loop from receiving the same
                // OTP.
                generatedCodes.add( signUpOTP );

            } else {
                Logger.debug( "SignUp: The request (" + d + ") doesn't exist or is not pending anymore." );
                continue;
            }

            returnInvites.add( curOfferings );
        }

        return returnInvites;
    }

    /**
     * Creates signup invites with new otp codes for the given candidates. When the email address is in the database
     * with an active invite that invite will be "reused" for the user.
     *
     * @param inviteCandidates list of the users to be invited to sign up. Collection of {@link PersonContact}s, an empty
     *                         collection will return an empty list.
     * @param signUpOTPLength  the length for the new otp so they can be distinguished
     * @param signUpConfigId   the SignUpConfigId on which the signUp is based on.
     * @param originTypeId     the origin type for the new invites.
     * @param orgId            the Org to which they would be invited to.
     * @return the signup invites for each email.
     */
    public List<SignUpInvite> createInvitesForEmails( @NotNull Collection<PersonContact> inviteCandidates, int signUpOTPLength, Long originTypeId, @NotNull Long signUpConfigId, @NotNull Long orgId, Connection con )
            throws SQLException, ServiceException {

        Objects.requireNonNull( signUpConfigId, "Cannot get signup OTPs for emails. SignUpConfigId is null." );
        Objects.requireNonNull( orgId, "Cannot get signup OTPs for emails. OrgId is null." );

        // Active invites keyed by email, so a candidate whose email already has one reuses it. If
        // several active invites share an email, the last one read wins.
        HashMap<String, SignUpInvite> emailInviteMap = new HashMap<>();
        Set<String> generatedCodes = new HashSet<>();

        List<SignUpInvite> existingInvites = findActiveByOrg( orgId, con );

        // Fill the existing codes cache. OTP are our only unique identifier in this case
        if ( !existingInvites.isEmpty() ) {
            Logger.debug( "SignUp: Building the cache to create new SignUp invite(s)" );
            for ( SignUpInvite i : existingInvites ) {
                generatedCodes.add( i.getOtp() );
                emailInviteMap.put( i.getEmail(), i );
            }
        }

        List<SignUpInvite> returnInvites = new ArrayList<>();

        Logger.debug( "SignUp: There were '" + inviteCandidates.size() + "' unique emails provided to be invited." );

        for ( PersonContact c : inviteCandidates ) {

            String email = c.getEmail();
            // A forbidden character aborts the whole call. Invites already inserted for earlier
            // candidates in this loop are not undone here.
            if ( InputValidator.containsForbiddenChars( email ) ) {
                throw new ServiceException( "The email '" + email + "' contains forbidden characters." );
            }

            Logger.debug( "SignUp: Getting/Creating a SignUp invite for: " + email );
            SignUpInvite signUpInvite = emailInviteMap.get( email );

            if ( signUpInvite == null ) {
                // create a SignUp invite since I don't have one yet
                String signUpOTP = generateUniqueCode( generatedCodes, signUpOTPLength );
                // The new OTP is written back into the candidate object, so the caller can read it
                // from there.
                c.setTitle( signUpOTP );
                signUpInvite = createInvite( signUpOTP, email, c.getFirstName(), c.getLastName(), c.getPhoneNumber(), signUpConfigId, originTypeId, orgId, con );
                Logger.debug( "SignUp: Created a SignUp invite for: " + email );
                generatedCodes.add( signUpOTP );
                // Registering the new invite lets a repeated candidate in the same collection
                // reuse it instead of creating another.
                emailInviteMap.put( email, signUpInvite );
            } else {
                Logger.debug( "SignUp: " + email + "already had a valid invite and it will be reused." );
                // A reused invite keeps its OTP and state. Only its config and modification date
                // change.
                updateConfig( signUpInvite.getId(), signUpConfigId, con );
            }

            returnInvites.add( signUpInvite );
        }

        return returnInvites;
    }

    /**
     * <p><STRONG>Description:</STRONG><br><ul> <li>Deletes the SignUpInvite for the given ID.</li> </ul></p>
     */
    public void deleteInvite( @NotNull Long signUpInviteId, @NotNull Long orgId, Connection connection ) throws ServiceException, SQLException {

        Objects.requireNonNull( orgId, "Can't delete the SignUp invite because orgid is null" );
        Objects.requireNonNull( signUpInviteId, "Can't delete the SignUp invite because signUpInviteId is null" );

        // Filtering on both org and id means an id of another org deletes nothing, and no error is
        // raised.
        SignUpInvite filter = new SignUpInvite();
        filter.setId( signUpInviteId );
        filter.setOrgId( orgId );

        delete( filter, connection );
        Logger.debug( "Deleted the SignUp invite with the id ID:" + signUpInviteId );
    }

    /**
     * <p><STRONG>Description:</STRONG><br><ul> <li>Deletes all SignUpInvites of a Config.</li> </ul></p>
     *
     * @param signUpConfigId the SignUpConfig to which the invite is belonging to.
     */
    public void deleteInvitesForConfig( @NotNull Long signUpConfigId, Connection connection ) throws SQLException, ServiceException {

        Objects.requireNonNull( signUpConfigId, "Can't delete all the SignUp invites for a Config preset because configId is null" );

        SignUpInvite filter = new SignUpInvite();
        // Filtered by config only, so matching invites and requests of every org and state are
        // removed.
        filter.setSignUpConfigId( signUpConfigId );

        long result = delete( filter, connection );
        Logger.debug( "Deleted " + result + " SignUp invites for the SignUp config with the ID:" + signUpConfigId );
    }

    /**
     * Generate a random code check that the generated is unique and if not generate new one.
     *
     * @return the generated unique code
     */
    private static String generateUniqueCode( Set<String> uniqueCodes, int signUpOTPLength ) {

        String signUpOTP;

        // The length is the number of random bytes, and the string length follows from
        // ByteEncoder. The set is only read, so callers must add each returned code themselves. An
        // empty set returns the first code drawn.
        do {
            byte[] randBytes = RequestContext.getSecureRandom().randomBytes( signUpOTPLength );
            signUpOTP = Base64Codec.encodeBase64Url( randBytes );
        } while ( uniqueCodes.contains( signUpOTP ) );

        return signUpOTP;
    }

    /**
     * Delete all the invites of the org.
     */
    public long deleteInvitesForOrg( @NotNull Long orgID, Connection con ) throws SQLException, ServiceException {

        Objects.requireNonNull( orgID, "Can't delete all the SignUp invites for an orgid because orgid is null" );

        SignUpInvite filter = new SignUpInvite();
        // Removes invites and requests of every state and returns the number of deleted rows.
        filter.setOrgId( orgID );

        return delete( filter, con );
    }

    public static boolean isUsernameUnique( String username, Long orgId, RequestContext rc, Connection con ) {
        try {
            // A failed lookup counts as not unique, so the name is treated as taken.
            return OrgTenantHelper.isUsernameUnused( username, orgId, false, con );
        } catch ( WorkflowException e ) {
            Logger.error( e, "Failed to check if this username is unique." );
            return false;
        }
    }

    public static boolean validateUsername( String username, Long orgId, RequestContext rc, Connection con ) {
        try {
            // Only MailException marks the name as invalid. Any other exception from the validator
            // propagates.
            LoginStepBase.getEmailValidator().validate( username, orgId, con );
        } catch ( MailException e ) {
            Logger.debug( "SignUp: The username '" + username + "' is not allowed and no invite will be send. " + e.getMessage() );
            return false;
        }
        return true;
    }

}
