/*
 * Each page runs in one of two modes. In reload mode the resource is loaded as an UploadedFile for
 * getTemplate, and rendering yields no text. In pattern mode the pattern is fetched and localized.
 * The mode is decided by alwaysReload together with a CacheState shared by every instance that has
 * the same pattern name. loadPattern clears that state's localization flag once translating stops
 * changing the content, so later instances skip translation.
 */
package welroren.secsignerext;

import java.sql.Connection;

/**
 * Html-Seite, deren Pattern je nach Cache-Zustand als Template-Datei geliefert oder lokalisiert geladen wird.
 */
public class CachedPatternPage extends PatternPage
{
  private CacheState cacheState;
  private UploadedFile template;
  private boolean alwaysReload;

  public CachedPatternPage(BaseRequestHandler request, String pattern, Connection connection)
  {
    super(request, pattern, connection);

    // Patterns außerhalb dieser Gruppen werden immer neu geladen.
    String sCorrectPatternPath = FileUtils.getFileName(pattern);
    // Example: "secsignid_login.html" or "login_localBundle_en.js" give false. Any other name,
    // such as "start.html", gives true and forces reload mode.
    alwaysReload = !(sCorrectPatternPath.startsWith("secsignid_") 
                     || sCorrectPatternPath.equals("custom.js")
                     || sCorrectPatternPath.equals("login_index.js")
                     || sCorrectPatternPath.startsWith("login_localBundle_")); 
    cacheState = loadCacheState();
  }

  private CacheState loadCacheState()
  {
    // A new state starts with both flags true, so a pattern begins in pattern mode with
    // translation.
    return CacheManager.getInstance().getCache(CachedPatternPage.class, String.class, CacheState.class).getOrCompute(getPattern(), CacheState::new);
  }

  private final boolean shouldReload()
  {
    return alwaysReload || !cacheState.hasReplacements();
  }

  @Override
  public boolean needsReload()
  {
    return shouldReload();
  }

  @Override
  protected StringBuilder loadPattern(String fileName)
  {
    if (shouldReload())
    {
      try
      {
        // Failures are only logged. Null is returned either way, and render turns that into an
        // empty page.
        this.template = WebServer.loadResource(fileName, getOrgId(), true);
      }
      catch (Exception e)
      {
        Logger.error(e, "Cannot get pattern '" + fileName + "'");
      }
      return null;
    }
    else
    {
      StringBuilder content = request.getPattern(fileName, false);
      if (cacheState.replacedLocalizedTags)
      {
        // Notwendige Daten für die Vergleichsoperation.
        final int nContentLength = content.length();

        // Lokalisierte Tags ersetzen.
        content = LocalizerFactory.getTheme(getOrgId()).translateInto(content, getLanguage());

        final int nNewContentLength = content.length();

        // Example: 1200 characters before and 1260 after keeps the flag set. Equal lengths clear
        // it in the shared state.
        cacheState.replacedLocalizedTags = (nContentLength != nNewContentLength);
      }

      return content;
    }
  }

  @Override
  public UploadedFile getTemplate()
  {
    // Template-Datei bei Bedarf nachladen
    if (shouldReload() && template == null)
    {
      // Loads the page's own pattern into template. If loading fails, template stays null.
      loadPattern(pattern);
    }
    return template;
  }

  @Override
  protected void fillPlaceholders(StringBuilder content)
  {
    super.fillPlaceholders(content);

    if (session != null)
    {
      // Only when there is a session, otherwise it's useless
      BasePage.ReplacementRule bracketReplacement = CacheManager.getInstance().getCache(BasePage.class, session, String.class, BasePage.ReplacementRule.class).get("dataProcessRights-DeleteBracket-Set");
      // Markers are removed only when a rule is cached for this session under that key. Otherwise
      // the content stays as filled.
      if (bracketReplacement != null)
      {
        StringUtils.removeMarkers(content, bracketReplacement.build());
      }
    }
  }

  static class CacheState
  {
    boolean replacedPattern = true;
    boolean replacedLocalizedTags = true;

    public boolean hasReplacements()
    {
      return replacedPattern || replacedLocalizedTags;
    }

    @Override
    public String toString()
    {
      return "(replacedPattern: " + replacedPattern + ", replacedLocalizedTags:" + replacedLocalizedTags + ")";
    }
  }
}
