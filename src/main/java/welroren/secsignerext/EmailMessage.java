package welroren.secsignerext;

/**
 * The per-recipient options of a mail being built: language, embedded images and the workflow
 * settings on how documents are delivered. A portfolio link is offered when documents go out as
 * download link, and download info is shown when documents are delivered at all.
 */
public class EmailMessage
{
  private String language;
  private int imageCount;
  private boolean imagesLocked;
  private int mustSetInvalidMsg;
  private boolean documentsAsDownloadLink;
  private boolean documentsAsAttachment;
  private boolean showWorkflowInDashboard;
  private Long sizeMb;


  public String getLanguage()
  {
    return language;
  }


  public void setLanguage(String language)
  {
    this.language = language;
  }


  public void setImageCount(int imageCount)
  {
    this.imageCount = imageCount;
  }


  public void setImagesLocked(boolean imagesLocked)
  {
    this.imagesLocked = imagesLocked;
  }


  public void setMustSetInvalidMsg(int mustSetInvalidMsg)
  {
    this.mustSetInvalidMsg = mustSetInvalidMsg;
  }


  public void setDocumentsAsDownloadLink(boolean documentsAsDownloadLink)
  {
    this.documentsAsDownloadLink = documentsAsDownloadLink;
  }


  public void setDocumentsAsAttachment(boolean documentsAsAttachment)
  {
    this.documentsAsAttachment = documentsAsAttachment;
  }


  public void setShowWorkflowInDashboard(boolean showWorkflowInDashboard)
  {
    this.showWorkflowInDashboard = showWorkflowInDashboard;
  }


  public boolean isPortfolioLinkEnabled()
  {
    return documentsAsDownloadLink;
  }


  /**
   * Signer info is shown in mails of workflows that are shown in the dashboard.
   */
  public boolean isWorkflowSignerInfo()
  {
    return showWorkflowInDashboard;
  }


  public boolean hasDownloadInfo()
  {
    return documentsAsDownloadLink || documentsAsAttachment;
  }


  public boolean hasSizeInMb()
  {
    return sizeMb != null;
  }


  public Long getSizeMb()
  {
    return sizeMb;
  }


  /**
   * The embedded images of the mail are its files.
   */
  public int getFileCount()
  {
    return imageCount;
  }
}
