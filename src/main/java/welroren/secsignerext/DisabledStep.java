/*
 * A BaseMailTool step that turns itself off in initialize and otherwise behaves as its base class.
 */
package welroren.secsignerext;

public class DisabledStep extends BaseMailTool
{
  protected DisabledStep(WebServerConnection connection, HttpRequest3 httpRequest, EntityKind entityKind, Long entityId, BaseSession basicSession)
  {
    super(connection, httpRequest, entityKind, entityId, basicSession);
  }

  @Override
  protected void initialize()
  {
    setEnabled(false);
  }
}
