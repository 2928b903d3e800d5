/*
 * Builds the external dashboard page from its fixed pattern. The admin metatags, the external
 * footer and the rendered main content fill their markers, and then the theme text list for the
 * page language is inserted.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;

public class DashboardPage extends BasePage
{
  public DashboardPage(BaseRequestHandler request, Connection connection)
  {
    super(request, connection);
    setPattern("secsignid-admin-dashboard-external.html");
  }

  @Override
  protected StringBuilder loadTemplate()
  {
    StringBuilder content = loadPattern(pattern);

    replaceMarker(loadPatterns("template_metatags_admin_token.html", "template_metatags_admin.html"), content , "%template_metatags_admin%");
    replaceMarker(loadPattern("template_footer_admin_external.html"), content , "%template_footer_admin_external%");
    replaceMarker(renderMainContent(), content , "%dashboard_template%");
    
    // %themelinks% receives the text list serialized to JSON.
    Map<String, String> tokenValues = Collections.singletonMap("%themelinks%", JsonUtil.toJson(config.getTextList(getLanguage())));
    StringUtils.replaceTokens(content, tokenValues, false);

    return content;
  }
}
