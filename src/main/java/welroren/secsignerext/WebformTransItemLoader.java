/*
 * A data access object for WFormTransItem entities, whose newEntity supplies a fresh empty
 * instance whenever the base class asks for one.
 */
package welroren.secsignerext;

import welroren.webforms.bo.WFormTransItem;

public class WebformTransItemLoader extends AbstractDao<WFormTransItem> {

    public WebformTransItemLoader(RequestContext context, DbSessionConfig dbconfig) {
        super(context, dbconfig);
    }

    @Override
    protected WFormTransItem newEntity() {
        return new WFormTransItem();
    }
}
