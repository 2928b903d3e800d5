package welroren.secsignerext;

/** Service for the contacts of an organisation. */
public class OrgContactService {
}
