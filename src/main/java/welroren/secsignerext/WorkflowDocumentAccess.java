package welroren.secsignerext;

import java.sql.SQLException;

import welroren.workflow.bo.WorkflDocument;

/**
 * Document info may fail with service, SQL or workflow errors; the access check only with
 * WorkflowException.
 */
public interface WorkflowDocumentAccess {
  /**
   * Gets the document info.
   *
   * @param document the document
   * @return the document info
   */
  public UploadedFile getDocumentInfo(final WorkflDocument document)
      throws ServiceException, SQLException, WorkflowException;

/**
* Check access.
*
* @param options the options
* @return true, if access is granted
*/
public boolean checkAccess(final ArchiveDownloader.ArchiveType options)
 throws WorkflowException;
}
