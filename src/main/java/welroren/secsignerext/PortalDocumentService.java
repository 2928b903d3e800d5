package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.portal.bo.PortalDocument;

/**
 * Service for the documents of the portal's messaging.
 */
@ScopedBinding(module = ModuleType.PORTAL, scope = ScopeType.REQUEST)
public class PortalDocumentService {

	@Injected
	private Connection connection;

	/** @return the documents attached to the message, in the order they were stored */
	@NotNull
	public List<PortalDocument> listMessageDocuments(@NotNull Long messageId) throws SQLException {
		PortalDocument filter = new PortalDocument();
		filter.setMessageId(messageId);
		filter.setOrderBy(filter.getIdName());
		return DaoFactory.getDao(PortalDocumentDao.class).findByExample(filter, connection);
	}
}
