package welroren.secsignerext;

import java.net.HttpURLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.PinTanAdmin;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflStepSigner;

/**
 * Handles sending of OTPs by email or SMS and verification of that OTP. Depending on the
 * given parameters it authenticates the signer of the corresponding step or a user who tries to
 * access a portfolio without signing.
 */
public class OtpSendVerifyHandler extends AbstractWorkflowPortfolioPreparer {

    /**
     * OTP requests only send or verify, so loading does nothing.
     */
    @Override
    protected void doGet(RequestContext context, Connection conn) {
       
    	// not needed here
    }

    @Override
    protected void doPost(RequestContext context, Connection conn)
                throws SQLException, ServiceException, WorkflowException {

        // The first path parameter selects the purpose, WorkflowStepAccess or SignatureApproval.
        // The Send or Verify parameter selects the action.
        if (isValidRequest() == false) {
            throw badRequest();
        }

        Long workflowId = null;
        Long accessAllowedForStepId = null;

        // External sessions must echo their secret. Workflow and step ids then come from the
        // session (the portfolio of its signer) instead of from request parameters.
        if (session instanceof ExternalSignerSession) {
            ExternalSignerSession extCurrentUser = (ExternalSignerSession)session;

            String secret = getParameter("secret");
            if (secret == null) {
                throw new WorkflowException("The secret of the external signature portal " +
                        "session must be sent as parameter 'secret'.",
                        HttpURLConnection.HTTP_BAD_REQUEST);
            }

            if (extCurrentUser.getExternalSecret().equals(secret) == false) {
                throw new WorkflowException("The secret of the external signature portal " +
                        "session is different than the secret from the request.",
                        HttpURLConnection.HTTP_BAD_REQUEST);
            }

            workflowId = ((ExternalSignerSession)session).getPortfolioId();
            accessAllowedForStepId = ((ExternalSignerSession)session).getStepId();
        } else {
            workflowId = getLongParameter("Portfolio");
            accessAllowedForStepId = getLongParameter("WorkflowStep");
        }

        String workflowAccessType = getPathSegment(0);

        WorkflPortfolio workflow = loadPortfolio(workflowId);

        WorkflStepSigner workflowSigner = null;
        WorkflPfStep accessAllowedForStep = null;
        Long workflowAccessTypeId = null;

        // Step-independent workflows, and requests without a step, resolve the signer from the
        // request and take the access type from the Type parameter. Otherwise the signer belongs
        // to the step and the access type comes from the step's action below.
        if (BooleanUtil.isTrue(workflow.getStepIndependent()) || accessAllowedForStepId == null) {
            workflowSigner = resolveStepSigner(context, conn);
            workflowAccessTypeId = getLongParameter("Type");
            // Send stores the OTP of these requests without a step id, so lookup and verify do too.
            accessAllowedForStepId = null;
        } else {
            accessAllowedForStep = loadStep(accessAllowedForStepId);

            workflowSigner = ServiceLocator.getInstance().getPortfolioStepService()
                    .findOrCreateStepSigner(workflow, accessAllowedForStep, false);
        }

        String mobilePhoneNr = workflowSigner.getMobilePhoneNr();
        String emailAddress = workflowSigner.getEmailAddress();
        String otp = null;
        
        if (workflowAccessType.equalsIgnoreCase("WorkflowStepAccess")) {
            if (accessAllowedForStep != null) {
                workflowAccessTypeId = new ActionTypeDao(context, null).getAccessTypeId(
                        accessAllowedForStep.getWorkflowActionId(), conn);
            }

            // Reads any OTP already stored for this workflow, step and purpose. Verify needs it to
            // be present.
            otp = getOtpStore().getStepAccessOtp(workflowId, accessAllowedForStepId);
        } else if (workflowAccessType.equalsIgnoreCase("SignatureApproval")) {
            if (accessAllowedForStep != null) {
                workflowAccessTypeId = new ActionTypeDao(context, null).getSigApprovalTypeId(
                        accessAllowedForStep.getWorkflowActionId(), conn);
            }

            otp = getOtpStore().getApprovalOtp(workflowId, accessAllowedForStepId);
        } else {
            throw new WorkflowException("Unknown OTP purpose " + workflowAccessType);
        }
        
        // Neither the Type parameter nor the step's action produced an access type.
        if (workflowAccessTypeId == null) {
        	throw new WorkflowException("No access type was specified.",
        			HttpURLConnection.HTTP_FORBIDDEN);
        }

        // access type 2 is email, 3 is SMS
        if (hasParameter("Send")) {
            if (workflowAccessTypeId.intValue() == 2) {
                sendOtpByEmail(workflowId, accessAllowedForStepId, workflowSigner,
                        context, conn);
            } else if (workflowAccessTypeId.intValue() == 3) {

                sendOtpBySms(workflowId, accessAllowedForStep, mobilePhoneNr, context, conn);
            } else {
                throw new WorkflowException("Unknown OTP send method '" +
                        workflowAccessTypeId + "' was specified as access type.",
                        HttpURLConnection.HTTP_INTERNAL_ERROR);

            }

        } else if (hasParameter("Verify")) {
            // Verify is only possible after a Send has stored an OTP for the same workflow, step
            // and purpose. Otherwise it fails with status 494.
            if (otp == null) {
                throw new WorkflowException("Cannot verify OTP. No OTP sent to user.",
                        494);
            }

            String enteredOtp = getParameter("otp");
            if (workflowAccessTypeId.intValue() == 2) {
                verifyOtpByEmail(workflowId, accessAllowedForStepId, emailAddress,
                        enteredOtp, context, conn);
            } else if (workflowAccessTypeId.intValue() == 3) {

                verifyOtpBySms(workflowId, accessAllowedForStepId, mobilePhoneNr, enteredOtp,
                        context, conn);
            } else {
                throw new WorkflowException("Unknown OTP send method '" +
                        workflowAccessTypeId + "' was specified as access type.",
                        HttpURLConnection.HTTP_INTERNAL_ERROR);
            }

            // The verified access OTP authenticates the signer's session.
            if (workflowAccessType.equalsIgnoreCase("WorkflowStepAccess")) {
                session.markAuthenticated();
            }

        } else {
            throw badRequest();
        }
    }

