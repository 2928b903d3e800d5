/*
 * Loads and saves three per-organization mail configurations: SMTP signing, SMTP signature
 * checking and mail admin. It converts between their stored business objects and the transfer
 * objects used by callers. Reads create a default signing or checking config when none exists, and
 * strip secrets from the transfer object before returning it. Updates map the transfer object to a
 * business object, clear the credentials that the chosen auth method does not use, and persist the
 * main row. They then replace its child lists, re-read the result into the organization context,
 * refresh the user context, and broadcast a ConfigUpdateAction for the organization.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.EmailEncrCon;
import welroren.secpki.bo.EmailSignCon;
import welroren.secpki.bo.MailAdminConfig;
import welroren.secpki.bo.SmtpCheckClient;
import welroren.secpki.bo.SmtpCheckConfig;
import welroren.secpki.bo.SmtpSignCc;
import welroren.secpki.bo.SmtpSignClients;
import welroren.secpki.bo.SmtpSignConfig;
import welroren.secpki.bo.SmtpSignDivertTo;
import welroren.secpki.bo.SmtpSignSubjRepl;

/**
 * Business logic functionality around SmtpSign Configuration.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SmtpConfigService {

  /**
   * Supplies organization contexts, server state, the current-user check and refresh. It is also
   * handed to every BL and repository helper that the methods build per call.
   */
  private @Injected RequestContext configManager;
  
  /** database Connection */
  private @Injected Connection connection;
  /**
   * Supplies the organization's sorted encryption conditions, which the signing transfer object
   * exposes and writes back as its BCC recipients.
   */
  private @Injected EmailEncrConService bccRepository;
  /**
   * Supplies the organization's sorted signing conditions, which the signing transfer object
   * exposes and writes back as its divert recipients.
   */
  private @Injected EmailSignConService divertRepository;
  private @Injected MailAdminConfigService mailAdminRepository;
  /**
   * Holds the organization's CC rows, which are always read as a whole and replaced as a whole.
   */
  private @Injected SmtpSignCcRepository ccRepository;


  /**
   * Finds the org's signing config, or creates one, and loads its per-config children by config
   * id. It loads the conditions and CC rows by org id, then copies everything into one transfer
   * object.
   */
  public SmtpSignConfigTO getSmtpSignConfig(@NotNull Long orgId) throws ServiceException, SQLException, SecSignException, ValidationException {
    Objects.requireNonNull(orgId, "Cannot get SMTP sign config. OrgId is null.");
    Logger.trace("Get Smtp Sign Configuration");

    // Each call builds its own helpers from configManager, so no helper state survives between
    // calls.
    final SmtpSignConfigBL signConfigBL = new SmtpSignConfigBL(configManager, null);
    final SmtpSignClientsBL signClientsBL = new SmtpSignClientsBL(configManager, null);
    final SmtpSignDivertToBL divertToBL = new SmtpSignDivertToBL(configManager, null);
    final SmtpSignSubjReplRepository subjReplRepository = new SmtpSignSubjReplRepository(configManager, null);

    //Get
    SmtpSignConfig smtpConfig = signConfigBL.findByOrgId(orgId, connection);
    if (smtpConfig == null) {
      // Creating a default here means the child lookups below always have a config id to query by.
      smtpConfig = signConfigBL.createDefaultForOrg(orgId, connection);
    }
    List<SmtpSignDivertTo> divertTos = divertToBL.findByConfigId(smtpConfig.getId(), connection);
    List<SmtpSignClients> allowedClients = signClientsBL.findByConfigId(smtpConfig.getId(), connection);
    List<SmtpSignSubjRepl> subjReplacements = subjReplRepository.findBySmtpSignConfigId(smtpConfig.getId(), connection);
    List<EmailSignCon> divertRecipients = divertRepository.getSortedConditions(orgId);
    List<EmailEncrCon> bccRecipients = bccRepository.getSortedConditions(orgId);
    List<SmtpSignCc> smtpSignCcs = ccRepository.getAllOfOrg(orgId);
    //Compose into TO
    SmtpSignConfigTO smtpSignConfigTO = TransferObject.copyBOToTO(smtpConfig, new SmtpSignConfigTO());
    // Secrets are removed from the returned transfer object only, not from the stored config.
    smtpSignConfigTO.removeSecrets();
    smtpSignConfigTO.setAllowedClients(allowedClients.stream().map(SmtpSignClients::getClient).collect(Collectors.toList()));
    // Divert rows become a source-to-target map. Two rows a→b and a→c give {a=c}, because
    // HashMap.put keeps the later value for a repeated key.
    smtpSignConfigTO.setDivertTos(divertTos.stream().collect(HashMap::new, (map, divertTo) -> map.put(divertTo.getSourceAddress(), divertTo.getTargetAddress()), HashMap::putAll));
    // Subject replacements are collapsed into a search-to-replacement map the same way, so a
    // repeated search string keeps only its last replacement.
    smtpSignConfigTO.setSubjectReplacements(subjReplacements.stream().collect(HashMap::new, (map, subjRepl) -> map.put(subjRepl.getSearch(), subjRepl.getReplacement()), HashMap::putAll));
    // A null list leaves the transfer object's divert and BCC lists unset, and null elements
    // inside a list are dropped before copying.
    if (divertRecipients != null) {
      smtpSignConfigTO.setDivertRecipients(divertRecipients.stream().filter(Objects::nonNull)
        .map(e -> TransferObject.copyBOToTO(e, new RecipientInfo())).collect(Collectors.toList()));
    }
    if (bccRecipients != null) {
      smtpSignConfigTO.setBccRecipients(bccRecipients.stream().filter(Objects::nonNull)
        .map(e -> TransferObject.copyBOToTO(e, new ConditionDto())).collect(Collectors.toList()));
    }
    // CC recipients are only set when the org has at least one CC row.
    if(!smtpSignCcs.isEmpty()) {
        smtpSignConfigTO.setCcRecipients(smtpSignCcs.stream().filter(Objects::nonNull)
        .map(e -> TransferObject.copyBOToTO(e, new SmtpSignCcTO())).collect(Collectors.toList()));
    }
    return smtpSignConfigTO;
  }
  
  
  
  /**
   * Update SmtpSign configuration.
   */
  public void updateSmtpSignConfig(SmtpSignConfigTO smtpSignConfigTO, @NotNull Long orgId, 
    @NotNull Long userId) throws ServiceException, WorkflowException, SQLException, ValidationException, SecSignException {
    Objects.requireNonNull(orgId, "Cannot update SMTP sign config. OrgId is null.");
    Objects.requireNonNull(orgId, "Cannot update SMTP sign config. UserIdId is null.");
    Logger.trace("Update SmtpSign configuration");

    final SmtpSignConfig smtpSignConfig;
    try {
      Logger.trace("Convert TO to SmtpSignConfig");
      // The transfer object is flattened to a map and mapped onto a fresh BO. A key without a
      // matching column raises ColumnNotFoundException, which is logged and rethrown unchanged.
      smtpSignConfig = AbstractDao.mapToBO(TransferObject.toMap(smtpSignConfigTO), new SmtpSignConfig());
    }
    catch (ColumnNotFoundException e) {
      Logger.error("Could not map updated data to SmtpSignConfig BO: " + e.getMessage());
      throw e;
    }
    // The caller's org id always overrides any org id carried in the transfer object.
    smtpSignConfig.setOrgId(orgId);
    // Credentials are normalized to the auth method. With OAUTH, a username "u" and password "p"
    // from the transfer object are both nulled and only the OAuth config id stays. With NO_AUTH,
    // all three fields are cleared.
    AuthMethod authMethod = AuthMethod.fromCode(smtpSignConfigTO.getAuthMethod());
    switch (authMethod){
      case USERNAME_PASSWORD:
        smtpSignConfig.setPassword(StringUtils.emptyToNull(smtpSignConfig.getPassword())); // may be null - that clears the password then.
        smtpSignConfig.setOauthConfigId((Long)null);
        break;
      case OAUTH:
        smtpSignConfig.setUsername(null);
        smtpSignConfig.setPassword(null);
        break;
      case NO_AUTH:
        smtpSignConfig.setUsername(null);
        smtpSignConfig.setPassword(null);
        smtpSignConfig.setOauthConfigId((Long)null);
        break;
      // Any other method keeps every credential field exactly as mapped.
      default:
        break;
    }

    final SmtpSignConfigBL signConfigBL = new SmtpSignConfigBL(configManager, null);
    final SmtpSignClientsBL signClientsBL = new SmtpSignClientsBL(configManager, null);
    final SmtpSignDivertToBL divertToBL = new SmtpSignDivertToBL(configManager, null);
    final SmtpSignSubjReplRepository subjReplRepository = new SmtpSignSubjReplRepository(configManager, null);
    
    // The id returned by update keys every child list replaced below, so it must be obtained
    // first.
    final Long signConfigId = signConfigBL.update(smtpSignConfig, authMethod, connection);
    // Allowed clients, divert mappings and subject replacements are each replaced as a whole set
    // for this config id. Each of the three must be non-null in the transfer object, since
    // stream() is called on it directly.
    signClientsBL.replaceAll(smtpSignConfigTO.getAllowedClients().stream()
      .map(s -> {
        SmtpSignClients newSignClient = new SmtpSignClients();
        newSignClient.setClient(s);
        return newSignClient;
      }).collect(Collectors.toList()), signConfigId, connection);

    // Because diverts come from a map, each source address can occur in at most one stored row.
    divertToBL.replaceAll(smtpSignConfigTO.getDivertTos().entrySet().stream()
      .map(entry -> {
        SmtpSignDivertTo newSignDivertTo = new SmtpSignDivertTo();
        newSignDivertTo.setSourceAddress(entry.getKey());
        newSignDivertTo.setTargetAddress(entry.getValue());
        return newSignDivertTo;
      }).collect(Collectors.toList()), signConfigId, connection);
    
    subjReplRepository.replaceSubjectReplacements(smtpSignConfigTO.getSubjectReplacements().entrySet().stream()
      .map(entry -> {
        SmtpSignSubjRepl newSignSubjRepl = new SmtpSignSubjRepl();
        newSignSubjRepl.setSearch(entry.getKey());
        newSignSubjRepl.setReplacement(entry.getValue());
        return newSignSubjRepl;
      }).collect(Collectors.toList()), signConfigId, connection);

    // Both condition sets are written with the caller's user id, and the CC list is handled by
    // updateSmtpSignCc.
    divertRepository.updateConditions(smtpSignConfigTO.getDivertRecipients(), orgId, userId);
    bccRepository.updateConditions(smtpSignConfigTO.getBccRecipients(), orgId, userId);
    // CC rows are validated and replaced before the re-read below, so the cached context already
    // sees the new list.
    this.updateSmtpSignCc(orgId, smtpSignConfigTO.getCcRecipients());
    // Re-reading through getSmtpSignConfig caches the stored state, with secrets removed, in the
    // organization context.
    configManager.getOrgContext(orgId).setSmtpSignConfig(getSmtpSignConfig(orgId));
    if(configManager.isOrgOfCurrentUser(orgId, connection)) {
      //If the org where the SMTP config was changed was the org of the logged in user's, reload their context with the new config
      configManager.refresh();
    }
    // Runs after all writes and the context update, broadcasting one ConfigUpdateAction for this
    // org.
    this.applyUpdate(orgId,
	  new ConfigUpdateAction());
  }
  
	/**
	 * Checks every address before anything is deleted, so a rejected list leaves the stored CC
	 * rows untouched. Only after all checks pass are the org's rows deleted and the new ones
	 * inserted.
	 */
	private final void updateSmtpSignCc(@NotNull Long orgId, @NotNull List<SmtpSignCcTO> smtpSignCcs)
		throws SecSignException, WorkflowException {
		Objects.requireNonNull(orgId, "SmtpConfigurationServiceImpl.updateSmtpSignCc: orgId must not be null");
		Objects.requireNonNull(smtpSignCcs, "SmtpConfigurationServiceImpl.updateSmtpSignCc: updatedValues must not be null");
		Set<String> recipientNames = new HashSet<>();
    
		for (SmtpSignCcTO smtpSignCcTO : smtpSignCcs) {
			// A single address containing '<' or '>' rejects the whole list with code 422.
			if (smtpSignCcTO.getAddress().contains("<") || smtpSignCcTO.getAddress().contains(">")) {
				throw new WorkflowException("Display names are not allowed. Please enter the email address"
          + " only, without a display name (e.g. john@example.com instead of \"John Doe\" <john@example.com>).", 422);
			}
			
			if (recipientNames.contains(smtpSignCcTO.getAddress())) {
				throw new WorkflowException("Found at least one duplicate in CC/BCC recipients: " + smtpSignCcTO.getAddress() + ". Duplicates are not allowed.", 422);
			}
			
			recipientNames.add(smtpSignCcTO.getAddress());
		}
    
		// Deleting and inserting are separate repository calls. An empty input list skips
		// insertAll and leaves the org with no CC rows.
		this.ccRepository.deleteAllOfOrg(orgId);
		
		List<SmtpSignCc> newSmtpSignCcs = smtpSignCcs.stream()
    .map(smtpSignCcTO -> {
      // Each new row is stamped with the org id, so the next deleteAllOfOrg removes it.
      SmtpSignCc newSmtpSignCc = TransferObject.convertTOToBO(smtpSignCcTO, new SmtpSignCc());
      newSmtpSignCc.setOrgId(orgId);
      return newSmtpSignCc;
    })
    .collect(Collectors.toList());
    
		if (CollectionUtil.isNotEmpty(newSmtpSignCcs)) {
			this.ccRepository.insertAll(newSmtpSignCcs);
		}
	}
  
  
  
  /**
   * Fetch TO containing SmtpSigcheck Configuration.
   */
  public SmtpCheckConfigTO getSmtpCheckConfig(@NotNull Long orgId) throws ServiceException, SQLException, ValidationException {
    Objects.requireNonNull(orgId, "Cannot get SMTP sig verify config. OrgId is null.");
    Logger.trace("Get SmtpSigcheck configuration");

    final SmtpCheckConfigBL checkConfigBL = new SmtpCheckConfigBL(configManager, null);
    final SmtpCheckClientRepository checkClientsBL = new SmtpCheckClientRepository(configManager, null);
    
    //Get
    SmtpCheckConfig smtpCheckConfig = checkConfigBL.findByOrgId(orgId, connection);
    // As with signing, a missing checking config is created, so the client lookup always has an
    // id.
    if (smtpCheckConfig == null) {
      smtpCheckConfig = checkConfigBL.createDefaultForOrg(orgId, connection);
    }
    List<SmtpCheckClient> allowedClients = checkClientsBL.findBySmtpCheckConfigId(smtpCheckConfig.getId(), connection);
    
    //Compose into TO
    Logger.trace("Convert SmtpCheckConfig and SmtpCheckClients to TO");
    final SmtpCheckConfigTO smtpCheckConfigTO = TransferObject.copyBOToTO(smtpCheckConfig, new SmtpCheckConfigTO());
    // Secrets are removed from the returned transfer object only.
    smtpCheckConfigTO.removeSecrets();
    smtpCheckConfigTO.setAllowedClients(allowedClients.stream().map(SmtpCheckClient::getClient).collect(Collectors.toList()));
    return smtpCheckConfigTO;
  }
  
  
  /**
   * Persist SmtpSigcheck configuration.
   */
  public void updateSmtpCheckConfig(SmtpCheckConfigTO smtpCheckConfigTO,  @NotNull Long orgId) 
    throws ValidationException, ServiceException, SQLException {
    Objects.requireNonNull(orgId, "Cannot update SMTP sig verify config. OrgId is null.");
    Logger.trace("Update SmtpSigcheck configuration");

    final SmtpCheckConfig smtpCheckConfig;
    try {
      Logger.trace("Convert TO to SmtpCheckConfig");
      // Uses the same map-based conversion as the signing update, with the same log-and-rethrow on
      // an unknown column.
      smtpCheckConfig = AbstractDao.mapToBO(TransferObject.toMap(smtpCheckConfigTO), new SmtpCheckConfig());
    }
    catch (ColumnNotFoundException e) {
      Logger.error("Could not map updated data to SmtpCheckConfig BO: " + e.getMessage());
      throw e;
    }

    smtpCheckConfig.setOrgId(orgId);
    // Credentials are normalized by auth method exactly as for the signing config.
    AuthMethod authMethod = AuthMethod.fromCode(smtpCheckConfigTO.getAuthMethod());
    switch (authMethod){
      case USERNAME_PASSWORD:
        smtpCheckConfig.setPassword(StringUtils.emptyToNull(smtpCheckConfig.getPassword()));
        smtpCheckConfig.setOauthConfigId((Long)null);
        break;
      case OAUTH:
        smtpCheckConfig.setUsername(null);
        smtpCheckConfig.setPassword(null);
        break;
      case NO_AUTH:
        smtpCheckConfig.setUsername(null);
        smtpCheckConfig.setPassword(null);
        smtpCheckConfig.setOauthConfigId((Long)null);
        break;
      default:
        break;
    }
    
    final SmtpCheckConfigBL checkConfigBL = new SmtpCheckConfigBL(configManager, null);

    // The returned id is stamped on each client row and also passed as the key whose clients are
    // replaced.
    final Long checkConfigId = checkConfigBL.update(smtpCheckConfig, authMethod, connection);
    
    Logger.trace("Convert allowed clients from TO to SmtpCheckClient list");
    // A null allowed-clients list throws NullPointerException here, after the main config row has
    // already been updated.
    new SmtpCheckClientRepository(configManager, null).replaceSmtpCheckClients(
     smtpCheckConfigTO.getAllowedClients().stream()
     .map(s -> {
       SmtpCheckClient smtpCheckClient = new SmtpCheckClient();
       smtpCheckClient.setSmtpCheckConfigId(checkConfigId);
       smtpCheckClient.setClient(s);
       return smtpCheckClient;
     }).collect(Collectors.toList()),
     checkConfigId, connection
   );

    // The re-read caches the stored checking config, without secrets, in the org context.
    configManager.getOrgContext(orgId).setSmtpCheckConfig(getSmtpCheckConfig(orgId));
    if(configManager.isOrgOfCurrentUser(orgId, connection)) {
      //If the org where the SMTP config was changed was the org of the logged in user's, reload their context with the new config
      configManager.refresh();
    }
    this.applyUpdate(orgId,
	  new ConfigUpdateAction());
  }
  
  /**
   * Fetch TO containing MailAdminConfig Configuration.
   */
  public MailAdminConfigTO getMailAdminConfig(@NotNull Long orgId) throws ServiceException {
    Objects.requireNonNull(orgId, "Cannot get SMTP admin config. OrgId is null.");
    Logger.trace("Get MailAdmin configuration");

    //Get
    MailAdminConfig maAdminConfig = mailAdminRepository.getMailAdminConfig(orgId);
    
    //Compose into TO
    final MailAdminConfigTO maAdminConfigTO = TransferObject.copyBOToTO(maAdminConfig, new MailAdminConfigTO());
    // Secrets are removed from the returned transfer object only.
    maAdminConfigTO.removeSecrets();
    return maAdminConfigTO;
  }

  /**
   * Update MailAdmin configuration in DB with the given TO.
   */
  public void updateMailAdminConfig(MailAdminConfigTO maAdminConfigTO, @NotNull Long orgId) throws ServiceException {
    Objects.requireNonNull(orgId, "Cannot update SMTP admin config. OrgId is null.");
    Logger.trace("Update MailAdmin configuration");

    //Compose into BO
    Logger.trace("Convert TO to MailAdminConfig");
    // Unlike the other two updates, this conversion is a direct TO-to-BO copy with no column
    // mapping step, so no ColumnNotFoundException is caught here.
    final MailAdminConfig maAdminConfig = TransferObject.convertTOToBO(maAdminConfigTO, new MailAdminConfig());

    maAdminConfig.setOrgId(orgId);
    AuthMethod authMethod = AuthMethod.fromCode(maAdminConfigTO.getAuthMethod());
    switch (authMethod){
      case USERNAME_PASSWORD:
        // Credentials are normalized by auth method as in the other updates, before updateAuthType
        // persists them.
        maAdminConfig.setPassword(StringUtils.emptyToNull(maAdminConfig.getPassword()));
        maAdminConfig.setOauthConfigId((Long)null);
        break;
      case OAUTH:
        maAdminConfig.setUsername(null);
        maAdminConfig.setPassword(null);
        break;
      case NO_AUTH:
        maAdminConfig.setUsername(null);
        maAdminConfig.setPassword(null);
        maAdminConfig.setOauthConfigId((Long)null);
        break;
      default:
        break;
    }

    //persist fields via repository
    mailAdminRepository.updateAuthType(maAdminConfig, authMethod);
    configManager.getOrgContext(orgId).setMailAdminConfig(getMailAdminConfig(orgId));
    // Here refresh runs for every org, without the current-user check used by the signing and
    // checking updates.
    configManager.refresh();
    this.applyUpdate(orgId,
      new ConfigUpdateAction());
  }

  /**
   * Wraps the action in a one-element list and hands it to a new broadcaster for the org.
   */
  private final void applyUpdate(Long orgId, ConfigUpdateAction action) {
    new ConfigUpdateBroadcaster().broadcast(orgId, Collections.singletonList(action));
  }
}
