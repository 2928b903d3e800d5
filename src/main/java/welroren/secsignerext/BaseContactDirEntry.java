package welroren.secsignerext;

/**
 * Base of the view models of contact directory entries found by a user search. An entry is keyed
 * by its identifier, the e-mail address.
 */
public abstract class BaseContactDirEntry extends TransferObject {

    private static final long serialVersionUID = 1L;

    private String firstName;

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public abstract String getEmailAddress();

    public abstract String getLastName();

    public abstract String getOrganization();

    /** @return the key of the entry: its e-mail address */
    public String getIdentifier() {
        return getEmailAddress();
    }
}
