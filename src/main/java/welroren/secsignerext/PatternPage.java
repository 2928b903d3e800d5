package welroren.secsignerext;

import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Basisklasse zum Erstellen einer Html-Seite aus einem Pattern. Die Klasse lädt Patterns und ersetzt die Platzhalter
 * darin durch Daten aus dem Request, der Session und dem Theme der Organisation.
 */
public abstract class PatternPage
{
  /**
   * Supplies patterns, language, org id, error messages, redirect and placeholder values. It is
   * never null, because the constructor rejects null.
   */
  protected BaseRequestHandler request;

  /**
   * Name of the pattern file to load. It is never null after construction, because setPattern
   * rejects null.
   */
  protected String pattern;
  
  /// Session des Requests, sofern vorhanden.
  protected BaseSession session;
  
  /// Config holen: Immer eine Configuration holen, welches wichtige Informationen enthält.
  protected RequestContext settings;

  /**
   * Theme of the organisation from getOrgId(), resolved once in the constructor. Most placeholder
   * values come from it.
   */
  protected OrgTheme config;

  /// Mit Datenbankverbindung arbeiten: Bei Bedarf kann die Datenbankverbindungen im Konstruktor übernommen werden.
  protected Connection connection;
  
  /**
   * Ein Pattern-Objekt hat das Ziel ein vollständiges Html-Dokument aus einem Pattern sowie Kontext-Daten zu erstellen.
   * Die Klasse wird nicht instanziiert, sondern nur von abgeleiteten Klassen verwendet.
   *
   * @param request    Der {@link BaseRequestHandler} welcher für die Erstellung des Pattern-Objekte verwendet wird.
   * @param name       Der Name des zu ladenden Patterns
   * @param connection Die zu verwendene Datenbankverbindung, Sofern null - nicht verwendet.
   */
  protected PatternPage(BaseRequestHandler request, String name, Connection connection)
  {
    Objects.requireNonNull(request, "request object is null");
    settings = RequestContext.getCurrent();
    this.connection = connection;
    this.request = request;

    this.session = request.getSession();
    // This must run after the session is assigned, because getOrgId() prefers the session's org id
    // over the request's.
    this.config = LocalizerFactory.getTheme(getOrgId());
    
    // Request-Scope-Objekte registrieren
    ServiceLocator serviceReg = ServiceLocator.getInstance();
    // The request scope is ensured before registering. A null connection or session is simply not
    // registered.
    serviceReg.ensureRequestScope();
    if (connection != null)
    {
      serviceReg.registerRequestScoped(Connection.class, connection);
    }
    
    if (session != null)
    {
      serviceReg.registerRequestScoped(BaseSession.class, session);
    }
    
    // This runs last. Subclasses may call setPattern again in their own constructor to replace
    // this name.
    setPattern(name);
  }
  
  protected void setPattern(String name)
  {
    this.pattern = Objects.requireNonNull(name, "HTML pattern filename is null.");
  }
  
  protected String getPattern()
  {
    return pattern;
  }
  
  /**
   * Plain pattern pages never reload. CachedPatternPage overrides this with its cache state.
   */
  public boolean needsReload()
  {
    // Pattern müssen nicht neu geladen werden.
    return false;
  }

  /**
   * Check this before getExtendedRequest, which casts unconditionally and throws
   * ClassCastException for other handlers.
   */
  protected boolean isExtendedRequest()
  {
    return request instanceof LoginStepBase;
  }

  protected LoginStepBase getExtendedRequest()
  {
    return (LoginStepBase) request;
  }
  
  protected BaseSession getSession()
  {
    return session;
  }

  protected String getLanguage()
  {
    return request.getLanguage();
  }
  
  @NotNull
  protected Long getOrgId()
  {
    // The session's org id wins over the request's. The NotNull annotation means whichever source
    // is used must return a value.
    if (session != null)
    {
      return session.getOrgId();
    }
    return request.getOrgId();
  }

  /** The key that names the page's organisation (that of its theme). */
  @NotNull
  protected String getOrgKey()
  {
    return config.getOrgKey();
  }
  
