/*
 * Stores QR code views and looks them up, converting QRCodeView rows to QRView objects and back
 * through QRViewMapper. A lookup goes by view reference string or by transaction ID and uses the
 * first matching row. findByRef treats a miss as a ServiceException, while findByUri and
 * findByTransactionId return an empty Optional.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.QRCodeView;

public class QRCodeViewDao extends AbstractDao<QRCodeView> {

	public QRCodeViewDao(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected QRCodeView newEntity() {
		return new QRCodeView();
	}


	public QRView findByRef(@NotNull final QRCodeViewRef ref, @NotNull final Connection con) throws JsonParseException, SQLException, ServiceException {

		Objects.requireNonNull(ref, "QRCodeViewRef is required and cannot be null.");

		QRCodeView searchEntity = new QRCodeView();
		// The reference is matched by its toString form, which is the same string column that
		// findByUri searches directly.
		searchEntity.setViewRef(ref.toString());

		List<QRCodeView> views = findByExample(searchEntity, con);
		if (!views.isEmpty()) {
			return QRViewMapper.toView(views.get(0));
		} else {
			throw new ServiceException("QR View could not be found");
		}
	}


	/** @return the view stored under the reference string (URI), or an empty Optional */
	public Optional<QRView> findByUri(@NotNull final String viewRef, @NotNull final Connection con) throws JsonParseException, SQLException, ServiceException {
		QRCodeView searchEntity = new QRCodeView();
		searchEntity.setViewRef(viewRef);
		List<QRCodeView> views = findByExample(searchEntity, con);
		return views.isEmpty() ? Optional.empty() : Optional.of(QRViewMapper.toView(views.get(0)));
	}


	public Optional<QRView> findByTransactionId(@NotNull final String transactionId, @NotNull final Connection con) throws JsonParseException, SQLException, ServiceException {

		Objects.requireNonNull(transactionId, "TansactionID is required and cannot be null.");

		QRCodeView searchEntity = new QRCodeView();
		searchEntity.setTransactionId(transactionId);

		List<QRCodeView> views = findByExample(searchEntity, con);
		if (!views.isEmpty()) {
			// Mapping can throw JsonParseException, so a row whose stored data cannot be parsed
			// makes the lookup fail rather than return empty.
			return Optional.of(QRViewMapper.toView(views.get(0)));
		} else {
			return Optional.empty();
		}
	}


	public void save(@NotNull final QRView qrView, @NotNull final Connection con) throws ValidationException, SQLException, ServiceException {

		Objects.requireNonNull(qrView, "QRView is required and cannot be null.");
		// The org ID is checked before mapping, so a view without an organization does not reach
		// the database.
		Objects.requireNonNull(qrView.getOrgId(), "Org ID is required and cannot be null.");

		final QRCodeView entity = QRViewMapper.toEntity(qrView);
		// This resolves to the inherited save for QRCodeView, not back to this overload, because
		// the argument is the mapped entity.
		save(entity, con);
		Logger.info("Successfully persisted QRView" + qrView.getRef());
	}

}
