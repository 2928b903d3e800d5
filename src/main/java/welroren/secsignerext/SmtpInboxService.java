/*
 * Manages the list of client strings allowed for an organization's SMTP inbox, stored as
 * SmtpInboxClient rows keyed by org id. Reads query by an example object that carries only the org
 * id, and turn repository failures into an empty list. Updates replace the whole list by deleting
 * the org's rows, then inserting new ones. Seeding reads numbered server settings and falls back
 * to two loopback entries when there are none.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.SmtpInboxClient;

/**
 * Business logic functionality around the SmtpInbox clients.
 */
@ScopedBinding(module = ModuleType.IDSERVER, scope = ScopeType.REQUEST)
public class SmtpInboxService {

  private @Injected SmtpInboxClientRepository smtpInboxRepository;
  /**
   * Used only to read the server settings that seed the client list.
   */
  private @Injected RequestContext settingsService;



  /**
   * Gets all SmtpInbox clients of an organization.
   */
  @NotNull
  public List<SmtpInboxClient> getSmtpInboxClients(@NotNull Long orgId) {
    Objects.requireNonNull(orgId, "SmtpInboxClientService.get: orgId must not be null");
    // An example object with only the org id set matches every client of that org.
    final SmtpInboxClient smtpInboxClient = new SmtpInboxClient();
    smtpInboxClient.setOrgId(orgId);
    try {
      return this.smtpInboxRepository.findMatching(smtpInboxClient);
    } catch(SecSignException e) {
      Logger.error(e);
      return new ArrayList<>();
    }
  }
    
  @NotNull
  public List<String> getSmtpInboxClientStrings(@NotNull Long orgId) {
    Objects.requireNonNull(orgId, "SmtpInboxClientService.getAsStringList: orgId must not be null");
    // Keeps the repository's order, and an error also gives an empty list.
    return getSmtpInboxClients(orgId).stream()
      .map(SmtpInboxClient::getClient)
      .collect(Collectors.toList());
  }
  


  /**
   * Adds the inbox clients found in the server properties to the repository.
   */
  public void writePropertiesToDatabase(@NotNull Long orgId) throws SecSignException {
    Objects.requireNonNull(orgId, "SmtpInboxClientService.writePropertiesIntoDatabase: orgId must not be null");
    // Seeding only inserts and never deletes first, unlike updateSmtpInboxClients.
    final List<SmtpInboxClient> newInboxClients = readClientsFromProperties();
    newInboxClients.forEach(client -> client.setOrgId(orgId));
    this.smtpInboxRepository.insertAll(newInboxClients);
  }

  /**
   * Reads inbox clients from server properties; falls back to local addresses if none are found.
   */
  private final List<SmtpInboxClient> readClientsFromProperties() {
    final ServerSettings serverSettings = settingsService.getServerSettings();
    final List<SmtpInboxClient> newInboxClients = new ArrayList<>();
    // Reads indexed settings from 0 upward and stops at the first missing index. With values at 0,
    // 1 and 3, only the first two are read, because the null at index 2 ends the loop.
    int i = 0; 
    boolean propertyFound = true;
    while(propertyFound) {
      String propertyValue = serverSettings.getSmtpInboxClient(i);
      if(propertyValue != null) {
        final SmtpInboxClient newClient = new SmtpInboxClient();
        newClient.setClient(propertyValue);
        newInboxClients.add(newClient);
        i++;
      } else {
        propertyFound = false;
      }
    }
    // With no configured client, the list falls back to the host name localhost and the IPv6
    // loopback address.
    if(newInboxClients.isEmpty()) {
      final SmtpInboxClient localhostv4 = new SmtpInboxClient();
      localhostv4.setClient("localhost");
      newInboxClients.add(localhostv4);
      final SmtpInboxClient localhostv6 = new SmtpInboxClient();
      localhostv6.setClient("0:0:0:0:0:0:0:1");
      newInboxClients.add(localhostv6);
    }
    return newInboxClients;
  }
  
  public void updateSmtpInboxClients(@NotNull List<String> smtpInboxClientStrings, @NotNull Long orgId) 
      throws SecSignException, ServiceException {
    Objects.requireNonNull(smtpInboxClientStrings);
    Objects.requireNonNull(orgId, "SmtpInboxClientService.update: orgId must not be null");
    Logger.trace("Convert allowed clients from TO to SmtpInboxClient list");
    // Every input string, including duplicates, becomes its own row stamped with the org id.
    final List<SmtpInboxClient> inboxClients = smtpInboxClientStrings.stream()
      .map(s -> {
        SmtpInboxClient inboxClient = new SmtpInboxClient();
        inboxClient.setOrgId(orgId);
        inboxClient.setClient(s);
        return inboxClient;
      })
      .collect(Collectors.toList());
    final SmtpInboxClient filter = new SmtpInboxClient();
    filter.setOrgId(orgId);
    // Deleting before inserting keeps old rows from remaining alongside the new list.
    this.smtpInboxRepository.deleteByExample(filter);
    this.smtpInboxRepository.insertAll(inboxClients);

  }
  
  /**
   * Deletes all SmtpInboxClients of the given organization.
   *
   * @param orgId Id of the organization
   * @return Number of SmtpInboxClients deleted
   */
  final long deleteSmtpInboxClients(@NotNull Long orgId) throws SecSignException {
    Objects.requireNonNull(orgId, "SmtpInboxClientService.deleteForSmtpInboxClientId: orgId must not be null");
    final SmtpInboxClient smtpInboxClient = new SmtpInboxClient();
    smtpInboxClient.setOrgId(orgId);
    // Package-private; returns the number of rows the repository reports deleted for the org.
    return smtpInboxRepository.deleteByExample(smtpInboxClient);
  }
}
