/*
 * Reads note counts and deletes notes for portal folders and documents through a PortalNoteDao
 * fetched from DaoFactory on each call. Every query runs on the Connection held in the @Injected
 * field. The ScopedBinding annotation names the signature portal module and request scope.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalDocument;
import welroren.mobile.portal.bo.PortalFolder;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class FolderDocumentCounter {

  @Injected
  private Connection connection;

  private final PortalNoteDao noteDao() {
    return DaoFactory.getDao(PortalNoteDao.class);
  }

  /**
   * Sets each folder's note count in place and returns the same list. Each element costs one count
   * query, and an empty list makes no DAO calls.
   */
  final @NotNull List<PortalFolder> setFolderCounts(@NotNull List<PortalFolder> folders) throws SQLException {
    for (PortalFolder folder : folders) {
      long count = noteDao().countNotesByFolder(folder.getId(), connection);
      folder.setNoteCount((int) count);
    }
    return folders;
  }

  /**
   * Works like setFolderCounts, but counts notes per document id.
   */
  final @NotNull List<PortalDocument> setDocumentCounts(@NotNull List<PortalDocument> documents) throws SQLException {
    for (PortalDocument document : documents) {
      long count = noteDao().countNotesByDocument(document.getId(), connection);
      document.setNoteCount((int) count);
    }
    return documents;
  }

  public void removeFolder(@NotNull Long folderId) throws ServiceException, SQLException {
    noteDao().deleteNotesOnFolder(folderId, connection);
  }

  public void removeDocument(@NotNull Long documentId) throws ServiceException, SQLException {
    DaoFactory.getDao(PortalNoteDao.class).deleteNotesOnDocument(documentId, connection);
  }
}
