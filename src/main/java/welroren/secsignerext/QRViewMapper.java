/*
 * Converts in both directions between stored QRCodeView rows and QRView, keeping the reference in
 * the row as its URI string.
 */
package welroren.secsignerext;

import org.jetbrains.annotations.NotNull;

import welroren.secpki.bo.QRCodeView;

/**
 * Converts between stored QRCodeView rows and QRView.
 */
public final class QRViewMapper {

	private QRViewMapper() {
	}

	@NotNull
	public static QRView toView(@NotNull QRCodeView entity) {
		// QRCodeViewRef rejects a null URI, so a row without a view reference throws
		// NullPointerException here.
		return new QRView(new QRCodeViewRef(entity.getViewRef()), entity.getTransactionId(), entity.getOrgId());
	}

	@NotNull
	public static QRCodeView toEntity(@NotNull QRView view) {
		QRCodeView entity = new QRCodeView();
		entity.setViewRef(view.getRef().toString());
		entity.setTransactionId(view.getTransactionId());
		entity.setOrgId(view.getOrgId());
		return entity;
	}
}