  public final StringBuilder render()
  {
    // Fixed order: load, then fill. A null template gives an empty builder. A fill failure is only
    // logged, and the partly filled content is still returned.
    StringBuilder content = loadTemplate();

    if (content == null)
    {
      return new StringBuilder();
    }

    try
    {
      fillPlaceholders(content);
    }
    catch (Exception e)
    {
      Logger.error(e, "Cannot replace site values in html template");
    }

    return content;
  }

  /**
   * Lädt das Html-Pattern der Seite.
   */
  protected StringBuilder loadTemplate()
  {
    return loadPattern(pattern);
  }
  
  /**
   * Ersetzt das erste Vorkommen des Markers im Inhalt durch den angegebenen Wert.
   * 
   * @param value
   *          Der einzufügende Wert.
   * @param content
   *          Der zu befüllende Pattern.
   * @param marker
   *          Der zu ersetzende Html-Tag.
   */
  protected static void replaceMarker(CharSequence value, StringBuilder content, String marker)
  {
    // Only the first occurrence is replaced. For example, "a%x%b%x%" with value "Y" becomes
    // "aYb%x%". Without a match the content is unchanged.
    int pos = content.indexOf(marker); 
    if (pos > -1)
    {
      content.replace(pos, pos + marker.length(), "");
      content.insert(pos, value);
    }
  }

  protected StringBuilder loadPatterns(String... filenames)
  {
    // Patterns are joined in argument order with a newline between them. With no file names the
    // result is null.
    StringBuilder content = null;
    for (String filenameItem : filenames)
    {
      if (content == null)
      {
        content = loadPattern(filenameItem);
      }
      else
      {
        StringBuilder patternContent = loadPattern(filenameItem);
        content.append('\n').append(patternContent);
      }
    }

    return content;
  }

  protected StringBuilder loadPattern(String filename)
  {
    return loadPatternContent(filename, true);
  }
  
  protected StringBuilder loadPatternContent(String filename, boolean copy)
  {
    // The copy flag is handed through to the request. loadPattern here always passes true, and the
    // cached path in CachedPatternPage passes false.
    return request.getPattern(filename, copy);
  }
  
  public UploadedFile getTemplate()
  {
    // Base pages have no template file. TemplatePage and CachedPatternPage return one.
    return null;
  }
  
