/*
 * SecPKIResponse that can carry a user's certificates, the user id and a confirmation flag. These
 * start as null or false and are filled through setters after construction.
 */
package welroren.secsignerext;

import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.UserCertificate;
import welroren.user.bo.UserId;

public class UserCertificateResponse
extends SecPKIResponse {
    private static final long serialVersionUID = 20200522001L;

    private UserCertificate[] certificates;
    private UserId userId;
    /**
     * Starts false, and markConfirmed can only set it to true; nothing here resets it.
     */
    private boolean confirmed;

    public UserCertificateResponse() {
    }

    public UserCertificateResponse(int errorCode,
	    String errorDescription) {
	super(errorCode, errorDescription);
    }

    public void setCertificates(final UserCertificate[] certificates) {
	this.certificates = certificates;
    }

    /**
     * Returns the same array reference that was passed to setCertificates, or null if none was
     * set.
     */
    public UserCertificate[] getCertificates() {
	return this.certificates;
    }

    public void setUserId(final UserId userId) {
	this.userId = userId;
    }

    public UserId getUserId() {
	return this.userId;
    }

    public void markConfirmed() {
	this.confirmed = true;
    }
}
