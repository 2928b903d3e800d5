/*
 * Wraps an already loaded UploadedFile as a page, taking its file name as the pattern name and
 * returning the file from getTemplate.
 */
package welroren.secsignerext;

public class TemplatePage extends PatternPage
{
  private UploadedFile template;
  
  public TemplatePage(BaseRequestHandler request, UploadedFile templateFile)
  {
    super(request, templateFile.getFileName(), null);
    this.template = templateFile;
  }

  @Override
  public UploadedFile getTemplate()
  {
    return template;
  }
}
