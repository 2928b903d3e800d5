package welroren.secsignerext;

/**
 * This page shows the page for UI tests as if it was the portfolio page including the properties of the portfolio object.
 * 
 */
public class UiTestPage extends SignaturePortalBase2 {

  @Override
  public StringBuilder render() {
    // The shared config and licence fragments come first, as with every buildPage call.
    return buildPage("signatureportal/signatureportal_uitest.html");
  }

}
