package welroren.secsignersigg;

import welroren.secsignerext.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.LicenceCounter;

/**
 * This class hosts counters of signature operations, logins and eID identifications.
 * 
 * Counters:
 * <ul>
 * <li> Signature verifications
 * <li> Signed pages
 * <li> Simple signature creations
 * <li> Advanced signature creations
 * <li> Remote identifications
 * <li> eID identifications
 * <li> Advanced seals
 * <li> Qualified seal IDs
 * <li> Qualified signatures
 * <li> Qualified seals
 * <li> Simple, advanced and qualified remote signatures and qualified remote seals
 * </ul>
 */
public final class LicenceCounters
{

    /**
     * Every counter is a pair of fields. The plain field holds the total for the current counting
     * period: the value last read from the database plus all local changes since then. The pending
     * field holds only the changes made since the last synchronizeCounters run. Each sync replaces
     * the total with the stored value and then adds the pending delta, so changes written to the
     * stored row by another writer are picked up without counting local operations twice. Pending
     * values may become negative, for example through countEmailVerification or revertSignedData,
     * and adding them still gives the right total.
     */
    private long signatureVerifications;
    private long pendingSignatureVerifications;

    private long signedPages;
    private long pendingSignedPages;

    private long emailSignatures;
    private long pendingEmailSignatures;

    private long emailVerifications;
    private long pendingEmailVerifications;

    private long loginCounter;
    private long pendingLoginCounter;

    private long secSignIdLogins;
    private long pendingSecSignIdLogins;
    
    private long passwordLogins;
    private long pendingPasswordLogins;
	
	private long fidoLogins;
    private long pendingFidoLogins;
    
    private long totpLogins;
    private long pendingTotpLogins;
    
    private long mailOtpLogins;
    private long pendingMailOtpLogins;
	
	private long smsCount;
    private long pendingSmsCount;

    private long simpleSignatureCreations;
    private long pendingSimpleSignatureCreations;

    private long advancedSignatureCreations;
    private long pendingAdvancedSignatureCreations;

    private long remoteIdentifications;
    private long pendingRemoteIdentifications;

    private long advancedSeals;
    private long pendingAdvancedSeals;

    private long qualifiedSealIds;
    private long pendingQualifiedSealIds;
    
    private long qualifiedSignatures;
    private long pendingQualifiedSignatures;

    private long qualifiedSeals;
    private long pendingQualifiedSeals;

    private long simpleRemoteSignatures;
    private long pendingSimpleRemoteSignatures;

    private long advancedRemoteSignatures;
    private long pendingAdvancedRemoteSignatures;

    private long qualifiedRemoteSignatures;
    private long pendingQualifiedRemoteSignatures;
    
    private long qualifiedRemoteSeals;
    private long pendingQualifiedRemoteSeals;

    private long eIdIdentifications;
    private long pendingEIdIdentifications;

    /**
     * This licence supplies every maximum and the licence date shown in limit messages. It is
     * fixed for the life of the singleton.
     */
    private final Licence licence;

    /**
     * Set once by init and never cleared. Reads and writes go through the static synchronized
     * methods.
     */
    private static LicenceCounters instance;

    /**
     * One field is shared by all counter types, so near-limit notifications to the administrator
     * go out at most once per 24 hours overall, not once per counter. Only checkCounterLimit
     * touches it, and every caller of that method holds this object's monitor.
     */
    private Date lastWarningDate;

    /**
     * Initialises the licence counter system.
     * 
     * @param licence
     *                the currently active licence
     */
    public static synchronized void init (final @NotNull Licence licence)
    {
    	// This is checked before the singleton test, so a null licence never leads to an instance
    	// being assigned.
    	Objects.requireNonNull(licence, "Cannot init licence counters because the licence is null");
    	
        // A second call fails here instead of creating a second instance and a second update
        // thread.
        if (null != instance)
            throw new IllegalStateException("There can only be one instance of LicenceCounters.");

        instance = new LicenceCounters(licence);
        // The thread is started only after instance is assigned. Its first synchronization runs
        // straight away, before its first sleep.
        instance.startUpdateThread();
    }

    
    
    private LicenceCounters (final Licence licence)
    {
        this.licence = licence;
    }

    private final void startUpdateThread ()
    {
        final Runnable runnable = new UpdateTask();
        final Thread thread = new Thread(runnable);
        // The name joins the new thread's short name with the short name of the thread that called
        // init.
        thread.setName("LicCntDb-" + ThreadNames.idOf(thread) + '>' + ThreadNames.currentName());
        Logger.info("Starting licence counters with database update thread " + thread.getName());
        thread.start();
    }

    /**
     * @return the {@link LicenceCounters} singleton.
     */
    public static synchronized @NotNull LicenceCounters getInstance ()
    {
        // Any use before init fails here instead of returning null.
        if (instance == null)
        {
            throw new IllegalStateException("LicenceCounters not initialized");
        }
        return instance;
    }

    /**
     * Counts a signature verification and throws an exception if needed.
     * 
     * @throws LicenceLimitException
     *                 if the licenced maximum was reached
     */
    public synchronized void countSignatureVerification () throws LicenceLimitException
    {
        // Both fields change together under the monitor, so their order does not matter. The total
        // is raised before the check, so a call that pushes it past the maximum still stays
        // counted even though it throws.
        pendingSignatureVerifications++;
        signatureVerifications++;
        checkCounterLimit("signature verification", signatureVerifications, licence.getMaxSignatureVerifications());
    }

    public long getSignatureVerifications ()
    {
        return signatureVerifications;
    }

    /**
     * Counts signed document pages and throws an exception if needed.
     * 
     * @throws LicenceLimitException
     *                 if the licenced maximum was reached
     */
    public synchronized void countSignedPages (final int pageCount) throws LicenceLimitException
    {
        // pageCount is added as given. There is no range check on it here.
        signedPages += pageCount;
        pendingSignedPages += pageCount;
        checkCounterLimit("signed document pages verification", signedPages, licence.getMaxSignedPages());
    }

    public long getSignedPages ()
    {
        return signedPages;
    }

    /**
     * Counts signature operations and throws an exception if needed.
     * 
     * @param signedData
     *                     the SignedData object that was already created (will be used to determine the type of
     *                     signature)
     * @throws LicenceLimitException
     *                 if the licenced maximum was reached
     * @throws ContingentExceededException
     *                 if a user contingent counter was exceeded
     */
    public synchronized void countSignedData (final SignedData signedData, final Long aUserId, final Long anOrgId, final String aNote) throws LicenceLimitException, ContingentExceededException
    {
        // A null SignedData is only logged at debug level, so the caller goes on without any
        // counting.
        if (signedData == null)
        {
            Logger.debug("Can't count signature as SignedData is null");
            return;
        }

        final int numberOfSigners = signedData.getSignerCount();
        if (numberOfSigners > 1)
            Logger.info("There are " + numberOfSigners + " signers in the SignedData.");
        // Each signer is counted with amount 1. A ParseException for one signer is logged and the
        // loop moves on to the next signer. A limit or contingent exception ends the loop and
        // leaves the earlier signers counted.
        for (int i = 0; i < numberOfSigners; i++)
        {
            try
            {
                // as there can be different kinds of signers, the following arrangement follows the associated counter which is automatically
            	// used on the license
                final SignerInfo signerInfo = signedData.getSigner(i);
                
                Logger.info("Trying to increase LC for SignedData for Signer \"" + signerInfo.getSubject() + "\" with Issuer \""
                		+ signerInfo.getIssuer() + "\" on useridid " + aUserId + " and orgid " + anOrgId);
                
                // Seals are never counted here, whether qualified or not; countSealEvent handles
                // them. For signatures, only isQualified decides between the qualified and the
                // advanced counter.
                if (signerInfo.isQualified())
                {
                    if (signerInfo.isSeal())
                    {
                        Logger.info("Not increasing the Licence/Contingent for the SignedData as this is a seal which will be handled by with a SealEvent");
                    }
                    else
                    {
                        increaseQualifiedSignature(1, aUserId, anOrgId, aNote);
                    }
                }
                else
                {                    
                    if (signerInfo.isSeal())
                    {
                        Logger.info("Not increasing the Licence/Contingent for the SignedData as this is a seal which will be handled by with a SealEvent");
                    }
                    else
                    {
                        increaseAdvancedSignature(1, aUserId, anOrgId, aNote);
                    }
                }
            }
            catch (final ParseException ex)
            {
                Logger.error(ex);
                Logger.warn("Can't parse certificate of signature: " + ex.getMessage());
            }
        }
    }
    
