package welroren.secsignerext;

import welroren.secappserver.archisafe.bo.XaipDataObj;

/**
 * One of the four checks run by NamedSchemaCheck.checkSchemaMatch: the XaipDataObj table.
 */
public class SecondBlSchemaCheck extends NamedSchemaCheck<XaipDataObj> {
    public SecondBlSchemaCheck(RequestContext requestContext, DbSessionConfig dbSessionConfig, String rootName, String lookupName) {
        super(requestContext, dbSessionConfig, rootName, lookupName);
    }

    @Override
    protected XaipDataObj newEntity() {
        return new XaipDataObj();
    }
}
