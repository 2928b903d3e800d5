/*
 * Uses the shared MySQL-family database support for MariaDB, overriding only the reported type
 * number, product name and URL subprotocol.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.SQLException;

public class MariaDbDatabase extends AbstractMySqlDatabase {
	
	protected MariaDbDatabase(ServerSettings prop,
	                        RequestContext requestContext,
	                        String dbJdbcUrl,
	                        String defaultDbUrl) throws SQLException, MalformedURLException, IOException {
		super(prop, requestContext, dbJdbcUrl, defaultDbUrl);
		
	}
	

	/** {@inheritDoc} */
	@Override
	public int getDatabaseType() {
		return 8;
	}

	/** {@inheritDoc} */
	@Override
	public String getProductName() {
		return "MariaDB";
	}
	
	/** {@inheritDoc} */
	@Override
	protected String getUrlSubprotocol(String url) {
		// Always reports "mysql" whatever URL is passed, so MariaDB is addressed like MySQL at the
		// URL level.
		return "mysql";
	}


}
