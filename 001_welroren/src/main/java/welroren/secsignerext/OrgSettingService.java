package welroren.secsignerext;

/** Service for the settings of an organisation. */
public class OrgSettingService {
}
