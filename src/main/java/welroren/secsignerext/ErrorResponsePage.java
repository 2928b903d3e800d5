/*
 * Renders an error response. The main content is the error pattern, by default
 * pattern/pattern_error.html, which a login step request can extend with its extension pattern or
 * replace by it. Error placeholders are filled from the status code and exception before the
 * common page placeholders.
 */
package welroren.secsignerext;

import java.sql.Connection;

public class ErrorResponsePage extends BasePage
{
  /// Die Exception
  private Throwable error;
  private String errorPattern;
  private int statusCode;

  public ErrorResponsePage(BaseRequestHandler request, Throwable error, Connection connection)
  {
    // Without an explicit code, the status is 500.
    this(request, 500, error, connection);
  }

  public ErrorResponsePage(BaseRequestHandler request, int statusCode, Throwable error, Connection connection)
  {
    super(request, connection);
    this.error = error;
    errorPattern = "pattern/" + "pattern_error.html";
    this.statusCode = statusCode;
  }

  protected String getErrorPattern()
  {
    return errorPattern;
  }

  protected void setErrorPattern(String pattern)
  {
    errorPattern = pattern;
  }

  /**
   * Nachladen des Pattern der ErrorPage und je nach Verwendung, Anhängen der Ext-Webseite.
   */
  @Override
  protected StringBuilder renderMainContent()
  {
    // Copying into a new StringBuilder means appending the extension does not write into the
    // object getPattern returned.
    StringBuilder content = new StringBuilder(request.getPattern(getErrorPattern(), true));
    if (isExtendedRequest())
    {
      LoginStepBase stepRequest = getExtendedRequest();
      StringBuilder extPagePattern = stepRequest.getExtensionPattern();
      
      if (extPagePattern != null)
      {
        // An extension-only step gets just its extension pattern, and the error pattern is
        // dropped.
        if (stepRequest.isExtensionOnly() == true)
        {
          return extPagePattern;
        }
        
        content.append(extPagePattern);
      }
    }
    return content;
  }
  
  /**
   * Einfügen der Platzhalter TAG in das Html-Pattern.
   */
  @Override
  protected void fillPlaceholders(StringBuilder content)
  {
    // fillErrorPlaceholders drains the request's error messages, so this call must come before the
    // common placeholders.
    ErrorPage.fillErrorPlaceholders(content, request, config, getLanguage(), statusCode, error, false);
    super.fillPlaceholders(content);
  }
}
