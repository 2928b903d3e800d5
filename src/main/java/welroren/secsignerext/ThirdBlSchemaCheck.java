package welroren.secsignerext;

import welroren.secappserver.archisafe.bo.XaipMetaDataCat;

/**
 * One of the four checks run by NamedSchemaCheck.checkSchemaMatch: the XaipMetaDataCat table.
 */
public class ThirdBlSchemaCheck extends NamedSchemaCheck<XaipMetaDataCat> {
    public ThirdBlSchemaCheck(RequestContext requestContext, DbSessionConfig dbSessionConfig, String rootName, String lookupName) {
        super(requestContext, dbSessionConfig, rootName, lookupName);
    }

    @Override
    protected XaipMetaDataCat newEntity() {
        return new XaipMetaDataCat();
    }
}
