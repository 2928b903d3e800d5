package welroren.secsignerext;

/** Service for the themes of an organisation. */
public class OrgThemeService {
}
