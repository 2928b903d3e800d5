/*
 * Builds admin pages on top of PatternPage: the page pattern is loaded, then the admin metatags
 * and footer patterns are spliced into their markers. Subclasses can also call
 * insertCountrySelects, which fills the country and phone-code dropdown tokens with patterns for
 * the page language.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

/**
 * Basisklasse für das Senden einer Html-Pattern-Seite an den Client. Mit Hilfe dieser Klasse werden die Footer- und
 * MetaTags-Patterns nachgeladen.
 */
public class AdminPage extends PatternPage
{
  public AdminPage(BaseRequestHandler request, String className, Connection connection)
  { 
    super(request, className, connection);
  }

  @Override
  protected StringBuilder loadTemplate()
  {
    StringBuilder content = super.loadTemplate();
    
    // loadPatterns joins the token metatags pattern and the admin metatags pattern with a newline.
    // replaceMarker fills only the first occurrence of each marker.
    replaceMarker(loadPatterns("template_metatags_admin_token.html", "template_metatags_admin.html"), content, "%template_metatags_admin%");
    replaceMarker(loadPattern("template_footer_admin.html"), content, "%template_footer_admin%");
    
    return content;
  }
  
  /**
   * Fügt die Länderauswahl-Patterns in der Sprache der Seite ein.
   * 
   * @param content Der zu befüllende Pattern.
   * @return true, sofern ein Platzhalter ersetzt wurde.
   */
  protected boolean insertCountrySelects(StringBuilder content)
  {
    // With no content there is nothing to replace, so false is returned.
    if (content == null)
    {
      return false;
    }
    
    long timeStamp = System.currentTimeMillis();
    boolean replaced = false;
    
    final String countrySelectToken = "%country-select%";
    // Example: with language "de", the pattern "pattern/pattern_country_select_de.html" is loaded.
    if (content.indexOf(countrySelectToken) > -1)
    {
      StringBuilder contentHtmlPattern = loadPattern("pattern/pattern_country_select_" + getLanguage() + ".html");
      
      Map<String, String> countrySelectTokens = new HashMap<>();
      // If the language pattern is missing, the token is replaced with an empty string rather than
      // left in the page.
      if (contentHtmlPattern == null)
      {
        countrySelectTokens.put(countrySelectToken, "");
      }
      else
      {
        countrySelectTokens.put(countrySelectToken, contentHtmlPattern.toString());
      }
      
      StringUtils.replaceTokens(content, countrySelectTokens, false);
      // This is set whenever the token was present, even when its pattern could not be loaded.
      replaced = true;
    }

    final String phoneCountryCodeSelectToken = "%phone-countrycode-select%";
    if (content.indexOf(phoneCountryCodeSelectToken) > -1)
    {
      StringBuilder contentHtmlPattern = loadPattern("pattern/pattern_country_phone_select_" + getLanguage() + ".html");
      
      Map<String, String> countrySelectTokens = new HashMap<>();
      if (contentHtmlPattern == null)
      {
        countrySelectTokens.put(phoneCountryCodeSelectToken, "");
      }
      else
      {
        countrySelectTokens.put(phoneCountryCodeSelectToken, contentHtmlPattern.toString());
      }
      
      StringUtils.replaceTokens(content, countrySelectTokens, false);
      replaced = true;
    }

    timeStamp = System.currentTimeMillis() - timeStamp;
    Logger.debug("Insertion of country code selects took " + timeStamp + "ms.");
    
    return replaced;
  }
}
