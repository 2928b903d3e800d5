package welroren.secsignerext;

/** Service for groups of user types. */
public class UserTypeGroupService {
}
