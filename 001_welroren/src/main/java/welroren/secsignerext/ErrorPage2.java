package welroren.secsignerext;

/**
 * This page handles error requests.
 * 
 */
public class ErrorPage2 extends SignaturePortalBase2 {

	@Override
	public StringBuilder render() {
		// The shared portal config and licence fragments come first, as with every buildPage call.
		return buildPage("signatureportal/signatureportal_error.html");
	}

}