  /**
   * Ersetzt die Platzhalter im Html-Pattern durch Daten aus dem Request, der Session und dem Theme der Organisation.
   * 
   * @param content
   *          Die Daten des HTML-Patterns des Requests.
   */
  protected void fillPlaceholders(StringBuilder content)
  {
    if (content == null)
    {
      return;
    }

    // Without a session both stay null. The id later falls back to "", while the token is put as
    // is.
    String csrfToken = null;
    String secSignId = null; 
    if (session != null)
    {
      csrfToken = session.getCsrfToken();
      secSignId = session.getUserName();
    }

    // These are only filled for a logged-in session.
    Long userId = null;
    String loggedInSecsignId = null;
    if (session != null && session.isAuthenticated() == true)
    {
      userId = session.getUserId() != null ? session.getUserId().getId() : null;
      loggedInSecsignId = session.getLoggedInSecSignId(); 
    }

    Map<String, String> pagePlaceHolerValues = new HashMap<>();
    StringBuilder allErrorMessages = new StringBuilder();

    Iterator<String> errorMessages = request.getErrorMessages();
    // Messages are joined with one space, and double quotes become single quotes. For example, [a
    // "b", c] gives "a 'b' c". Null messages are skipped.
    while (errorMessages.hasNext())
    {
      String errorMessage = errorMessages.next();
      if (errorMessage != null)
      {
        allErrorMessages.append(errorMessage.replaceAll("\"", "'"));
        if (errorMessages.hasNext())
        {
          allErrorMessages.append(" ");
        }
      }
    }

    pagePlaceHolerValues.put("%errormessage%", allErrorMessages.toString());
    pagePlaceHolerValues.put("%sessionorgid%", String.valueOf(getOrgId()));
    pagePlaceHolerValues.put("%secsignid%", BooleanUtil.valueOrDefault(secSignId, ""));
    pagePlaceHolerValues.put("%loggedinsecsignid%", BooleanUtil.valueOrDefault(loggedInSecsignId,""));
    pagePlaceHolerValues.put("%loggedinsecsignidurlencoded%", StringUtils.urlEncode(BooleanUtil.valueOrDefault(loggedInSecsignId,"")));
    pagePlaceHolerValues.put("%loggedinuserid%", userId != null ? userId.toString() : "");
    pagePlaceHolerValues.put("%csrf-token%", csrfToken);
    
    // Order matters from here on: each later put or putAll replaces an earlier entry with the same
    // key. Org settings can override the session values above, and request placeholder values
    // override everything except the custom includes.
    pagePlaceHolerValues.putAll(LoginStepBase.toPlaceholderMap(config.getOrgConfig().getValues()));
    
    String language = getLanguage();
    pagePlaceHolerValues.put("%lang%", language);
    pagePlaceHolerValues.put("%serverlang%", config.getServerLanguage());
    pagePlaceHolerValues.put("%serverurl%", config.getServerUrl());
    pagePlaceHolerValues.put("%secsignidserverversion%", SecSignIdServer.getVersion());
    // Hex of String.hashCode of the version string, so the same version always gives the same
    // value.
    pagePlaceHolerValues.put("%secsignidserverversionhash%", Integer.toHexString(SecSignIdServer.getVersion().hashCode()));
    
    // Service names are kept apart and filled in a second pass, with the last argument true, after
    // the page values.
    Map<String, String> serviceMap = new HashMap<>();
    serviceMap.put("%secsignidservername%", config.lookupServiceName(language, connection));
    serviceMap.put("%servicename%", config.lookupServiceName(language, connection));      

    serviceMap.put("%dashboardname%", config.getDashboardName(language));
    serviceMap.put("%signatureportalname%", config.getSignaturePortalName(language));
    serviceMap.put("%spdashboardname%", config.getSignaturePortalDashboardName(language));
    serviceMap.put("%portalname%", config.getPortalName(language));

    pagePlaceHolerValues.putAll(ReactDevHelper.getReactPlaceholders(content));
    pagePlaceHolerValues.putAll(LoginStepBase.toPlaceholderMap(config.getThemeVariables()));
    pagePlaceHolerValues.putAll(LoginStepBase.toPlaceholderMap(config.getThemeMap(language)));
    pagePlaceHolerValues.putAll(LoginStepBase.toPlaceholderMap(config.getTranslations(language,new String[]{"metaKeywords","metaDescription"})));
    pagePlaceHolerValues.put("%redirect%", getRedirectUrl());
    pagePlaceHolerValues.putAll(request.getPlaceholderValues());
    
    // Custom CSS and JS include tokens are only set for .html patterns.
    if (pattern.endsWith(".html"))
    {
      addCustomIncludes(pagePlaceHolerValues);
    }

    // Collects the tokens actually replaced in both passes. It decides below whether the error
    // messages were shown.
    Set<String> replacedTokenNames = new HashSet<>();
    StringUtils.replaceTokens(content, pagePlaceHolerValues, replacedTokenNames, false);
    StringUtils.replaceTokens(content, serviceMap, replacedTokenNames, true);
    
    // Sofern Fehler auf der Seite angezeigt wurden, so löscht man die dazu gehörenden Fehler
    if (replacedTokenNames.contains("%errormessage%"))
    {
      // Messages are cleared only if the page contained %errormessage%, so pages without that
      // token leave them in place.
      request.clearErrorMessages();
    }

    // Patterns ersetzen, die an mehreren Stellen im HTML vorkommen
    Map<String, String> replaceMultiMap = new HashMap<>();
    // Favicon precedence: the org favicon file on the standard layout, then the custom favicon,
    // then the theme favicon, then the icon referenced by the metatags template. Both tokens
    // always get a value.
    if (config.getThemeSource().isEmpty() && config.getOrgConfig().getFavIconId() != null)
    {
      replaceMultiMap.put("@{favicon}", StringUtils.nullToEmpty(config.getFaviconEncoded()));
      replaceMultiMap.put("@{faviconmimetype}", StringUtils.nullToEmpty(config.getFaviconMimeType())); 
    }
    else if (config.getCustomLogoEncoded() != null)
    {
      replaceMultiMap.put("@{favicon}", config.getCustomLogoEncoded());
      replaceMultiMap.put("@{faviconmimetype}", StringUtils.nullToEmpty(config.getCustomLogo()));
    }
    else if (config.getFaviconEncoded() != null)
    {
      // Favicon File, IMAGETYPE
      replaceMultiMap.put("@{favicon}", config.getFaviconEncoded());
      replaceMultiMap.put("@{faviconmimetype}", StringUtils.nullToEmpty(config.getFaviconMimeType()));
    }
    else
    {
      // check for custom favicon in OrgTheme (templates)
      replaceMultiMap.put("@{favicon}", "");
      replaceMultiMap.put("@{faviconmimetype}", "");

      if (config.getThemeSource().containsFile("template_metatags_admin.html"))
      {
        // This lookup is best effort. Any failure only logs a warning and leaves both tokens
        // empty.
        try
        {
          UploadedFile uploadedTemplate = WebServer.loadResource("template_metatags_admin.html", config.getOrgId(), true);
          if (uploadedTemplate != null && uploadedTemplate.getContent() != null)
          {
            String url_Favicon = TemplateMetaParser.findFaviconUrl(uploadedTemplate.getContent());
            if (url_Favicon != null)
            {
              UploadedFile faviconTemplate =  WebServer.loadResource(url_Favicon, config.getOrgId(), true);
              if (faviconTemplate != null && faviconTemplate.getContent() != null)
              {
                replaceMultiMap.put("@{favicon}", Base64Codec.encode(faviconTemplate.getContent()));
                replaceMultiMap.put("@{faviconmimetype}", StringUtils.nullToEmpty(MimeTypeResolver.detectMimeType(faviconTemplate.getContent())));
                config.setCustomLogo(faviconTemplate.getContent());
              }
            }
          }
        }
        catch (Exception ex2)
        {
          Logger.warn("Cannot get favicon from metatags template: " + ex2.getMessage());
        }
      }
      else
      {
        Logger.warn("Custom layout does not have a pattern for the metatags 'template_metatags_admin'. No favicon available.");
      }
    }

    // Every occurrence is replaced, as in the token passes above.
    StringUtils.replaceEverywhere(content, replaceMultiMap);
  }

