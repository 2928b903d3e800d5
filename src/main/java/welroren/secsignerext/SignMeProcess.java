package welroren.secsignerext;

import java.util.List;

import welroren.secpki.bo.RemoteSigProv;

/**
 * SignMeProcess is responsible for managing signature process requests to be processed by
 * the sign-me services.
 */
public class SignMeProcess extends SignMeRemoteSigner {

	/**
	 * Static, so the lock is shared by every SignMeProcess in the JVM, not just this instance.
	 */
	private static final Object syncObject = new Object();

	/**
	 * Copies the provider's settings into a new signer. A null provider ends in a
	 * NullPointerException.
	 */
	public static SignMeProcess fromRemoteSigProv(final RemoteSigProv provider) throws ServiceException {
		return new SignMeProcess(
				provider.getUsername(),
				provider.getCertExpiry(),
				provider.getSigHost(), provider.getApiUrl(), 
				provider.getAuthUrl(), provider.getLocalCaPath(), provider.getTrustedCaPath());
	}
    
    /**
     * Creates a new SignMeProcess instance for sign-me storage type. Requires credentials and
     * configuration parameters.
     * @param username sign-me username
     * @param certExpiry the X.509 certificate's expiry date
     * @param sigHost the sign-me signature process server host (URL)
     * @param apiUrl the sign-me API path (URL)
     * @param authUrl the sign-me authentication URL
     * @param localCaPath the local certificate path
     * @param trustedCaPath the trusted certificate path
	 * @throws  ServiceException  if the remote signer can't get created
	 */
    public SignMeProcess(
    	String username,
    	Long certExpiry,
    	String sigHost,
    	String apiUrl,
    	String authUrl,
    	String localCaPath,
    	String trustedCaPath
    ) throws ServiceException {

    	super(username, certExpiry, sigHost, apiUrl, authUrl, 
    			localCaPath, trustedCaPath, null);
    	
    }
    
    /**
     * Query the state of a sign-me signature process.
     * @param procId the signature process ID
     * @param includeHistory the result will include the history of a sign-me process
     * @param includeDocuments the result will include the documents' self hashes
     * @param includeRemoteUser the result will include information about the remote user
     * @param isPooled whether a pooled connection is required
     * @return the state of the sign-me signature process
     * @throws SignMeApiException if the internal sign-me signature state query had issues.
     * @throws WorkflowException if there was a problem communicating with the sign-me service
     */
    public SignatureProcess checkSignMeState (
    		String procId, 
    		boolean includeHistory, 
    		boolean includeDocuments, 
    		boolean includeRemoteUser, 
    		boolean isPooled
    ) throws WorkflowException, SignMeApiException {

        Logger.debug("Checking the sign-me signature process state.");
        
        // The caller picks a pooled or non-pooled session.
        SignMeApiSession session = getOrCreateSession(isPooled);
        
        return session.getSignatureProcess(procId, includeHistory, includeDocuments, includeRemoteUser);
    }
    
    
    /**
     * Cancels a signature process at sign-me.
     * @param procId the signature process ID
     * @throws SignMeApiException from the 'cancel' call
     * @throws WorkflowException if the sign-me service failed
     */
    public void finishSignMe (String procId) throws SignMeApiException, WorkflowException {
    		
        // Cancelling always uses a pooled session, whatever session the process was created on.
        SignMeApiSession session = getOrCreateSession(true);
        session.cancelSignatureProcess(procId);
    }
    
    /**
     * Creates a new signature process.
     * @param name the name of the signature process
     * @param lang the language of the signature process
     * @param hashes the list of all document hashes
     * @param callbacks the callbacks to be sent to the signature process server
     * @param isPooled whether a pooled connection is required
     * @return the state of the created signature process
     * @throws WorkflowException if the sign-me service failed
     * @throws SignMeApiException if the sign-me API call failed
     */
    public SignatureProcess createSignMeProcess (
    		String name, 
    		String lang, 
    		List<HashEntry> hashes,                               
    		SignatureCallbacks callbacks,
    		boolean isPooled
    ) throws WorkflowException, SignMeApiException {
        
        // A null hashes list fails here with a NullPointerException, before any session is opened.
        Logger.info("Creating a sign-me process for " + hashes.size() + " hashes.");
        
        SignMeApiSession session = getOrCreateSession(isPooled);
        
        return session.createSignatureProcess(name, null, lang, hashes, callbacks);
    }
    