    /**
     * Send the OTP via email.
     * 
     * @param workflowId  The ID of the workflow.
     * @param signerStepId  The ID of the signer step.
     * @param workflowSigner  The workflow signer.
     * @param context  The SQL query execution info.
     * @param conn  The connection to the DBMS.
     * @throws WorkflowException  On error.
     * @throws SQLException  On error.
     */
    private final void sendOtpByEmail(Long workflowId, Long signerStepId,
            WorkflStepSigner workflowSigner, RequestContext context, Connection conn)
    throws WorkflowException, SQLException {

        WorkflPortfolio workflow = loadPortfolio(workflowId);

        if (StringUtils.isEmpty(workflowSigner.getEmailAddress())) {
            throw new WorkflowException("No email address set to send the OTP.",
                    HttpURLConnection.HTTP_INTERNAL_ERROR);
        }

        // Step-independent workflows send and store the OTP without a step id, matching the SMS
        // path.
        if (BooleanUtil.isTrue(workflow.getStepIndependent())) {
            signerStepId = null;
        }

        String externSignatureUrl = null;
        // External sessions get a link built from their secret. Other users get a link built from
        // workflow, step and SecSign ID name.
        if (session instanceof ExternalSignerSession) {
            ExternalSignerSession extCurrentUser = (ExternalSignerSession)session;
            externSignatureUrl = SignatureUrlBuilder.buildUrl(getOrgId(),
                    extCurrentUser.getExternalSecret(), null);
        } else {
            externSignatureUrl = SignatureUrlBuilder.buildStepUrl(workflow, signerStepId);
        }

        try {
            Map<String, Object> placeholderMapping = new HashMap<String, Object>();
            placeholderMapping.put("SECSIGNID", workflowSigner.getSecSignIdName());
            placeholderMapping.put("USER_NAME", workflowSigner.getSecSignIdName());
            placeholderMapping.put("EMAIL_ADDRESS", workflowSigner.getEmailAddress());
            placeholderMapping.put("FIRSTNAME", workflowSigner.getFirstName());
            placeholderMapping.put("LASTNAME", workflowSigner.getLastName());
            placeholderMapping.put("WORKFLOW_NAME", workflow.getName());
            placeholderMapping.put("EXTERN_SIGNATURE_URL", externSignatureUrl);
            placeholderMapping.put("SIGNATURE_PORTAL_EXT_SIGNATURE_URL", externSignatureUrl);
            placeholderMapping.put("SIGNATURE_PORTAL_SIGNATURE_URL", externSignatureUrl);
            placeholderMapping.put("ID_SERVER_URL", UrlUtils.getServiceUrl(getOrgId()));
            placeholderMapping.put("ID_SERVER_SERVICE_NAME", LocalizerFactory.getTheme(getOrgId()).getServiceName(conn));

            String otp = getEmailValidator().sendOtpEmail(workflowSigner.getEmailAddress(),
                    EMailPatternKind.SIGNATURE_PORTAL_EXTERNAL_SIGNATURE_OTP,
                    placeholderMapping, getOrgId(), conn);

            // Stored only after the mail was sent, so a failed send leaves nothing for Verify to
            // find.
            storeOtp(otp, workflowId, signerStepId);
        } catch (MailException e) {
            throw newException("Cannot send OTP by email", e);
        }
    }