    /**
     * Checks the licence counters for {@link SealEvent}s. The counter is checked but not increased during this step.
     * The actual counting will be done later by {@link #countSealEvent(SealEvent, int)} as soon as the seal operation
     * is performed successfully.
     * 
     * If the user contingents are being used for the given {@link SealEvent} then the types of the
     * contingents are also updated already within the delivered and opened SQL connection.
     * 
     */
    public synchronized void checkSealCounter (final @NotNull SealEvent sev, final int amount, final @NotNull Connection conn)
            throws LicenceLimitException, ContingentExceededException
    {
    	 Objects.requireNonNull(sev, "can't check the seal counter as the SealEvent is null");
    	 Objects.requireNonNull(conn, "can't check the seal counter as the connection is null");
    	 
    	 // Zero and negative amounts are rejected. Otherwise the "current + amount" checks below
    	 // could pass with a value at or below the current total.
    	 if (amount < 1)
             throw new IllegalArgumentException("amount must be greater than zero");
    	 
    	 Logger.info("Trying to check LC for " + sev);
    	 
    	final SealEvent.Origin origin = sev.getOrigin();
    	final Long anUserId = sev.getUserId();
    	// For D_TRUST events the signer may be null. It is required only in the branch for other
    	// providers.
    	final SignerInfo signer = sev.getSigner();
    	final Long anOrgId = sev.getOrgId();
    	
        // This holds only the user id until a branch adds a negative delta. Origins other than UI
        // and API add none, so apply then deducts nothing.
        final ContingentUpdate updateAll = new ContingentUpdate();
        updateAll.setUserId(anUserId);
        
    	// first check branded remote seals
    	if (sev.getProvider() == SealEvent.Provider.D_TRUST)
    	{
    		// always checked against the qualified remote seal counter
    		this.checkCounterLimit("qualified remote seal signature creation", qualifiedRemoteSeals + amount, this.licence.getMaxQualifiedRemoteSeals());
    		
    		// then check the combined remote signature counter
    		this.checkCounterLimit("remote signature creation", this.getRemoteSignatureTotal() + amount, this.licence.getMaxRemoteSignatures());
    		
    		// then check the combined local and remote signature counter
    		this.checkCounterLimit("local and remote signature creation", this.getLocalAndRemoteSignatureTotal() + amount, this.licence.getMaxLocalAndRemoteSignatures());

    		// now subtract from the remote seal contingent
            updateAll.setQualifiedRemoteSeals(Long.valueOf(-amount));
    		
    		
    		// end ad branded remote seals
    	}
    	else
    	{
    	    // now we handle all other seals
    	    Objects.requireNonNull(signer, "can't check the seal counter as the signer is null");
    	    	    
    	    // The order of the tests (qualified, then qualified seal ID, then advanced) must stay
    	    // the same as in countSealEvent. That way the counter checked here is the one raised
    	    // later.
    	    if (signer.isQualified())
    	    {
    	        // Each check adds amount to the current value without storing the result. Example:
    	        // qualifiedSeals 98 and a maximum of 100 fail with amount 3 (101 > 100) and pass
    	        // with amount 2 (100).
    	        this.checkCounterLimit("qualified seal signature creation", this.qualifiedSeals + amount, this.licence.getMaxQualifiedSeals());
    	
    	        this.checkCounterLimit("local signature creation", this.getLocalSignatureTotal() + amount, this.licence.getMaxLocalSignatures());
    	
    	        this.checkCounterLimit("local and remote signature creation", this.getLocalAndRemoteSignatureTotal() + amount,
    	                this.licence.getMaxLocalAndRemoteSignatures());
    	        
    	        // UI and API deduct from separate contingent fields. Any other origin leaves the
    	        // contingent untouched in this check.
    	        if (origin == SealEvent.Origin.UI)
    	            updateAll.setQualifiedSealsUi(Long.valueOf(-amount));
    	        else if (origin == SealEvent.Origin.API)
    	            updateAll.setQualifiedSealsApi(Long.valueOf(-amount));
    	        
    	        // end qualified seals
    	    }
    	    else if (signer.isSealIdCertificate() && SealIdChecker.isQualifiedSealId(signer))
    	    {
    	        // checking for a qualified seal id contingent means also checking the local signature contingent
    	                
    	        this.checkCounterLimit("qualified seal id signature creation", this.qualifiedSealIds + amount, this.licence.getMaxQualifiedSealIds());
    	
    	        this.checkCounterLimit("local signature creation", this.getLocalSignatureTotal() + amount, this.licence.getMaxLocalSignatures());
    	
    	        this.checkCounterLimit("local and remote signature creation", this.getLocalAndRemoteSignatureTotal() + amount,
    	                this.licence.getMaxLocalAndRemoteSignatures());
    	
    	        if (origin == SealEvent.Origin.UI)
                    updateAll.setQualifiedSealIdsUi(Long.valueOf(-amount));
            	else if (origin == SealEvent.Origin.API)
                    updateAll.setQualifiedSealIdsApi(Long.valueOf(-amount));
    	        
    	        // end qualified seal IDs
    	    }
    	    else
    	    {
    	      this.checkCounterLimit("advanced seal signature creation", this.advancedSeals + amount,
    	                this.licence.getMaxAdvancedSeals());
    	
    	        this.checkCounterLimit("local signature creation", this.getLocalSignatureTotal() + amount, this.licence.getMaxLocalSignatures());
    	
    	        this.checkCounterLimit("local and remote signature creation", this.getLocalAndRemoteSignatureTotal() + amount,
    	                this.licence.getMaxLocalAndRemoteSignatures());
    	        
    	        if (origin == SealEvent.Origin.UI)
    	            updateAll.setAdvancedSealsUi(Long.valueOf(-amount));
    	        else if (origin == SealEvent.Origin.API)
    	            updateAll.setAdvancedSealsApi(Long.valueOf(-amount));
    	             
    	        // end advanced seals
    	    }

    	}
        
        // now update all the user contingents, also locally for the seal
    	ContingentUpdater.apply(updateAll, anOrgId, conn);
    }
    
    /**
     * Increases seal counters (advanced seals, qualified seals) and throws an exception if needed.
     * 
     * Here we immediately increase the corresponding licence counter in addition to the user contingent counter (if the origin is not BACKGROUND).
     * 
     * @param sev
     *            The SealEvent that should have a seal license counter increased
     * @param amount
     *            The number of seal, increases the contigent counter by the amount of seal found in the {@code sev}
     * @throws LicenceLimitException
     *             if a license maximum value was reached
     * @throws ContingentExceededException
     *             if a user contingent counter was exceeded            
     */
    public synchronized void countSealEvent (final @NotNull SealEvent sev, final int amount) throws LicenceLimitException, ContingentExceededException
    {
        Objects.requireNonNull(sev, "can't increase the seal counter as the SealEvent is null");
        
        // The amount must be at least one, as in checkSealCounter.
        if (amount < 1)
            throw new IllegalArgumentException("amount must be greater than zero");
        
    
        Logger.info("Trying to increase LC for " + sev);
    
        final SealEvent.Origin origin = sev.getOrigin();
        final Long anUserId = sev.getUserId();
        final SignerInfo signer = sev.getSigner();
        final Long anOrgId = sev.getOrgId();
        final String aNote = sev.getNote();        
        
    	// we treat remote branding seals a bit differently
    	if (sev.getProvider() == SealEvent.Provider.D_TRUST)
    	{
    		// D_TRUST events always count as qualified remote seals, whatever the signer or
    		// origin. Unlike the local seal paths, the user contingent is deducted here for every
    		// origin, including BACKGROUND.
    		this.increaseQualifiedRemoteSeal(amount, anUserId, anOrgId, aNote);
    		
    		// end of branded seals, nothing more to do here
    		return;
    	}
        
        // The signer is required only after the D_TRUST return.
        Objects.requireNonNull(signer, "can't increase the seal counter as the signer is null");
        
        // This is the same classification order as in checkSealCounter, so check and count hit the
        // same counter.
        if (signer.isQualified())
        {
            this.increaseQualifiedSeal(amount, anUserId, anOrgId, aNote, origin);
        }
        else if (signer.isSealIdCertificate() && SealIdChecker.isQualifiedSealId(signer))
        {
            this.increaseQualifiedSealId(amount, anUserId, anOrgId, aNote, origin);
        }
        else
        {
            this.increaseAdvancedSeal(amount, anUserId, anOrgId, aNote, origin);
        }                
    }
    