    public SignatureProcess createSignMeProcess (
    		String name, 
    		String lang, 
    		List<HashEntry> hashes,                               
    		SignatureCallbacks callbacks) throws WorkflowException, SignMeApiException {
    	
        // This overload always uses a pooled session.
        SignMeApiSession session = getOrCreateSession(true);
        return session.createSignatureProcess(null, name, lang, hashes, callbacks);
    }

    
    /**
     * Request a sign-me authentication challenge and sign it with our
     * seal-me key, then send the signature back to sign-me.
     * @param signMeProcId the signature process ID
     * @param clientId the client ID to be associated with the sealing
     * @param signer the signing unit wrapping the signing key
     * @throws WorkflowException if the challenge/response round failed.
     */
    public void authorizeSealMe (
    		String signMeProcId,
    		String clientId,
    		SigningUnit signer
    ) throws WorkflowException {
    	
    	// Holds the shared lock for the whole challenge/response round, so two rounds never
    	// interleave, even across instances.
    	synchronized (syncObject) {
            
    		try {
	            // Always non-pooled, so both steps of the round run on this one session.
	            SignMeApiSession session = getOrCreateSession(false);
	            runSealMeChallenge (session, signMeProcId, clientId, signer);
	    	} catch (Exception e) {
	    		
	    		// Every failure, including SignMeApiException and runtime errors, reaches the
	    		// caller as a WorkflowException.
	    		throw new WorkflowException("seal-me challenge authorization failed.", e);
	    	}
        }
    }
    
    private final void runSealMeChallenge (
    		SignMeApiSession session,
    		String signMeProcId,
    		String clientId,
    		SigningUnit signer
    ) throws WorkflowException, SignMeApiException {

        // Step 1 must come first: the signed answer is only valid for the challenge this session
        // just received.
        byte[] challenge = requestSealMeChallenge(session, signMeProcId, clientId);
        Logger.trace("Received seal-me process challenge = " + HexUtil.toHex(challenge));
                
        // Process the challenge, then sign the result with the seal-me key: its SHA-256 hash,
        // signed as plain ECDSA r || s, which toX962 turns into DER.
        
        Sha256Digest ebuf = new Sha256Digest();
        ebuf.update(challenge);
        byte[] digest = ebuf.digest();
        
        final byte[] sigChall;
        try {
			// Signing failures are caught here too, not only conversion failures, and both are
			// reported with the same message.
			sigChall = EcdsaVerifier.toX962(signer.sign(challenge, digest, ebuf, false, false, null, true));
		} catch (Exception e) {
			throw new WorkflowException("Could not convert the seal-me process authentication signature to X9.62 format.", e);
		}                
        Logger.trace("Signed seal-me process challenge = " + HexUtil.toHex(sigChall));
        
        // Step 2 must go to the same session that issued the challenge.
        submitSealMeSignature(session, sigChall);
    }
    
    private final byte[] requestSealMeChallenge(
    		SignMeApiSession session,
    		String signMeProcId,
    		String clientId
    ) throws WorkflowException, SignMeApiException  {
    	
        Logger.debug("Authorizing the sign-me process.");
        // authUrl comes from the configuration passed to the constructor.
        return session.authorizeProcess(signMeProcId, authUrl, clientId);
    }
    
    private final void submitSealMeSignature(
    		SignMeApiSession session,
    		final byte[] sigChall
    ) throws WorkflowException, SignMeApiException {
    	Logger.debug("Authorizing the sign-me process, step 2.");                
        session.authorizeProcessStep2(sigChall);
    	
    }
    
    
    
    /**
     * Converts a signer's name into a sign-me process name, with max length of 80 and
     * made up of lowercase letters, digits and the characters &amp; + - . _
     * @param s string to sanitise
     * @param sessionName the session name, to append to the sanitised string.
     * @return a sanitised string.
     */
    public static final String makeSafeName(final String s, final String sessionName) {
        
    	// The result is at most 80 characters long
    	final int max = 80 - sessionName.length() - 1;
        // With sessionName "s1" (2 characters), max is 77, so the result is at most 77 + 1 + 2 =
        // 80 characters. sessionName is appended unsanitised. A sessionName of 80 or more
        // characters makes max negative, and sanitize then throws NegativeArraySizeException.
        return sanitize(s, max) + "_" + sessionName;
    }
    
    private static String sanitize(final String s, final int max) {
        
        // Input beyond max characters is dropped, not shortened by other means.
        final int len = Math.min(max, s.length());
        
        final StringBuilder sb = new StringBuilder(len);
        
        // Each input char yields exactly one output char, so the output length equals len. For
        // example, "Jane Doe!" becomes "jane_doe_".
        for (int i = 0; i < len; i++) {
            
            char c = s.charAt(i);
            
            // Letters and digits of any script are kept. Surrogate halves are not letters, so they
            // become '_'.
            if (Character.isLetterOrDigit(c))
                sb.append(Character.toLowerCase(c));
            else switch (c) {
            
                case '-' : case '&' : case '.': case '_' : case '+':
                    sb.append(c); break;
                default:
                    sb.append('_');
                        
            }
        }
        return sb.toString();
    }

}