    /**
     * Verify the OTP which was sent via email.
     * 
     * @param workflowId  The ID of the workflow.
     * @param signerStepId  The ID of the signer step.
     * @param email  The email address of the user.
     * @param otp  The OTP which was sent to the user.
     * @param context  The SQL query execution info.
     * @param conn  The connection to the DBMS.
     * @throws WorkflowException  On error.
     */
    private final void verifyOtpByEmail(Long workflowId, Long signerStepId,
            String email, String otp, RequestContext context, Connection conn)
    throws WorkflowException {

        EmailValidator validator = getEmailValidator();

        try {
            if (StringUtils.isEmpty(email) == true) {
                throw new WorkflowException("No email address set to verify the OTP.",
                        HttpURLConnection.HTTP_INTERNAL_ERROR);
            }

            if (validator.isValidEmailOtp(email, otp, getOrgId(), conn) == false) {
                throw new WorkflowException("OTP sent by email is not valid.",
                        495);
            }

            // Removed only after a successful check. An invalid entry throws first and keeps the
            // stored OTP for another try.
            removeOtp(otp, workflowId, signerStepId);
        } catch (MailException e) {
            throw newException("Cannot verify OTP sent by email", e);
        }
    }

    /**
     * Send the OTP via SMS.
     * 
     * @param workflowId  The ID of the workflow.
     * @param accessAllowedForStep  The step for which the access is allowed.
     * @param mobilePhoneNr  The SMS address of the user.
     * @param context  The SQL query execution info.
     * @param conn  The connection to the DBMS.
     * @throws WorkflowException  On error.
     * @throws SQLException  On error.
     */
    private final void sendOtpBySms(Long workflowId, WorkflPfStep accessAllowedForStep,
            String mobilePhoneNr, RequestContext context, Connection conn)
    throws SQLException, WorkflowException {

        WorkflPortfolio workflow = loadPortfolio(workflowId);

        DocumentDao documentDao = new DocumentDao(context, getDatabase());

        // If the document lookup fails, the error is only logged and the names stay null. The SMS
        // is still sent.
        List<String> stepDocumentNames = null;
        try {
            List documentList = documentDao.findByPortfolio(
                    workflow.getId(), false, conn);

            if (BooleanUtil.isTrue(workflow.getStepIndependent()) || accessAllowedForStep == null) {
                stepDocumentNames = ArchiveDownloader.getDocumentList(documentList);
            } else {
                stepDocumentNames = ArchiveDownloader.getDocumentList(ArchiveDownloader.getDocumentList(
                        documentList, workflow, accessAllowedForStep.getId(), true, true,
                        context, conn));
            }
        } catch (SQLException e) {
            Logger.error(e);
        }

        // A LinkedHashMap keeps insertion order, which is the order the shortening loop visits the
        // values in. Spare room from earlier values passes on to later ones.
        Map<String, String> placeholderMapping = new LinkedHashMap<String, String>();
        placeholderMapping.put("%workflowname%", workflow.getName());
        placeholderMapping.put("%servicename%", LocalizerFactory.getTheme(getOrgId()).getServiceName(conn));
        placeholderMapping.put("%documentname%", CollectionUtil.join(stepDocumentNames, ", "));

        if (StringUtils.isEmpty(mobilePhoneNr)) {
            throw new WorkflowException("No phone number set to send the OTP.",
                    HttpURLConnection.HTTP_INTERNAL_ERROR);
        }

        String otpVariable = "%otp%";
        String patternId = null;
        
        String workflowAccessType = getPathSegment(0);
        if (workflowAccessType.equalsIgnoreCase("WorkflowStepAccess")) {
            patternId = "80000610";
        } else if (workflowAccessType.equalsIgnoreCase("SignatureApproval")) {            
            patternId = "80000611";
        } else {
            throw new WorkflowException("Cannot send OTP via SMS as the prupose is unknown: "
                    + workflowAccessType);
        }
        
        EmailValidator validator = getEmailValidator();

        // Default used when the SMS policy sets no minimum PIN length.
        int maxOtpLength = 6;
        try {
            PinTanAdmin pinTanAdmin = validator.getPinTanAdmin(getOrgId(),
                    5, conn);

            if (pinTanAdmin.getMinPinLength() != null) {
                maxOtpLength = pinTanAdmin.getMinPinLength();
            }
        } catch (SQLException e) {
            throw newException("Could not find a policy for SMS OTP. Create one "
                    + "in the password policies first.", e);
        }

        // One SMS may hold 70 characters, as the error message below states.
        int maxLength = 70;

        StringBuilder smsMessage = new StringBuilder(localize(patternId));
        StringUtils.replaceTokens(smsMessage, placeholderMapping, false);

        String smsMessageStr = smsMessage.toString();
        try {
            // shorten the placeholder values so that the message fits into one SMS
            if (smsMessageStr.length() > maxLength) {
                String pattern = localize(patternId);

                // Fixed text is the pattern minus its placeholders. The OTP placeholder is
                // replaced by up to maxOtpLength characters. For example, a 60-character pattern
                // with %otp% (5), %workflowname% (14) and %documentname% (14) leaves 27 fixed
                // characters, so freeMax = 70 - (27 + 6) = 37.
                int fixedLength = pattern.length();
                if (pattern.contains(otpVariable)) {
                    fixedLength -= otpVariable.length();
                }

                Set<String> variables = new LinkedHashSet<String>();
                for (String key : placeholderMapping.keySet()) {
                    if (pattern.contains(key)) {
                        fixedLength -= key.length();

                        variables.add(key);
                    }
                }

                int freeMax = maxLength - (fixedLength + maxOtpLength);
                // Negative means the fixed text plus the OTP alone exceed one SMS.
                if (freeMax < 0) {                 
                    throw new MailException("Cannot send OTP via SMS. The message " +
                            "with pattern id " + patternId + " is to long. " +
                            "SMS message can have a length of 70 characters only.", 500);
                }

                if (variables.isEmpty() == false) {
                    // For example, 37 free characters and 2 variables give 18 each. An 8-character
                    // first value leaves 10 spare, and all of it goes to the last variable,
                    // raising its limit to 28. A 40-character last value is then cut to 25
                    // characters plus "...".
                    int variableMaxLength = freeMax / variables.size();

                    int remainingVars = 1;
                    for (String key : variables) {
                        String value = placeholderMapping.get(key);

                        if (value.length() > variableMaxLength) {
                            value = value.substring(0, variableMaxLength - 3) + "...";
                        } else {
                            int freeSpaceMax = variableMaxLength - value.length();

                            int addDiff = 0;
                            if (remainingVars < variables.size()) {
                                addDiff = freeSpaceMax / (variables.size() - remainingVars);
                            } else {
                                addDiff = freeSpaceMax;
                            }

                            variableMaxLength += addDiff;
                        }
                        placeholderMapping.put(key, value);
                        ++remainingVars;
                    }
                }

                smsMessageStr = StringUtils.replaceTokens(new StringBuilder(localize(patternId)), placeholderMapping, false).toString();
            }
        } catch (MailException e) {
            throw newException("Cannot send OTP via SMS", e);
        } catch (Exception e) {
            Logger.error(e);
        }

        // Final hard cut. With maxOtpLength 6 and the 5-character "%otp%", the message is cut to
        // 70 - (1 + 1) = 68 characters.
        if (smsMessageStr.length() > maxLength) {
            smsMessageStr = smsMessageStr.substring(0, maxLength - (1 + Math.abs(maxOtpLength
                    - otpVariable.length())));
        }

        if (localize(patternId).contains(otpVariable) && smsMessageStr.contains(otpVariable) == false) {
            throw new WorkflowException("Cannot send OTP via SMS. The message with pattern id "
                    + patternId + " is to long.", HttpURLConnection.HTTP_INTERNAL_ERROR);
        }

        try {
            Long secSignId = null;
            // A SecSign ID is looked up only when the session has a user name. A name without a
            // matching ID aborts the send.
            if (session.getUserName() != null) {
                SecSignID secSignIdentity = findSecSignId(session.getUserName(), false, context,
                        conn);

                if (secSignIdentity == null) {
                    Logger.info("No SecSignId could be found for the given username "
                            + session.getUserName());
                    
                    throw new MailException("Cannot send OTP via SMS", 500);
                }

                secSignId = secSignIdentity.getId();
            }

            String emailAddress = null;
            // Only external sessions pass an email address along with the SMS.
            if (BaseSession.isExternalSession(session)) {
                emailAddress = ((ExternalSignerSession)session).getEmail();
            }

            Long orgId = getOrgId();
            PhoneNumber phoneNumber = PhoneNumberParser.parse(mobilePhoneNr);

            // An unparsable number is passed as an empty string. Verification formats the number
            // the same way so both sides match.
            String otp = validator.sendSmsOtp(phoneNumber == null ? "" : phoneNumber.getNumber(),
                    smsMessageStr, otpVariable, secSignId, emailAddress, workflow, accessAllowedForStep,
                    orgId, conn);

            Long signerStepId = null;
            // Same key rule as the email path: step-independent workflows store without a step id.
            if (BooleanUtil.isFalse(workflow.getStepIndependent()) && accessAllowedForStep != null) {
                signerStepId = accessAllowedForStep.getId();
            }
             
            storeOtp(otp, workflowId, signerStepId);
        } catch (MailException e) {
            throw newException("Cannot send OTP via SMS", e);
        }
    }

