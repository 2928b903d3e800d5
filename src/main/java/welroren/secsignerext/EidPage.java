/*
 * Extends the admin template for the eID page. It fills the rendered step output, the header
 * value, the external footer and the theme text list into their markers, and logs the rendering
 * time.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;

public class EidPage extends AdminPage
{
  public String headerValue;

  public EidPage(BaseRequestHandler request, String headerValue, Connection connection)
  {
    super(request, "secsignid-eid.html", connection);

    this.headerValue = headerValue;
  }

  @Override
  protected StringBuilder loadTemplate()
  {
    long timeStamp = System.currentTimeMillis();

    StringBuilder content = super.loadTemplate();
    // The request must be a LoginStepBase, or the cast in getExtendedRequest throws
    // ClassCastException.
    replaceMarker(getExtendedRequest().render(), content , "%dashboard_template%");
    // A null header becomes empty, and escaping keeps it from adding markup.
    replaceMarker(StringUtils.escapeHtml(StringUtils.nullToEmpty(headerValue)), content, "%headerpattern%");
    // super.loadTemplate already filled the first such marker, so this fills a second one if the
    // pattern has it.
    replaceMarker(loadPatterns("template_metatags_admin_token.html", "template_metatags_admin.html"), content, "%template_metatags_admin%");
    replaceMarker(loadPattern("template_footer_admin_external.html"), content, "%template_footer_admin_external%");

    Map<String, String> tokenValues = Collections.singletonMap("%themelinks%", JsonUtil.toJson(config.getTextList(getLanguage())));
    StringUtils.replaceTokens(content, tokenValues, false);

    timeStamp = System.currentTimeMillis() - timeStamp;
    Logger.info("Rendering html page took " + timeStamp + "ms.");

    return content;
  }
}