  /**
   * Setzt die Platzhalter für das Einbinden von custom.css und custom.js.
   * 
   * @param pagePlaceHolerValues
   *          die Platzhalter der Seite
   */
  private final void addCustomIncludes(Map<String, String> pagePlaceHolerValues)
  {
    // The standard layout gets empty includes. Otherwise the server version goes into the query
    // string, as in /custom.css?v=<version>.
    if (config.getThemeSource().isEmpty())
    {
      pagePlaceHolerValues.put("%css_cust_include%", "");
      pagePlaceHolerValues.put("%js_cust_include%", "");
    }
    else
    {
      pagePlaceHolerValues.put("%css_cust_include%", "<link rel='stylesheet' href='/custom.css?v=" + SecSignIdServer.getVersion() + "' type='text/css' />");
      pagePlaceHolerValues.put("%js_cust_include%", "<script type='text/javascript' src='/custom.js?v=" + SecSignIdServer.getVersion() + "'></script>");   
    }
  }
  
  protected String getRedirectUrl()
  {
    String redirectUrl = request.getRedirect();
    // The value is encoded only if decoding leaves it unchanged. "/x?a=1" gets encoded, while
    // "%2Fx" decodes differently and is returned as is. Null is returned as null.
    if (redirectUrl != null && redirectUrl.equals(StringUtils.urlDecode(redirectUrl)))
    {
      return StringUtils.urlEncode(redirectUrl);
    }
    return redirectUrl;
  }
}