    /**
     * Checks for a signature counter for the given action and throws an exception
     * if needed.
     * Hereby for every contingend, also a checke for the corresponding actionType contingent is made as well.
     * Also the user counter is updated already within the opened connection.
     * 
     * @param actionType
     * @throws LicenceLimitException
     *                 if a license maximum value was reached
     * @throws ContingentExceededException
     *                 if a user contingent counter was exceeded
     */
    public synchronized void consumeSignatureContingent (final int actionType, final int amount,
            final Long anUserId, final Long anOrgId,
            final Connection conn) throws LicenceLimitException, ContingentExceededException
    {
        final ContingentUpdate updateAll = new ContingentUpdate();
        updateAll.setUserId(anUserId);
        
        // This method only checks. The licence counters are not raised here;
        // increaseSignatureCounter or the seal path does that later. Only the user contingent is
        // deducted, through the given connection.
        switch (actionType)
        {
            // simple signature
            case 2:
            // Both action types share the simple signature counter and contingent. Simple
            // signatures are checked only against their own maximum, because they belong to
            // neither the local nor the remote total.
            case 24:
            {

                this.checkCounterLimit("simple signature creation", this.simpleSignatureCreations + amount,
                        this.licence.getMaxSimpleSignatures());

                updateAll.setSimpleSignatures(Long.valueOf(-amount));
                break;
            }

            // advanced signature
            case 3:
            {
                // Local types are checked against their own maximum, the local total and the
                // combined total.
                this.checkCounterLimit("advanced signature creation", this.advancedSignatureCreations + amount,
                        this.licence.getMaxAdvancedSignatures());

                this.checkCounterLimit("local signature creation", this.getLocalSignatureTotal() + amount,
                        this.licence.getMaxLocalSignatures());

                this.checkCounterLimit("local and remote signature creation", this.getLocalAndRemoteSignatureTotal()
                        + amount, this.licence.getMaxLocalAndRemoteSignatures());

                updateAll.setAdvancedSignatures(Long.valueOf(-amount));
                break;
            }
            
            // qualified signature
            case 4:
            {
                this.checkCounterLimit("qualified signature creation", this.qualifiedSignatures + amount,
                        this.licence.getMaxQualifiedSignatures());

                this.checkCounterLimit("local signature creation", this.getLocalSignatureTotal() + amount,
                        this.licence.getMaxLocalSignatures());

                this.checkCounterLimit("local and remote signature creation", this.getLocalAndRemoteSignatureTotal()
                        + amount, this.licence.getMaxLocalAndRemoteSignatures());
                
                updateAll.setQualifiedSignatures(Long.valueOf(-amount));
                
                break;
            }
            
            // advanced remote signature
            case 8:
            {
                // hold at maximum for another counter, also do a check for the local and remote counter
                this.checkCounterLimit("advanced remote signature creation", this.advancedRemoteSignatures + amount,
                        this.licence.getMaxAdvancedRemoteSignatures());

                // Remote types are checked against their own maximum, the remote total and the
                // combined total, but not against the local total.
                this.checkCounterLimit("remote signature creation", this.getRemoteSignatureTotal() + amount,
                        this.licence.getMaxRemoteSignatures());

                this.checkCounterLimit("local and remote signature creation", this.getLocalAndRemoteSignatureTotal()
                        + amount, this.licence.getMaxLocalAndRemoteSignatures());
                
                updateAll.setAdvancedRemoteSignatures(Long.valueOf(-amount));
                
                break;
            }

            // qualified remote signature
            case 9:
            {
                // hold at maximum for another counter, also do a check for the local and remote counter
                this.checkCounterLimit("qualified remote signature creation", this.qualifiedRemoteSignatures + amount,
                        this.licence.getMaxQualifiedRemoteSignatures());

                this.checkCounterLimit("remote signature creation", this.getRemoteSignatureTotal() + amount,
                        this.licence.getMaxRemoteSignatures());

                this.checkCounterLimit("local and remote signature creation", this.getLocalAndRemoteSignatureTotal()
                        + amount, this.licence.getMaxLocalAndRemoteSignatures());
                
                updateAll.setQualifiedRemoteSignatures(Long.valueOf(-amount));
                
                break;
            }
            
            // qualified remote seal
            case 17:
            {
                // hold at maximum for another counter, also do a check for the local and remote counter
                this.checkCounterLimit("qualified remote seal signature creation", this.qualifiedRemoteSeals + amount,
                        this.licence.getMaxQualifiedRemoteSeals());

                this.checkCounterLimit("remote signature creation", this.getRemoteSignatureTotal() + amount,
                        this.licence.getMaxRemoteSignatures());

                this.checkCounterLimit("local and remote signature creation", this.getLocalAndRemoteSignatureTotal()
                        + amount, this.licence.getMaxLocalAndRemoteSignatures());
                
                updateAll.setQualifiedRemoteSeals(Long.valueOf(-amount));
                
                break;
            }
            
            // simple remote signature
            case 18:
            {
                // hold at maximum for another counter, also do a check for the local and remote counter
                this.checkCounterLimit("simple remote signature creation", this.simpleRemoteSignatures + amount,
                        this.licence.getMaxSimpleRemoteSignatures());

                this.checkCounterLimit("remote signature creation", this.getRemoteSignatureTotal() + amount,
                        this.licence.getMaxRemoteSignatures());

                this.checkCounterLimit("local and remote signature creation", this.getLocalAndRemoteSignatureTotal()
                        + amount, this.licence.getMaxLocalAndRemoteSignatures());
                
                updateAll.setSimpleRemoteSignatures(Long.valueOf(-amount));
                
                break;
            }
            
            // Other action types pass without any check. apply still runs, carrying only the user
            // id.
            default:
            {
                // check nothing
            }
        }
        
        ContingentUpdater.apply(updateAll, anOrgId, conn);
    }
    
    /**
     * Checks the licence counters and increases the corresponding licence counter for the given action and amount
     * 
     * @param actionType the type of the SignatureOperation
     * @param amount the amount of contingent units, depending on the actionType
     * @throws LicenceLimitException
     *                 if a license maximum value was reached
     * @throws ContingentExceededException
     *                 if a user contingent counter was exceeded 
     */
	public synchronized void increaseSignatureCounter (final int actionType, final int amount, final Long anUserId,
			final Long anOrgId, final String aNote) throws LicenceLimitException, ContingentExceededException
	{
		// Action types 3 and 4 fall through to default. In this class, advanced and qualified
		// signatures are raised only per signer by countSignedData.
		switch (actionType)
		{
			// simple signature
        	case 2:
        	case 24:
        	{
        		this.increaseSimpleSignature(amount, anUserId, anOrgId, aNote);
        		
        		break;
        	}
        	
        	// simple remote signature
        	case 18:
            {
                this.increaseSimpleRemoteSignature(amount, anUserId, anOrgId, aNote);
                
                break;
            }
            
            // advanced remote signature
            case 8:
            {
                this.increaseAdvancedRemoteSignature(amount, anUserId, anOrgId, aNote);
                
                break;
            }

            // qualified remote signature
            case 9:
            {
                this.increaseQualifiedRemoteSignature(amount, anUserId, anOrgId, aNote);
                
                break;
            }
            
            // qualified remote seal
            case 17:
            {
                Logger.info("Not increasing the Licence/Contingent for WorkflActionTypeBL.QUALIFIED_REMOTE_SEAL as this is a seal which will be handled by with a SealEvent");
                // note that we do not do anything here as the license/contingent counter will be
                // increased during the seal operation
                
                break;
            }
            
            default:
            {
                // no counter increase needed now
            }
		}            
	}
    
    
    
