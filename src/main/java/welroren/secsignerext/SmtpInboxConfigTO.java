/*
 * Carries one organization's SMTP inbox configuration as a serializable transfer object of plain
 * get/set pairs. SmtpInboxListener merges the clients of every stored configuration into one allow
 * list, skipping null lists. It sends a mail to the orgId of the first configuration whose
 * inboxDomain matches the mail's first recipient.
 */
package welroren.secsignerext;

import java.util.List;

/**
 * The SMTP inbox configuration of an organization as the dashboard edits it: the listener of the
 * stored SmtpInboxConfig and the client hosts allowed to deliver to it.
 */
public class SmtpInboxConfigTO extends TransferObject {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long orgId;
    /**
     * SmtpInboxListener.start opens the inbox from the server settings' smtpInbox values, not from
     * the port, bindAddress and listenBacklog fields here.
     */
    private Integer port;
    private String inboxDomain;
    private Integer listenBacklog;
    private String bindAddress;
    private List<String> clients;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getInboxDomain() {
        return inboxDomain;
    }

    public void setInboxDomain(String inboxDomain) {
        this.inboxDomain = inboxDomain;
    }

    public Integer getListenBacklog() {
        return listenBacklog;
    }

    public void setListenBacklog(Integer listenBacklog) {
        this.listenBacklog = listenBacklog;
    }

    public String getBindAddress() {
        return bindAddress;
    }

    public void setBindAddress(String bindAddress) {
        this.bindAddress = bindAddress;
    }

    public List<String> getClients() {
        return clients;
    }

    public void setClients(List<String> clients) {
        this.clients = clients;
    }
}
