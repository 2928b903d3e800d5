package welroren.secsignerext;

/**
 * One CC address of the SMTP signing gateway as the dashboard edits it: copies of signed mails go
 * there.
 */
public class SmtpSignCcTO extends TransferObject {

    private static final long serialVersionUID = 1L;

    private String address;
    private Boolean enabled;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
