package welroren.secsignerext;

/** Service for documents kept in the archive. */
public class ArchiveDocumentService {
}