    /**
     * Verify the OTP which was sent via SMS.
     * 
     * @param workflowId  The ID of the workflow.
     * @param signerStepId  The ID of the signer step.
     * @param mobilePhoneNr  The mobile phone number of the user.
     * @param otp  The OTP which was sent to the user.
     * @param context  The SQL query execution info.
     * @param conn  The connection to the DBMS.
     * @throws WorkflowException  On error.
     */
    private final void verifyOtpBySms(Long workflowId, Long signerStepId,
            String mobilePhoneNr, String otp, RequestContext context, Connection conn)
    throws WorkflowException {

        EmailValidator validator = getEmailValidator();

        try {
            if (StringUtils.isEmpty(mobilePhoneNr) == true) {
                throw new WorkflowException("No phone number set to verify the OTP.",
                        HttpURLConnection.HTTP_INTERNAL_ERROR);
            }

            PhoneNumber phoneNumber = PhoneNumberParser.parse(mobilePhoneNr);            
            // The number is formatted as when sending, so the stored OTP is looked up under the
            // same key.
            if (validator.isValidSmsOtp(phoneNumber == null ? "" : phoneNumber.getNumber(),
                    otp, getOrgId(), conn) == false) {

                throw new WorkflowException("OTP sent via SMS is not valid.",
                        495);
            }

            removeOtp(otp, workflowId, signerStepId);
        } catch (MailException e) {
            throw newException("Cannot verify OTP sent via SMS", e);
        }
    }

