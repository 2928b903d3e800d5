package welroren.secsignerext;

/**
 * Transfer object for address book contacts.
 */
public final class AddressBookTO extends TransferObject
{
	/** type */
	private final String type;
	/** name of the contact directory */
	private final String sourceId;
	
	public AddressBookTO(ContactResult contact)
	{
		// type is the same for every instance; sourceId is the contact's directory name.
		this.type = "addressbook";
		this.sourceId = contact.getContactDirectoryName();
	}
}
