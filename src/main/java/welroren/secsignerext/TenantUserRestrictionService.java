package welroren.secsignerext;

/** Service for the user restrictions of a tenant. */
public class TenantUserRestrictionService {
}