    /**
	 * @return the total local signature count
	 */
	private final long getLocalSignatureTotal()
	{
		// Simple signatures, e-mail signatures and all remote operations are not part of this
		// total. Example: 10 advanced signatures, 5 advanced seals, 0 qualified seal IDs, 3
		// qualified signatures and 2 qualified seals give 20.
		return this.advancedSignatureCreations + this.advancedSeals
				+ this.qualifiedSealIds + this.qualifiedSignatures + this.qualifiedSeals;
	}

	/**
	 * @return the total remote signature and seal count
	 */
	private final long getRemoteSignatureTotal()
	{
		// Qualified remote seals count as remote here. Example: 4 simple, 1 advanced and 2
		// qualified remote signatures plus 3 remote seals give 10.
		return this.simpleRemoteSignatures
				+ this.advancedRemoteSignatures + this.qualifiedRemoteSignatures + this.qualifiedRemoteSeals;
	}

	/**
	 * @return the combined local and remote signature count 
	 */
	private final long getLocalAndRemoteSignatureTotal()
	{
		// Example: a local total of 20 and a remote total of 10 give 30, which is compared with
		// getMaxLocalAndRemoteSignatures.
		final long counter = this.getLocalSignatureTotal() + this.getRemoteSignatureTotal();
		
		return counter;
	}

    /**
     * Counts a simple signature and throws an exception if needed.
     */
    private final synchronized void increaseSimpleSignature (final int amount, final Long anUserId, final Long anOrgId, final String aNote)
            throws LicenceLimitException, ContingentExceededException
    {
        // All increase methods follow the same pattern. First raise the total and the pending
        // field, then check the licence limits, then deduct the user contingent. A
        // LicenceLimitException leaves the raise in place. A ContingentExceededException undoes
        // both fields before it is rethrown. synchronizeCounters needs the same monitor, so no
        // sync can run between the raise and the undo, and the rejected amount never reaches the
        // database.
        simpleSignatureCreations += amount;
        pendingSimpleSignatureCreations += amount;
        checkCounterLimit("simple signature creation", simpleSignatureCreations, licence.getMaxSimpleSignatures());
        
        final ContingentUpdate updateAll = new ContingentUpdate();
        updateAll.setUserId(anUserId);
        updateAll.setSimpleSignatures(Long.valueOf(-amount));
        
        try
        {
        	ContingentUpdater.apply(updateAll, anOrgId, aNote);
        }
        catch (final ContingentExceededException e)
        {
            // roll back
            simpleSignatureCreations -= amount;
            pendingSimpleSignatureCreations -= amount;
            
            // re-throw
            throw e;
        }
    }

    public long getSimpleSignatures ()
    {
        return simpleSignatureCreations;
    }

    /**
     * Counts an advanced signature and throws an exception if needed.
     * 
     * @throws LicenceLimitException
     *                 if a license maximum value was reached
     * @throws ContingentExceededException
     *                 if a user contingent counter was exceeded
     */
    private final synchronized void increaseAdvancedSignature (final int amount, final Long anUserId, final Long anOrgId, final String aNote)
            throws LicenceLimitException, ContingentExceededException
    {
        advancedSignatureCreations += amount;
        pendingAdvancedSignatureCreations += amount;
        checkCounterLimit("advanced signature creation", advancedSignatureCreations, licence.getMaxAdvancedSignatures());
        // getLocalSignatureTotal already includes the raised counter, so no "+ amount" is needed
        // here, unlike in the check methods.
        checkCounterLimit("local signature creation", getLocalSignatureTotal(), licence.getMaxLocalSignatures());
        checkCounterLimit("local and remote signature creation", getLocalAndRemoteSignatureTotal(), licence.getMaxLocalAndRemoteSignatures());

        final ContingentUpdate updateAll = new ContingentUpdate();
        updateAll.setUserId(anUserId);
        updateAll.setAdvancedSignatures(Long.valueOf(-amount));
        
        try
        {
        	ContingentUpdater.apply(updateAll, anOrgId, aNote);
        }
        catch (final ContingentExceededException e)
        {
            // roll back
            advancedSignatureCreations -= amount;
            pendingAdvancedSignatureCreations -= amount;
            // re-throw
            throw e;
        }
    }

    public long getAdvancedSignatures ()
    {
        return advancedSignatureCreations;
    }

    /**
     * Consumes a remote identifications and throws an exception if needed.
     * 
     * @throws LicenceLimitException
     *                 if a license maximum value was reached
     * @throws ContingentExceededException
     *                 if a user contingent counter was exceeded
     */
    public synchronized void consumeRemoteIdentification (final int amount, final Long anUserId, final Long anOrgId,
            final Connection conn) throws LicenceLimitException, ContingentExceededException
    {
    	// This only checks, with "current + amount". remoteIdentifications is left unchanged;
    	// increaseRemoteIdentification raises it later.
    	checkCounterLimit("remote identification", remoteIdentifications + amount, licence.getMaxRemoteIdentifications());
    	
    	final ContingentUpdate updateAll = new ContingentUpdate();
        updateAll.setUserId(anUserId);
        updateAll.setRemoteIdentifications(Long.valueOf(-amount));

    	ContingentUpdater.apply(updateAll, anOrgId, conn);
    }
    
    /**
     * Counts a remote identifications and throws an exception if needed.
     * 
     * @param note
     * 				A note that is passed on with the user contingent update
     * @throws LicenceLimitException
     *                 if a license maximum value was reached
     * @throws ContingentExceededException
     *                 if a user contingent counter was exceeded
     */
    public synchronized void increaseRemoteIdentification (final int amount, final Long anUserId, final Long anOrgId,
            final String note) throws LicenceLimitException, ContingentExceededException
    {
        // Raising before checking lets the final total exceed the maximum when this throws, as in
        // the other count methods.
        remoteIdentifications += amount;
        pendingRemoteIdentifications += amount;
        checkCounterLimit("remote identification", remoteIdentifications, licence.getMaxRemoteIdentifications());
        
        final ContingentUpdate updateAll = new ContingentUpdate();
        updateAll.setUserId(anUserId);
        updateAll.setRemoteIdentifications(Long.valueOf(-amount));
        
        try
        {
            ContingentUpdater.apply(updateAll, anOrgId, note);
        }
        catch (final ContingentExceededException e)
        {
            // roll back
            remoteIdentifications -= amount;
            pendingRemoteIdentifications -= amount;
            // re-throw
            throw e;
        }
    }

    public long getRemoteIdentifications ()
    {
        return remoteIdentifications;
    }
    
    /**
     * Checks the eID identification counter.
     * 
     * @param amount
     * 				It might be possible that we want to check for more than one eID identification
     * @throws LicenceLimitException
     *                 if a license maximum value was reached
     */
    public synchronized void checkEIdIdentification (final int amount) throws LicenceLimitException
    {
    	// This only checks; countEIdIdentification does the counting. eID identifications have no
    	// user contingent.
    	checkCounterLimit("eID identification", eIdIdentifications + amount, licence.getMaxEIdIdentifications());
    }
    
    /**
     * Counts eID identifications and throws an exception if needed.
     * 
     * @throws LicenceLimitException
     *                 if a license maximum value was reached
     */
    public synchronized void countEIdIdentification (final int amount) throws LicenceLimitException
    {
        // There is no contingent step, so nothing is ever undone here. A limit exception leaves
        // the amount counted.
        eIdIdentifications += amount;
        pendingEIdIdentifications += amount;
        checkCounterLimit("eID identification", eIdIdentifications, licence.getMaxEIdIdentifications());
    }

    public long getEIdIdentifications ()
    {
        return eIdIdentifications;
    }

