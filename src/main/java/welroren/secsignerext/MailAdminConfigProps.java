package welroren.secsignerext;

/**
 * The mail settings of an organization as the server's settings file gives them.
 */
public class MailAdminConfigProps extends MailAdminConfigTO {

    private static final long serialVersionUID = 1L;

    private String escConfig;
    private String escMode;

    public String getEscConfig() {
        return escConfig;
    }

    public void setEscConfig(String escConfig) {
        this.escConfig = escConfig;
    }

    public String getEscMode() {
        return escMode;
    }

    public void setEscMode(String escMode) {
        this.escMode = escMode;
    }
}
