/*
 * Renders the Swagger REST API page. After the common placeholders, the step's response data is
 * inserted as JSON and its path is inserted as the REST URL.
 */
package welroren.secsignerext;

import java.util.HashMap;
import java.util.Map;

public class SwaggerPage extends AdminPage
{
  public SwaggerPage(BaseRequestHandler request)
  {
    super(request, "secsignid-admin-swagger-rest-api.html", null);
  }

  @Override
  protected void fillPlaceholders(StringBuilder content)
  {
    super.fillPlaceholders(content);

    // The request must be a LoginStepBase, or the cast throws.
    LoginStepBase stepRequest = getExtendedRequest();
    Map<String,String> tokenValues = new HashMap<>();
    tokenValues.put("%swagger-json%", JsonUtil.toJson(stepRequest.responseData));
    tokenValues.put("%resturl%", stepRequest.getPath());
    StringUtils.replaceTokens(content, tokenValues , false);
  }
}
