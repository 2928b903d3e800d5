package welroren.secsignerext;

/** Service for contingent templates. */
public class ContingentTemplateService {
}
