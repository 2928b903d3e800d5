package welroren.secsignerext;

import welroren.secappserver.archisafe.bo.XaipMetaDataObj;

/**
 * One of the four checks run by NamedSchemaCheck.checkSchemaMatch: the XaipMetaDataObj table.
 */
public class FourthBlSchemaCheck extends NamedSchemaCheck<XaipMetaDataObj> {
    public FourthBlSchemaCheck(RequestContext requestContext, DbSessionConfig dbSessionConfig, String rootName, String lookupName) {
        super(requestContext, dbSessionConfig, rootName, lookupName);
    }

    @Override
    protected XaipMetaDataObj newEntity() {
        return new XaipMetaDataObj();
    }
}
