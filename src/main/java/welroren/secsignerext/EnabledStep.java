/*
 * A BaseMailTool step that turns itself on in initialize and otherwise behaves as its base class.
 */
package welroren.secsignerext;

public class EnabledStep extends BaseMailTool
{
  protected EnabledStep(WebServerConnection connection, HttpRequest3 httpRequest, EntityKind entityKind, Long entityId, BaseSession basicSession)
  {
    super(connection, httpRequest, entityKind, entityId, basicSession);
  }

  @Override
  protected void initialize()
  {
    setEnabled(true);
  }
}
