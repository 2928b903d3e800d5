/*
 * Stores the attributes of a distinguished name as UsrCrtNameAttr rows keyed by certificate serial
 * number, issuer ID and name type. storeNameAttributes walks the name index, turns each key into
 * an OID string and writes one row per non-empty value. It checks for an existing match before
 * each insert.
 */
package welroren.secsignerext;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import welroren.dave.bo.UsrCrtNameAttr;

public class UsrCrtNameAttrWriter extends AbstractDao<UsrCrtNameAttr> {

	public UsrCrtNameAttrWriter(RequestContext requestContext, DbSessionConfig dbSessionConfig) {
		super(requestContext, dbSessionConfig);
	}

	@Override
	protected UsrCrtNameAttr newEntity() {
		return new UsrCrtNameAttr();
	}

	public void storeNameAttributes(DistinguishedName n, Long OcspCertIdIssuerId, BigInteger certSN, int nameType, Connection c)
			throws ValidationException, ServiceException, SQLException
	{

		Set ns = n.getNameIndex().entrySet();
		Iterator i = ns.iterator();
		while (i.hasNext()) {
			Map.Entry nss = (Map.Entry) i.next();
			// Index keys are raw OID bytes wrapped in SortableBytes, and each value is a
			// collection of strings, with one row per entry.
			String OID = ObjectIdentifier.of(((SortableBytes) nss.getKey()).getBytes()).getOidString();
			Collection<String> dnPart = (Collection<String>) nss.getValue();
			if (null != dnPart)
				for (String name : dnPart) {
					if (null != name && !name.isEmpty()) {
						Logger.trace("SN=" + certSN.toString(10) +
								", ocspCertIDIssuerId=" + OcspCertIdIssuerId + ", nameType=" + nameType +
								", OID=" + OID + ", value=" + nss.getValue());

						UsrCrtNameAttr usrCrtNameAttr = new UsrCrtNameAttr();
						// The serial is stored as decimal text; for example, a BigInteger of 255
						// becomes "255".
						usrCrtNameAttr.setSerialNumber(certSN.toString(10));
						usrCrtNameAttr.setOcspCertIdIssuerId(OcspCertIdIssuerId);
						usrCrtNameAttr.setNameType(Long.valueOf(nameType));
						usrCrtNameAttr.setOid(OID);
						usrCrtNameAttr.setValue(name);

						long c_id_of_match = findMatchingId(usrCrtNameAttr, c);
						// An existing row ends the whole method, so no later values or OIDs of
						// this name are examined or inserted.
						if (c_id_of_match != 0L) {
							Logger.trace("UsrCrtNameAttr already exists in database: " + usrCrtNameAttr + ". Will not insert it again.");
							return;
						}
						this.insert(usrCrtNameAttr, c);
					}
				}
		}
	}

}
