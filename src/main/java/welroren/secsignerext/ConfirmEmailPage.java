package welroren.secsignerext;

/**
 * Assembles the HTML page for the e-mail confirmation.
 */
public class ConfirmEmailPage extends AdminPage
{
  public ConfirmEmailPage(BaseRequestHandler request)
  {
    // Fixed pattern with no connection. The metatags and footer come from AdminPage.
    super(request, "login/ConfirmEmail.html", null);
  }
}
