/*
 * Data access for EMailGroup records, built on AbstractDao with a request context and database
 * session settings; newEntity supplies a new EMailGroup as its entity.
 */
package welroren.secsignerext;

import welroren.bo.EMailGroup;

@UsedBy(value = OrgThemeService.class)
public class EMailGroupDao extends AbstractDao<EMailGroup> {
    /**
     * Filled once at class load by the static block, pairing each property name with an alternate
     * lowercase name, e.g. textAlignment with textalign.
     */
    private static final TransferObject.ConversionRules attributeMap = new TransferObject.ConversionRules();

    static {
        TransferObject.ConversionRules.addRule(attributeMap, "textAlignment", "textalign");
        TransferObject.ConversionRules.addRule(attributeMap, "textAlignmentFooter", "textalignfooter");
        TransferObject.ConversionRules.addRule(attributeMap, "textAlignmentSummary", "textalignsummary");
    }

    public EMailGroupDao(RequestContext requestContext, DbSessionConfig dbConf) {
        super(requestContext, dbConf);
    }

    @Override
    protected EMailGroup newEntity() {
        return new EMailGroup();
    }


}