    /**
     * Counts an advanced seal and throws an exception if needed.
     * 
     * @throws LicenceLimitException
     *             if the licenced maximum was reached
     * @throws ContingentExceededException
     *             if a user contingent counter was exceeded
     */
    private final synchronized void increaseAdvancedSeal (final int amount, final Long anUserId, final Long anOrgId, final String note,
                final @NotNull SealEvent.Origin origin) throws LicenceLimitException, ContingentExceededException
    {
    	// The origin is required because the contingent routing below depends on it.
    	Objects.requireNonNull(origin, "origin is null");
    	
        advancedSeals += amount;
        pendingAdvancedSeals += amount;
        checkCounterLimit("advanced seal signature creation", advancedSeals, licence.getMaxAdvancedSeals());
        checkCounterLimit("local signature creation", getLocalSignatureTotal(), licence.getMaxLocalSignatures());
        checkCounterLimit("local and remote signature creation", getLocalAndRemoteSignatureTotal(), licence.getMaxLocalAndRemoteSignatures());
        
        // The licence counters are raised and checked even for BACKGROUND. Only the user
        // contingent is skipped.
        if (origin == SealEvent.Origin.BACKGROUND)
    	{
    		// not consuming the user counter for background seals
            Logger.info("Not consuming the user contingent for the advanced seal as it was triggered by a background job.");
    		return;
    	}
        
    	final ContingentUpdate updateAll = new ContingentUpdate();
    	updateAll.setUserId(anUserId);
        
        // Every origin except API, and BACKGROUND which returned above, deducts the UI contingent.
        if (origin == SealEvent.Origin.API)
            updateAll.setAdvancedSealsApi(Long.valueOf(-amount));
        else
            updateAll.setAdvancedSealsUi(Long.valueOf(-amount));

        try
        {
            ContingentUpdater.apply(updateAll, anOrgId, note);
        }
        catch (final ContingentExceededException e)
        {
            // roll back
            advancedSeals -= amount;
            pendingAdvancedSeals -= amount;

            // re-throw
            throw e;
        }
    }

    public long getAdvancedSeals ()
    {
        return advancedSeals;
    }
    
    /**
     * Counts a qualified seal ID and throws an exception if needed.
     * 
     * @throws LicenceLimitException
     *             if the licenced maximum was reached
     * @throws ContingentExceededException
     *             if a user contingent counter was exceeded
     */
    private final synchronized void increaseQualifiedSealId (final int amount, final Long anUserId, final Long anOrgId, final String note,
            final @NotNull SealEvent.Origin origin) throws LicenceLimitException, ContingentExceededException
    {
        // Same rules as increaseAdvancedSeal: a non-null origin is required, and only BACKGROUND
        // skips the contingent.
        Objects.requireNonNull(origin, "origin is null");
        
        qualifiedSealIds += amount;
        pendingQualifiedSealIds += amount;
        checkCounterLimit("qualified seal id signature creation", qualifiedSealIds, licence.getMaxQualifiedSealIds());
        checkCounterLimit("local signature creation", getLocalSignatureTotal(), licence.getMaxLocalSignatures());
        checkCounterLimit("local and remote signature creation", getLocalAndRemoteSignatureTotal(), licence.getMaxLocalAndRemoteSignatures());
        
        if (origin == SealEvent.Origin.BACKGROUND)
        {
            // not consuming the user counter for background seals
            Logger.info("Not consuming the user contingent for the qualified seal id as it was triggered by a background job.");
            return;
        }
        
        final ContingentUpdate updateAll = new ContingentUpdate();
        updateAll.setUserId(anUserId);
        
        if (origin == SealEvent.Origin.API)
            updateAll.setQualifiedSealIdsApi(Long.valueOf(-amount));
        else
            updateAll.setQualifiedSealIdsUi(Long.valueOf(-amount));

        try
        {
            ContingentUpdater.apply(updateAll, anOrgId, note);
        }
        catch (final ContingentExceededException e)
        {
            // roll back
            qualifiedSealIds -= amount;
            pendingQualifiedSealIds -= amount;

            // re-throw
            throw e;
        }
    }

    public long getQualifiedSealIds ()
    {
        return qualifiedSealIds;
    }
    
    /**
     * Counts a qualified signature and throws an exception if needed.
     * 
     * @throws LicenceLimitException
     *             if the licenced maximum was reached
     * @throws ContingentExceededException
     *             if a user contingent counter was exceeded
     */
    private final synchronized void increaseQualifiedSignature (final int amount, final Long anUserId, final Long anOrgId, final String note)
            throws LicenceLimitException, ContingentExceededException
    {
        // Also reached once per qualified signer from countSignedData, with amount 1.
        qualifiedSignatures += amount;
        pendingQualifiedSignatures += amount;
        checkCounterLimit("qualified signature creation", qualifiedSignatures, licence.getMaxQualifiedSignatures());
        checkCounterLimit("local signature creation", getLocalSignatureTotal(), licence.getMaxLocalSignatures());
        checkCounterLimit("local and remote signature creation", getLocalAndRemoteSignatureTotal(), licence.getMaxLocalAndRemoteSignatures());

        final ContingentUpdate updateAll = new ContingentUpdate();
        updateAll.setUserId(anUserId);
        updateAll.setQualifiedSignatures(Long.valueOf(-amount));

        try
        {
            ContingentUpdater.apply(updateAll, anOrgId, note);
        }
        catch (final ContingentExceededException e)
        {
            // roll back
            qualifiedSignatures -= amount;
            pendingQualifiedSignatures -= amount;
            // re-throw
            throw e;
        }
    }

    public long getQualifiedSignatures ()
    {
        return qualifiedSignatures;
    }

    
    
    /**
     * Counts a qualified seal and throws an exception if needed.
     * 
     * @throws LicenceLimitException
     *             if the licenced maximum was reached
     * @throws ContingentExceededException
     *             if a user contingent counter was exceeded
     */
    private final synchronized void increaseQualifiedSeal (final int amount, final Long anUserId, final Long anOrgId, final String note,
            final @NotNull SealEvent.Origin origin) throws LicenceLimitException, ContingentExceededException
    {
        // Same rules as increaseAdvancedSeal, applied to the qualified seal counter.
        Objects.requireNonNull(origin, "origin is null");
        
        qualifiedSeals += amount;
        pendingQualifiedSeals += amount;
        checkCounterLimit("qualified seal signature creation", qualifiedSeals, licence.getMaxQualifiedSeals());
        checkCounterLimit("local signature creation", getLocalSignatureTotal(), licence.getMaxLocalSignatures());
        checkCounterLimit("local and remote signature creation", getLocalAndRemoteSignatureTotal(), licence.getMaxLocalAndRemoteSignatures());

        if (origin == SealEvent.Origin.BACKGROUND)
        {
            // not consuming the user counter for background seals
            Logger.info("Not consuming the user contingent for the qualified seal as it was triggered by a background job.");
            return;
        }
        
        final ContingentUpdate updateAll = new ContingentUpdate();
        updateAll.setUserId(anUserId);
        
        if (origin == SealEvent.Origin.API)
            updateAll.setQualifiedSealsApi(Long.valueOf(-amount));
        else
            updateAll.setQualifiedSealsUi(Long.valueOf(-amount));

        try
        {
            ContingentUpdater.apply(updateAll, anOrgId, note);
        }
        catch (final ContingentExceededException e)
        {
            // roll back
            qualifiedSeals -= amount;
            pendingQualifiedSeals -= amount;

            // re-throw
            throw e;
        }
    }

    public long getQualifiedSeals ()
    {
        return qualifiedSeals;
    }
    
    /**
     * Counts a remote simple signature and throws an exception if needed.
     */
    private final synchronized void increaseSimpleRemoteSignature (final int amount, final Long anUserId, final Long anOrgId, final String aNote)
            throws LicenceLimitException, ContingentExceededException
    {
        simpleRemoteSignatures += amount;
        pendingSimpleRemoteSignatures += amount;
        checkCounterLimit("simple remote signature creation", simpleRemoteSignatures, licence.getMaxSimpleRemoteSignatures());
        checkCounterLimit("remote signature creation", getRemoteSignatureTotal(), licence.getMaxRemoteSignatures());
        checkCounterLimit("local and remote signature creation", getLocalAndRemoteSignatureTotal(), licence.getMaxLocalAndRemoteSignatures());

        final ContingentUpdate udpateAll = new ContingentUpdate();
        udpateAll.setUserId(anUserId);
        udpateAll.setSimpleRemoteSignatures(Long.valueOf(-amount));
        
        try
        {
            ContingentUpdater.apply(udpateAll, anOrgId, aNote);
        }
        catch (final ContingentExceededException e)
        {
            // roll back
            simpleRemoteSignatures -= amount;
            pendingSimpleRemoteSignatures -= amount;
            // re-throw
            throw e;
        }
    }

    public long getSimpleRemoteSignatures ()
    {
        return simpleRemoteSignatures;
    }

