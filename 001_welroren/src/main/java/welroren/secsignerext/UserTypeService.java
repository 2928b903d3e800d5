package welroren.secsignerext;

/** Service for user types. */
public class UserTypeService {
}
