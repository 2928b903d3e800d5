package welroren.secsignerext;

import welroren.bo.EMailGroup;

@UsedBy(value = OrgThemeService.class)
public class EMailGroupDao extends AbstractDao<EMailGroup> {
    /**
     * Rule set built once when the class loads. It maps the three textAlignment properties to the
     * lowercase names registered here.
     */
    private static final FieldMapping.ConversionRules attributeMap = new FieldMapping.ConversionRules();

    static {
        // For example, textAlignmentFooter is paired with textalignfooter.
        FieldMapping.ConversionRules.addRule(attributeMap, "textAlignment", "textalign");
        FieldMapping.ConversionRules.addRule(attributeMap, "textAlignmentFooter", "textalignfooter");
        FieldMapping.ConversionRules.addRule(attributeMap, "textAlignmentSummary", "textalignsummary");
    }

    public EMailGroupDao(RequestContext requestContext, DbSessionConfig dbConf) {
        super(requestContext, dbConf);
    }

    @Override
    protected EMailGroup newEntity() {
        return new EMailGroup();
    }


}