    /**
     * Store the OTP in the portfolio or step map depending on the workflow access type.
     * 
     * @param otp  The OTP.
     * @param workflowId  The ID of the workflow.
     * @param signerStepId  The ID of the signer step.
     * @throws WorkflowException  On error.
     */
    private final void storeOtp(String otp, Long workflowId, Long signerStepId) throws WorkflowException {
        // The purpose comes from the first path parameter, as in updateData, so store and remove
        // use the same map.
        String workflowAccessType = getPathSegment(0);
        if (workflowAccessType.equalsIgnoreCase("WorkflowStepAccess")) {
             getOtpStore().storeStepAccessOtp(otp, workflowId, signerStepId);
        } else if (workflowAccessType.equalsIgnoreCase("SignatureApproval")) {
            getOtpStore().storeApprovalOtp(otp, workflowId, signerStepId);
        } else {
            throw new WorkflowException("Unknown OTP purpose " + workflowAccessType);
        }
    }

    /**
     * Remove the OTP in the portfolio or step map depending on the workflow access type.
     * 
     * @param otp  The OTP.
     * @param workflowId  The ID of the workflow.
     * @param signerStepId  The ID of the signer step.
     * @throws WorkflowException  On error.
     */
    private final void removeOtp(String otp, Long workflowId, Long signerStepId)
    throws WorkflowException {

        String workflowAccessType = getPathSegment(0);
        if (workflowAccessType.equalsIgnoreCase("WorkflowStepAccess")) {
            getOtpStore().removeStepAccessOtp(otp, workflowId, signerStepId);
        } else if (workflowAccessType.equalsIgnoreCase("SignatureApproval")) {
            getOtpStore().removeApprovalOtp(otp, workflowId, signerStepId);
        } else {
            throw new WorkflowException("Unknown OTP purpose " + workflowAccessType);
        }
    }

    @Override
    protected void doDelete(RequestContext context, Connection conn)
                throws WorkflowException {

        throw methodNotAllowed();
    }

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        // An external signer's session is authenticated only by the OTP verified here.
        Set<Integer> types = new java.util.HashSet<>(PORTAL_SESSION_TYPES);
        types.add(NO_SESSION);
        return types;
    }

    @Override
    public PatternPage createPage(Connection conn) {

    	// OTP requests are answered through an EditorStrategy on this handler.
    	return new EditorStrategy(this, conn);
    }
}
