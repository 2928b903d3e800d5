package welroren.bo;

/**
 * The kinds of contact data of a person, as stored in the type column of the contacts.
 */
public final class ContactType {

	/** The person's own address and phone data. */
	public static final Integer PERSON = 1;
	/** The address the person's mail and goods are shipped to. */
	public static final Integer SHIPPING_ADDRESS = 2;
	/** The person's SecSign ID. */
	public static final Integer SECSIGN_ID = 3;

	private ContactType() {
	}
}
