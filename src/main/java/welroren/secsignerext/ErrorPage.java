package welroren.secsignerext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * Assembles a HTML template with error messages.
 */
public class ErrorPage extends AdminPage
{
  private int statusCode;
  private Throwable error;

  public ErrorPage(BaseRequestHandler request, int statusCode, Throwable error, Connection connection)
  {
    super(request, "login/ErrorPage.html", connection);
    this.statusCode = statusCode;
    this.error = error;
  }

  /**
   * Fill the error tags.
   */
  @Override
  protected void fillPlaceholders(StringBuilder content)
  {
    // Error tokens are filled first, before the general placeholder pass.
    fillErrorPlaceholders(content, request, config, getLanguage(), statusCode, error, false);
    super.fillPlaceholders(content);
    // The page reloads by itself only where its caller set "automaticreload" to "true".
    StringUtils.replaceTokens(content, Map.of("%automaticreload%", "false"));
  }

  /**
   * Befüllung der HTML-Strukturen mit Daten. Die Daten stammen aus dem Request sowie dem Theme der Organisation.
   * Folgende Parameter zum Verändern des Error-Patterns:
   * 
   * @param content
   *          Das HTML-Pattern, welches verändert werden soll.
   * @param request
   *          Die entsprechend verbundene Request-Klasse, welche Daten zum Befüllen beisteuert.
   * @param config
   *          Das Theme der Organisation, welches ebenfalls Daten beisteuert.
   * @param language
   *          Verwendene Sprache
   * @param statusCode
   *          Der zurückzugebene HTML-Error-Code.
   * @param error
   *          Die zurückzugebene Exception.
   * @param keepExceptionText
   *          Ob der Stacktrace der Exception eingefügt wird.
   */
  public static void fillErrorPlaceholders(StringBuilder content, BaseRequestHandler request, OrgTheme config, String language, int statusCode, Throwable error, boolean keepExceptionText)
  {
    StringBuilder allErrorMessages = new StringBuilder();
    // Messages are concatenated without a separator, unlike the base page.
    while (request.hasErrorMessages())
    {
      allErrorMessages.append(request.nextErrorMessage());
    }

    // Übersetzung des Error-Codes
    final String errorCodeHeading = "72000" + statusCode;
    // ##### Standardeinträge #####
    Map<String, String> serviceMap = new HashMap<>();
    // Text keys are "72000" followed by the code as a string; for example, 404 gives "72000404".
    // Heading and code message start with the same text.
    serviceMap.put("%errormsg%", allErrorMessages.toString());
    serviceMap.put("%errorcodemsg%", config.translate(errorCodeHeading, language));
    serviceMap.put("%errorheading%", config.translate(errorCodeHeading, language));
    serviceMap.put("%errorentity%", "");
    serviceMap.put("%errorcode%", String.valueOf(statusCode));
    serviceMap.put("%statuscode%", "");
    serviceMap.put("%stacktrace%", "");

    if (error != null)
    {
      // With an exception the heading becomes null. The branches below overwrite message and code.
      serviceMap.put("%errorheading%", null);

      // Exception genaue Informationen (Fehlermeldung, Nummer, Code)
      if (error instanceof WorkflowException)
      {
        WorkflowException e = (WorkflowException) error;

        final String errorCodeMessage = "72000" + e.getHttpStatus();

        serviceMap.put("%errormsg%", e.getMessage());
        serviceMap.put("%errorcode%", String.valueOf(e.getHttpStatus()));
        serviceMap.put("%errorcodemsg%", config.translate(errorCodeMessage, language));
        serviceMap.put("%errorentity%", String.valueOf(e.getEntity()));
        serviceMap.put("%statuscode%", String.valueOf(e.getHttpStatus()));
      }
      else if (error instanceof ClassNotFoundException)
      {
        // A ClassNotFoundException is reported as 404, whatever statusCode was passed.
        final int errorCode = 404;
        final String errorCodeMessage = "72000" + errorCode;

        serviceMap.put("%errorcode%", String.valueOf(errorCode));
        serviceMap.put("%errorcodemsg%", config.translate(errorCodeMessage, language));
      }
      else
      {
        // Other exceptions show their own message, which may be null.
        serviceMap.put("%errormsg%", error.getMessage());
      }

      // Stacktrace (Fehlermeldung)
      if (keepExceptionText)
      {
        // The stack trace is included only on request. Both callers shown pass false.
        StringWriter exceptionText = new StringWriter();
        error.printStackTrace(new PrintWriter(exceptionText));
        serviceMap.put("%stacktrace%", exceptionText.toString());
      }
    }

    StringUtils.replaceTokens(content, serviceMap, true);
  }
}
