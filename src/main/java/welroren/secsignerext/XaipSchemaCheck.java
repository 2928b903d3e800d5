/*
 * Schema check for the XaipCont entity; it supplies only the entity factory that
 * NamedSchemaCheck.matchesSchema compares against the database.
 */
package welroren.secsignerext;

import welroren.secappserver.archisafe.bo.XaipCont;

@RestResource
public class XaipSchemaCheck extends NamedSchemaCheck<XaipCont> {
    public XaipSchemaCheck(RequestContext requestContext, DbSessionConfig dbSessionConfig, String rootName, String lookupName) {
        super(requestContext, dbSessionConfig, rootName, lookupName);
    }

    @Override
    protected XaipCont newEntity() {
        return new XaipCont();
    }
}
