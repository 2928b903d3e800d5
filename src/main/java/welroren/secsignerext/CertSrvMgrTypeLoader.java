package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.secpki.bo.CertSrvMgrType;

/**
 * Reads the certificate service manager types (table CertSrvMgrType): 1 is the D-Trust CSM, 2 its
 * reference (test) system. The stored names are language-neutral, so the locale does not change them.
 */
public class CertSrvMgrTypeLoader extends AbstractDao<CertSrvMgrType> {

	public CertSrvMgrTypeLoader(RequestContext requestContext, Locale locale) {
		super(requestContext, null);
	}

	@Override
	protected CertSrvMgrType newEntity() {
		return new CertSrvMgrType();
	}

	/** @return all types, by id */
	@NotNull
	public List<CertSrvMgrType> loadAll(@NotNull Connection con) throws SQLException {
		CertSrvMgrType filter = new CertSrvMgrType();
		filter.setOrderBy("CertSrvMgrTypeId");
		return findByExample(filter, con);
	}

	/** @return the label of the type, empty for an unknown type */
	@NotNull
	public static String getTypeName(@Nullable Long typeId) {
		if (typeId == null) {
			return "";
		}
		switch (typeId.intValue()) {
		case 1:
			return "D-Trust CSM";
		case 2:
			return "D-Trust CSM (Test)";
		default:
			return "";
		}
	}
}
