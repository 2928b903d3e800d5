package welroren.secsignerext;

import org.jetbrains.annotations.Nullable;

/**
 * A mail built for one recipient: its pattern kind, subject, HTML body and the logo embedded in it.
 */
public class SentEmail
{
  private final EMailPatternKind kind;
  private final String subject;
  private final String html;
  @Nullable
  private final DocumentContent logo;


  private SentEmail(EMailPatternKind kind, String subject, String html, @Nullable DocumentContent logo)
  {
    this.kind = kind;
    this.subject = subject;
    this.html = html;
    this.logo = logo;
  }


  static SentEmail create(EMailPatternKind kind, String subject, String html, @Nullable DocumentContent logo)
  {
    return new SentEmail(kind, subject, html, logo);
  }


  public EMailPatternKind getKind()
  {
    return kind;
  }


  public String getSubject()
  {
    return subject;
  }


  public String getHtml()
  {
    return html;
  }


  @Nullable
  public DocumentContent getLogo()
  {
    return logo;
  }
}
