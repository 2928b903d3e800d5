package welroren.secsignerext;

import java.sql.Connection;

/**
 * The page frame of the signature editor: the dashboard page with its menu hidden, so the editor
 * has the whole window.
 */
public class EditorStrategy extends BasePage {

  public EditorStrategy(BaseRequestHandler request, Connection connection) {
    super(request, connection);
    setMenuHidden(true);
  }
}