    /**
     * Counts a remote advanced signature and throws an exception if needed.
     */
    private final synchronized void increaseAdvancedRemoteSignature (final int amount, final Long anUserId, final Long anOrgId, final String aNote)
            throws LicenceLimitException, ContingentExceededException
    {
        advancedRemoteSignatures += amount;
        pendingAdvancedRemoteSignatures += amount;
        checkCounterLimit("advanced remote signature creation", advancedRemoteSignatures, licence.getMaxAdvancedRemoteSignatures());
        checkCounterLimit("remote signature creation", getRemoteSignatureTotal(), licence.getMaxRemoteSignatures());
        checkCounterLimit("local and remote signature creation", getLocalAndRemoteSignatureTotal(), licence.getMaxLocalAndRemoteSignatures());

        final ContingentUpdate udpateAll = new ContingentUpdate();
        udpateAll.setUserId(anUserId);
        udpateAll.setAdvancedRemoteSignatures(Long.valueOf(-amount));
        
        try
        {
            ContingentUpdater.apply(udpateAll, anOrgId, aNote);
        }
        catch (final ContingentExceededException e)
        {
            // roll back
            advancedRemoteSignatures -= amount;
            pendingAdvancedRemoteSignatures -= amount;
            // re-throw
            throw e;
        }
    }

    public long getAdvancedRemoteSignatures ()
    {
        return advancedRemoteSignatures;
    }
    
    /**
     * Counts a qualified remote signature and throws an exception if needed.
     * 
     * @throws LicenceLimitException
     *             if the licenced maximum was reached
     * @throws ContingentExceededException
     *             if a user contingent counter was exceeded
     */
    private final synchronized void increaseQualifiedRemoteSignature (final int amount, final Long anUserId, final Long anOrgId, final String note)
            throws LicenceLimitException, ContingentExceededException
    {
        qualifiedRemoteSignatures += amount;
        pendingQualifiedRemoteSignatures += amount;
        checkCounterLimit("qualified remote signature creation", qualifiedRemoteSignatures, licence.getMaxQualifiedRemoteSignatures());
        checkCounterLimit("remote signature creation", getRemoteSignatureTotal(), licence.getMaxRemoteSignatures());
        checkCounterLimit("local and remote signature creation", getLocalAndRemoteSignatureTotal(), licence.getMaxLocalAndRemoteSignatures());

        final ContingentUpdate updateAll = new ContingentUpdate();
        updateAll.setUserId(anUserId);
        updateAll.setQualifiedRemoteSignatures(Long.valueOf(-amount));

        try
        {
            ContingentUpdater.apply(updateAll, anOrgId, note);
        }
        catch (final ContingentExceededException e)
        {
            // roll back
            qualifiedRemoteSignatures -= amount;
            pendingQualifiedRemoteSignatures -= amount;
            // re-throw
            throw e;
        }
    }

    public long getQualifiedRemoteSignatures ()
    {
        return qualifiedRemoteSignatures;
    }
    
    /**
     * Counts a remote seal and throws an exception if needed.
     * 
     * @throws LicenceLimitException
     *             if the licenced maximum was reached
     * @throws ContingentExceededException
     *             if a user contingent counter was exceeded
     */
    private final synchronized void increaseQualifiedRemoteSeal (final int amount, final Long anUserId, final Long anOrgId, final String note)
            throws LicenceLimitException, ContingentExceededException
    {
        // Called only for D_TRUST seal events. Unlike the local seal methods, it has no origin
        // parameter.
        qualifiedRemoteSeals += amount;
        pendingQualifiedRemoteSeals += amount;
        checkCounterLimit("qualified remote seal signature creation", qualifiedRemoteSeals, licence.getMaxQualifiedRemoteSeals());
        checkCounterLimit("remote signature creation", getRemoteSignatureTotal(), licence.getMaxRemoteSignatures());
        checkCounterLimit("local and remote signature creation", getLocalAndRemoteSignatureTotal(), licence.getMaxLocalAndRemoteSignatures());

        final ContingentUpdate updateAll = new ContingentUpdate();
        updateAll.setUserId(anUserId);
        updateAll.setQualifiedRemoteSeals(Long.valueOf(-amount));

        try
        {
            ContingentUpdater.apply(updateAll, anOrgId, note);
        }
        catch (final ContingentExceededException e)
        {
            // roll back
            qualifiedRemoteSeals -= amount;
            pendingQualifiedRemoteSeals -= amount;
            // re-throw
            throw e;
        }
    }

    public long getQualifiedRemoteSeals ()
    {
        return qualifiedRemoteSeals;
    }
    
    /**
     * Reverts the signature counters for the signers of the given SignedData, counts an e-mail signature instead and
     * throws an exception if needed.
     * 
     * @param signedData
     *                     the SignedData object that was already created (will be used to determine the type and number of signatures)
     * @throws LicenceLimitException
     *                 if the licenced maximum was reached
     */
    public synchronized void revertSignedData (final SignedData signedData) throws LicenceLimitException
    {
        if (signedData == null)
        {
            Logger.debug("Can't count signature as SignedData is null");
            return;
        }

        // Each signer lowers exactly one counter, classified as shown. A ParseException skips only
        // that signer. Counters are lowered without any check and may go below zero; a negative
        // pending value is still added correctly at the next sync.
        final int numberOfSigners = signedData.getSignerCount();
        for (int i = 0; i < numberOfSigners; i++)
        {
            try
            {
                final SignerInfo signerInfo = signedData.getSigner(i);
                
                if (signerInfo.isQualified())
                {
                    if (signerInfo.isSeal())
                    {
                        qualifiedSeals--;
                        pendingQualifiedSeals--;
                    }
                    else
                    {                        
                        qualifiedSignatures--;
                        pendingQualifiedSignatures--;
                    }
                }
                else
                {                    
                    if (signerInfo.isSeal())
                    {
                        if (signerInfo.isSealIdCertificate() && SealIdChecker.isQualifiedSealId(signerInfo))
                        {
                            qualifiedSealIds--;
                            pendingQualifiedSealIds--;
                        }
                        else
                        {
                            advancedSeals--;
                            pendingAdvancedSeals--;
                        }
                    }
                    else
                    {
                        advancedSignatureCreations--;
                        pendingAdvancedSignatureCreations--;
                    }
                }
            }
            catch (final ParseException ex)
            {
                Logger.error(ex);
                Logger.warn("Can't parse certificate of signature: " + ex.getMessage());
            }
        }
        
        // One e-mail signature is counted per call, however many signers were reverted. The limit
        // check comes after all the decrements, so if it throws, the reverts stay done.
        emailSignatures++;
        pendingEmailSignatures++;
        checkCounterLimit("e-mail signature creation", emailSignatures, licence.getMaxEmailSignatures());
    }

    public long getEmailSignatures ()
    {
        return emailSignatures;
    }
    
    /**
     * Counts an e-mail verification and throws an exception if needed.
     * 
     * @throws LicenceLimitException
     *                 if the licenced maximum was reached
     */
    public synchronized void countEmailVerification () throws LicenceLimitException
    {
        // This moves one verification from the signature verification counter to the e-mail
        // counter. If a sync ran in between, pendingSignatureVerifications becomes negative, and
        // adding it at the next sync lowers the stored total.
        emailVerifications++;
        pendingEmailVerifications++;
        signatureVerifications--;
        pendingSignatureVerifications--;
        checkCounterLimit("e-mail signature verification", emailVerifications, licence.getMaxEmailVerifications());
    }

    public long getEmailVerifications ()
    {
        return emailVerifications;
    }
    
    public long getLoginCounter ()
    {
    	return loginCounter;
    }
    
    /**
     * Counts a log-in via SecSign ID and throws an exception if needed.
     * 
     * @throws LicenceLimitException
     *                 if the licenced maximum was reached
     */
    public synchronized void countSecSignIdLogin () throws LicenceLimitException
    {
    	// Login counters have no user contingent, so a limit exception leaves the login counted.
    	secSignIdLogins++;
    	pendingSecSignIdLogins++;
    	checkCounterLimit("SecSign ID log-in", secSignIdLogins, licence.getMaxSecSignIdLogins());
    }

    public long getSecSignIdLogins ()
    {
        return secSignIdLogins;
    }
    
    /**
     * Counts a log-in via password and throws an exception if needed.
     * 
     * @throws LicenceLimitException
     *                 if the licenced maximum was reached
     */
    public synchronized void countPasswordLogin () throws LicenceLimitException
    {
    	passwordLogins++;
    	pendingPasswordLogins++;
    	checkCounterLimit("Password log-in", passwordLogins, licence.getMaxPasswordLogins());
    }

