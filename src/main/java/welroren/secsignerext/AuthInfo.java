package welroren.secsignerext;

/**
 * How a signer or approver authenticated for a step: login name, authentication method, and the
 * address, browser and phone number used.
 */
public class AuthInfo {

    private final String loginName;
    private final Long authMethod;
    private final String ipAddress;
    private final String browserAgent;
    private final String phoneNumber;

    public AuthInfo(String loginName, Long authMethod, String ipAddress, String browserAgent, String phoneNumber) {
        this.loginName = loginName;
        this.authMethod = authMethod;
        this.ipAddress = ipAddress;
        this.browserAgent = browserAgent;
        this.phoneNumber = phoneNumber;
    }

    public String getLoginName() {
        return loginName;
    }

    public Long getAuthMethod() {
        return authMethod;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getBrowserAgent() {
        return browserAgent;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
