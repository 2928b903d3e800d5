package welroren.secsignerext;

import welroren.bo.Contact;

/**
 * Repository of the contacts.
 */
@RepositoryMarker
public interface ContactRepository extends EntityRepository<Contact> {
}