    public long getPasswordLogins ()
    {
        return passwordLogins;
    }
    
    /**
     * Counts a log-in via FIDO and throws an exception if needed.
     * 
     * @throws LicenceLimitException
     *                 if the licenced maximum was reached
     */
    public synchronized void countFidoLogin () throws LicenceLimitException
    {
    	fidoLogins++;
    	pendingFidoLogins++;
    	checkCounterLimit("FIDO log-in", fidoLogins, licence.getMaxFidoLogins());
    }

    public long getFidoLogins ()
    {
        return fidoLogins;
    }
    
    /**
     * Counts a log-in via TOTP and throws an exception if needed.
     * 
     * @throws LicenceLimitException
     *                 if the licenced maximum was reached
     */
    public synchronized void countTotpLogin () throws LicenceLimitException
    {
    	totpLogins++;
    	pendingTotpLogins++;
    	checkCounterLimit("TOTP log-in", totpLogins, licence.getMaxTotpLogins());
    }

    public long getTotpLogins ()
    {
        return totpLogins;
    }
    
    /**
     * Counts a log-in via mail OTP and throws an exception if needed.
     * 
     * @throws LicenceLimitException
     *                 if the licenced maximum was reached
     */
    public synchronized void countMailOtpLogin () throws LicenceLimitException
    {
    	mailOtpLogins++;
    	pendingMailOtpLogins++;
    	checkCounterLimit("Mail OTP log-in", mailOtpLogins, licence.getMaxMailOtpLogins());
    }

    public long getMailOtpLogins ()
    {
        return mailOtpLogins;
    }
    
    /**
     * Counts an SMS, checks the SMS counter and updates the user contingent if given.
     * 
     * @throws LicenceLimitException
     *        		if the licenced maximum was reached
     * @throws ContingentExceededException
     *             if a user contingent counter was exceeded
     */
    public synchronized void countSms (final int amount, final Long anUserId, final Long anOrgId, final String aNote)
            throws LicenceLimitException, ContingentExceededException
    {
        smsCount++;
        pendingSmsCount++;
        checkCounterLimit("SMS", smsCount, licence.getMaxSms());
        
        // Without a user id, only the licence counter is raised and no contingent is touched.
        if (anUserId != null)
        {
        	final ContingentUpdate updateAll = new ContingentUpdate();
        	updateAll.setUserId(anUserId);
            updateAll.setSms(Long.valueOf(-amount));
            
            try
            {
                ContingentUpdater.apply(updateAll, anOrgId, aNote);
            }
            catch (final ContingentExceededException e)
            {
                // roll back
                smsCount--;
                pendingSmsCount--;
                // re-throw
                throw e;
            }
        }
        else
            Logger.debug("No user id given for SMS user contingent counter increase.");
    }

    public long getSmsCount ()
    {
        return smsCount;
    }

    /**
     * Checks the given counter against the given maximum and throws an exception if the limit is exceeded.
     */
    private final void checkCounterLimit (final String description, final long count, final long maxCount) throws LicenceLimitException
    {
        // This method is not synchronized itself. Every caller holds this object's monitor, which
        // protects lastWarningDate.
        String warning = null;
        String message = null;

        final Date lizenzDatum = licence.getLicenceDate();
        final Date zeitraumStt = Licence.getCountingPeriodStart();

        // A maximum of zero or less means no limit. Reaching exactly maxCount is still allowed.
        // Example: with a maximum of 1000, a count of 1000 passes and 1001 throws.
        if (maxCount > 0 && count > maxCount)
        {
            // A new formatter is created per call because SimpleDateFormat instances are not
            // thread-safe.
            final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            final String sZeitraumStt = sdf.format(zeitraumStt);
            final String sLizenzatum = sdf.format(lizenzDatum);

            warning = "In the counting period starting on " + sZeitraumStt + " "
                    + count + ' ' + description + "s have been performed. "
                    + "Your license file of " + sLizenzatum + " is valid for up to " + maxCount + ' '
                    + description + "s per year. "
                    + "Please contact WelroRen to extend your license.";
            // Throwing here skips the notification block below, so only the near-limit branch ever
            // notifies the administrator.
            throw new LicenceLimitException(warning);
        }

        // The warning starts at 90 %, compared as a double. With a maximum of 1000, counts from
        // 900 to 1000 warn, since anything above 1000 has already thrown.
        if (maxCount > 0 && count >= 0.9 * maxCount)
        {
        	// oha, hier wird's langsam eng....
            warning = "SecPKI license: " + description + " volume about to be exhausted.";
            
            final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
            final String sZeitraumStt = sdf.format(zeitraumStt);
            final String sLizenzatum = sdf.format(lizenzDatum);
            
            message = "In the counting period starting on " + sZeitraumStt + " "
                    + count + ' ' + description + "s have been performed. "
                    + "Your license file of " + sLizenzatum + " is valid for up to " + maxCount + ' '
                    + description + "s per year. "
                    + "Please contact WelroRen if you wish to extend your license.";
            Logger.warn(message);
        }
        else
        {
            // alles ok
            Logger.debug("Current licence counter of " + description + "s: " + count);
        }

        // 24 * 60 * 60 * 1000 is 86,400,000 ms and fits in an int. The timestamp is set only after
        // a notification is sent.
        if (null != warning && (lastWarningDate == null || System.currentTimeMillis() - lastWarningDate.getTime() > 24 * 60 * 60 * 1000))
        {
        	// notify the administrator at most once a day
            PortalUser.getInstance().notifyAdministrator(warning, message, false);
            lastWarningDate = new Date();
        }
    }

