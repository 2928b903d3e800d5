package welroren.secsignerext;

import java.sql.Connection;

/**
 * A {@code FidoConformancePage} has to be used to display the FIDO conformation page setup.
 */
public class FidoConformancePage extends AdminPage {
	private String companyName;

	/**
	 * Creates a new {@code FidoConformancePage} that will process incoming
	 * requests.
	 * 
	 * @param companyName    the company name to display
	 * @param requestHandler the servlet used to generate the output
	 * @param connection     the JDBC connection used to access the database
	 */
	public FidoConformancePage(String companyName, BaseRequestHandler requestHandler, Connection connection) {
		/* Call the super constructor */
		super(requestHandler, "fido_conformance_test_interop_webapp.html", connection);

		/* Fill member fields */
		this.companyName = companyName;
	}

	/**
	 * Fills the placeholders in the pattern.
	 * 
	 * @param output the output stream
	 */
	@Override
	protected void fillPlaceholders(StringBuilder output) {
		 // default company name if none given
		String replacementName = "Northwind Labs";
		
		// A null or empty name keeps the default.
		if (companyName != null && !companyName.isEmpty()) {
			replacementName = this.companyName;
		}
		
		// replace the name
		String searchKey = "EXAMPLE CORPORATION";
		// Only the first occurrence is replaced. The pattern must contain the key, because indexOf
		// returns -1 otherwise and replace then throws.
		int start = output.indexOf(searchKey);
		output.replace(start, start + searchKey.length(), replacementName);
		
		// replace the correct server that shall be used for the interops
		String serverName = "https://webauthn.org";
        // The same rule holds here: only the first occurrence is replaced, and the URL must be
        // present.
        int serverIndex = output.indexOf(serverName);
        // The interop server becomes this server's base URL plus "/rest/v2/FIDOConformanceTest".
        UrlBuilder builder = UrlBuilder.fromBaseUrl(request.getBaseUrl());
        output.replace(
        		serverIndex, 
        		serverIndex + serverName.length(), 
        		builder.appendPath("/rest/v2/FIDOConformanceTest").build());

	}
}
