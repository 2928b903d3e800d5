/*
 * Carries the account details for creating a database user, plus a connection id, as plain fields
 * that callers fill through the setters before sending. getRequestName returns one fixed request
 * string. getErrorResponse wraps a return code and description in a CreateDbUserResponse, so a
 * failed request of this kind is answered with the matching response type.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public class CreateDbUserRequest extends SecPKIRequest {

    /**
     * Part of the serialized form: changing it makes instances serialized with the old value fail
     * to deserialize through Java serialization.
     */
    private static final long serialVersionUID = 100004L;
    private String userName;
    private String password;
    private String email;
    private String fullName;
    private String orgName;
    private String connectionId;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return this.userName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return this.password;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return this.email;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return this.fullName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getOrgName() {
        return this.orgName;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getConnectionId() {
        return this.connectionId;
    }

    @Override
    public String getRequestName() {
        // The request string is a constant, so every instance reports the same name whatever its
        // fields hold.
        return "welroren.secappserver.pki.ControlSecAppServer.reqCreateDbUser";
    }

    @Override
    public SecPKIResponse getErrorResponse(int retCode, String description) {
        return new CreateDbUserResponse(retCode, description);
    }

}
