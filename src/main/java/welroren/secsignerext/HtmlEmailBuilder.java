/*
 * Assembles an HTML mail from UTF-8 template resources. The constructor writes the opening
 * template with %title% filled and loads every other template. Each add method fills one template
 * through a placeholder map and appends it to body. close appends the closing template once, and
 * toString adds it if close was never called. decorateLinks and applyStyles then rewrite the whole
 * body in place, so they belong after the last row is added.
 */
package welroren.secsignerext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class HtmlEmailBuilder
{
  /**
   * Used both as the img height and, in EmailBuilder.build, as the target height for scaling the
   * logo.
   */
  static final Integer LOGO_HEIGHT = 50;

  @NotNull
  private final StringBuilder body;
  @NotNull
  private final String rowTemplate;
  @NotNull
  private final String logoTemplate;
  @NotNull
  private final String summaryTemplate;
  @NotNull
  private final String footerTemplate;
  @NotNull
  private final String closingTemplate;
  @NotNull
  private final String linkTemplate;
  @NotNull
  private final String linkFooterTemplate;
  @NotNull
  private final String summaryButtonTemplate;
  private boolean closed = false;

  /**
   * Matches http or https followed by everything up to whitespace or '<'.
   */
  @NotNull
  private static final Pattern URL_PATTERN = Pattern.compile("http(s)?:\\/\\/([^\\s<]+)");
  @NotNull
  private static final Pattern EMAIL_PATTERN = Pattern.compile("([a-zA-Z0-9._\\-+~()]+@[a-zA-Z0-9._\\-]+\\.[a-zA-Z0-9_\\-]+)");


  /**
   * Any missing template resource fails the constructor with IOException.
   */
  public HtmlEmailBuilder(String title) throws IOException
  {
    body = new StringBuilder();
    body.append(loadTemplate("/email/email-pattern-beginning.html"));
    StringUtils.replaceEverywhere(
        body
        , Collections.singletonMap("%title%", title)
        , false
    );
    rowTemplate = loadTemplate("/email/email-pattern-row.html");
    logoTemplate = loadTemplate("/email/email-pattern-logo.html");
    summaryTemplate = loadTemplate("/email/email-pattern-summary.html");
    footerTemplate = loadTemplate("/email/email-pattern-footer.html");
    closingTemplate = loadTemplate("/email/email-pattern-closing.html");
    linkTemplate = loadTemplate("/email/email-pattern-link.html");
    linkFooterTemplate = loadTemplate("/email/email-pattern-link-footer.html");
    summaryButtonTemplate = loadTemplate("/email/email-pattern-summary-button.html");
  }


  @NotNull
  private static String loadTemplate(@NotNull String path) throws IOException
  {
    byte[] bytes = new ResourceLoader().loadFile(path).getContent();
    return new String(bytes, StandardCharsets.UTF_8);
  }


  /**
   * Idempotent: a second call appends nothing.
   */
  public void close()
  {
    if (closed) {
      return;
    }
    
    closed = true;
    body.append(closingTemplate);
  }


  @Override
  public String toString()
  {
    // Does not change state; before close, each call appends the closing template to a copy.
    return closed 
        ? body.toString()
        : body.toString() + closingTemplate;
  }



  static String escape(String s)
  {
    return StringUtils.escapeHtml(s);
  }


  final void addLogo(@Nullable Long alignment, @Nullable DocumentContent logo)
  {
    // A missing logo or a missing content id adds no row. The id loses one leading '<' and one
    // trailing '>', so "<logo.ab12>" gives "cid:logo.ab12".
    if (logo == null || logo.getContentType() == null) {
      return;
    }

    Map<String, Object> data = new HashMap<>();
    data.put("logo.src", "cid:" + StringUtils.removeTrailing(StringUtils.removePrefix(logo.getContentType(), "<"), ">"));
    data.put("logo.alignment", AlignmentUtil.toCss(alignment));
    data.put("logo.alt", escape(logo.getName()));
    data.put("logo.height", LOGO_HEIGHT);

    StringBuilder row = new StringBuilder(logoTemplate);
    StringUtils.replaceEverywhere(row, LoginStepBase.toPlaceholderMap(data), false);

    body.append(row);
  }


  final void addSummary(String subject, String actionName, String actionUrl)
  {
    Map<String, Object> data = new HashMap<>();
    data.put("summary.subject", escape(subject));
    // The summary text slot is always left empty; the text appears as the button label instead.
    data.put("summary.text", "");
    data.put("summary.ctabutton", buildButton(actionName, actionUrl));

    StringBuilder row = new StringBuilder(summaryTemplate);
    StringUtils.replaceEverywhere(row, LoginStepBase.toPlaceholderMap(data), false);

    body.append(row);
  }


  final void addSupportInfo(SupportInfo supportInfo)
  {
    Map<String, Object> data = new HashMap<>();
    data.put("support.phrase", supportInfo.getSupportPhrase());
    data.put("support.link", buildLink(supportInfo.getSupportLinkLabel(), supportInfo.getSupportLinkUrl(), true));
    data.put("support.email", buildLink(supportInfo.getSupportEmailLabel(), supportInfo.getSupportEmail(), true));
    // The phone number is the label with no URL, so it links to "#" rather than to mailto.
    data.put("support.phonenumber", buildLink(supportInfo.getSupportPhoneNumber(), null, true));

    StringBuilder row = new StringBuilder(footerTemplate);
    StringUtils.replaceEverywhere(row, LoginStepBase.toPlaceholderMap(data), false);

    body.append(row);
  }



  private final String buildLink(String linkText, String linkUrl, boolean footer)
  {
    if (linkText == null && linkUrl == null) {
      return "";
    }

    // An address with '@' after the first character is linked as mailto
    boolean sendToMailAddress = linkUrl != null && linkUrl.indexOf('@') > 0;
    String url = StringUtils.defaultIfNull(linkUrl, "#");
    if (sendToMailAddress) {
      url = url.startsWith("mailto:") ? url : "mailto:" + url;
    }

    Map<String, Object> data = new HashMap<>();
    data.put("link.url", escape(url));
    data.put("link.label", escape(StringUtils.defaultIfNull(linkText, linkUrl)));

    StringBuilder result = new StringBuilder(footer ? linkFooterTemplate : linkTemplate);
    StringUtils.replaceEverywhere(result, LoginStepBase.toPlaceholderMap(data), false);

    return result.toString();
  }


  
  /**
   * Like buildLink without the mailto rule, and filled into the summary button template.
   */
  private final String buildButton(String linkText, String linkUrl)
  {
    if (linkText == null && linkUrl == null) {
      return "";
    }
    
    Map<String, Object> data = new HashMap<>();
    data.put("link.url", escape(StringUtils.defaultIfNull(linkUrl, "#")));
    data.put("link.label", escape(StringUtils.defaultIfNull(linkText, linkUrl)));
    
    StringBuilder result = new StringBuilder(summaryButtonTemplate);
    StringUtils.replaceEverywhere(result, LoginStepBase.toPlaceholderMap(data), false);
    
    return result.toString();
  }


  /**
   * Escapes the supplied text, for plain text such as labels and names.
   */
  final void addEscapedRow(@NotNull Supplier<String> content)
  {
    StringBuilder row = new StringBuilder(rowTemplate);
    StringUtils.replaceEverywhere(
        row, 
        Collections.singletonMap("%row-content%", escape(content.get())), 
        false
    );

    body.append(row);
  }


  /**
   * Inserts the supplied text as HTML without escaping.
   */
  public void addRow(@NotNull Supplier<String> content)
  {
    StringBuilder row = new StringBuilder(rowTemplate);
    StringUtils.replaceEverywhere(row, Collections.singletonMap("%row-content%", content.get()), false);

    body.append(row);
  }


  /**
   * An empty text adds no text row, but the link row is always added.
   */
  final void addSummaryWithButton(String text, String actionName, String actionUrl)
  {
    if (StringUtils.isNotEmpty(text)) {
      addEscapedRow(() -> text);
    }
    addRow(() -> buildLink(actionName, actionUrl, false));
  }


  /**
   * Fills the style placeholders anywhere in body, including already closed parts. The font faces
   * default to "" when missing, while other missing variables are put in as they are.
   */
  final void applyStyles(@NotNull SupportInfo supportInfo) throws WorkflowException
  {
    Map<String, Object> cssVars = ServiceLocator.getInstance()
        .resolve(ThemeCssGenerator.class)
        .getEmailGroupCssVariables(supportInfo);
    Map<String, Object> data = new HashMap<>();

    data.put("email-font-definition", Objects.toString(cssVars.get("--email-fontfaces"), ""));
    data.put("email-font-family", fontFamily(cssVars));
    data.put("email-font-color", cssVars.get("--email-fontcolor"));
    data.put("email-font-size", cssVars.get("--email-fontsize"));
    data.put("email-alignment", cssVars.get("--email-alignment"));
    data.put("email-bg", cssVars.get("--email-bg"));
    data.put("email-link-color", cssVars.get("--email-link-fontcolor"));
    data.put("email-summary-fontcolor", cssVars.get("--email-summary-fontcolor"));
    data.put("email-summary-fontsize", cssVars.get("--email-summary-fontsize"));
    data.put("email-summary-alignment", cssVars.get("--email-alignment"));
    data.put("email-summary-bg", cssVars.get("--email-summary-bg"));
    data.put("email-footer-fontcolor", cssVars.get("--email-footer-fontcolor"));
    data.put("email-footer-fontsize", cssVars.get("--email-footer-fontsize"));
    data.put("email-footer-alignment", cssVars.get("--email-footer-alignment"));

    OrgTheme theme = ServiceLocator.getInstance().resolve(LocalizerFactory.class).getTheme(supportInfo.getOrgId());
    data.put("border-radius", theme.getColorHex("--border-radius"));
    data.put("border", theme.getColorHex("--border"));
    data.put("button-primary", theme.getColorHex("--button-primary"));
    data.put("button-primary-text", theme.getColorHex("--button-primary-text"));

    StringUtils.replaceEverywhere(body, LoginStepBase.toPlaceholderMap(data), false);
  }



  private final String fontFamily(Map<String, Object> cssVars)
  {
    // A missing family defaults to 'Montserrat'. The fallback stack is appended only when it is
    // not already present, so "'Arial'" becomes "'Arial', Helvetica, sans-serif".
    String originalFont = Objects.toString(cssVars.get("--email-font-family"), "'Montserrat'");

    return StringUtils.ensureEndsWith(
        originalFont,
        ", Helvetica, sans-serif"
    );
  }


  // Turns plain URLs and email addresses in the body into links
  final void decorateLinks()
  {
    try {
      // URLs are replaced before email addresses. Body is replaced only after both passes succeed,
      // so an IOException leaves it unchanged.
      RegexReplacer replacer = new RegexReplacer(body.toString());
      replacer.replaceAll(
          URL_PATTERN,
          s -> buildLink(s, s, false)
      );
      replacer.replaceAll(
          EMAIL_PATTERN,
          s -> buildLink(s, s, false)
      );
      String replacedContent = replacer.getResult();
      body.setLength(0);
      body.append(replacedContent);
    }
    catch (IOException e) {
      Logger.error(e, "Cannot decorate text data in html email");
    }
  }
}