    /**
     * This runs only from UpdateTask, inside its transaction. It holds the same monitor as all
     * counting methods, so no count can slip in between adding the pending values and clearing
     * them.
     */
    private final synchronized void synchronizeCounters (final Connection conn) throws DatabaseException, SQLException, DataException
    {
    	final LicenceCounter licCnt = new LicenceCounter();
    	// is needed if we want to do a versioned update
    	LicenceCounter licCntOld = null;
    	
    	final LicenceCounterStore licCntPs = new LicenceCounterStore(PortalUser.getInstance(), null);
    	// The table holds at most one row. An empty list means there is no row yet and leads to an
    	// insert below.
    	final List<LicenceCounter> licCntList = licCntPs.loadAll(conn);
    	
    	if (!licCntList.isEmpty())
        {
            if (licCntList.size() != 1)
                throw new DatabaseException("Found more than one row in table LicenceCounter.");
            final LicenceCounter licCntDb = licCntList.get(0);
            // Only this branch and the insert set a new reset date.
            final Date lastReset = licCntDb.getLastResetDate();
            
            // get the start of the current licence counter year from licence
            if (lastReset.before(Licence.getCountingPeriodStart()))
            {
                // new year, reset
                Logger.info("The last licence counters reset date was on " + lastReset + " which was before the start of the current licence counting year. "
                        + "Hence, the counters will be reset now.");
                licCnt.setLastResetDate(new Date());

                // Only the totals are zeroed, not the pending fields. Operations made since the
                // last sync are therefore added below and count toward the new period.
                signatureVerifications = 0;
                signedPages = 0;
                
                simpleSignatureCreations = 0;
                advancedSignatureCreations = 0;
                remoteIdentifications = 0;
                eIdIdentifications = 0;
                
                advancedSeals = 0;
                qualifiedSealIds = 0;
                qualifiedSignatures = 0;
                qualifiedSeals = 0;
                
                simpleRemoteSignatures = 0;
                advancedRemoteSignatures = 0;
                qualifiedRemoteSignatures = 0;
                qualifiedRemoteSeals = 0;
                
                emailSignatures = 0;
                emailVerifications = 0;

                loginCounter = 0;
                secSignIdLogins = 0;
                passwordLogins = 0;
                fidoLogins = 0;
	            totpLogins = 0;
	            mailOtpLogins = 0;
                
                smsCount = 0;
            }
            else
            {
                // Totals are replaced by the stored values, not added to them. Local changes
                // survive only through the pending fields.
                signatureVerifications = licCntDb.getSignatureVerifications();
                signedPages = licCntDb.getSignedPages();
                
                simpleSignatureCreations = licCntDb.getSimpleSignatures();
                advancedSignatureCreations = licCntDb.getAdvancedSignatures();
                remoteIdentifications = licCntDb.getRemoteIdentifications();
                eIdIdentifications = licCntDb.getEIdIdentifications();
                
                advancedSeals = licCntDb.getAdvancedSeals();
                qualifiedSealIds = licCntDb.getQualifiedSealIds();
                qualifiedSignatures = licCntDb.getQualifiedSignatures();
                qualifiedSeals = licCntDb.getQualifiedSeals();
                
                simpleRemoteSignatures = licCntDb.getSimpleRemoteSignatures();
                advancedRemoteSignatures = licCntDb.getAdvancedRemoteSignatures();
                qualifiedRemoteSignatures = licCntDb.getQualifiedRemoteSignatures();
                qualifiedRemoteSeals = licCntDb.getQualifiedRemoteSeals();
                
                emailSignatures = licCntDb.getEmailSignatures();
                emailVerifications = licCntDb.getEmailVerifications();
                
                loginCounter = licCntDb.getLogins();
                secSignIdLogins = licCntDb.getSecSignIdLogins();
                passwordLogins = licCntDb.getPasswordLogins();
                fidoLogins = licCntDb.getFidoLogins();
	            totpLogins = licCntDb.getTotpLogins();
	            mailOtpLogins = licCntDb.getMailOtpLogins();
                
                smsCount = licCntDb.getSmsCount();
            }
            
            // create old object for versioned update of db row
            licCntOld = new LicenceCounter();
        }

    	// update counter with pending values
    	signatureVerifications += pendingSignatureVerifications;
		// With an empty table the totals are not reloaded. The in-memory totals, zero right after
		// startup, plus pending become the first row.
		signedPages += pendingSignedPages;
    	
    	simpleSignatureCreations += pendingSimpleSignatureCreations;
    	advancedSignatureCreations += pendingAdvancedSignatureCreations;
    	remoteIdentifications += pendingRemoteIdentifications;
    	eIdIdentifications += pendingEIdIdentifications;
    	
    	advancedSeals += pendingAdvancedSeals;
    	qualifiedSealIds += pendingQualifiedSealIds;
    	qualifiedSignatures += pendingQualifiedSignatures;
    	qualifiedSeals += pendingQualifiedSeals;
    	
    	simpleRemoteSignatures += pendingSimpleRemoteSignatures;
    	advancedRemoteSignatures += pendingAdvancedRemoteSignatures;
    	qualifiedRemoteSignatures += pendingQualifiedRemoteSignatures;
    	qualifiedRemoteSeals += pendingQualifiedRemoteSeals;
        
    	emailSignatures += pendingEmailSignatures;
        emailVerifications += pendingEmailVerifications;
        
        loginCounter += pendingLoginCounter;
        secSignIdLogins += pendingSecSignIdLogins;
        passwordLogins += pendingPasswordLogins;
        fidoLogins += pendingFidoLogins;
		totpLogins += pendingTotpLogins;
		mailOtpLogins += pendingMailOtpLogins;
        
        smsCount += pendingSmsCount;
        
        // reset pending counter
        pendingSignatureVerifications = 0;
        // Pending fields are cleared right after being added, while the monitor is still held.
        pendingSignedPages = 0;
        
        pendingSimpleSignatureCreations = 0;
        pendingAdvancedSignatureCreations = 0;
        pendingRemoteIdentifications = 0;
        pendingEIdIdentifications = 0;
        pendingSmsCount = 0;
        
        pendingAdvancedSeals = 0;
        pendingQualifiedSealIds = 0;
        pendingQualifiedSignatures = 0;
        pendingQualifiedSeals = 0;
        
        pendingSimpleRemoteSignatures = 0;
        pendingAdvancedRemoteSignatures = 0;
        pendingQualifiedRemoteSignatures = 0;
        pendingQualifiedRemoteSeals = 0;
        
        pendingEmailSignatures = 0;
        pendingEmailVerifications = 0;
        
        pendingLoginCounter = 0;
        pendingMailOtpLogins = 0;
		pendingSecSignIdLogins = 0;
		pendingFidoLogins = 0;
		pendingTotpLogins = 0;
		pendingPasswordLogins = 0;

		// update database with all values
		licCnt.setSignatureVerifications(signatureVerifications);
		licCnt.setSignedPages(signedPages);
	
		licCnt.setSimpleSignatures(simpleSignatureCreations);
		licCnt.setAdvancedSignatures(advancedSignatureCreations);
		licCnt.setRemoteIdentifications(remoteIdentifications);
		licCnt.setEIdIdentifications(eIdIdentifications);
	
		licCnt.setAdvancedSeals(advancedSeals);
		licCnt.setQualifiedSealIds(qualifiedSealIds);
		licCnt.setQualifiedSignatures(qualifiedSignatures);
		licCnt.setQualifiedSeals(qualifiedSeals);
	
		licCnt.setSimpleRemoteSignatures(simpleRemoteSignatures);
		licCnt.setAdvancedRemoteSignatures(advancedRemoteSignatures);
		licCnt.setQualifiedRemoteSignatures(qualifiedRemoteSignatures);
		licCnt.setQualifiedRemoteSeals(qualifiedRemoteSeals);

		licCnt.setEmailSignatures(emailSignatures);
		licCnt.setEmailVerifications(emailVerifications);
		
		licCnt.setLogins(loginCounter);
		licCnt.setSecSignIdLogins(secSignIdLogins);
		licCnt.setPasswordLogins(passwordLogins);
		licCnt.setFidoLogins(fidoLogins);
		licCnt.setTotpLogins(totpLogins);
		licCnt.setMailOtpLogins(mailOtpLogins);
		
		licCnt.setSmsCount(smsCount);
		
        // increase the version number on every update
		licCnt.setVersion(1L);
        
        if (null == licCntOld)
        {
            // create new entry
            Logger.info("Creating new licence counters.");
            licCnt.setLastResetDate(new Date());
            // A new row takes the current time as its reset date.
            licCntPs.insert(licCnt, conn);
        }
        else
        {
            // update existing entry, version number will be checked
            final long recordsUpdated = licCntPs.update(licCnt, licCntOld, conn);
            // Exactly one row must change. Otherwise the DatabaseException reaches UpdateTask,
            // which rolls back the transaction.
            if (1L != recordsUpdated)
                throw new DatabaseException("The update in table LicenceCounter has changed " + recordsUpdated + " rows.");
        }
    }
    
    /**
     * Periodically updates the database counters.
     */
    class UpdateTask implements Runnable
    {
        @Override
        public void run ()
        {
            // The loop never ends. The interval is read again from the configuration each round,
            // so a change takes effect after the current sleep. The sync runs first and the sleep
            // follows.
            for (;;)
            {
                final PortalUser pUser = PortalUser.getInstance();
                final long sleepTime = pUser.getConfiguration().getLicenceCounterUpdateInterval();
                final ConnectionPool dataSource = pUser.getConnectionPool();
                Connection conn = null;
                try
                {
                    conn = dataSource.getConnection();
                    // With auto-commit off, the load and the insert or update form one
                    // transaction. It is committed only if synchronizeCounters returns normally.
                    conn.setAutoCommit(false);

                    synchronizeCounters(conn);
                    conn.commit();
                }
                catch (final Exception ex)
                {
                    // Every exception, including runtime ones, is caught here so the loop keeps
                    // running.
                    Logger.error(ex, "Rollback licence counter update due to");
                    try
                    {
                        dataSource.rollback(conn, ex);
                    }
                    catch (final SQLException ex1)
                    {
                        Logger.error(ex1, "Rollback licence counter update failed");
                    }
                }
                finally
                {
                    try
                    {
                        // Release runs even when getConnection failed and conn is still null. Any
                        // error is only logged.
                        dataSource.release(conn);
                    }
                    catch (final Exception ex)
                    {
                        Logger.error(ex);
                    }
                }

                
                // sleepTime is in milliseconds. An interrupt is only logged and the loop goes on,
                // so interrupting does not stop this thread.
                try {Thread.sleep(sleepTime);} 
                catch (InterruptedException ex)
                {
                	// should never happen, but log anyway
                	Logger.error(ex, "Licence counter update interrupted during sleep");
                }
            }
        }
    }
    
}
