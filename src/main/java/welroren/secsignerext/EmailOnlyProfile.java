package welroren.secsignerext;

import welroren.user.bo.IdProfile;

/**
 * Simple Id profile whose first name is the same as its e-mail address
 */
public class EmailOnlyProfile extends IdProfile {

    private static final long serialVersionUID = 20210406001L;

    /**
     * The last name becomes an empty string rather than null, and the language is cleared.
     */
    public EmailOnlyProfile(String email) {
        setEmailAddress(email);
        setFirstName(email);
        setLastName("");
        setLanguage(null);
    }

}
